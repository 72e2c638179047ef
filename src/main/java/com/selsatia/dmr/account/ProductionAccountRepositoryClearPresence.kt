/*
 * Clears server presence for one talkgroup while holding the repository's presenceMutex. It
 * advances presenceEpoch on every call, including the early return when the session, the talkgroup
 * or the presence capability is missing.
 */
package com.selsatia.dmr.account

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class ProductionAccountRepositoryClearPresence(
    private val session: AccountSession?,
    private val talkgroupId: String?,
    private val repository: ProductionAccountRepository,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (session == null || talkgroupId == null ||
            !repository.mutableState.value.radioCapabilities.presence
        ) {
            // The epoch still advances on the skip path, so every call moves it forward by exactly
            // one.
            repository.presenceEpoch.incrementAndGet()
            return
        }
        repository.presenceEpoch.incrementAndGet()
        repository.presenceMutex.withLock {
            // Failures to clear presence are ignored.
            runCatching {
                repository.api.clearPresence(session!!.token, talkgroupId!!)
            }
        }
    }
}
