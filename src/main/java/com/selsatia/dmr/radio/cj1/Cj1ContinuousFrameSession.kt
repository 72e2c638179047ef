/*
 * Runs a request/response protocol over a frame duplex while a background reader keeps draining
 * incoming frames. Callers use transact for commands that expect a reply, or writeOneWay for
 * writes that expect none, and transactionMutex lets only one of these run at a time. The reader
 * decodes each frame and does one of three things: completes the single pending command, drops an
 * unsolicited transmit-off reply, or forwards a module-status event (with an optional
 * acknowledgement). Any protocol violation, timeout or I/O error stops the whole session through
 * fail. The session then closes the duplex and reports the error once to fatalErrorSink.
 */
package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.radio.cj1.protocol.Cj1Packet
import com.selsatia.dmr.radio.cj1.protocol.Cj1PacketCodec
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

internal class Cj1ContinuousFrameSession(
    private val duplex: Cj1FrameDuplex,
    private val acknowledgeModuleEvents: Boolean,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val eventSink: (Cj1Packet) -> Boolean,
    private val fatalErrorSink: (Throwable) -> Unit,
) {
    /**
     * Serialises whole transactions, so at most one command is ever awaiting a response.
     */
    private val transactionMutex = Mutex()
    /**
     * Serialises the writes themselves, because the reader also writes module-event
     * acknowledgements outside transactionMutex.
     */
    private val writeMutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Makes sure fatalErrorSink is called at most once, even when several coroutines fail at the
     * same time.
     */
    private val failureReported = AtomicBoolean(false)

    private var running = false

    private var readerJob: Job? = null

    /**
     * The command whose response the reader is waiting for; it is read and written only under
     * lifecycleLock.
     */
    private var pending: PendingCommand? = null
    private val lifecycleLock = Any()

    private data class PendingCommand(
        val command: Int,
        val isTransmit: Boolean,
        val sensitive: Boolean,
        val response: CompletableDeferred<ByteArray> = CompletableDeferred(),
    )

    /**
     * A session can be started only once: after stop, running is false but readerJob stays set, so
     * a second start still fails.
     */
    fun start() {
        synchronized(lifecycleLock) {
            check(!running && readerJob == null) {
                "The CJ-1 frame session has already been started."
            }
            running = true
            readerJob = scope.launch { readContinuously() }
        }
    }

    suspend fun transact(
        frame: ByteArray,
        expectedCommand: Int,
        isTransmit: Boolean,
        sensitive: Boolean,
        timeoutMs: Long,
    ): ByteArray = transactionMutex.withLock {
        // For example, 50 ms becomes 100 ms and 120000 ms becomes 60000 ms, so the later Int
        // conversion cannot overflow.
        val boundedTimeout = timeoutMs.coerceIn(
            MIN_TRANSACTION_TIMEOUT_MS,
            MAX_TRANSACTION_TIMEOUT_MS,
        )
        val command = PendingCommand(expectedCommand, isTransmit, sensitive)
        synchronized(lifecycleLock) {
            check(running) { "The CJ-1 hardware stream is closed." }
            check(pending == null) {
                "A CJ-1 command is already awaiting its response."
            }
            pending = command
        }
        try {
            withTimeout(boundedTimeout) {
                writeMutex.withLock {
                    // Checks again after taking writeMutex, because stop may have cleared pending
                    // or closed the stream while this call waited.
                    synchronized(lifecycleLock) {
                        check(running && pending === command) {
                            "The CJ-1 hardware stream closed before the command write."
                        }
                    }
                    duplex.writeFrame(
                        frame,
                        boundedTimeout.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                    )
                }
                // The reader completes this deferred with the raw frame, or stop completes it with
                // the shutdown error.
                command.response.await()
            }
        } catch (throwable: Throwable) {
            // Any failure here, including a timeout or cancellation, tears down the whole session
            // before the exception is rethrown.
            fail(throwable)
            throw throwable
        } finally {
            synchronized(lifecycleLock) {
                // Clears pending only if it still holds this command, so a newer command is never
                // removed by mistake.
                if (pending === command) pending = null
            }
        }
    }

    /**
     * Takes the same transaction lock as transact, so a one-way write never falls inside a
     * command/response exchange.
     */
    suspend fun writeOneWay(frame: ByteArray, timeoutMs: Long) = transactionMutex.withLock {
        val boundedTimeout = timeoutMs.coerceIn(
            MIN_TRANSACTION_TIMEOUT_MS,
            MAX_TRANSACTION_TIMEOUT_MS,
        )
        try {
            withTimeout(boundedTimeout) {
                writeMutex.withLock {
                    currentCoroutineContext().ensureActive()
                    check(isRunning()) {
                        "The CJ-1 hardware stream closed before the command write."
                    }
                    duplex.writeFrame(
                        frame,
                        boundedTimeout.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                    )
                }
            }
        } catch (throwable: Throwable) {
            fail(throwable)
            throw throwable
        }
    }

    /**
     * Skips the join when the reader job itself calls shutdown, since a job cannot wait for itself
     * to finish.
     */
    suspend fun shutdown() {
        val job = stop(
            IOException("The CJ-1 hardware stream was closed."),
            reportFailure = false,
        )
        if (job != null && job !== currentCoroutineContext()[Job]) {
            job.cancelAndJoin()
        }
    }

    private suspend fun readContinuously() {
        try {
            while (currentCoroutineContext().isActive && isRunning()) {
                val frame =
                    duplex.readFrame(IDLE_READ_TIMEOUT_MS) ?: continue
                handleFrame(frame)
            }
        } catch (throwable: Throwable) {
            // Errors raised after the session has stopped, such as the closed duplex failing a
            // read, are not reported.
            if (isRunning()) fail(throwable)
        }
    }

    private suspend fun handleFrame(frame: ByteArray) {
        val packet = Cj1PacketCodec.decode(frame)
        // Command 0x36 with operation 2 is an unsolicited module-status event.
        val isModuleEvent =
            packet.command == 54 &&
                packet.operation == 2
        if (!isModuleEvent) {
            // Takes a snapshot, so each check below uses the same pending command.
            val current = synchronized(lifecycleLock) { pending }
            val transmitResponse =
                packet.command == 38 &&
                    packet.operation == 0
            // A command 38 reply with operation 0 and status 0 to 2 arrives while no command 38 is
            // pending; it is dropped rather than treated as an error.
            val isUnsolicitedTransmitOff =
                transmitResponse &&
                    (current?.command != 38) &&
                    packet.statusOrRequest in 0..2
            if (isUnsolicitedTransmitOff) return
            // Any other non-event frame that arrives while no command is pending is fatal.
            val active = checkNotNull(current) {
                "The CJ-1 hardware stream returned command 0x" +
                    "${packet.command.toString(16)} while idle " +
                    "(op=${packet.operation}, status=${packet.statusOrRequest}, " +
                    "length=${packet.data.size})."
            }
            try {
                require(packet.command == active.command) {
                    "The CJ-1 hardware stream expected command " +
                        "0x${active.command.toString(16)} but received " +
                        "0x${packet.command.toString(16)} " +
                        "(op=${packet.operation}, status=${packet.statusOrRequest}, " +
                        "length=${packet.data.size})."
                }
                require(packet.operation == 0) {
                    "The CJ-1 command 0x${packet.command.toString(16)} response used " +
                        "invalid operation ${packet.operation} " +
                        "(status=${packet.statusOrRequest}, length=${packet.data.size})."
                }
                require(packet.statusOrRequest in 0..2) {
                    "The CJ-1 command 0x${packet.command.toString(16)} response used " +
                        "invalid status ${packet.statusOrRequest} " +
                        "(length=${packet.data.size})."
                }
                // Transmit commands accept only status 0; for example, a status of 1 fails the
                // session.
                require(!active.isTransmit || packet.statusOrRequest == 0) {
                    "The CJ-1 transmit command did not receive a success response."
                }
                // complete returns false if the deferred was already completed, which reveals a
                // second response to the same command.
                check(active.response.complete(frame)) {
                    "The CJ-1 hardware stream returned a duplicate command response."
                }
            } finally {
                // Zeroes the decoded payload of sensitive commands whether validation passed or
                // threw.
                if (active.sensitive) packet.data.fill(0)
            }
            return
        }
        // A module-status event must carry exactly one byte, the event code.
        require(packet.data.size == 1) {
            "The CJ-1 module-status event has invalid length ${packet.data.size}."
        }
        // The acknowledgement is sent before the sink is called, so an event still counts as
        // acknowledged even if the sink then rejects it.
        if (acknowledgeModuleEvents) {
            acknowledgeModuleEvent(packet.data.single())
        }
        // If the sink returns false, handleFrame throws and the reader loop fails the session.
        check(eventSink(packet)) { "The CJ-1 module-event buffer is full." }
    }

    private suspend fun acknowledgeModuleEvent(eventCode: Byte) {
        // The acknowledgement uses command 54 with operation 1 and status 1, and sends the
        // received event code back.
        val acknowledgement = Cj1PacketCodec.encode(
            Cj1Packet(
                command = 54,
                operation = 1,
                statusOrRequest = 1,
                data = byteArrayOf(eventCode),
            ),
        )
        try {
            withTimeout(EVENT_ACK_TIMEOUT_MS.toLong()) {
                writeMutex.withLock {
                    currentCoroutineContext().ensureActive()
                    check(isRunning()) {
                        "The CJ-1 hardware stream closed before event acknowledgement."
                    }
                    duplex.writeFrame(acknowledgement, EVENT_ACK_TIMEOUT_MS)
                }
            }
        } finally {
            // Clears the encoded acknowledgement buffer after the write, whether it succeeded or
            // failed.
            acknowledgement.fill(0)
        }
    }

    private fun fail(error: Throwable) {
        // Cancels the reader job so that the read loop ends after a failure raised from a caller's
        // coroutine.
        stop(error, reportFailure = true)?.cancel()
    }

    /**
     * Stop is idempotent. On a second call it returns the reader job without doing anything else.
     * Otherwise it fails the pending command with the error and closes the duplex, adding any
     * close error to the error as suppressed. It calls the sink only when reportFailure is true.
     */
    private fun stop(error: Throwable, reportFailure: Boolean): Job? {
        val active: PendingCommand?
        val job: Job?
        synchronized(lifecycleLock) {
            if (!running) return readerJob
            running = false
            active = pending
            pending = null
            job = readerJob
        }
        active?.response?.completeExceptionally(error)
        runCatching { duplex.close() }.exceptionOrNull()?.let(error::addSuppressed)
        if (reportFailure && failureReported.compareAndSet(false, true)) {
            fatalErrorSink(error)
        }
        return job
    }

    private fun isRunning(): Boolean =
        synchronized(lifecycleLock) { running }

    private companion object {
        /**
         * An idle read returns at least this often, so the loop notices that running has changed.
         */
        const val IDLE_READ_TIMEOUT_MS = 250
        const val EVENT_ACK_TIMEOUT_MS = 250
        const val MIN_TRANSACTION_TIMEOUT_MS = 100L
        const val MAX_TRANSACTION_TIMEOUT_MS = 60_000L
    }
}
