/*
 * Holds the settings for one digital channel: the base channel, the local ID, the receive group
 * list and the transmit contact, plus optional flags, levels and key bytes, each with a default.
 */
package com.selsatia.dmr.radio.cj1.protocol

import com.selsatia.dmr.core.model.RadioChannel

data class Cj1DigitalChannelConfiguration(
    val channel: RadioChannel,
    val localDmrId: Int,
    val receiveGroupIds: List<Int>,
    val transmitContactId: Int,
    val privacyEnabled: Boolean = false,
    val moduleKeyBytes: ByteArray = "00000000".toByteArray(Charsets.US_ASCII),
    val powerSaveEnabled: Boolean = false,
    val volume: Int = 3,
    val microphoneGain: Int = 3,
    val repeaterDecouplingEnabled: Boolean = false
)
