/*
 * Serializes channel settings into the fixed-size little-endian payloads for the CJ-1 digital and
 * analog channel commands. Each encoder first validates ranges with require, which throws
 * IllegalArgumentException on bad input before anything is written, and then fills a buffer field
 * by field in wire order. A final check confirms the bytes written equal the payload size.
 * Frequencies pass through a uint32 helper, and analog tones are mapped through the shared tone
 * catalog. The offset constants name positions inside the digital and analog layouts.
 */
package com.selsatia.dmr.radio.cj1.protocol

import com.selsatia.dmr.core.model.AnalogTone
import com.selsatia.dmr.core.model.AnalogToneCatalog
import com.selsatia.dmr.core.model.Bandwidth
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.PowerLevel
import com.selsatia.dmr.core.model.RadioChannel
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets

object Cj1ChannelCodec {
    const val DIGITAL_PAYLOAD_SIZE = 163
    const val ANALOG_PAYLOAD_SIZE = 19

    /**
     * Digital layout: rx and tx frequency at 0 and 4, local ID at 8, 32 receive-group IDs at 12 to
     * 139, contact ID at 140, then single bytes for call type 144, power 145, color code 146,
     * slots 147 and 148, mode 149, privacy switch 150, key 151 to 158, then power save, volume,
     * mic gain and repeater decoupling at 159 to 162.
     */
    const val CONTACT_TYPE_OFFSET = 144
    const val DIGITAL_POWER_OFFSET = 145
    const val COLOR_CODE_OFFSET = 146
    const val INBOUND_SLOT_OFFSET = 147
    const val OUTBOUND_SLOT_OFFSET = 148
    const val PRIVACY_SWITCH_OFFSET = 150
    const val PRIVACY_KEY_OFFSET = 151
    const val PRIVACY_KEY_SIZE = 8
    const val CHANNEL_MODE_OFFSET = 149
    const val ANALOG_POWER_OFFSET = 9

