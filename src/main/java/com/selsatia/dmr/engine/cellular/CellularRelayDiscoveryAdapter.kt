/*
 * Declares an adapter exposing its support flags and suspending to return relay measurements or a
 * failure.
 */
package com.selsatia.dmr.engine.cellular

interface CellularRelayDiscoveryAdapter {
    val support: RelayDiscoveryAdapterSupport
    suspend fun discoverAndMeasure(
        backend: CellularBackendConfiguration,
        identity: VerifiedCellularIdentity,
    ): Result<List<CellularRelayMeasurement>>
}
