/*
 * Reads and writes a UART file descriptor, using poll to wait for readiness within a timeout. read
 * polls once and returns 0 on timeout or EAGAIN. write loops until every byte is sent, polling
 * against one deadline and throwing TimeoutException once it passes. A shared closed flag makes
 * close run only once and makes later reads and writes fail. Poll errors, hang-ups or an invalid
 * descriptor raise IllegalStateException rather than IOException.
 */
package com.selsatia.dmr.radio.cj1

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd

import java.io.FileDescriptor
import java.io.IOException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

internal class AndroidCj1UartConnection(
    private val descriptor: FileDescriptor,
) : Cj1UartConnection {

    /**
     * Set by close; compareAndSet there lets only the first caller, even among concurrent ones,
     * reach Os.close.
     */
    private val closed = AtomicBoolean(false)

    override fun read(
        target: ByteArray,
        offset: Int,
        length: Int,
        timeoutMs: Int,
    ): Int {
        require(offset >= 0 && length >= 0 && offset + length <= target.size)
        // A zero-length read returns before the closed check, so it succeeds even after close.
        if (length == 0) return 0
        check(!closed.get()) {
            "The CJ-1 UART descriptor is closed."
        }
        // A poll timeout returns 0 bytes, the same result the caller sees for EAGAIN.
        if (!await(OsConstants.POLLIN, timeoutMs)) return 0
        return try {
            Os.read(descriptor, target, offset, length)
        } catch (error: ErrnoException) {
            // EAGAIN is reported as zero bytes read rather than as an error.
            if (error.errno == OsConstants.EAGAIN) {
                0
            } else {
                throw error.asIOException()
            }
        }
    }

    @Throws(IOException::class, TimeoutException::class)
    override fun write(
        source: ByteArray,
        offset: Int,
        length: Int,
        timeoutMs: Int,
    ) {
        require(offset >= 0 && length >= 0 && offset + length <= source.size)
        check(!closed.get()) {
            "The CJ-1 UART descriptor is closed."
        }
        // The timeout is raised to at least 1 ms, so timeoutMs 0 sets the deadline 1 ms ahead and
        // still allows a poll.
        val deadline = monotonicMillis() + timeoutMs.coerceAtLeast(1)
        var totalWritten = 0
        while (totalWritten < length) {
            // This throws once the deadline passes, so a loop that keeps getting EAGAIN or short
            // writes still ends.
            val remaining = remainingMillis(deadline)
            if (!await(OsConstants.POLLOUT, remaining)) {
                throw TimeoutException(
                    "The CJ-1 UART write timed out."
                )
            }
            val written = try {
                Os.write(
                    descriptor,
                    source,
                    offset + totalWritten,
                    length - totalWritten,
                )
            } catch (error: ErrnoException) {
                if (error.errno == OsConstants.EAGAIN) {
                    // EAGAIN counts as zero bytes written, and the loop polls again.
                    0
                } else {
                    throw error.asIOException()
                }
            }
            check(written >= 0) {
                "The CJ-1 UART closed during a write."
            }
            totalWritten += written
        }
    }

    @Throws(IOException::class)
    override fun close() {
        // A second or concurrent close returns without touching the descriptor.
        if (!closed.compareAndSet(false, true)) return
        try {
            Os.close(descriptor)
        } catch (error: ErrnoException) {
            throw error.asIOException()
        }
    }

    @Throws(IOException::class)
    private fun await(
        event: Int,
        timeoutMs: Int,
    ): Boolean {
        val poll = StructPollfd().apply {
            fd = descriptor
            events = event.toShort()
        }
        val ready = try {
            Os.poll(arrayOf(poll), timeoutMs.coerceAtLeast(0))
        } catch (error: ErrnoException) {
            throw error.asIOException()
        }
        if (ready == 0) return false
        // revents is a signed short, and masking with 0xffff keeps a set high bit from
        // sign-extending into the Int.
        val revents = poll.revents.toInt() and 0xffff
        check(
            (revents and
                OsConstants.POLLNVAL) == 0
        ) {
            "The CJ-1 UART descriptor became invalid."
        }
        check(
            (revents and
                (OsConstants.POLLERR or OsConstants.POLLHUP)) == 0
        ) {
            "The CJ-1 UART reported a hardware I/O fault."
        }
        // Returns true only when the requested event bit itself is set.
        return (revents and event) != 0
    }

    @Throws(TimeoutException::class)
    private fun remainingMillis(deadline: Long): Int {
        val remaining = deadline - monotonicMillis()
        if (remaining <= 0L) {
            throw TimeoutException(
                "The CJ-1 UART write timed out."
            )
        }
        // Clamps to Int.MAX_VALUE because poll takes an Int timeout.
        return remaining.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }
}
