package com.selsatia.dmr.service

import com.selsatia.dmr.account.AccountRepository

private class OnCreateRefreshCallAlerts(private val repository: AccountRepository) {

    /**
     * Suspends until the repository refreshes call alerts; takes no input.
     */
    suspend operator fun invoke(): Unit =
        repository.refreshCallAlerts()
}
