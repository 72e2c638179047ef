/*
 * Immutable snapshot of coordination state; only phase and diagnosticCode are required, and the
 * other fields default to null or an empty list.
 */
package com.selsatia.dmr.engine.mesh

data class MeshCoordinationStatus(
    val phase: MeshCoordinationPhase,
    val requestedProfile: OfflineMeshOperatingProfile? = null,
    val selectedProfile: OfflineMeshOperatingProfile? = null,
    val routeId: String? = null,
    val routeHopCount: Int? = null,
    val backupRouteIds: List<String> = emptyList(),
    val controllerNodeId: String? = null,
    val backupControllerNodeId: String? = null,
    val gatewayNodeId: String? = null,
    val authorizationExpiresAtMs: Long? = null,
    val diagnosticCode: String,
) {
    /**
     * Always true, so every status reports CJ1 RF primary preserved, whatever its phase.
     */
    val cj1RfPrimaryPreserved: Boolean
        get() = true

    /**
     * Always false, regardless of phase or route fields.
     */
    val storeAndForwardDataAvailable: Boolean
        get() = false
}
