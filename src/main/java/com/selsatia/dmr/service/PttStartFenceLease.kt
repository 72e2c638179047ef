/*
 * Wraps a release callback that runs at most once, however many threads call close or how often.
 */
package com.selsatia.dmr.service

class PttStartFenceLease(
    private val release: () -> Unit,
) : AutoCloseable {
    private val lock = Any()
    private var closed = false

    override fun close() {
        synchronized(lock) {
            if (!closed) {
                closed = true
                release()
            }
        }
    }
}
