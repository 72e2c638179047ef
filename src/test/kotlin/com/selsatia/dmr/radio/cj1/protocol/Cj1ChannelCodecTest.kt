/*
 * Checks the byte layout that Cj1ChannelCodec.encodeDigital writes for a DMR group channel, and
 * that it refuses an all-call channel with contact 9.
 */
package com.selsatia.dmr.radio.cj1.protocol

import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test

class Cj1ChannelCodecTest {
    private val channel = RadioChannel(
        id = "ch1",
        zoneId = "z1",
        name = "Ops",
        position = 0,
        mode = RadioMode.DMR_TIER_II,
        rxFrequencyHz = 446_006_250L,
        txFrequencyHz = 446_006_250L,
        receiveOnly = false,
        colorCode = 7,
        receiveTimeSlot = 2,
        transmitTimeSlot = 1,
        callType = CallType.GROUP,
    )

    @Test
    fun digitalChannelPayloadKeepsFixedOffsets() {
        val payload = Cj1ChannelCodec.encodeDigital(
            Cj1DigitalChannelConfiguration(channel, localDmrId = 1234, receiveGroupIds = listOf(9), transmitContactId = 9),
        )
        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
        // The payload is a fixed 163 bytes; the receive frequency 446_006_250 Hz is a
        // little-endian Int at offset 0.
        assertEquals(163, payload.size)
        assertEquals(446_006_250, buffer.getInt(0))
        // The local DMR ID sits at offset 8 and the transmit contact at offset 12.
        assertEquals(1234, buffer.getInt(8))
        assertEquals(9, buffer.getInt(12))
        // A group call is expected to encode contact type 1.
        assertEquals(1, payload[Cj1ChannelCodec.CONTACT_TYPE_OFFSET].toInt())
        assertEquals(7, payload[Cj1ChannelCodec.COLOR_CODE_OFFSET].toInt())
        // Receive slot 2 and transmit slot 1 encode as 1 and 0, so slots are written zero-based.
        assertEquals(1, payload[Cj1ChannelCodec.INBOUND_SLOT_OFFSET].toInt())
        assertEquals(0, payload[Cj1ChannelCodec.OUTBOUND_SLOT_OFFSET].toInt())
        // The privacy switch byte is expected to be 2 for a channel built with no privacy
        // argument.
        assertEquals(2, payload[Cj1ChannelCodec.PRIVACY_SWITCH_OFFSET].toInt())
    }

    /**
     * ALL_CALL with transmit contact 9 must be refused with IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException::class)
    fun allCallRejectsGroupRangeContact() {
        Cj1ChannelCodec.encodeDigital(
            Cj1DigitalChannelConfiguration(channel.copy(callType = CallType.ALL_CALL), 1234, emptyList(), transmitContactId = 9),
        )
    }
}
