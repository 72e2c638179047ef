package com.selsatia.dmr.radio.cj1

/**
 * Tracks receive burst lifecycle from raw incoming bytes.
 *
 * A burst starts on the first inbound byte and ends after a configurable idle window with no bytes.
 */
internal class Cj1ReceiveBurstTracker(
    private val idleTimeoutMillis: Long,
) {
    init {
        require(idleTimeoutMillis > 0L)
    }

    private var active = false
    private var lastByteAtMillis = 0L

    /**
     * Returns true only for the byte that opens a burst; later bytes just refresh the idle clock.
     */
    fun onBytes(nowMillis: Long): Boolean {
        val started = !active
        active = true
        lastByteAtMillis = nowMillis
        return started
    }

    /** Returns true when the active burst times out; resets internal state for the next burst. */
    fun onIdle(nowMillis: Long): Boolean {
        if (!active) return false
        // A gap equal to the timeout keeps the burst; with 500 ms, it ends at 501 ms.
        if (nowMillis - lastByteAtMillis <= idleTimeoutMillis) return false
        active = false
        lastByteAtMillis = 0L
        return true
    }

    /**
     * Returns whether a burst was active.
     */
    fun forceEnd(): Boolean {
        val ended = active
        active = false
        lastByteAtMillis = 0L
        return ended
    }
}
