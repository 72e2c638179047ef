package com.selsatia.dmr.engine.mesh

/** Evidence from which a controller candidate is built. */
class MeshControllerCandidateEvidence(
    val scope: MeshControllerScope,
    val nodeId: String,
    val role: MeshNodeRole,
    val configuredPriority: Int,
    val expiresAtMs: Long,
    val authenticationEvidenceId: String,
    val externalPower: Boolean,
    val moving: Boolean,
    val routeQualityPercent: Int,
    val batteryPercent: Int,
    val temperatureCelsius: Double
)
