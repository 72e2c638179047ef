package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdRadioLiveState

/**
 * Associates a live-state projection with an Account authorization context.
 */
internal data class AccountCellularBoundLiveState(
    val authorizationContextId: String,
    val liveState: LinkdRadioLiveState,
)
