package com.selsatia.dmr.service

import com.selsatia.dmr.account.AccountCellularAuthorization
import com.selsatia.dmr.account.AccountClientState
import com.selsatia.dmr.engine.api.CommunicationState

private class OnCreateForegroundGroupId(private val service: LinkdRadioService) {

    /**
     * The result depends only on state, and may be null.
     */
    suspend operator fun invoke(
        state: CommunicationState,
        access: AccountClientState,
        cellularAuthorization: AccountCellularAuthorization?,
    ): String? = service.accountCellularForegroundGroupId(state)
}
