/*
 * Holds a snapshot of the privacy session, which counts as active only once an algorithm is set
 * and the hardware write is confirmed.
 */
package com.selsatia.dmr.radio.api

import com.selsatia.dmr.core.model.PrivacyAlgorithm

data class RadioPrivacySessionState(
    val algorithm: PrivacyAlgorithm? = null,
    val keyId: Int? = null,
    val channelId: String? = null,
    val hardwareWriteConfirmed: Boolean = false,
    val encryptedTransmitAuthorized: Boolean = false,
) {
    /**
     * Key id, channel and authorization play no part here, so an algorithm with
     * hardwareWriteConfirmed false is still inactive.
     */
    val active: Boolean
        get() = algorithm != null && hardwareWriteConfirmed
}
