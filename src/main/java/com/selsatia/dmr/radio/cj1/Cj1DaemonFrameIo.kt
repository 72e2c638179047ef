/*
 * Reads one frame from the protected radio service. A frame is a 0x68 start byte, then a
 * seven-byte header whose last two bytes hold the payload length big-endian, then that many
 * payload bytes plus one trailing byte. readFrameOrNull returns null on a timeout before the first
 * byte. readFrame turns that null into IllegalStateException.
 */
package com.selsatia.dmr.radio.cj1

import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException

object Cj1DaemonFrameIo {
    const val MAX_PAYLOAD_BYTES: Int = 1024
    private const val FIXED_REMAINDER_BYTES = 7

    fun readFrame(input: InputStream, sensitive: Boolean): ByteArray =
        readFrameOrNull(input, sensitive) ?: error(
            "The protected radio service read timed out."
        )

    fun readFrameOrNull(
        input: InputStream,
        sensitive: Boolean
    ): ByteArray? {
        val header = ByteArray(FIXED_REMAINDER_BYTES)
        var remainder: ByteArray? = null
        val first = try {
            input.read()
        } catch (_: SocketTimeoutException) {
            return null
        }
        return try {
            if (first < 0) throw IOException("The protected radio service closed.")
            // Every frame starts with the 0x68 header byte.
            require(first == 104) {
                "The protected radio service returned an invalid frame header."
            }
            readExactly(input, header)
            // Example: header bytes 5 and 6 of 0x01 and 0x00 give 256, so 257 more bytes are read
            // and the frame is 265 bytes long. The cap limits frames to 1033 bytes.
            val payloadLength = ((header[5].toInt() and 0xff) shl 8) or
                (header[6].toInt() and 0xff)
            require(payloadLength <= MAX_PAYLOAD_BYTES) {
                "The protected radio service returned an oversized frame."
            }
            remainder = ByteArray(payloadLength + 1)
            readExactly(input, remainder)
            byteArrayOf(104) + header + remainder
        } catch (cause: SocketTimeoutException) {
            if (sensitive) {
                header.fill(0)
                remainder?.fill(0)
            }
            throw IOException(
                "The protected radio service timed out after a CJ-1 frame began.",
                cause
            )
        } catch (cause: Throwable) {
            if (sensitive) {
                header.fill(0)
                remainder?.fill(0)
            }
            throw cause
        }
    }

    @Throws(IOException::class)
    private fun readExactly(
        input: InputStream,
        target: ByteArray
    ) {
        var offset = 0
        // InputStream.read may return fewer bytes than requested, so this loops until the target
        // is full.
        while (offset < target.size) {
            val read = input.read(
                target,
                offset,
                target.size - offset
            )
            if (read <= 0) {
                throw IOException("The protected radio service closed mid-frame.")
            }
            offset += read
        }
    }
}
