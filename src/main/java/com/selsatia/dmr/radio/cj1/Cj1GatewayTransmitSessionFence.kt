package com.selsatia.dmr.radio.cj1

import java.util.concurrent.atomic.AtomicReference

/**
 * Binds one queue instance and one token to one activation. A retired instance
 * cannot clear or replace a newer activation, and stale tokens cannot enqueue.
 */
internal class Cj1GatewayTransmitSessionFence {
    private data class Session(
        val token: String,
        val frames: Cj1GatewayPcmQueue,
    )

    private val active = AtomicReference<Session?>(null)

    /**
     * Fails while any session is active, so the old queue must be retired first.
     */
    fun install(token: String, frames: Cj1GatewayPcmQueue): Boolean =
        active.compareAndSet(null, Session(token, frames))

    fun retire(frames: Cj1GatewayPcmQueue) {
        val session = active.get() ?: return
        /**
         * Identity check: a retired queue whose session has already been replaced leaves the newer
         * session in place.
         */
        if (session.frames === frames) active.compareAndSet(session, null)
    }

    fun offer(token: String, frame: ByteArray): Boolean {
        val session = active.get() ?: return false
        // A stale token returns false before the frame reaches the queue.
        return session.token == token && session.frames.offer(frame)
    }
}
