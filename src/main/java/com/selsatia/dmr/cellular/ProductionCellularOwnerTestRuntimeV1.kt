/*
 * Models the outcome of building a cellular owner-test runtime as one of two cases that both
 * expose a push-to-talk engine. One case pairs the engine with a diagnostic code, and the other
 * bundles it with the full set of production control, state and adapter components.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularEmergencyTransportAdapter
import com.selsatia.dmr.engine.cellular.CellularProductionAdapters
import com.selsatia.dmr.engine.cellular.CellularPttEngine
import com.selsatia.dmr.engine.cellular.CellularScanControlAdapter

/**
 * Sealed, so a `when` over this type is exhaustive with just the two cases declared here.
 */
sealed interface ProductionCellularOwnerTestRuntimeV1 {
    /**
     * Both cases provide the engine, so callers can use it without first checking which case they
     * hold.
     */
    val engine: CellularPttEngine

    /**
     * No format or emptiness check is applied to diagnosticCode here.
     */
    data class Unavailable(
        override val engine: CellularPttEngine,
        val diagnosticCode: String,
    ) : ProductionCellularOwnerTestRuntimeV1

    /**
     * As a data class, its equality, hashCode and copy cover all twelve constructor properties.
     */
    data class Configured(
        override val engine: CellularPttEngine,
        val adapters: CellularProductionAdapters,
        val controlClient: CellularHttpsControlClientV1,
        val sessions: CellularControlSessionManagerV1,
        val stateStore: CellularRuntimeStateStoreV1,
        val leaseContexts: CellularFloorLeaseContextStoreV1,
        val provisioning: ProductionSignedDeviceProvisioningAdapterV1,
        val relayDiscovery: ProductionCellularRelayDiscoveryAdapterV1,
        val floorControl: ProductionCellularFloorControlAdapterV1,
        val scanControl: CellularScanControlAdapter,
        val emergencyTransport: CellularEmergencyTransportAdapter,
        val talkgroups: ProductionCellularTalkgroupRepositoryV1,
    ) : ProductionCellularOwnerTestRuntimeV1
}
