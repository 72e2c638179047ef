package com.selsatia.dmr.service

import com.selsatia.dmr.account.AccountRepository

private class OnCreateClearPresence(private val repository: AccountRepository) {

    /**
     * Suspends until the repository clears presence for this group.
     */
    suspend operator fun invoke(groupId: String): Unit =
        repository.clearPresence(groupId)
}
