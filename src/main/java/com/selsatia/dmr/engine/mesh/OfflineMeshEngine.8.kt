package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import java.time.Instant
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This part of the OfflineMeshEngine class covers how an incoming mesh route is accepted and how
// the loss of the active route is handled. It relies on these members declared elsewhere in the class:
//   private fun cancelPendingLocked(code: String, latch: Boolean): FloorCleanup?
//   internal fun cancelActiveLocked(code: String, latch: Boolean): FloorCleanup?
//   internal suspend fun performCleanup(cleanup: FloorCleanup): String
//   private fun scheduleRouteExpiryLocked(route: MeshRouteAdvertisement)
//   private fun validRouteStructure(route: MeshRouteAdvertisement): Boolean
//   private fun selectedFeatureAvailable(): Boolean
//   internal fun refreshCapabilities()
//   internal fun updateRouteStatus(route: MeshRouteAdvertisement?)
//   private fun signalSourceCurrentLocked(source: MeshSignalSource): Boolean
//   private suspend fun recordRejectedFromSignal(source: MeshSignalSource, code: String)
//   private fun recordLostRouteEpochLocked(route: MeshRouteAdvertisement, sameEpochLaterExpiryAllowed: Boolean)
class OfflineMeshEngine(
    private val scope: CoroutineScope,
    private val mode: OfflineMeshMode,
    private val now: () -> Instant = { Instant.now() },
    private val configuration: OfflineMeshConfiguration? = OfflineMeshConfiguration(),
) : CommunicationEngine {
    private val mutex = Mutex()
    private val _state = MutableStateFlow(CommunicationState())
    override val state: StateFlow<CommunicationState> = _state
    private val lostRouteFloorByChannel = mutableMapOf<String, LostRouteFloor>()
    private var activeGateway: MeshGatewayAdvertisement? = null
    private var activeRoute: MeshRouteAdvertisement? = null
    private var inboundCall: MeshInboundCall? = null
    private var inboundFloorExpiryJob: Job? = null
    private var inboundStartedAt: Instant? = null
    private var selectedChannel: MeshChannel? = null
    private var session: AndroidMeshLinkSession? = null
    private var routeExpiryJob: Job? = null
    private var routeContinuityEpoch = 0L

    suspend fun handleRouteLost(
        routeId: String,
        expectedEpoch: Long? = null,
        expectedExpiresAt: Instant? = null,
        source: MeshSignalSource? = null,
    ) {
        // Captured before entering NonCancellable, because inside it coroutineContext[Job] is no
        // longer the caller's job. The check below compares against this job so that the route
        // expiry job never cancels itself when it reports the loss.
        val lifecycleJob = coroutineContext[Job]
        // Once a loss is accepted, the state reset and the floor cleanup run to the end even if
        // the caller is cancelled part way.
        withContext(NonCancellable) {
            val cleanup = mutex.withLock {
                val route = activeRoute
                if (source != null && !signalSourceCurrentLocked(source)) return@withLock null
                // A late loss signal for a route that has since been replaced or refreshed is
                // ignored. Epoch and expiry are compared only when the caller supplies them.
                if (
                    route == null ||
                    route.routeId != routeId ||
                    (expectedEpoch != null && route.routeEpoch != expectedEpoch) ||
                    (expectedExpiresAt != null && route.expiresAt != expectedExpiresAt)
                ) {
                    return@withLock null
                }
                if (routeExpiryJob !== lifecycleJob) {
                    routeExpiryJob?.cancel()
                }
                routeExpiryJob = null
                // This floor makes acceptRoute refuse stale re-advertisements. A later expiry in
                // the same epoch is allowed only when the loss was tied to a specific expiresAt.
                recordLostRouteEpochLocked(route, sameEpochLaterExpiryAllowed = expectedExpiresAt != null)
                activeRoute = null
                routeContinuityEpoch = incrementMeshContinuityEpoch(routeContinuityEpoch)
                // Pending floor work is cancelled first, and active work only when nothing was
                // pending. Both latch.
                val floorCleanup = cancelPendingLocked("MESH_ROUTE_LOST_DURING_TX", latch = true)
                    ?: cancelActiveLocked("MESH_ROUTE_LOST_DURING_TX", latch = true)
                val inbound = inboundCall
                // Clamped to zero, so a clock that steps backwards never yields a negative
                // duration.
                val durationMs = inboundStartedAt?.let { startedAt ->
                    (now().toEpochMilli() - startedAt.toEpochMilli()).coerceAtLeast(0L)
                }
                if (inbound != null) {
                    inboundFloorExpiryJob?.cancel()
                    inboundFloorExpiryJob = null
                    emitEvent(
                        type = CommunicationEventType.RECEIVE_ENDED,
                        code = "MESH_ROUTE_UNAVAILABLE",
                        channel = selectedChannel,
                        networkId = inbound.sourceRadioId,
                        callType = inbound.callType,
                        destinationTalkgroupId = inbound.destinationTalkgroupId,
                        destinationAddressId = inbound.destinationRadioId,
                        durationMs = durationMs,
                    )
                    inboundCall = null
                    inboundStartedAt = null
                }
                _state.value = _state.value.copy(
                    connectionState = CommunicationConnectionState.OUT_OF_RANGE,
                    operationState = CommunicationOperationState.IDLE,
                    channelId = null,
                    talkgroupId = null,
                    destinationId = null,
                    voiceReachable = true,
                    blockedReason = "MESH_ROUTE_UNAVAILABLE",
                )
                updateRouteStatus(null)
                refreshCapabilities()
                emitEvent(CommunicationEventType.ROUTE_CHANGED, code = "MESH_ROUTE_UNAVAILABLE")
                // Only what is needed for the suspending work is carried out of the lock. That
                // work runs after the mutex is released.
                RouteLossCleanup(floorCleanup, session, inbound?.callId)
            }
            cleanup?.floorCleanup?.let { performCleanup(it) }
            // Live receive is stopped only when an inbound call was ended above.
            val inboundCallId = cleanup?.inboundCallId ?: return@withContext null
            cleanup.session?.stopLiveReceive(inboundCallId)
        }
    }

    suspend fun acceptRoute(
        advertisement: MeshRouteAdvertisement,
        source: MeshSignalSource,
    ) {
        // A structurally invalid advertisement is never authenticated. Missing configuration or
        // security, or a failed authentication, also leads to rejection.
        val authenticated = if (validRouteStructure(advertisement)) {
            configuration?.security?.authenticateRoute(advertisement)?.getOrNull()
        } else null
        // Only the advertisement as returned by authentication is trusted from here on.
        val route = authenticated?.advertisement
        if (route == null) {
            recordRejectedFromSignal(source, "MESH_ROUTE_REJECTED")
            return
        }
        mutex.withLock {
            // Signals from a source that is no longer current are dropped without recording a
            // rejection.
            if (!signalSourceCurrentLocked(source)) return
            if (route.channelId != selectedChannel?.id) return
            val lostFloor = lostRouteFloorByChannel[route.channelId]
            // Example: with a floor at epoch 5 expiring at T, epoch 4 is refused and epoch 6 is
            // accepted. Epoch 5 is accepted only if later expiry was allowed and its expiresAt is
            // after T.
            if (
                lostFloor != null &&
                (
                    route.routeEpoch < lostFloor.routeEpoch ||
                        (
                            route.routeEpoch == lostFloor.routeEpoch &&
                                (
                                    !lostFloor.sameEpochLaterExpiryAllowed ||
                                        !route.expiresAt.isAfter(lostFloor.expiresAt)
                                    )
                            )
                    )
            ) {
                return
            }
            val previous = activeRoute
            // The active route only moves forward: a higher epoch, or the same epoch with a
            // strictly later expiry.
            if (
                previous != null &&
                (
                    previous.routeEpoch > route.routeEpoch ||
                        (
                            previous.routeEpoch == route.routeEpoch &&
                                !route.expiresAt.isAfter(previous.expiresAt)
                            )
                    )
            ) {
                return
            }
            activeRoute = route
            _state.value = _state.value.copy(
                connectionState = if (mode == OfflineMeshMode.GATEWAY && activeGateway == null) {
                    CommunicationConnectionState.DEGRADED
                } else {
                    CommunicationConnectionState.CONNECTED
                },
                qualityPercent = route.qualityPercent,
                latencyMs = route.latencyMs,
                jitterMs = route.jitterMs,
                packetLossPercent = route.packetLossPercent,
                hops = route.hopCount,
                voiceReachable = inboundCall != null || !selectedFeatureAvailable(),
                blockedReason = if (mode == OfflineMeshMode.GATEWAY && activeGateway == null) {
                    "MESH_GATEWAY_NOT_PRESENT"
                } else {
                    null
                },
            )
            updateRouteStatus(route)
            scheduleRouteExpiryLocked(route)
            refreshCapabilities()
            emitEvent(CommunicationEventType.ROUTE_CHANGED)
        }
    }
}
