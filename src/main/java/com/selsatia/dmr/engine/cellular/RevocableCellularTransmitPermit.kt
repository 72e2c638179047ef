/*
 * A transmit permit that starts active and can only be switched off; collectors of the active flow
 * then see false.
 */
package com.selsatia.dmr.engine.cellular

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class RevocableCellularTransmitPermit : CellularTransmitOperationPermit {
    private val activeState = MutableStateFlow(true)
    override val active: StateFlow<Boolean> = activeState.asStateFlow()

    /**
     * Repeated calls change nothing, since no method sets the flag back to true.
     */
    fun revoke() {
        activeState.value = false
    }
}
