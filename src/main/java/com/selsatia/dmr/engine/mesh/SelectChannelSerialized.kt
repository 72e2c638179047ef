/*
 * Switches a link session's channel without holding the mutex, then commits engine state under the
 * mutex. The commit drops the old route and shows the link as out of range, and a route returned
 * by the switch is accepted only afterwards.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEventType

import kotlinx.coroutines.sync.withLock

// Applies the channel switch only if the session and lifecycle epoch are still the ones the selection was prepared for.
internal suspend fun OfflineMeshEngine.selectChannelSerialized(
    session: AndroidMeshLinkSession,
    channel: MeshChannel,
    prepared: ChannelSelection,
): Result<Unit> {
    val route = session.selectChannel(channel).getOrElse {
        return failure("MESH_CHANNEL_SELECT_FAILED", it)
    }
    val committed = mutex.withLock {
        // The commit is also refused once the channel-selection-in-progress flag has been cleared.
        if (this.session !== session || lifecycleEpoch != prepared.epoch || !channelSelectionInProgress) return@withLock false
        selectedChannel = channel
        // The old route's epoch is recorded before the route is cleared.
        activeRoute?.let { recordLostRouteEpochLocked(it) }
        activeRoute = null
        // The state stays OUT_OF_RANGE until a route on the new channel is accepted on the next
        // line outside the lock.
        _state.value = _state.value.copy(
            connection = CommunicationConnectionState.OUT_OF_RANGE,
            selectedChannelId = channel.id,
            lastErrorCode = "MESH_ROUTE_UNAVAILABLE",
        )
        updateRouteStatus(null)
        refreshCapabilities()
        emitEvent(
            type = CommunicationEventType.CHANNEL_CHANGED,
            channel = channel,
        )
        true
    }
    if (!committed) return failure("MESH_NOT_CONNECTED")
    // The route's source carries the prepared epoch.
    route?.let { acceptRoute(it, MeshSignalSource(session, prepared.epoch)) }
    return Result.success(Unit)
}
