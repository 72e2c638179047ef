package com.selsatia.dmr

import com.selsatia.dmr.core.model.IntegratedTransportDiagnostics
import com.selsatia.dmr.engine.hybrid.HybridRuntimeStatus

/**
 * Flattens three snapshots into one record, with enums carried as their names. Route counts and
 * requested or selected profile fields stay null when the mesh has none. The gateway object is
 * reduced to a presence flag. Every field is read from the snapshots passed in, so snapshots taken
 * at different moments can give a mixed record.
 */
internal fun combineIntegratedTransportDiagnostics(
  cellular: CellularTransportDiagnosticsSnapshot,
  mesh: MeshTransportDiagnosticsSnapshot,
  runtimeStatus: HybridRuntimeStatus,
): IntegratedTransportDiagnostics =
  IntegratedTransportDiagnostics(
    hybridSelectedTransport = runtimeStatus.selectedTransport.name,
    hybridMode = runtimeStatus.mode.name,
    hybridGateState = runtimeStatus.gate.state.name,
    cellularGateState = cellular.gate.state.name,
    cellularConnection = cellular.state.connection.name,
    cellularRelayRegion = cellular.state.relayRegion,
    cellularLatencyMs = cellular.state.latencyMs,
    cellularJitterMs = cellular.state.jitterMs,
    cellularPacketLossPercent = cellular.state.packetLossPercent,
    cellularScanPhase = cellular.scan.phase.name,
    cellularScanCode = cellular.scan.code,
    cellularEmergencyPhase = cellular.emergency.phase.name,
    cellularEmergencyCode = cellular.emergency.code,
    meshConnection = mesh.state.connection.name,
    meshDirectState = mesh.runtime.readiness.direct.state.name,
    meshRouteState = mesh.runtime.readiness.mesh.state.name,
    meshFieldRelayState = mesh.runtime.readiness.fieldRelay.state.name,
    meshGatewayState = mesh.runtime.readiness.gateway.state.name,
    meshRuntimeFloor = mesh.runtime.floor.name,
    meshAuthenticatedNeighborCount = mesh.runtime.authenticatedNeighborCount,
    meshRouteHopCount = mesh.runtime.route?.hopCount,
    meshBackupPathCount = mesh.runtime.route?.backupPathCount,
    meshGatewayAvailable = mesh.runtime.gateway != null,
    meshCoordinationPhase = mesh.coordination.phase.name,
    meshRequestedMode = mesh.coordination.requestedProfile?.mode?.name,
    meshRequestedNodeRole = mesh.coordination.requestedProfile?.nodeRole?.name,
    meshSelectedMode = mesh.coordination.selectedProfile?.mode?.name,
    meshSelectedNodeRole = mesh.coordination.selectedProfile?.nodeRole?.name,
    meshCoordinationDiagnosticCode = mesh.coordination.diagnosticCode,
    meshStoreAndForwardDataAvailable = mesh.coordination.storeAndForwardDataAvailable,
    hybridLastDiagnosticCode = runtimeStatus.lastDiagnosticCode,
    cellularLastErrorCode = cellular.state.lastErrorCode,
    meshRuntimeLastDiagnosticCode = mesh.runtime.lastDiagnosticCode,
  )
