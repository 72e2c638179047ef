/*
 * Turns a byte-stream Cj1UartConnection into whole frames, running every blocking call on the
 * given dispatcher. readFrame waits for a first byte, skips to the 0x68 header, then reads seven
 * fixed bytes and a length-sized tail under one assembly deadline. writeFrame raises the shared
 * txMayBeActive flag when it sends a transmit command. close runs only once: if it gets the write
 * lock within 50 ms and the flag is set, it sends a transmit-stop frame, then closes the
 * connection and clears the flag.
 */
package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.radio.cj1.protocol.Cj1Packet
import com.selsatia.dmr.radio.cj1.protocol.Cj1PacketCodec
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Serialized CJ-1 UART framer.
 *
 * Reads expose only a complete protocol frame. Writes are serialized by a lock.
 */
class Cj1UartFrameDuplex(
    private val connection: Cj1UartConnection,
    private val txMayBeActive: AtomicBoolean,
    private val dispatcher: CoroutineDispatcher,
    private val frameAssemblyTimeoutMs: Long = FRAME_ASSEMBLY_TIMEOUT_MS,
) : Cj1FrameDuplex {
    private val closed = AtomicBoolean(false)
    private val writeLock = ReentrantLock()

    /**
     * idleTimeoutMs bounds only the wait for the first byte. Null means no frame started or the
     * header search ran out of time; a stall after the header throws TimeoutException instead.
     */
    override suspend fun readFrame(idleTimeoutMs: Int): ByteArray? = withContext(dispatcher) {
        check(!closed.get()) { "The CJ-1 internal UART is closed." }
        val firstByte = ByteArray(1)
        val firstRead = connection.read(firstByte, 0, 1, idleTimeoutMs)
        if (firstRead <= 0) return@withContext null

        // One deadline covers the header search and both readExactly calls, so a whole frame must
        // arrive within 1,500 ms of its first byte by default.
        val assemblyDeadline = monotonicMillis() + frameAssemblyTimeoutMs
        var discardedByteCount = 0
        // 0x68 marks the start of a frame; anything before it is skipped.
        while ((firstByte[0].toInt() and 0xFF) != 0x68) {
            // The 4,097th non-header byte fails the check below with IllegalStateException, not
            // null.
            discardedByteCount++
            check(discardedByteCount <= MAX_PREFIX_BYTES) {
                "CJ-1 UART input did not contain a valid frame header."
            }
            val remainingBudget = assemblyDeadline - monotonicMillis()
            if (remainingBudget <= 0) return@withContext null
            val discardedRead = connection.read(
                firstByte,
                0,
                1,
                remainingBudget.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            )
            if (discardedRead <= 0) return@withContext null
        }

        val remainder = ByteArray(FIXED_REMAINDER_BYTES)
        readExactly(remainder, assemblyDeadline)
        // The length is big-endian in frame bytes 6 and 7. For example, 0x00 0x01 gives 1, so the
        // tail is 2 bytes (data plus one trailing byte) and the frame is 1 + 7 + 2 = 10 bytes.
        val dataLength = ((remainder[5].toInt() and 0xFF) shl 8) or
            (remainder[6].toInt() and 0xFF)
        check(dataLength <= MAX_DATA_BYTES) { "CJ-1 UART frame declared an unsafe data length." }
        val tail = ByteArray(dataLength + 1)
        readExactly(tail, assemblyDeadline)
        // The header is added back because firstByte served only for scanning.
        byteArrayOf(0x68) + remainder + tail
    }

    override suspend fun writeFrame(frame: ByteArray, timeoutMs: Int) {
        withContext(dispatcher) {
            // Decoding happens outside the lock; only whether it returns non-null matters.
            val transmitAction = decodeTransmitAction(frame)
            // close takes the same lock, so its stop frame cannot interleave with a frame being
            // written here.
            writeLock.lockInterruptibly()
            try {
                check(!closed.get()) { "The CJ-1 internal UART is closed." }
                // The flag is set before the write, so a write that fails partway still leaves
                // close believing transmit may be active.
                if (transmitAction != null) txMayBeActive.set(true)
                connection.write(frame, 0, frame.size, timeoutMs)
            } finally {
                writeLock.unlock()
            }
        }
    }

    override fun close() {
        // compareAndSet lets only the first caller proceed; afterwards readFrame and writeFrame
        // fail their closed checks.
        if (!closed.compareAndSet(false, true)) return
        var hasWriteLock = false
        try {
            // If a writer holds the lock beyond 50 ms, no stop frame is sent, but the connection
            // is still closed.
            hasWriteLock = writeLock.tryLock(EMERGENCY_LOCK_WAIT_MS, TimeUnit.MILLISECONDS)
            if (hasWriteLock && txMayBeActive.get()) {
                try {
                    emergencyTransmitStop()
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } finally {
            if (hasWriteLock) writeLock.unlock()
            // Close errors are swallowed so the flag is always cleared.
            runCatching { connection.close() }
            txMayBeActive.set(false)
        }
    }

    private fun readExactly(target: ByteArray, deadline: Long) {
        var cursor = 0
        while (cursor < target.size) {
            val remaining = deadline - monotonicMillis()
            if (remaining <= 0) throw TimeoutException("CJ-1 UART input timed out after a frame began.")
            val count = connection.read(
                target,
                cursor,
                target.size - cursor,
                remaining.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            )
            // A read returning zero or less is treated as a timeout, because a frame has already
            // begun.
            if (count <= 0) throw TimeoutException("CJ-1 UART input timed out after a frame began.")
            cursor += count
        }
    }

    private fun decodeTransmitAction(frame: ByteArray): Int? {
        // This matches only a 10-byte frame with command 0x26, operation 0x01 and declared length
        // 1, and returns its single data byte at index 8.
        if (
            frame.size == MIN_TRANSMIT_FRAME_BYTES &&
            (frame[1].toInt() and 0xFF) == 0x26 &&
            (frame[2].toInt() and 0xFF) == 0x01 &&
            (frame[6].toInt() and 0xFF) == 0x00 &&
            (frame[7].toInt() and 0xFF) == 0x01
        ) {
            return frame[8].toInt() and 0xFF
        }
        return null
    }

    private fun emergencyTransmitStop() {
        // This builds a packet with the same command and operation that decodeTransmitAction looks
        // for, carrying TRANSMIT_STOP as its data byte.
        val frame = Cj1PacketCodec.encode(
            Cj1Packet(
                command = 0x26,
                operation = 0x01,
                statusOrRequest = 0x01,
                data = byteArrayOf(TRANSMIT_STOP.toByte()),
            ),
        )
        // A failed stop write is ignored so close can continue.
        runCatching { connection.write(frame, 0, frame.size, EMERGENCY_TX_STOP_TIMEOUT_MS) }
        frame.fill(0)
    }

    private companion object {
        const val FRAME_ASSEMBLY_TIMEOUT_MS = 1_500L
        const val MAX_PREFIX_BYTES = 4_096
        const val MAX_DATA_BYTES = 1_024
        const val FIXED_REMAINDER_BYTES = 7
        const val EMERGENCY_LOCK_WAIT_MS = 50L
        const val EMERGENCY_TX_STOP_TIMEOUT_MS = 250
        const val MIN_TRANSMIT_FRAME_BYTES = 10
        const val TRANSMIT_STOP = 0x02
    }
}
