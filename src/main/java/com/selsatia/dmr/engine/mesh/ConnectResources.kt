package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

/** Resources acquired while connecting. */
internal data class ConnectResources(
    val session: AndroidMeshLinkSession?,
    val identity: MeshDeviceIdentity?,
    val signalJob: Job?,
    val signalAttachGate: CompletableDeferred<Unit>?,
)
