/*
 * Measures each backup binding (every selected binding except the first) in parallel coroutines in
 * the caller's scope, returning results in binding order.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async

/**
 * Measures every selected binding after the first concurrently,
 * keeping list order.
 */
private suspend fun backupMeasurements(
    scope: CoroutineScope,
    adapter: ProductionCellularRelayDiscoveryAdapterV1,
    selectedBindings: List<CellularAuthorizedRelayBindingV1>,
    session: CellularControlSessionV1,
    probeCount: Int,
): List<CellularRelayMeasurement> =
    selectedBindings
        .drop(1)
        .map { backup ->
            scope.async {
                // Each backup uses the same session and probeCount; for bindings [A, B, C] only B
                // and C are measured, and zero or one binding gives an empty list.
                adapter.measureAuthorizedBindingForHealth(session, backup, probeCount)
            }
        }
        .awaitAll()
