/*
 * Merges hybrid and mesh runtime statuses into one transport status, copying the hybrid selection,
 * transition flag and gate message, and setting readiness flags by comparing state names to
 * "READY".
 */
package com.selsatia.dmr

import com.selsatia.dmr.engine.hybrid.HybridRuntimeStatus
import com.selsatia.dmr.engine.mesh.MeshRuntimeStatus

internal class AppViewModelCombineCj1TransportRuntime : suspend (HybridRuntimeStatus, MeshRuntimeStatus) -> Cj1TransportRuntimeStatus {
    override suspend fun invoke(
        hybridStatus: HybridRuntimeStatus,
        meshStatus: MeshRuntimeStatus,
    ): Cj1TransportRuntimeStatus {
        val directReadiness = meshStatus.readiness.direct
        // When direct readiness is not READY, the message names the first unmet gate code, or the
        // state name if that list is empty.
        return Cj1TransportRuntimeStatus(
            hybridStatus.selectedTransport,
            hybridStatus.selectedConnection,
            hybridStatus.transitionInFlight,
            hybridStatus.gate.state.name == "READY",
            hybridStatus.gate.message,
            directReadiness.state.name == "READY",
            if (directReadiness.state.name == "READY") {
                "Authenticated direct-only transport ready"
            } else {
                "Direct-only transport unavailable (${directReadiness.unmetGateCodes.firstOrNull() ?: directReadiness.state.name})"
            },
        )
    }
}
