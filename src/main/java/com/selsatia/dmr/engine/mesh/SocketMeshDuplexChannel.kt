/*
 * Carries opaque byte frames over a TCP socket, each preceded by a 4-byte length. A single reader
 * coroutine fills a buffered channel, and `incoming` exposes that channel as a flow. `send` writes
 * under a mutex on the IO dispatcher. Both directions reject lengths outside 1..maximumFrameBytes.
 * `close` acts once: it shuts the socket, cancels the reader's scope, then calls onClosed.
 */
package com.selsatia.dmr.engine.mesh

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Duplex channel over a TCP socket carrying opaque frames, each prefixed by its
 * length as a 32-bit big-endian integer.
 */
class SocketMeshDuplexChannel(
    private val socket: Socket,
    parentScope: CoroutineScope,
    private val maximumFrameBytes: Int = 98304,
    private val onClosed: () -> Unit = {},
) : RealMeshDuplexChannel {
    private val closed = AtomicBoolean(false)
    private val sendMutex = Mutex()
    // Parented to the caller's Job through a SupervisorJob, so cancelling the parent stops the
    // reader.
    private val scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]))

    init {
        // The limit must be 1024 to 1,048,576 bytes inclusive.
        require(MIN_FRAME_BYTES <= maximumFrameBytes &&
            maximumFrameBytes < 1_048_577,
        )
        socket.tcpNoDelay = true
        socket.keepAlive = true
    }

    // A single reader serves every collection, so a later collector never races an earlier reader.
    private val frames = Channel<ByteArray>(Channel.BUFFERED)
    // Built and started on first collection. When the job ends with a real error before close, the
    // channel closes with that cause so collectors see it. Cancellation or a local close ends the
    // flow normally.
    private val receiver by lazy {
        scope.launchIo {
            val input = DataInputStream(socket.getInputStream())
            while (!closed.get()) {
                val length = input.readInt()
                // A length of 0, a negative length or maximumFrameBytes + 1 ends the reader with
                // an error.
                if (length !in 1..maximumFrameBytes) {
                    throw RealMeshBearerException("MESH_BEARER_FRAME_TOO_LARGE")
                }
                val frame = ByteArray(length)
                input.readFully(frame)
                // trySend fails when the buffer is full or closed, and the frame is then dropped.
                val delivered = frames.trySend(frame).isSuccess
                // Wipe frames the collector could not take.
                if (!delivered) frame.fill(0)
            }
        }.also { job ->
            job.invokeOnCompletion { error ->
                if (error != null && error !is CancellationException && !closed.get()) frames.close(error)
                else frames.close()
            }
        }
    }

    override val incoming: Flow<ByteArray> = frames.receiveAsFlow().onStart { receiver.start() }

    override suspend fun send(frame: ByteArray): Result<Unit> = runCatching {
        if (closed.get()) error("MESH_BEARER_CLOSED")
        require(frame.size in 1..maximumFrameBytes) {
            "MESH_BEARER_FRAME_TOO_LARGE"
        }
        // The caller's array is left untouched, and the copy is zeroed even if the write throws.
        val copy = frame.copyOf()
        try {
            // Keeps one frame's length and body from interleaving with another send.
            sendMutex.withLock {
                withContext(Dispatchers.IO) {
                    DataOutputStream(socket.getOutputStream()).apply {
                        writeInt(copy.size)
                        write(copy)
                        flush()
                    }
                }
            }
        } finally {
            copy.fill(0)
        }
    }

    override fun close() {
        // Only the first call proceeds. Each step is wrapped so one failure doesn't skip the rest.
        if (closed.compareAndSet(false, true)) {
            runCatching { socket.shutdownInput() }
            runCatching { socket.shutdownOutput() }
            runCatching { socket.close() }
            scope.cancel()
            runCatching { onClosed() }
        }
    }

    private companion object {
        const val MIN_FRAME_BYTES = 1024
    }
}