    fun encodeDigital(config: Cj1DigitalChannelConfiguration): ByteArray {
        val channel = config.channel
        require(channel.colorCode in 0..15)
        require(channel.receiveTimeSlot in 1..2)
        require(channel.transmitTimeSlot in 1..2)
        // The same ID range applies to group, private and receive-group IDs; the all-call contact
        // instead uses the top sixteen values up to 0xFFFFFF.
        require(config.localDmrId in 1..0xFF_FCDF)
        val callType = channel.callType ?: error("DMR call type is required.")
        when (callType) {
            CallType.ALL_CALL ->
                require(config.transmitContactId in 0xFF_FFF0..0xFF_FFFF) {
                    "All-call contact ID is outside the CJ-1 protocol range."
                }
            CallType.GROUP,
            CallType.PRIVATE ->
                require(config.transmitContactId in 1..0xFF_FCDF) {
                    "Group/private contact ID is outside the CJ-1 protocol range."
                }
        }
        require(config.receiveGroupIds.size <= 32)
        require(config.receiveGroupIds.all { it in 1..0xFF_FCDF }) {
            "Receive-group IDs are outside the published CJ-1 range."
        }
        require(config.moduleKeyBytes.size == PRIVACY_KEY_SIZE)
        require(config.volume in 1..9)
        require(config.microphoneGain in 0..5)

        val buffer = ByteBuffer.allocate(DIGITAL_PAYLOAD_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putUInt32(channel.rxFrequencyHz)
        buffer.putUInt32(channel.txFrequencyHz)
        buffer.putInt(config.localDmrId)
        // Unused group slots are padded with 0, so a list of three IDs still writes 32 entries and
        // keeps the later offsets fixed.
        repeat(32) { index ->
            buffer.putInt(config.receiveGroupIds.getOrElse(index) { 0 })
        }
        buffer.putInt(config.transmitContactId)
        buffer.put(
            when (channel.callType) {
                CallType.PRIVATE -> 0
                CallType.GROUP -> 1
                CallType.ALL_CALL -> 2
                null -> error("DMR call type is required.")
            }.toByte(),
        )
        buffer.put(if (channel.power == PowerLevel.HIGH) 1 else 0)
        buffer.put(requireNotNull(channel.colorCode).toByte())
        // Slots are validated as 1 or 2 but stored zero-based, so slot 2 becomes byte 1.
        buffer.put((requireNotNull(channel.receiveTimeSlot) - 1).toByte())
        buffer.put((requireNotNull(channel.transmitTimeSlot) - 1).toByte())
        buffer.put(0) // Channel mode.
        // Feature switches use 1 for on and 2 for off, while power and bandwidth use 1 and 0.
        buffer.put(if (config.privacyEnabled) 1 else 2)
        buffer.put(config.moduleKeyBytes)
        buffer.put(if (config.powerSaveEnabled) 1 else 2)
        buffer.put(config.volume.toByte())
        buffer.put(config.microphoneGain.toByte())
        buffer.put(if (config.repeaterDecouplingEnabled) 1 else 2)
        // Guards the layout: adding or removing a field without updating the size constant fails
        // here.
        check(buffer.position() == DIGITAL_PAYLOAD_SIZE)
        return buffer.array()
    }

    /**
     * Analog layout: rx and tx frequency at 0 and 4, bandwidth 8, power 9, squelch 10, rx tone
     * type and index 11 and 12, tx tone 13 and 14, then power save, volume, monitor and repeater
     * decoupling at 15 to 18.
     */
    fun encodeAnalog(
        channel: RadioChannel,
        powerSaveEnabled: Boolean = true,
        volume: Int = 1,
        repeaterDecouplingEnabled: Boolean = false,
    ): ByteArray {
        require(channel.analogSquelch in 0..9)
        require(volume in 1..9)
        // Tones are encoded before the buffer is filled, so an unsupported tone throws before any
        // bytes are written.
        val rxTone = encodeTone(channel.analogRxTone)
        val txTone = encodeTone(channel.analogTxTone)
        val buffer = ByteBuffer.allocate(ANALOG_PAYLOAD_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putUInt32(channel.rxFrequencyHz)
        buffer.putUInt32(channel.txFrequencyHz)
        buffer.put(if (channel.bandwidth == Bandwidth.WIDE_25_KHZ) 1 else 0)
        buffer.put(if (channel.power == PowerLevel.HIGH) 1 else 0)
        buffer.put(channel.analogSquelch.toByte())
        buffer.put(rxTone.first)
        buffer.put(rxTone.second)
        buffer.put(txTone.first)
        buffer.put(txTone.second)
        buffer.put(if (powerSaveEnabled) 1 else 2)
        buffer.put(volume.toByte())
        buffer.put(if (channel.analogMonitorEnabled) 1 else 2)
        buffer.put(if (repeaterDecouplingEnabled) 1 else 2)
        check(buffer.position() == ANALOG_PAYLOAD_SIZE)
        return buffer.array()
    }

    private fun encodeTone(tone: AnalogTone?): Pair<Byte, Byte> {
        // Missing or NONE tones both encode as type 0 with index 0; the NONE branch below only
        // keeps the when exhaustive.
        if (tone == null || tone.type == AnalogTone.Type.NONE) return 0.toByte() to 0.toByte()
        return when (tone.type) {
            AnalogTone.Type.NONE -> 0.toByte() to 0.toByte()
            AnalogTone.Type.CTCSS -> {
                val index = AnalogToneCatalog.ctcssHz.indexOf(tone.value)
                require(index >= 0) { "Unsupported CTCSS tone ${tone.value}." }
                // CTCSS indexes are one-based, so the first catalog tone is sent as type 1, index
                // 1.
                1.toByte() to (index + 1).toByte()
            }
            AnalogTone.Type.DCS_NORMAL -> {
                // DCS lookups are case-insensitive toward the catalog through uppercase, and their
                // indexes stay zero-based, unlike CTCSS.
                val index = AnalogToneCatalog.dcsCodes.indexOf(tone.value.uppercase())
                require(index >= 0) { "Unsupported DCS code ${tone.value}." }
                2.toByte() to index.toByte()
            }
            AnalogTone.Type.DCS_INVERTED -> {
                val index = AnalogToneCatalog.dcsCodes.indexOf(tone.value.uppercase())
                require(index >= 0) { "Unsupported DCS code ${tone.value}." }
                3.toByte() to index.toByte()
            }
        }
    }

    private fun ByteBuffer.putUInt32(value: Long) {
        require(value in 0..0xFFFF_FFFFL) {
            "Value does not fit uint32: $value"
        }
        // toInt keeps the low 32 bits, so 0xFFFFFFFF becomes -1 but is still written as bytes FF
        // FF FF FF.
        putInt(value.toInt())
    }

    /**
     * Each access builds a new eight-byte array, matching PRIVACY_KEY_SIZE, so callers can pass it
     * as module key bytes when no key is set.
     */
    val CLEAR_KEY_FILLER: ByteArray
        get() = "00000000".toByteArray(StandardCharsets.US_ASCII)
}
