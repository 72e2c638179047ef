package com.selsatia.dmr

/**
 * Counts the activity's visible periods. A request stamped with a generation is accepted only
 * while that same period lasts.
 */
internal class VisibleActivityGeneration {
    private val lock = Any()
    private var generation = 0L
    private var visible = false

    /** Starts a new visible period and returns its generation. */
    fun onVisible(): Long = synchronized(lock) {
        generation += 1L
        visible = true
        generation
    }

    fun onHidden() = synchronized(lock) { visible = false }

    fun current(): Long = synchronized(lock) { generation }

    fun accepts(requestGeneration: Long): Boolean = synchronized(lock) {
        visible && requestGeneration == generation
    }
}
