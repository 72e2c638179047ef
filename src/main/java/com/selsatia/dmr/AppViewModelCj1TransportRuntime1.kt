package com.selsatia.dmr

import com.selsatia.dmr.engine.hybrid.HybridRuntimeStatus
import com.selsatia.dmr.engine.mesh.MeshRuntimeStatus

internal class AppViewModelCj1TransportRuntime1 : suspend (HybridRuntimeStatus, MeshRuntimeStatus) -> Cj1TransportRuntimeStatus {
    override suspend fun invoke(
        value: HybridRuntimeStatus,
        value2: MeshRuntimeStatus,
    ): Cj1TransportRuntimeStatus {
        // When the direct transport is not ready, its message names the first unmet gate code, or
        // else the state name.
        val directReadiness = value2.readiness.direct
        // Readiness is found by comparing enum names with "READY", so renaming that constant
        // silently turns both flags false.
        return Cj1TransportRuntimeStatus(
            value.selectedTransport,
            value.selectedConnection,
            value.transitionInFlight,
            value.gate.state.name == "READY",
            value.gate.message,
            directReadiness.state.name == "READY",
            if (directReadiness.state.name == "READY") {
                "Authenticated direct-only transport ready"
            } else {
                "Direct-only transport unavailable (${directReadiness.unmetGateCodes.firstOrNull() ?: directReadiness.state.name})"
            },
        )
    }
}
