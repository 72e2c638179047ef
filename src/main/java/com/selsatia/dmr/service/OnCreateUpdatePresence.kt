package com.selsatia.dmr.service

import com.selsatia.dmr.account.AccountRepository
import com.selsatia.dmr.core.model.LinkdPresenceStatus
import com.selsatia.dmr.core.model.LinkdRadioTransport

private class OnCreateUpdatePresence(private val repository: AccountRepository) {

    /**
     * Forwards the group, status and route to the repository unchanged; route may be null.
     */
    suspend operator fun invoke(
        groupId: String,
        status: LinkdPresenceStatus,
        route: LinkdRadioTransport?,
    ): Unit =
        repository.updatePresence(groupId, status, route)
}
