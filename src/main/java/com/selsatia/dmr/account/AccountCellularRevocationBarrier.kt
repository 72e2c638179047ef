/*
 * Lets callers revoke a local capture or ask about live authorization through whichever callbacks
 * were installed most recently, without a reference to their owner. Before any install,
 * revokeLocalCapture does nothing and hasCurrentLiveAuthorization answers false.
 */
package com.selsatia.dmr.account

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Atomically owns only the current locally captured context's cellular revoke. Each install
 * bumps the generation and replaces the previously installed handler.
 */
@Singleton
class AccountCellularRevocationBarrier @Inject constructor() {
    private data class Handler(
        val generation: Long,
        val revoke: suspend (String) -> Result<Unit>,
        val hasCurrentLiveAuthorization: (String) -> Boolean,
    )

    private val generation = AtomicLong(0L)
    private val handler = AtomicReference<Handler?>(null)

    fun install(
        revoke: suspend (String) -> Result<Unit>,
        hasCurrentLiveAuthorization: (String) -> Boolean = { _ -> false },
    ): Long {
        val next = generation.incrementAndGet()
        handler.set(Handler(next, revoke, hasCurrentLiveAuthorization))
        return next
    }

    suspend fun revokeLocalCapture(code: String) {
        // A failed Result is rethrown here, so callers get revoke errors as exceptions; with no
        // handler this returns quietly.
        handler.get()?.revoke?.invoke(code)?.getOrThrow()
    }

    fun hasCurrentLiveAuthorization(contextId: String): Boolean =
        handler.get()?.hasCurrentLiveAuthorization?.invoke(contextId) == true
}
