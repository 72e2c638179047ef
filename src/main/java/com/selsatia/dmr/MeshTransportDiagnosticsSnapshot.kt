package com.selsatia.dmr

import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.mesh.MeshCoordinationStatus
import com.selsatia.dmr.engine.mesh.MeshRuntimeStatus

/** Mesh transport runtime, communication state and coordination captured together. */
internal data class MeshTransportDiagnosticsSnapshot(
    val runtime: MeshRuntimeStatus,
    val state: CommunicationState,
    val coordination: MeshCoordinationStatus
)
