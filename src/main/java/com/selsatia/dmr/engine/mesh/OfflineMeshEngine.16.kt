package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationPrivacyState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.PttInputSource
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class OfflineMeshEngine(
    private val configuration: OfflineMeshConfiguration?,
    private val now: () -> Instant = { Instant.now() },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : CommunicationEngine {
    internal val mutex = Mutex()
    internal val _state = MutableStateFlow(initialState())
    private val _capabilities = MutableStateFlow(initialCapabilities())
    private val _meshStatus = MutableStateFlow(
        configuration?.let {
            initialMeshStatus()
        } ?: initialMeshStatus().copy(
            readiness = MeshReadinessMatrix.uniform(MeshFeatureReadinessState.UNAVAILABLE, "MESH_NOT_CONFIGURED"),
            floorState = MeshFloorState.BLOCKED,
            failureCode = "MESH_NOT_CONFIGURED",
        )
    )
    override val capabilities: StateFlow<CommunicationCapabilities> = _capabilities
    private val lostRouteFloorByChannel = mutableMapOf<String, LostRouteFloor>()
    private val lostGatewayFloorById = mutableMapOf<String, LostGatewayFloor>()
    private val authenticatedPeers = LinkedHashMap<String, MeshPeerAdvertisement>()
    private val releaseRequiredSources = LinkedHashSet<PttInputSource>()
    private var connectAttempt: ConnectAttempt? = null
    private var activeGateway: MeshGatewayAdvertisement? = null
    internal var activeRoute: MeshRouteAdvertisement? = null
    internal var activeTx: ActiveTransmission? = null
    internal var channelSelectionInProgress: Boolean = false
    private var evidence: MeshReadinessReport? = null
    private var evidenceExpiryJob: Job? = null
    private var gatewayExpiryJob: Job? = null
    private var identity: MeshDeviceIdentity? = null
    private var identityExpiryJob: Job? = null
    private var inboundCall: MeshInboundCall? = null
    private var inboundFloorExpiryJob: Job? = null
    private var inboundStartedAt: Instant? = null
    internal var leaseJob: Job? = null
    internal var lifecycleEpoch: Long = 0L
    private var pendingPtt: PttAttempt? = null
    private var routeExpiryJob: Job? = null
    internal var selectedChannel: MeshChannel? = null
    internal var session: AndroidMeshLinkSession? = null
    private var sessionAttestation: MeshSessionAttestation? = null
    private var signalJob: Job? = null

    private suspend fun failConnectAttempt(
        attempt: ConnectAttempt,
        code: String,
        report: MeshReadinessReport? = null,
    ): Result<Unit> {
        // NonCancellable lets the lock, state update and resource closing finish even if the
        // caller's coroutine is cancelled mid-failure.
        return withContext(NonCancellable) {
            val resources = mutex.withLock {
                // A superseded attempt still gets its resources claimed and closed, but must not
                // overwrite the state owned by the newer attempt.
                if (connectAttempt !== attempt) {
                    // Non-current attempts report MESH_NOT_CONNECTED rather than their own code,
                    // because their failure is not what the state shows.
                    return@withLock ConnectFailure(wasCurrent = false, resources = attempt.claimResources())
                }
                // Clear current-attempt ownership before cleanup.
                connectAttempt = null
                val ownedResources = attempt.claimResources()
                failConnectLocked(code, report)
                ConnectFailure(wasCurrent = true, resources = ownedResources)
            }
            // Closing happens outside the mutex because it can suspend, and it must not hold the
            // lock meanwhile.
            closeConnectResources(resources.resources)
            failure(if (resources.wasCurrent) code else "MESH_NOT_CONNECTED")
        }
    }

    private suspend fun abandonConnectAttempt(attempt: ConnectAttempt) {
        val resources = mutex.withLock {
            if (connectAttempt === attempt) {
                connectAttempt = null
                // The epoch advances only when the current attempt is dropped; a stale attempt
                // leaves it unchanged.
                lifecycleEpoch++
                setDisconnected()
            }
            // Resources are claimed whether or not the attempt was current, so they are always
            // closed.
            attempt.claimResources()
        }
        closeConnectResources(resources)
    }

    private suspend fun closeConnectResources(resources: ConnectResources) {
        // Jobs and the gate are cancelled before the session and identity they may use are closed.
        resources.signalAttachGate?.cancel()
        resources.signalJob?.cancel()
        resources.session?.close()
        resources.identity?.close()
    }

    // The caller must hold the mutex. A null report also clears any earlier evidence.
    private fun failConnectLocked(code: String, report: MeshReadinessReport? = null) {
        this.evidence = report
        _state.value = CommunicationState(
            transport = transport,
            connectionState = CommunicationConnectionState.FAULT,
            operationState = CommunicationOperationState.ERROR,
            privacyState = CommunicationPrivacyState.BLOCKED,
            retryable = true,
            failureCode = code
        )
        val previous = _meshStatus.value
        _meshStatus.value = previous.copy(
            readiness = report
                ?.takeIf { code in evidenceGateFailureCodes }
                ?.let { gatedReport ->
                    readinessFrom(gatedReport, false, configuration?.adapter?.implementationCapabilities)
                }
                ?: MeshReadinessMatrix.uniform(MeshFeatureReadinessState.UNAVAILABLE, code),
            floorState = MeshFloorState.BLOCKED,
            failureCode = code,
        )
        refreshCapabilities()
    }

    // The caller must hold the mutex. This drops runtime fields and cancels timers only; the
    // published state flows stay as they were.
    private fun clearRuntimeLocked() {
        signalJob?.cancel()
        signalJob = null
        identityExpiryJob?.cancel()
        identityExpiryJob = null
        evidenceExpiryJob?.cancel()
        evidenceExpiryJob = null
        leaseJob?.cancel()
        leaseJob = null
        inboundFloorExpiryJob?.cancel()
        inboundFloorExpiryJob = null
        identity = null
        evidence = null
        session = null
        sessionAttestation = null
        selectedChannel = null
        channelSelectionInProgress = false
        activeRoute = null
        lostRouteFloorByChannel.clear()
        activeGateway = null
        lostGatewayFloorById.clear()
        pendingPtt = null
        activeTx = null
        inboundCall = null
        inboundStartedAt = null
        authenticatedPeers.clear()
        releaseRequiredSources.clear()
        routeExpiryJob?.cancel()
        routeExpiryJob = null
        gatewayExpiryJob?.cancel()
        gatewayExpiryJob = null
    }

    private fun setDisconnected() {
        _state.value = initialState().copy(
            failureCode = if (configuration == null) "MESH_NOT_CONFIGURED" else null,
        )
        _capabilities.value = initialCapabilities()
        _meshStatus.value = initialMeshStatus()
    }

    private fun refreshReadiness() {
        val previous = _meshStatus.value
        _meshStatus.value = previous.copy(
            readiness = evidence?.let { report ->
                val gateway = activeGateway?.expiresAt?.isAfter(now()) == true
                readinessFrom(report, gateway, configuration?.adapter?.implementationCapabilities)
            } ?: initialMeshStatus().readiness,
        )
    }

}
