/*
 * Runs its release callback on the first close; later or concurrent close calls do nothing.
 */
package com.selsatia.dmr.service

class PttStartPermit(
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
