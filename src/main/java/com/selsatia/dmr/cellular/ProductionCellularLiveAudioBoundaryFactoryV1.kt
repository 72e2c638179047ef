/*
 * Factory with one method that builds a live audio transport adapter from runtime state, floor
 * lease contexts and an owner-test execution context.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularExecutionContextV1
import com.selsatia.dmr.engine.cellular.CellularLiveAudioTransportAdapter

fun interface ProductionCellularLiveAudioBoundaryFactoryV1 {
    fun create(
        stateStore: CellularRuntimeStateStoreV1,
        leaseContexts: CellularFloorLeaseContextStoreV1,
        execution: CellularExecutionContextV1.OwnerTest,
    ): CellularLiveAudioTransportAdapter
}
