/*
 * Holds one immutable snapshot of transport status as plain values: the selected engine, the
 * automatic mode and the gate states for each path, the cellular and mesh connection states, and
 * their link and coordination details.
 */
package com.selsatia.dmr.core.model

/**
 * Only the engine, mode, gate, connection and meshFloorController strings are required. Every
 * metric, phase, role and diagnostic code defaults to null, the neighbor count to 0 and the two
 * flags to false, so callers pass only what they have. Being a data class, equality compares every
 * field, and copy can change one field while keeping the rest.
 */
data class IntegratedTransportDiagnostics(
    val selectedEngine: String,
    val automaticMode: String,
    val automaticGate: String,
    val cellularGate: String,
    val cellularConnection: String,
    val cellularRelayRegion: String? = null,
    val cellularRttMs: Long? = null,
    val cellularJitterMs: Long? = null,
    val cellularPacketLossPercent: Double? = null,
    val cellularScanPhase: String? = null,
    val cellularScanDiagnosticCode: String? = null,
    val cellularEmergencyPhase: String? = null,
    val cellularEmergencyDiagnosticCode: String? = null,
    val meshConnection: String,
    val offlineDirectGate: String,
    val offlineMeshGate: String,
    val fieldRelayGate: String,
    val gatewayGate: String,
    val meshFloorController: String,
    val authenticatedMeshNeighbors: Int = 0,
    val meshRouteHopCount: Int? = null,
    val meshBackupPathCount: Int? = null,
    val meshGatewayPresent: Boolean = false,
    val meshCoordinationPhase: String? = null,
    val meshRequestedMode: String? = null,
    val meshRequestedRole: String? = null,
    val meshSelectedMode: String? = null,
    val meshSelectedRole: String? = null,
    val meshCoordinationDiagnosticCode: String? = null,
    val meshStoreAndForwardAvailable: Boolean = false,
    val hybridDiagnosticCode: String? = null,
    val cellularDiagnosticCode: String? = null,
    val meshDiagnosticCode: String? = null
)
