/*
 * Pairs connection and operation state, starting disconnected and idle by default.
 */
package com.selsatia.dmr.radio.api

import com.selsatia.dmr.core.model.ConnectionState
import com.selsatia.dmr.core.model.OperationState

data class MachineState(
    val connection: ConnectionState = ConnectionState.DISCONNECTED,
    val operation: OperationState = OperationState.IDLE,
)
