package com.selsatia.dmr.account

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import livekit.org.webrtc.AudioTrackSink

class AccountCellularLiveKitRuntimeV1 private constructor(
    private val incomingArchiveSinkFactory: AccountIncomingArchiveSinkFactory,
) : AccountCellularMediaRuntime {
    @Volatile
    private var room: AccountCellularRoom? = null
    private val floorMutex = Mutex()
    /**
     * Every access synchronizes on this map itself.
     */
    private val incomingArchiveSinks = linkedMapOf<AccountCellularRemoteAudioTrack, AudioTrackSink>()
    private val mutableStatus = MutableStateFlow(AccountCellularMediaStatus())

    // Events from a room or generation that is no longer current are ignored.
    private suspend fun handleRoomEvent(
        activeRoom: AccountCellularRoom,
        expectedGeneration: Long,
        event: AccountCellularRoomEvent,
    ) {
        val context = currentContext(activeRoom, expectedGeneration) ?: return
        when (event) {
            AccountCellularRoomEvent.Reconnecting -> floorMutex.withLock {
                if (!sessionStillOwned(context)) return@withLock
                clearAllSources()
                endFloorLocked("ACCOUNT_CELLULAR_ROOM_RECONNECTING")
                // Ownership is checked again after teardown, so the status is written only if this
                // session still owns the room.
                if (sessionStillOwned(context)) {
                    mutableStatus.value = mutableStatus.value.copy(
                        connection = AccountCellularMediaConnection.RECONNECTING,
                        transmitting = false,
                        receiving = false,
                    )
                }
            }
            AccountCellularRoomEvent.Reconnected -> {
                // An expired authorization lease fails the session closed before the floor lock is
                // taken, so a reconnect is never reported as READY without a current lease.
                if (!authorizationLeaseCurrent(context.grant)) {
                    failClosed("ACCOUNT_CELLULAR_RECONNECT_AUTHORIZATION_EXPIRED", context, true)
                    return
                }
                floorMutex.withLock {
                    if (!sessionStillOwned(context)) return@withLock
                    clearAllSources()
                    endFloorLocked("ACCOUNT_CELLULAR_ROOM_RECONNECTED")
                    // Ownership is checked again before READY is published.
                    if (sessionStillOwned(context)) {
                        mutableStatus.value = mutableStatus.value.copy(
                            connection = AccountCellularMediaConnection.READY,
                            transmitting = false,
                            lastErrorCode = null,
                        )
                    }
                }
            }
            AccountCellularRoomEvent.Disconnected ->
                failClosed("ACCOUNT_CELLULAR_ROOM_DISCONNECTED", context, true)
            AccountCellularRoomEvent.ParticipantsChanged -> {
                if (sessionStillOwned(context)) {
                    mutableStatus.value = mutableStatus.value.copy(participantCount = activeRoom.participantCount)
                }
            }
            is AccountCellularRoomEvent.DataReceived -> handleAdvisoryFloorHint(context, event)
            is AccountCellularRoomEvent.IncomingAudioSubscribed -> attachIncomingArchiveSink(context, event.track)
            is AccountCellularRoomEvent.IncomingAudioUnsubscribed -> detachIncomingArchiveSink(event.track)
        }
    }

    // Archives remote audio only; the local participant's own track is skipped.
    private fun attachIncomingArchiveSink(context: ReadyContext, track: AccountCellularRemoteAudioTrack) {
        if (!context.grant.incomingArchive.enabled || track.participantIdentity == context.grant.identity) return
        val sink = incomingArchiveSinkFactory.create(
            context.authorization.bearerToken,
            context.grant.authorizationLease.id,
            context.grant.groupId,
            context.grant.boundDeviceId,
            track.participantIdentity,
            context.grant.incomingArchive,
        )
        // If addSink throws, the new sink is closed and never recorded, so the map only holds
        // sinks that were attached.
        runCatching { track.addSink(sink) }
            .onSuccess {
                synchronized(incomingArchiveSinks) {
                    // A second subscription for the same track replaces the stored sink, and the
                    // replaced sink is closed.
                    incomingArchiveSinks.put(track, sink)?.let { closeIncomingArchiveSink(it) }
                }
            }
            .onFailure { closeIncomingArchiveSink(sink) }
    }

    private fun detachIncomingArchiveSink(track: AccountCellularRemoteAudioTrack) {
        // A track with no recorded sink is ignored.
        val sink = synchronized(incomingArchiveSinks) { incomingArchiveSinks.remove(track) } ?: return
        runCatching { track.removeSink(sink) }
        closeIncomingArchiveSink(sink)
    }

    private fun detachAllIncomingArchiveSinks() {
        // Snapshot and clear under the lock, then remove and close outside it, so sink teardown
        // never runs while the map is locked.
        val entries = synchronized(incomingArchiveSinks) {
            incomingArchiveSinks.entries.toList().also { incomingArchiveSinks.clear() }
        }
        for ((track, sink) in entries) {
            runCatching { track.removeSink(sink) }
            closeIncomingArchiveSink(sink)
        }
    }

    /**
     * Only AutoCloseable sinks are closed, and a failing close is swallowed so teardown continues.
     */
    private fun closeIncomingArchiveSink(sink: AudioTrackSink) {
        (sink as? AutoCloseable)?.let { closeable -> runCatching { closeable.close() } }
    }

    private companion object
}
