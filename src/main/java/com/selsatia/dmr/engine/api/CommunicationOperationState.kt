/*
 * Lists the phases a communication operation can be in, from IDLE to ERROR.
 */
package com.selsatia.dmr.engine.api

enum class CommunicationOperationState {
    IDLE, RECEIVING, REQUESTING_PTT, TRANSMITTING, SCANNING,
    HANG_TIME, RELAYING, ERROR
}
