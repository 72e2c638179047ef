package com.selsatia.dmr.engine.mesh

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class ProductionAndroidMeshLinkSession private constructor(
    private val scope: CoroutineScope,
    private val request: MeshSessionRequest,
    private val audio: MeshLiveAudioEndpoint,
    private val nowMs: () -> Long,
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {

    private val mutex = Mutex()
    private val transmitSendMutex = Mutex()
    private val routeRefreshMutex = Mutex()
    private val closed = AtomicBoolean(false)
    private val mutableSignals = MutableSharedFlow<MeshLinkSignal>(extraBufferCapacity = 16)
    private val pendingFloor = ConcurrentHashMap<String, PendingFloorRequest>()
    private val observedFloorGrants = ConcurrentHashMap<String, MeshFloorGrantEnvelope>()
    private val controllerLock = Any()
    @Volatile
    private var activeRoute: MeshRouteAdvertisement? = null
    @Volatile
    private var groupCipher: MemoryOnlyMeshGroupCipher? = null
    private var controllerFloor: ControllerFloor? = null
    private var activeTransmission: ActiveMeshTransmission? = null
    private var activeInboundCall: MeshInboundCall? = null
    private var permitRevocationJob: Job? = null
    private var transmitLeaseJob: Job? = null
    private var inboundLeaseJob: Job? = null
    private var groupKeyExpiryJob: Job? = null
    private var routeRefreshJob: Job? = null

    private suspend fun expireGroupAuthorization(expected: MemoryOnlyMeshGroupCipher) {
        val expiryJob = currentCoroutineContext()[Job]
        // The whole teardown, including audio shutdown and the route-lost signal, must finish even if the caller is cancelled.
        withContext(NonCancellable) {
            // State is cleared under the mutex, but audio calls, cipher close and the signal emit
            // run after it is released.
            val cleanup = mutex.withLock {
                // A stale expiry does nothing: the cipher was replaced, or its expiry was pushed
                // later after this job was scheduled.
                if (groupCipher !== expected || expected.scope.expiresAtMs > nowMs()) return@withLock null
                // Cancels only a different expiry job, never the coroutine running this teardown.
                if (groupKeyExpiryJob !== expiryJob) groupKeyExpiryJob?.cancel()
                groupKeyExpiryJob = null
                routeRefreshJob?.cancel()
                routeRefreshJob = null
                val oldRoute = activeRoute
                activeRoute = null
                groupCipher = null
                val oldTransmission = activeTransmission
                activeTransmission = null
                val inbound = activeInboundCall
                activeInboundCall = null
                permitRevocationJob?.cancel()
                permitRevocationJob = null
                transmitLeaseJob?.cancel()
                transmitLeaseJob = null
                inboundLeaseJob?.cancel()
                inboundLeaseJob = null
                // Waiters on a pending floor request get a NO_ROUTE denial instead of hanging.
                pendingFloor.values.forEach { pending ->
                    pending.decision.complete(
                        MeshFloorDecision.Denied(MeshFloorDenyReason.NO_ROUTE),
                    )
                }
                pendingFloor.clear()
                observedFloorGrants.clear()
                // controllerFloor is guarded by controllerLock, not by mutex.
                val stopTransmit = synchronized(controllerLock) {
                    controllerFloor = null
                    oldTransmission != null
                }
                GroupAuthorizationCleanup(oldRoute, stopTransmit, inbound?.callId)
            } ?: return@withContext
            expected.close()
            // Holds transmitSendMutex so stopping cannot interleave with an in-progress send.
            if (cleanup.stopTransmit) transmitSendMutex.withLock { audio.stopTransmit() }
            cleanup.inboundCallId?.let { callId -> audio.stopReceive(callId) }
            cleanup.route?.let { route -> mutableSignals.emit(MeshLinkSignal.RouteLost(route.routeId, route.routeEpoch)) }
        }
    }

    private fun startRouteRefresh() {
        // Cancels any earlier loop so at most one refresh loop runs.
        routeRefreshJob?.cancel()
        routeRefreshJob = scope.launch {
            if (closed.get()) return@launch
            // The first refresh runs 10 s after start, and later ones 10 s after the previous
            // refresh finishes, so the period exceeds 10 s.
            delay(10_000L)
            while (true) {
                runMeshPeriodicIdentityAndRouteRefresh(
                    refreshIdentity = identityRefreshStep(),
                    refreshRoute = routeRefreshStep(),
                )
                if (closed.get()) break
                delay(10_000L)
            }
        }
    }

    /**
     * Serializes periodic and on-demand refreshes so they never overlap.
     */
    private suspend fun refreshRoute(observedHopCount: Int? = null): MeshRouteAdvertisement =
        routeRefreshMutex.withLock { refreshRouteSerialized(observedHopCount) }
}
