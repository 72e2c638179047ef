package com.selsatia.dmr.service

/**
 * Idempotent release authority for one CPS session: the release callback runs
 * at most once, however often the lease is closed.
 */
internal class CpsProgrammingLease(private val release: () -> Unit) : AutoCloseable {
    private val lock = Any()
    private var closed = false

    override fun close() {
        synchronized(lock) {
            if (closed) return
            // Set before release(), so a release that throws is never retried by later closes.
            closed = true
            release()
        }
    }
}
