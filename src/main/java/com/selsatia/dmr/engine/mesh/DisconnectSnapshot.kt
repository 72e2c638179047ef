package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

/**
 * Snapshot of the current and connecting link sessions and their jobs, taken so
 * that a disconnect can tear them down together.
 */
internal data class DisconnectSnapshot(
    val session: AndroidMeshLinkSession?,
    val identity: MeshDeviceIdentity?,
    val connectingSession: AndroidMeshLinkSession?,
    val connectingIdentity: MeshDeviceIdentity?,
    val connectingSignalJob: Job?,
    val connectingSignalAttachGate: CompletableDeferred<Unit>?,
    val connectingJob: Job?,
    val cleanups: List<FloorCleanup>,
    /** `true` only for the snapshot returned by [closed]. */
    val wasClosed: Boolean = false,
) {
    /**
     * Every field is null and cleanups is empty, so only wasClosed tells this apart from a
     * snapshot taken while nothing was connected. Check that flag, not the nulls.
     */
    companion object {
        /** Empty snapshot marked as already closed. */
        fun closed(): DisconnectSnapshot = DisconnectSnapshot(
            session = null,
            identity = null,
            connectingSession = null,
            connectingIdentity = null,
            connectingSignalJob = null,
            connectingSignalAttachGate = null,
            connectingJob = null,
            cleanups = emptyList(),
            wasClosed = true,
        )
    }
}
