/*
 * Bundles the mesh runtime status, communication state and coordination status into one
 * diagnostics snapshot, passing each argument through unchanged and in order.
 */
package com.selsatia.dmr

import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.mesh.MeshCoordinationStatus
import com.selsatia.dmr.engine.mesh.MeshRuntimeStatus

internal fun meshTransportDiagnosticsSnapshot(
    status: MeshRuntimeStatus,
    communicationState: CommunicationState,
    coordination: MeshCoordinationStatus
): MeshTransportDiagnosticsSnapshot = MeshTransportDiagnosticsSnapshot(
    status,
    communicationState,
    coordination
)
