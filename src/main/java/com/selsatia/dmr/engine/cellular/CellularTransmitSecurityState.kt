/*
 * Four named cellular transmit security states, RELEASE_REQUIRED through CLOSED.
 */
package com.selsatia.dmr.engine.cellular

enum class CellularTransmitSecurityState {
    RELEASE_REQUIRED,
    ARMED,
    ACTIVE,
    CLOSED,
}
