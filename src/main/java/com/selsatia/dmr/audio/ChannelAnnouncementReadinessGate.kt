/*
 * Three-state gate that guards the state and the single pending text with one lock. offer and
 * markReady return the text the caller should speak now, or null, so speaking happens outside the
 * lock.
 */
package com.selsatia.dmr.audio

/** Buffers at most one announcement while the TTS engine initializes. */
internal class ChannelAnnouncementReadinessGate {
    private val lock = Any()
    private var state = State.INITIALIZING
    private var pending: String? = null

    fun offer(text: String): String? = synchronized(lock) {
        when (state) {
            // UNAVAILABLE is terminal: no method moves the state away from it, so offers are
            // discarded.
            State.UNAVAILABLE -> null
            // A newer offer replaces any pending one.
            State.INITIALIZING -> {
                pending = text
                null
            }
            State.READY -> text
        }
    }

    fun markReady(): String? = synchronized(lock) {
        // A ready signal after a failure leaves the gate unavailable and returns nothing to speak.
        if (state == State.UNAVAILABLE) return@synchronized null
        state = State.READY
        pending.also { pending = null }
    }

    fun markUnavailable() {
        synchronized(lock) {
            state = State.UNAVAILABLE
            pending = null
        }
    }

    private enum class State { INITIALIZING, READY, UNAVAILABLE }
}
