/*
 * Frames bytes to and from a CJ-1 radio over a USB serial port. readFrame waits up to the caller's
 * idle timeout for a first byte, then gives the rest of the frame one shared deadline. Every read
 * goes through readBuffered, which keeps the leftover bytes of a USB packet in pending and
 * pendingOffset between calls. writeFrame and close share writeLock and txMayBeActive: writing a
 * transmit-control frame sets the flag, and close then sends a stop frame before it closes the
 * port and the connection.
 */
package com.selsatia.dmr.radio.cj1

import android.hardware.usb.UsbDeviceConnection
import android.os.SystemClock
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.selsatia.dmr.radio.cj1.protocol.Cj1Packet
import com.selsatia.dmr.radio.cj1.protocol.Cj1PacketCodec
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

/**
 * txMayBeActive is passed in from outside; writeFrame sets it for any transmit-control frame, and
 * close clears it.
 */
internal class Cj1UsbFrameDuplex(
    private val port: UsbSerialPort,
    private val connection: UsbDeviceConnection,
    private val dispatcher: CoroutineDispatcher,
    private val txMayBeActive: AtomicBoolean,
) : Cj1FrameDuplex {
    /**
     * Flips to true once; the compareAndSet in close turns any later close into a no-op.
     */
    private val closed = AtomicBoolean(false)
    private val writeLock = ReentrantLock()
    /**
     * Holds the bytes of the last USB packet read; pendingOffset is the next unread index, and the
     * buffer counts as drained when pendingOffset reaches its size.
     */
    private var pending = ByteArray(0)
    private var pendingOffset = 0

    // Skips bytes until the 0x68 header, then reads the fixed remainder, the declared data and one trailing byte.
    override suspend fun readFrame(idleTimeoutMs: Int): ByteArray? = withContext(dispatcher) {
        check(!closed.get()) { "The CJ-1 USB serial port is closed." }
        val first = ByteArray(1)
        val firstRead = readBuffered(first, 0, idleTimeoutMs)
        // A quiet line yields null rather than an error, so the caller can poll.
        if (firstRead <= 0) return@withContext null

        // The deadline starts after the first byte, so idle waiting does not use up frame assembly
        // time.
        val deadline = SystemClock.elapsedRealtime() + FRAME_ASSEMBLY_TIMEOUT_MS
        var discarded = 0
        while (first[0].toInt() and 0xFF != 0x68) {
            discarded += 1
            // Up to 4096 non-header bytes are skipped; the 4097th throws IllegalStateException.
            check(discarded <= MAX_PREFIX_BYTES) {
                "CJ-1 serial input did not contain a valid frame header."
            }
            readExactly(first, deadline)
        }

        val remainder = ByteArray(FIXED_REMAINDER_BYTES)
        readExactly(remainder, deadline)
        // The length is big-endian in frame bytes 6 and 7. For example, 0x00 0x01 gives 1, a
        // 2-byte body and a 10-byte frame.
        val dataLength = ((remainder[5].toInt() and 0xFF) shl 8) or (remainder[6].toInt() and 0xFF)
        check(dataLength <= MAX_DATA_BYTES) {
            "CJ-1 frame declared an unsafe data length."
        }
        // The +1 holds the trailing byte, so a frame is 9 + dataLength bytes, at most 1033.
        val body = ByteArray(dataLength + 1)
        readExactly(body, deadline)
        // The header byte went into first, so it is put back at the front here.
        byteArrayOf(0x68) + remainder + body
    }

    override suspend fun writeFrame(frame: ByteArray, timeoutMs: Int) {
        withContext(dispatcher) {
            val transmitAction = frame.transmitAction()
            // Interruptible, so a writer waiting behind a slow write can be cancelled.
            writeLock.lockInterruptibly()
            try {
                check(!closed.get()) { "The CJ-1 USB serial port is closed." }
                // The flag is set before the write, so close still sends a stop even if the write
                // throws.
                if (transmitAction != null) txMayBeActive.set(true)
                port.write(frame, timeoutMs)
            } finally {
                writeLock.unlock()
            }
        }
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        val acquired = try {
            // Waits at most 50 ms; if a write still holds the lock, no stop frame is sent, but the
            // port is still closed.
            writeLock.tryLock(EMERGENCY_LOCK_WAIT_MS, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            // Restores the interrupt status that the catch consumed.
            Thread.currentThread().interrupt()
            false
        }
        try {
            if (acquired && txMayBeActive.get()) emergencyTransmitStop()
        } finally {
            if (acquired) writeLock.unlock()
            // Each close is wrapped separately, so a failing port close does not skip the
            // connection close.
            runCatching { port.close() }
            runCatching { connection.close() }
            txMayBeActive.set(false)
        }
    }

    /**
     * Either fills all of target or throws TimeoutException; each pass limits the read to the time
     * left before deadline.
     */
    private fun readExactly(target: ByteArray, deadline: Long) {
        var offset = 0
        while (offset < target.size) {
            // Bytes come from the buffered packet reader and are copied in at the offset.
            val read = readBuffered(target, offset, remainingMillis(deadline))
            if (read <= 0) throw TimeoutException(
                "CJ-1 serial input timed out after a frame began."
            )
            offset += read
        }
    }

    // Reads a whole USB packet when nothing is buffered and hands its bytes out across calls.
    private fun readBuffered(target: ByteArray, offset: Int, timeoutMs: Int): Int {
        if (pendingOffset >= pending.size) {
            // Sized to the endpoint's max packet size, so one read takes a whole packet.
            val packet = ByteArray(port.readEndpoint.maxPacketSize)
            val read = port.read(packet, timeoutMs)
            // Zero or negative results are returned unchanged, and the buffer stays drained.
            if (read <= 0) return read
            pending = packet.copyOf(read)
            pendingOffset = 0
        }
        // For example, with 7 bytes wanted and 5 bytes pending, 5 are copied and the caller loops
        // for the rest.
        val count = minOf(target.size - offset, pending.size - pendingOffset)
        pending.copyInto(target, offset, pendingOffset, pendingOffset + count)
        pendingOffset += count
        return count
    }

    private fun remainingMillis(deadline: Long): Int {
        val remaining = deadline - SystemClock.elapsedRealtime()
        if (remaining <= 0) throw TimeoutException(
            "CJ-1 serial input timed out after a frame began."
        )
        // Clamped because port reads take an Int timeout.
        return remaining.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    // Returns the action byte when the frame is a transmit-control command, otherwise null.
    private fun ByteArray.transmitAction(): Int? {
        // 10 bytes is the header, 7 fixed bytes, 1 data byte and the trailing byte.
        if (size != MIN_TRANSMIT_FRAME_BYTES) return null
        if (this[1].toInt() and 0xFF != 0x26 || this[2].toInt() and 0xFF != 0x01) return null
        // Bytes 6 and 7 must declare a data length of 1, so byte 8 is that single data byte.
        if (this[6].toInt() and 0xFF != 0x00 || this[7].toInt() and 0xFF != 0x01) return null
        return this[8].toInt() and 0xFF
    }

    private fun emergencyTransmitStop() {
        val stopFrame = Cj1PacketCodec.encode(
            Cj1Packet(
                0x26,
                0x01,
                0x01,
                byteArrayOf(0x02),
            ),
        )
        try {
            // A failed stop write is swallowed, so close still goes on to close the port.
            runCatching { port.write(stopFrame, EMERGENCY_TX_STOP_TIMEOUT_MS) }
        } finally {
            // The encoded stop frame is zeroed once it has been sent.
            stopFrame.fill(0)
        }
    }

    private companion object {
        const val EMERGENCY_LOCK_WAIT_MS = 50L
        const val EMERGENCY_TX_STOP_TIMEOUT_MS = 250
        const val FIXED_REMAINDER_BYTES = 7
        const val FRAME_ASSEMBLY_TIMEOUT_MS = 1500L
        const val MAX_DATA_BYTES = 1024
        const val MAX_PREFIX_BYTES = 4096
        const val MIN_TRANSMIT_FRAME_BYTES = 10
    }
}
