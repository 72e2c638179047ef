package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.EmergencyEvent
import com.selsatia.dmr.engine.api.PttInputSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OfflineMeshEngine private constructor(
    private val scope: CoroutineScope,
) : CommunicationEngine {
    internal val mutex = Mutex()
    private var identity: MeshDeviceIdentity? = null
    private var evidence: MeshReadinessReport? = null
    internal var session: AndroidMeshLinkSession? = null
    internal var selectedChannel: MeshChannel? = null
    private var pendingPtt: PttAttempt? = null
    internal var activeTx: ActiveTransmission? = null
    private val releaseRequiredSources = linkedSetOf<PttInputSource>()
    internal var lifecycleEpoch = 0L
    private var routeContinuityEpoch = 0L
    private var connectAttempt: ConnectAttempt? = null
    private var closed = false

    override suspend fun releasePtt(source: PttInputSource): Result<Unit> {
        // Cleanup is chosen under the lock but performed after it is released. A null choice means
        // nothing to undo and counts as success.
        val cleanup = mutex.withLock {
            if (closed) return failure("MESH_ENGINE_CLOSED")
            releaseRequiredSources.remove(source)
            val pending = pendingPtt?.takeIf { it.source == source }
            if (pending != null) return@withLock cancelPendingLocked("MESH_PTT_REQUEST_CANCELLED", false)
            val active = activeTx ?: return@withLock null
            if (!active.sources.remove(source)) return@withLock null
            // A transmission held by several sources ends only when the last one releases it.
            // Until then the others keep it keyed.
            if (active.sources.isNotEmpty()) null else cancelActiveLocked(null, false)
        } ?: return Result.success(Unit)
        return performCleanup(cleanup)?.let(::failure) ?: Result.success(Unit)
    }

    override suspend fun startScan(scanListId: String): Result<Unit> = failure("MESH_SCAN_UNSUPPORTED")
    override suspend fun stopScan(): Result<Unit> = failure("MESH_SCAN_UNSUPPORTED")

    override suspend fun sendEmergency(event: EmergencyEvent): Result<Unit> {
        val send = mutex.withLock {
            val currentSession = session
            val channel = selectedChannel
            when {
                currentSession == null -> EmergencySend.failure("MESH_NOT_CONNECTED")
                channel == null -> EmergencySend.failure("MESH_NO_CHANNEL")
                else -> {
                    val route = usableRoute()
                    when {
                        route == null -> EmergencySend.failure("MESH_ROUTE_UNAVAILABLE")
                        !selectedFeatureAvailable() ||
                            !emergencyFramesImplemented() ||
                            !validOutboundEmergency(event, channel) -> EmergencySend.failure("MESH_EMERGENCY_BLOCKED")
                        // Missing readiness evidence blocks emergencies just as a failed field
                        // test does.
                        evidence?.emergencyFieldTestPassed != true -> EmergencySend.failure("MESH_EMERGENCY_FIELD_TEST_MISSING")
                        else -> EmergencySend(currentSession, channel, route.routeId, route.routeEpoch, routeContinuityEpoch, lifecycleEpoch)
                    }
                }
            }
        }
        if (send.errorCode != null) return failure(send.errorCode)
        // The send runs outside the mutex, so session, channel and route may change meanwhile. The
        // check below catches that. Without an error code, session and routeId were always set,
        // which the `!!` relies on.
        send.session!!.sendEmergency(event, send.routeId!!)
            .onFailure {
                // A stale report from the session keeps its own code. Every other failure becomes
                // MESH_EMERGENCY_SEND_FAILED.
                return if (it.message == "MESH_EMERGENCY_SEND_STALE") {
                    failure("MESH_EMERGENCY_SEND_STALE", it)
                } else {
                    failure("MESH_EMERGENCY_SEND_FAILED", it)
                }
            }
        return mutex.withLock {
            // Report the emergency only if link, channel and route are still the ones it was sent on.
            val route = usableRoute()
            if (
                session === send.session &&
                lifecycleEpoch == send.epoch &&
                selectedChannel == send.channel &&
                route?.routeId == send.routeId &&
                route?.routeEpoch == send.routeEpoch &&
                routeContinuityEpoch == send.routeContinuityEpoch
            ) {
                emitEvent(CommunicationEventType.EMERGENCY, send.channel)
                Result.success(Unit)
            } else {
                failure("MESH_EMERGENCY_SEND_STALE")
            }
        }
    }

    fun closeAfterDisconnect(): Result<Unit> =
        if (connectAttempt == null && session == null && identity == null) {
            closed = true
            scope.cancel()
            Result.success(Unit)
        } else {
            failure("MESH_DISCONNECT_FAILED")
        }
}
