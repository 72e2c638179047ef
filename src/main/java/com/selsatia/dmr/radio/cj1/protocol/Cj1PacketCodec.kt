/*
 * Builds and parses CJ-1 frames laid out as head byte, command, operation, status or request, a
 * two-byte checksum, a big-endian two-byte data length, the data and a tail byte. Encoding writes
 * the frame with zeroed checksum bytes, runs pcChecksum over it and stores the result in bytes 4
 * and 5. Decoding checks the bounds, then zeroes those two bytes in a copy and recomputes.
 * Temporary copies are wiped after use.
 */
package com.selsatia.dmr.radio.cj1.protocol

object Cj1PacketCodec {

    const val HEAD = 0x68
    const val TAIL = 0x10

    const val OPERATION_READ = 0
    const val OPERATION_WRITE = 1
    const val OPERATION_MODULE_EVENT = 2

    const val REQUEST_SET = 1

    const val STATUS_SUCCESS = 0
    const val STATUS_FAILURE = 1
    const val STATUS_CHECKSUM_ERROR = 2

    /**
     * Every header field must fit in one byte and the data in 65535 bytes. The sensitive flag only
     * matters on failure, where it also wipes the partly built frame.
     */
    fun encode(packet: Cj1Packet, sensitive: Boolean = false): ByteArray {
        require(packet.command in 0..0xff)
        require(packet.operation in 0..0xff)
        require(packet.statusOrRequest in 0..0xff)
        require(packet.data.size <= 0xffff)

        // Eight header bytes, the data, then the tail, so three data bytes give a 12-byte frame.
        val frame = ByteArray(8 + packet.data.size + 1)
        frame[0] = HEAD.toByte()
        frame[1] = packet.command.toByte()
        frame[2] = packet.operation.toByte()
        frame[3] = packet.statusOrRequest.toByte()
        frame[4] = 0
        frame[5] = 0
        frame[6] = (packet.data.size ushr 8).toByte()
        frame[7] = packet.data.size.toByte()
        packet.data.copyInto(frame, destinationOffset = 8)
        frame[frame.lastIndex] = TAIL.toByte()

        // The checksum is taken while bytes 4 and 5 are still zero, which decode reproduces.
        val originalFrame = frame.copyOf()
        try {
            val checksum = pcChecksum(originalFrame)
            frame[4] = ((checksum ushr 8) and 0xff).toByte()
            frame[5] = (checksum and 0xff).toByte()
        } catch (error: Throwable) {
            originalFrame.fill(0)
            if (sensitive) frame.fill(0)
            throw error
        }

        originalFrame.fill(0)
        return frame
    }

    fun decode(frame: ByteArray, verifyChecksum: Boolean = true): Cj1Packet {
        require(frame.size >= 9) { "CJ-1 frame is too short." }
        require(frame[0].toUnsignedInt() == HEAD) { "Invalid CJ-1 frame header." }
        require(frame.last().toUnsignedInt() == TAIL) { "Invalid CJ-1 frame tail." }

        val dataLength =
            (frame[6].toUnsignedInt() shl 8) or
                frame[7].toUnsignedInt()
        // The frame must hold exactly the declared data, so trailing or missing bytes are
        // rejected.
        require(frame.size == 8 + dataLength + 1) {
            "CJ-1 frame length mismatch: declared $dataLength, actual ${frame.size - 9}."
        }

        var data: ByteArray? = null
        try {
            data = frame.copyOfRange(8, 8 + dataLength)

            if (verifyChecksum) {
                val verificationFrame = frame.copyOf()
                // Zeroing the stored checksum recreates the frame as encode summed it.
                verificationFrame[4] = 0
                verificationFrame[5] = 0
                val expected = try {
                    pcChecksum(verificationFrame)
                } finally {
                    verificationFrame.fill(0)
                }
                val actual = (frame[4].toUnsignedInt() shl 8) or frame[5].toUnsignedInt()
                require(actual == expected) {
                    "CJ-1 checksum mismatch: expected 0x${expected.toString(16)}, " +
                        "actual 0x${actual.toString(16)}."
                }
            }

            return Cj1Packet(
                command = frame[1].toUnsignedInt(),
                operation = frame[2].toUnsignedInt(),
                statusOrRequest = frame[3].toUnsignedInt(),
                data = checkNotNull(data)
            )
        } catch (error: Throwable) {
            // On any failure, including a checksum mismatch, the extracted data copy is wiped
            // before rethrowing.
            data?.fill(0)
            throw error
        }
    }

    /**
     * Ones' complement of the 16-bit big-endian word sum with end-around carry;
     * an odd trailing byte is treated as the high byte of a final word.
     */
    fun pcChecksum(bytes: ByteArray): Int {
        var sum = 0L
        var offset = 0
        // Sums big-endian word pairs, so bytes FF FF 00 01 add 0xFFFF and 0x0001, giving 0x10000.
        while (offset + 1 < bytes.size) {
            sum += (bytes[offset].toUnsignedInt() shl 8) or bytes[offset + 1].toUnsignedInt()
            offset += 2
        }
        if (offset < bytes.size) {
            sum += (bytes[offset].toUnsignedInt() shl 8).toLong()
        }

        // Folds carries back in, so 0x10000 becomes 0x0001.
        while (sum ushr 16 != 0L) {
            sum = (sum and 0xffff) + (sum ushr 16)
        }

        // Inverts and keeps 16 bits, so 0x0001 yields 0xFFFE.
        return sum.toInt().inv() and 0xffff
    }

    /**
     * Masks out sign extension, so byte -1 becomes 255.
     */
    private fun Byte.toUnsignedInt(): Int = toInt() and 0xff
}
