package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.PttInputSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class OfflineMeshEngine(
    private val scope: CoroutineScope,
    private val configuration: OfflineMeshConfiguration?,
) : CommunicationEngine {
    private val mutex = Mutex()
    /**
     * A non-empty set keeps PTT blocked.
     */
    private val releaseRequiredSources = linkedSetOf<PttInputSource>()
    private var session: AndroidMeshLinkSession? = null
    private var identity: MeshDeviceIdentity? = null
    private var inboundCall: MeshInboundCall? = null
    private var closed = false
    private var lifecycleEpoch: Long = 0
    private var channelSelectionInProgress = false
    private val _state = MutableStateFlow(CommunicationState())

    override val state: StateFlow<CommunicationState> = _state.asStateFlow()

    private suspend fun selectChannelSerialized(channelId: String): Result<Unit> {
        if (channelId.isBlank()) {
            return failure("MESH_CHANNEL_ID_INVALID")
        }
        val selection = mutex.withLock {
            if (closed) {
                ChannelSelection.failure("MESH_ENGINE_CLOSED")
            } else {
                val liveSession = session
                if (liveSession == null) {
                    ChannelSelection.failure("MESH_NOT_CONNECTED")
                } else if (_state.value.operation !in setOf(CommunicationOperationState.IDLE, CommunicationOperationState.HANG_TIME)) {
                    ChannelSelection.failure("MESH_CHANNEL_CHANGE_BLOCKED")
                } else {
                    val currentIdentity = identity
                    if (currentIdentity == null) {
                        ChannelSelection.failure("MESH_IDENTITY_INVALID")
                    } else {
                        // Block PTT while the selection is in progress; the finally below
                        // recomputes it.
                        channelSelectionInProgress = true
                        _state.value = _state.value.copy(pttBlocked = true)
                        refreshCapabilities()
                        // Snapshot the session, identity and epoch under the lock; the work below
                        // runs outside it.
                        ChannelSelection(liveSession, currentIdentity, lifecycleEpoch)
                    }
                }
            }
        }
        val errorCode = selection.errorCode
        if (errorCode != null) {
            return failure(errorCode)
        }
        // The try starts only after validation succeeds, so the finally never runs on the early
        // failures above, which never set channelSelectionInProgress.
        try {
            val channel = configuration?.channelResolver?.resolve(channelId)
                ?: return failure("MESH_CHANNEL_NOT_FOUND")
            if (!callTypeAvailable(channel.callType, selection.identity)) {
                return failure("MESH_CALL_TYPE_UNSUPPORTED")
            }
            // Non-null here because the only successful ChannelSelection built above carries
            // liveSession.
            val selectedSession = selection.session!!
            // Once attaching starts, the attach, session swap, state publish and group inbox setup
            // finish together even if the caller is cancelled.
            return withContext(NonCancellable) {
                val localSession = selectedSession.attachChannel(channel)
                session = localSession
                publishState(selectedChannel = channel, error = null)
                if (channel.callType == CommunicationCallType.GROUP_VOICE) {
                    localSession.enableGroupInbox(channel, selection.identity)
                }
                Result.success(Unit)
            }
        } finally {
            // Always leave the selection state, even when cancelled or failed.
            withContext(NonCancellable) {
                mutex.withLock {
                    channelSelectionInProgress = false
                    refreshCapabilities()
                    // PTT stays blocked while an inbound call exists, any source still needs
                    // release, or the selected feature is unavailable.
                    _state.value = _state.value.copy(
                        pttBlocked = inboundCall != null ||
                            releaseRequiredSources.isNotEmpty() ||
                            !selectedFeatureAvailableWithoutRecursion(),
                    )
                }
            }
        }
    }

}
