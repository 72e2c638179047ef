/*
 * Radio activity states: idle, receiving, scanning, transmitting, or an error.
 */
package com.selsatia.dmr.core.model

enum class OperationState {
    IDLE,
    RECEIVING,
    SCANNING,
    TRANSMITTING,
    ERROR,
}
