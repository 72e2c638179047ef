package com.selsatia.dmr.engine.mesh

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class ProductionAndroidMeshLinkSession(
    val localEndpointId: String,
    val logicalGroupId: String,
    private val authorization: RadioAuthorization,
    private val permit: MeshAuthorizationPermit,
    private var clock: MonotonicClock,
    private val localIdentity: MeshSessionIdentity,
    private val audping: ProductionAndroidAudping,
    private val groupCipherFactory: () -> GroupCipher,
    private val bearerFactory: (ByteArray, MonotonicClock) -> RealAndroidMeshBearerSession,
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {
    private data class ActiveMeshTransmission(
        val grant: MeshFloorGrantEnvelope,
        val permit: PttOperationPermit,
    )

    /**
     * With SupervisorJob, one failing child does not cancel the session's other jobs.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutex = Mutex()
    @Volatile
    private var selectedChannel: MeshChannel? = null
    @Volatile
    private var groupCipher: MemoryOnlyMeshGroupCipher? = null
    private var bearerJob: Job? = null

    @Volatile
    internal var bearer: RealAndroidMeshBearerSession? = null

    @Volatile
    private var activeRoute: MeshRouteAdvertisement? = null
    private var routeRefreshJob: Job? = null
    private var permitRevocationJob: Job? = null
    private var localAuthorizationExpiryJob: Job? = null
    private var groupKeyExpiryJob: Job? = null
    private var inboundLeaseJob: Job? = null
    private var transmitLeaseJob: Job? = null
    private var activeTransmission: ActiveMeshTransmission? = null
    private var activeInboundCall: MeshInboundCall? = null
    private val audio: MeshLiveAudioEndpoint = MeshLiveAudioEndpoint(
        localEndpointId = localEndpointId,
        logicalGroupId = logicalGroupId,
        deviceClass = permit.deviceClass,
        radioAuthorizationId = authorization.id,
        scope = scope,
        mutex = mutex,
        currentGroupCipher = { groupCipher },
        currentBearer = { bearer },
        emitEvent = ::emit,
    )
    private val closed = AtomicBoolean(false)
    private val events =
        MutableSharedFlow<MeshTransportEvent>(extraBufferCapacity = MESH_EVENT_BUFFER_CAPACITY)
    private val peerJobs = ConcurrentHashMap<String, Job>()
    private val peerExpiryJobs = ConcurrentHashMap<String, Job>()
    private val peerRetryJobs = ConcurrentHashMap<String, Job>()
    private val peerRetryCount = ConcurrentHashMap<String, Int>()
    private val authenticatedLinks = ConcurrentHashMap<String, AuthenticatedPeerLink>()
    private val identities = ConcurrentHashMap<String, LiveMeshVerifiedIdentity>()
    private val identityLock = Any()
    private val topologyEpoch = AtomicLong(1L)
    private val pendingFloor = ConcurrentHashMap<String, PendingFloorRequest>()
    private val observedFloorGrants = ConcurrentHashMap<String, MeshFloorGrantEnvelope>()
    private var controllerFloor: ControllerFloor? = null
    private val controllerLock = Any()
    private val topologyLock = Any()
    private val bearerLifecycleLock = Any()

    override suspend fun sign(phase: LiveMeshPairingPhase, role: LiveMeshPairingRole, transcriptHash: ByteArray): ByteArray =
        LiveMeshTransportBindingSigner.signPairingTranscript(phase, role, transcriptHash, localIdentity)

    // Cancels all session work except the calling job, then releases audio, keys, links and identities.
    private suspend fun closeWithCaller(caller: Job): Result<Unit> {
        // Only the first call runs the teardown. Later calls return success at once, even while
        // the first is still running or after it failed.
        if (!closed.compareAndSet(false, true)) return Result.success(Unit)
        // NonCancellable lets the teardown finish even when the calling job is cancelled, which
        // scope.cancel at the end always does.
        return withContext(NonCancellable) {
            runCatching {
                // The job that called close is left running here so it can finish the teardown;
                // the final scope.cancel still cancels it.
                if (localAuthorizationExpiryJob !== caller)
                    localAuthorizationExpiryJob?.cancel()
                if (groupKeyExpiryJob !== caller)
                    groupKeyExpiryJob?.cancel()
                localAuthorizationExpiryJob = null
                groupKeyExpiryJob = null
                permitRevocationJob?.cancel()
                transmitLeaseJob?.cancel()
                inboundLeaseJob?.cancel()
                routeRefreshJob?.cancel()
                // The bearer is detached under bearerLifecycleLock so a concurrent bearer start
                // sees null. It is closed only after the peer links are closed.
                val activeBearer = synchronized(bearerLifecycleLock) {
                    bearerJob?.cancel()
                    bearerJob = null
                    bearer.also { bearer = null }
                }
                peerJobs.values.forEach(Job::cancel)
                peerExpiryJobs.values.forEach(Job::cancel)
                peerRetryJobs.values.forEach(Job::cancel)
                peerJobs.clear()
                peerExpiryJobs.clear()
                peerRetryJobs.clear()
                peerRetryCount.clear()
                // The inbound call id and cipher are captured and the fields cleared under the
                // shared mutex, so the audio endpoint's currentGroupCipher and currentBearer
                // lambdas then return null.
                val runtimeClose = mutex.withLock {
                    AdapterRuntimeClose(activeInboundCall?.callId, groupCipher).also {
                        activeTransmission = null
                        activeInboundCall = null
                        groupCipher = null
                        activeRoute = null
                        selectedChannel = null
                    }
                }
                // Audio is stopped before the captured cipher is closed, so no frame is processed
                // with a closed cipher.
                audio.stopTransmit()
                runtimeClose.inboundCallId?.let { audio.stopReceive(it) }
                audio.close()
                runtimeClose.cipher?.close()
                // Lock order is topologyLock, then identityLock. Advancing the epoch while the
                // links are removed lets epoch-tagged topology work recognise it is stale.
                val (links, identityRecords) = synchronized(topologyLock) {
                    val links = authenticatedLinks.values.toList()
                    authenticatedLinks.clear()
                    topologyEpoch.advanceMeshEpoch()
                    val ownedIdentityRecords = synchronized(identityLock) {
                        identities.values.toList().also { identities.clear() }
                    }
                    links to ownedIdentityRecords
                }
                links.forEach(AuthenticatedPeerLink::close)
                activeBearer?.close()
                pendingFloor.values.forEach { it.decision.cancel() }
                pendingFloor.clear()
                observedFloorGrants.clear()
                synchronized(controllerLock) { controllerFloor = null }
                // Zeroes the key bytes held by the removed records in place.
                identityRecords.forEach { it.publicKeySpkiDer.fill(0) }
                scope.cancel()
            }
        }
    }

    private data class AdapterRuntimeClose(
        val inboundCallId: String?,
        val cipher: MemoryOnlyMeshGroupCipher?,
    )
}
