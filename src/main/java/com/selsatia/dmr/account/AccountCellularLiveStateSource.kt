/*
 * Supplies the account's cellular client state as an observable flow.
 */
package com.selsatia.dmr.account

import kotlinx.coroutines.flow.StateFlow

interface AccountCellularLiveStateSource {
    val cellularClientState: StateFlow<AccountClientState>
}
