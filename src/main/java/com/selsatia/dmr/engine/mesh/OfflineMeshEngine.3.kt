package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OfflineMeshEngine : CommunicationEngine {
    internal val mutex = Mutex()
    private val channelSelectionMutex = Mutex()
    internal var session: AndroidMeshLinkSession? = null
    private var identity: MeshDeviceIdentity? = null
    private var connectAttempt: ConnectAttempt? = null
    private var closed = false
    internal var lifecycleEpoch: Long = 0

    override suspend fun disconnect(): Result<Unit> {
        // Everything to tear down is collected under the lock and released after it.
        val snapshot = mutex.withLock {
            if (closed) return@withLock DisconnectSnapshot.closed()
            lifecycleEpoch += 1
            val attempt = connectAttempt
            // The attempt is cleared in the same locked step that claims its resources.
            connectAttempt = null
            val resources = attempt?.claimResources()
            val pendingSession = resources?.session
            val pendingIdentity = resources?.identity
            val pendingSignalJob = resources?.signalJob
            val pendingSignalAttachGate = resources?.signalAttachGate
            val cleanups = listOfNotNull(
                cancelPendingLocked("MESH_PTT_REQUEST_CANCELLED", true),
                cancelActiveLocked("MESH_PTT_REQUEST_CANCELLED", true),
            )
            // The snapshot reads `session` and `identity` before `clearRuntimeLocked()` clears the
            // runtime state.
            DisconnectSnapshot(
                session = session,
                identity = identity,
                connectingSession = pendingSession,
                connectingIdentity = pendingIdentity,
                connectingSignalJob = pendingSignalJob,
                connectingSignalAttachGate = pendingSignalAttachGate,
                connectingJob = attempt?.job,
                cleanups = cleanups,
            ).also {
                clearRuntimeLocked()
                setDisconnected()
                emitEvent(CommunicationEventType.DISCONNECTED)
            }
        }
        // After close, nothing is cancelled or closed and no DISCONNECTED event is emitted.
        if (snapshot.wasClosed) return failure("MESH_ENGINE_CLOSED")
        snapshot.connectingJob?.cancel(CancellationException("MESH_PTT_REQUEST_CANCELLED"))
        snapshot.connectingSignalAttachGate?.cancel()
        snapshot.connectingSignalJob?.cancel()
        // The call is placed before `|| failed` so every cleanup still runs after an earlier one
        // has failed. Writing `failed || ...` would short-circuit and skip the rest.
        val cleanupFailed = snapshot.cleanups.fold(false) { failed, cleanup ->
            performCleanup(cleanup) != null || failed
        }
        // Each close is stored in its own value before the results are combined, so all four
        // closes run even when one fails.
        val sessionCloseFailed = snapshot.session?.close()?.isFailure == true
        val identityCloseFailed = snapshot.identity?.close()?.isFailure == true
        val connectingSessionCloseFailed = snapshot.connectingSession?.close()?.isFailure == true
        val connectingIdentityCloseFailed = snapshot.connectingIdentity?.close()?.isFailure == true
        return if (
            cleanupFailed ||
            sessionCloseFailed ||
            identityCloseFailed ||
            connectingSessionCloseFailed ||
            connectingIdentityCloseFailed
        ) {
            failure("MESH_DISCONNECT_FAILED")
        } else {
            Result.success(Unit)
        }
    }

    /**
     * Uses its own mutex, so channel selections run one at a time without holding `mutex`.
     */
    override suspend fun selectChannel(channelId: String): Result<Unit> =
        channelSelectionMutex.withLock { selectChannelSerialized(channelId) }

}
