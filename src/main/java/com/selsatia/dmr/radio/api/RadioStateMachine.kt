/*
 * Computes the next connection and operation state for a transition, throwing
 * InvalidRadioTransition when the current state forbids it. A connection runs DISCONNECTED,
 * CONNECTING, INITIALIZING, then CONNECTED, and scan, receive or transmit may start only from
 * CONNECTED and IDLE.
 */
package com.selsatia.dmr.radio.api

import com.selsatia.dmr.core.model.ConnectionState
import com.selsatia.dmr.core.model.OperationState

object RadioStateMachine {
    /**
     * Returns the new state for the caller to keep. For example, from (CONNECTED, SCANNING)
     * TransmitStart throws, while ScanStop gives (CONNECTED, IDLE).
     */
    fun reduce(current: MachineState, transition: RadioTransition): MachineState = when (transition) {
        RadioTransition.Connect -> current.requireState(
            current.connection == ConnectionState.DISCONNECTED,
            transition,
        ) {
            MachineState(ConnectionState.CONNECTING, OperationState.IDLE)
        }
        RadioTransition.Connected -> current.requireState(
            current.connection == ConnectionState.CONNECTING,
            transition,
        ) {
            MachineState(ConnectionState.INITIALIZING, OperationState.IDLE)
        }
        RadioTransition.Initialized -> current.requireState(
            current.connection == ConnectionState.INITIALIZING,
            transition,
        ) {
            MachineState(ConnectionState.CONNECTED, OperationState.IDLE)
        }
        // Accepted from any state, including mid-transmit or FAULT.
        RadioTransition.Disconnect -> MachineState(ConnectionState.DISCONNECTED, OperationState.IDLE)
        RadioTransition.ReceiveStart -> current.requireConnectedIdle(transition) {
            current.copy(operation = OperationState.RECEIVING)
        }
        RadioTransition.ScanStart -> current.requireConnectedIdle(transition) {
            current.copy(operation = OperationState.SCANNING)
        }
        RadioTransition.TransmitStart -> current.requireConnectedIdle(transition) {
            current.copy(operation = OperationState.TRANSMITTING)
        }
        // Checks only the operation, not the connection, so a matching stop is accepted whatever
        // the connection state is.
        RadioTransition.ReceiveStop -> current.requireState(
            current.operation == OperationState.RECEIVING,
            transition,
        ) {
            current.copy(operation = OperationState.IDLE)
        }
        RadioTransition.ScanStop -> current.requireState(
            current.operation == OperationState.SCANNING,
            transition,
        ) {
            current.copy(operation = OperationState.IDLE)
        }
        RadioTransition.TransmitStop -> current.requireState(
            current.operation == OperationState.TRANSMITTING,
            transition,
        ) {
            current.copy(operation = OperationState.IDLE)
        }
        // Accepted from any state, and (FAULT, ERROR) is left only through Recover or Disconnect.
        RadioTransition.Fault -> MachineState(ConnectionState.FAULT, OperationState.ERROR)
        RadioTransition.Recover -> current.requireState(
            current.connection == ConnectionState.FAULT,
            transition,
        ) {
            MachineState(ConnectionState.DISCONNECTED, OperationState.IDLE)
        }
    }

    private fun MachineState.requireConnectedIdle(
        transition: RadioTransition,
        block: () -> MachineState,
    ): MachineState = requireState(
        connection == ConnectionState.CONNECTED && operation == OperationState.IDLE,
        transition,
        block,
    )

    private fun MachineState.requireState(
        valid: Boolean,
        transition: RadioTransition,
        block: () -> MachineState,
    ): MachineState {
        // valid is computed before the call, but block runs only once the check passes, so no
        // state is built for a rejected transition.
        if (!valid) throw InvalidRadioTransition(this, transition)
        return block()
    }
}
