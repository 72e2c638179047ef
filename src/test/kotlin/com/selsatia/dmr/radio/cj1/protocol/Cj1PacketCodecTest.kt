/*
 * Checks that Cj1PacketCodec frames decode back to the same packet, that its checksum matches a
 * worked value, and that decode refuses a wrong checksum, a short frame or a wrong length.
 */
package com.selsatia.dmr.radio.cj1.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class Cj1PacketCodecTest {

    @Test
    fun encodedFrameDecodesToTheSamePacket() {
        val packet = Cj1Packet(command = 0x21, operation = Cj1PacketCodec.OPERATION_WRITE, statusOrRequest = 1, data = byteArrayOf(1, 2, 3))

        val frame = Cj1PacketCodec.encode(packet)

        // Three data bytes give a 12-byte frame, so framing adds 9 bytes around the payload.
        assertEquals(12, frame.size)
        assertEquals(Cj1PacketCodec.HEAD, frame.first().toInt() and 0xff)
        assertEquals(Cj1PacketCodec.TAIL, frame.last().toInt() and 0xff)
        val decoded = Cj1PacketCodec.decode(frame)
        assertEquals(0x21, decoded.command)
        assertArrayEquals(byteArrayOf(1, 2, 3), decoded.data)
    }

    @Test
    fun checksumIsTheOnesComplementOfTheWordSum() {
        // Worked value: the words 0x1234 and 0x5600 (the odd byte padded with a zero low byte) sum
        // to 0x6834, and its ones' complement is 0x97CB.
        assertEquals(0x97CB, Cj1PacketCodec.pcChecksum(byteArrayOf(0x12, 0x34, 0x56)))
    }

    @Test
    fun corruptedOrMisframedFramesAreRefused() {
        val frame = Cj1PacketCodec.encode(Cj1Packet(command = 1, operation = 0, statusOrRequest = 0, data = byteArrayOf(9)))

        // Byte 8 holds the single data byte (9 becomes 8), so only the checksum catches the
        // change; with verification off, decode returns the altered byte.
        val flipped = frame.copyOf().also { it[8] = 8 }
        assertThrows(IllegalArgumentException::class.java) { Cj1PacketCodec.decode(flipped) }
        assertEquals(8, Cj1PacketCodec.decode(flipped, verifyChecksum = false).data.single().toInt())
        assertThrows(IllegalArgumentException::class.java) { Cj1PacketCodec.decode(frame.copyOf(frame.size - 1)) }
        // Setting byte 7 to 2 is expected to fail decode's length check for this one-byte payload.
        val wrongLength = frame.copyOf().also { it[7] = 2 }
        assertThrows(IllegalArgumentException::class.java) { Cj1PacketCodec.decode(wrongLength) }
    }
}
