/*
 * Combines a cellular snapshot, a mesh snapshot and the hybrid runtime status into one flat
 * IntegratedTransportDiagnostics record. It only reads its inputs and keeps no state, so it can be
 * called again for each new set of snapshots. Status values are copied as their names, numbers are
 * copied as they are, and the mesh gateway becomes a present-or-absent flag.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.IntegratedTransportDiagnostics
import com.selsatia.dmr.engine.hybrid.HybridRuntimeStatus

/**
 * Absent mesh parts give null fields instead of defaults. With no route, the hop and backup path
 * counts are null. With no requested or selected coordination profile, that profile's mode and
 * role are null. The hybrid, cellular and mesh diagnostic codes go into three separate fields, one
 * for each source.
 */
internal fun combineIntegratedTransportDiagnostics(
  cellular: CellularTransportDiagnosticsSnapshot,
  mesh: MeshTransportDiagnosticsSnapshot,
  runtimeStatus: HybridRuntimeStatus,
): IntegratedTransportDiagnostics =
  IntegratedTransportDiagnostics(
    selectedEngine = runtimeStatus.selectedTransport.name,
    automaticMode = runtimeStatus.mode.name,
    automaticGate = runtimeStatus.gate.state.name,
    cellularGate = cellular.gate.state.name,
    cellularConnection = cellular.state.connection.name,
    cellularRelayRegion = cellular.state.relayRegion,
    cellularRttMs = cellular.state.latencyMs,
    cellularJitterMs = cellular.state.jitterMs,
    cellularPacketLossPercent = cellular.state.packetLossPercent,
    cellularScanPhase = cellular.scan.phase.name,
    cellularScanDiagnosticCode = cellular.scan.code,
    cellularEmergencyPhase = cellular.emergency.phase.name,
    cellularEmergencyDiagnosticCode = cellular.emergency.code,
    meshConnection = mesh.state.connection.name,
    offlineDirectGate = mesh.runtime.readiness.direct.state.name,
    offlineMeshGate = mesh.runtime.readiness.mesh.state.name,
    fieldRelayGate = mesh.runtime.readiness.fieldRelay.state.name,
    gatewayGate = mesh.runtime.readiness.gateway.state.name,
    meshFloorController = mesh.runtime.floor.name,
    authenticatedMeshNeighbors = mesh.runtime.authenticatedNeighborCount,
    meshRouteHopCount = mesh.runtime.route?.hopCount,
    meshBackupPathCount = mesh.runtime.route?.backupPathCount,
    meshGatewayPresent = mesh.runtime.gateway != null,
    meshCoordinationPhase = mesh.coordination.phase.name,
    meshRequestedMode = mesh.coordination.requestedProfile?.mode?.name,
    meshRequestedRole = mesh.coordination.requestedProfile?.nodeRole?.name,
    meshSelectedMode = mesh.coordination.selectedProfile?.mode?.name,
    meshSelectedRole = mesh.coordination.selectedProfile?.nodeRole?.name,
    meshCoordinationDiagnosticCode = mesh.coordination.diagnosticCode,
    meshStoreAndForwardAvailable = mesh.coordination.storeAndForwardDataAvailable,
    hybridDiagnosticCode = runtimeStatus.lastDiagnosticCode,
    cellularDiagnosticCode = cellular.state.lastErrorCode,
    meshDiagnosticCode = mesh.runtime.lastDiagnosticCode,
  )
