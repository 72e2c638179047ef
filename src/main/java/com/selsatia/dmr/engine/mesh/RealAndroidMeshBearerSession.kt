/*
 * A closable bearer session of one link kind: call start, collect events for peers and faults, and
 * open a channel to a peer by its handle.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.flow.Flow

interface RealAndroidMeshBearerSession : AutoCloseable {
    val kind: AndroidMeshLinkKind
    val events: Flow<RealMeshBearerEvent>

    suspend fun start(): Result<Unit>

    suspend fun openPeerChannel(handle: String): Result<Unit>

    override fun close()
}
