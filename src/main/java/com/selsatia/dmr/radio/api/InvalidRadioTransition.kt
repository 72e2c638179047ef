/*
 * Exception naming a rejected transition and the machine state it came from.
 */
package com.selsatia.dmr.radio.api

class InvalidRadioTransition(state: MachineState, transition: RadioTransition) :
    IllegalStateException("Invalid radio transition $transition from $state")
