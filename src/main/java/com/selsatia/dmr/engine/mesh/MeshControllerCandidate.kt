/*
 * Snapshots a MeshControllerCandidateEvidence into read-only properties, each read once at
 * construction from the matching evidence property. The internal constructor means only code in
 * this module can create a candidate.
 */
package com.selsatia.dmr.engine.mesh

/** Immutable controller candidate copied from its evidence. */
class MeshControllerCandidate internal constructor(
    evidence: MeshControllerCandidateEvidence
) {
    val scope: MeshControllerScope = evidence.scope
    val nodeId: String = evidence.nodeId
    val role: MeshNodeRole = evidence.role
    val configuredPriority: Int = evidence.configuredPriority
    val expiresAtMs: Long = evidence.expiresAtMs
    val authenticationEvidenceId: String = evidence.authenticationEvidenceId
    val externalPower: Boolean = evidence.externalPower
    val moving: Boolean = evidence.moving
    /**
     * Percent values are copied exactly as given, and nothing here checks that they fall between 0
     * and 100.
     */
    val routeQualityPercent: Int = evidence.routeQualityPercent
    val batteryPercent: Int = evidence.batteryPercent
    val temperatureCelsius: Double = evidence.temperatureCelsius
}
