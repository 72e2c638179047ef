package com.selsatia.dmr.engine.cellular

import kotlinx.coroutines.flow.StateFlow

interface CellularTransmitOperationPermit {
    /**
     * True while the transmit may go on; false once the permit is revoked.
     */
    val active: StateFlow<Boolean>
}
