/*
 * Exposes the current cellular authorization, possibly null, as a StateFlow.
 */
package com.selsatia.dmr.account

import kotlinx.coroutines.flow.StateFlow

interface AccountCellularAuthorizationSource {
    val cellularAuthorization: StateFlow<AccountCellularAuthorization?>
}
