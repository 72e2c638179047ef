/*
 * Checks that Cj1DaemonFrameIo.readFrame takes exactly one encoded CJ-1 frame off a stream and
 * refuses truncated, misaligned or empty input.
 */
package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.radio.cj1.protocol.Cj1Packet
import com.selsatia.dmr.radio.cj1.protocol.Cj1PacketCodec
import java.io.ByteArrayInputStream
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class Cj1DaemonFrameIoTest {

    /**
     * A small valid frame built by the codec, reused by every test.
     */
    private val frame = Cj1PacketCodec.encode(
        Cj1Packet(command = 0x26, operation = 1, statusOrRequest = 1, data = byteArrayOf(2)),
    )

    @Test
    fun readsOneWholeFrameFromTheStream() {
        val input = ByteArrayInputStream(frame + frame)

        val read = Cj1DaemonFrameIo.readFrame(input, sensitive = false)

        assertArrayEquals(frame, read)
        assertEquals(0x26, Cj1PacketCodec.decode(read).command)
        // Two frames were written, so exactly one frame's bytes must still be unread.
        assertEquals(frame.size, input.available())
    }

    @Test
    fun truncatedOrForeignFramesAreRefused() {
        assertThrows(IOException::class.java) {
            // Cutting two bytes leaves the stream short, and running out of input is expected to
            // raise IOException.
            Cj1DaemonFrameIo.readFrame(ByteArrayInputStream(frame.copyOf(frame.size - 2)), sensitive = true)
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A stray byte ahead of the frame is expected to raise IllegalArgumentException,
            // unlike the IOException for short or empty input.
            Cj1DaemonFrameIo.readFrame(ByteArrayInputStream(byteArrayOf(0x55) + frame), sensitive = false)
        }
        assertThrows(IOException::class.java) {
            Cj1DaemonFrameIo.readFrame(ByteArrayInputStream(ByteArray(0)), sensitive = false)
        }
    }
}
