/*
 * Runs an offline mesh push-to-talk engine behind the CommunicationEngine interface. One mutex
 * guards all mutable runtime state, and the engine publishes connection state, capabilities, mesh
 * status and events through flows. connect opens an identity, readiness evidence and a link
 * session in that order, staging each on a ConnectAttempt and committing them only while the
 * attempt is still current. Disconnect, expiry timers and faults tear them down by snapshotting
 * resources under the lock and closing them after it. Link signals carry a session-and-epoch
 * source and are dropped once lifecycleEpoch moves on. PTT requests re-check their validity under
 * the lock after every suspending link call, and floor cleanups always run outside the lock.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEvent
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.PttInputSource
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.selsatia.dmr.engine.api.CommunicationCallType
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationPrivacyState
import com.selsatia.dmr.engine.api.EmergencyEvent
import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mode and role come from the configuration whenever one is given, so the unconfigured defaults
 * only matter when configuration is null. The injected now clock drives every expiry, lease and
 * age check, so tests can move time by swapping it.
 */
class OfflineMeshEngine(
    private val configuration: OfflineMeshConfiguration?,
    unconfiguredMode: OfflineMeshMode = configuration?.mode ?: OfflineMeshMode.DIRECT,
    unconfiguredRole: MeshNodeRole = configuration?.nodeRole ?: MeshNodeRole.USER,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val now: () -> Instant = { Instant.now() },
) : CommunicationEngine {

    // Resolved the same way as mode below, so transport always equals mode.transport, whether or
    // not a configuration is present.
    override val transport: CommunicationTransport = configuration?.mode?.transport ?: unconfiguredMode.transport
    private val mode: OfflineMeshMode = configuration?.mode ?: unconfiguredMode
    private val nodeRole: MeshNodeRole = configuration?.nodeRole ?: unconfiguredRole

    // SupervisorJob keeps a failing timer or signal collector from cancelling its siblings. The
    // scope itself is cancelled only by closeAfterDisconnect, which ends every timer and collector
    // launched on it.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // Guards every var field below. Methods whose names end in Locked assume the caller already
    // holds it. Session and security calls are made after the lock is released, and their results
    // are re-checked under a fresh lock.
    internal val mutex = Mutex()
    // Serializes whole channel selections, including their suspending resolver and link work. It
    // is kept separate from mutex, so signals and PTT calls can still take the state lock while a
    // selection is in flight.
    private val channelSelectionMutex = Mutex()
    // With 64 extra slots and DROP_OLDEST, tryEmit in emitEvent never suspends and never fails. It
    // can therefore be called while the mutex is held, and a slow collector loses the oldest
    // events instead of blocking the engine.
    private val _events = MutableSharedFlow<CommunicationEvent>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    internal val _state = MutableStateFlow(initialState())
    private val _capabilities = MutableStateFlow(initialCapabilities())

    private var evidence: MeshReadinessReport? = null
    private var identity: MeshDeviceIdentity? = null
    internal var session: AndroidMeshLinkSession? = null
    private var connectAttempt: ConnectAttempt? = null
    internal var selectedChannel: MeshChannel? = null
    internal var channelSelectionInProgress = false
    private var closed = false
    // Incremented when a connect starts, on disconnect, when a current attempt is abandoned, and
    // when an authorization expiry shuts the runtime down. Signal sources, timers and cleanups
    // capture the value they were created under and do nothing once it differs.
    internal var lifecycleEpoch = 0L
    internal var activeRoute: MeshRouteAdvertisement? = null
    private var activeGateway: MeshGatewayAdvertisement? = null
    internal var activeTx: ActiveTransmission? = null
    private var pendingPtt: PttAttempt? = null
    private var sessionAttestation: MeshSessionAttestation? = null
    // Bumped on every route loss, wrapping through incrementMeshContinuityEpoch. sendEmergency
    // compares it to notice a route that was lost and re-acquired with the same id and epoch while
    // the send was in flight.
    private var routeContinuityEpoch = 0L
    private var nextConnectToken = 0L
    private var signalJob: Job? = null
    internal var leaseJob: Job? = null
    private var routeExpiryJob: Job? = null
    private var gatewayExpiryJob: Job? = null
    private var evidenceExpiryJob: Job? = null
    private var identityExpiryJob: Job? = null
    private var inboundFloorExpiryJob: Job? = null
    // For each channel, holds the epoch and expiry that a re-advertised route must beat after a
    // loss. acceptRoute consults it and clearRuntimeLocked empties it.
    private val lostRouteFloorByChannel = linkedMapOf<String, LostRouteFloor>()
    // Holds the same kind of bound as the route floors, keyed by gateway id, and is checked by
    // acceptGateway.
    private val lostGatewayFloorById = linkedMapOf<String, LostGatewayFloor>()
    private var inboundCall: MeshInboundCall? = null
    private var inboundStartedAt: java.time.Instant? = null
    private var nextAttemptToken = 0L
    // Keyed by peerId, so a newer advertisement from the same peer replaces the old one. Expired
    // entries are pruned each time refreshNeighborCount runs.
    private val authenticatedPeers = linkedMapOf<String, MeshPeerAdvertisement>()
    // Input sources that were denied or forcibly stopped. preparePttLocked refuses a latched
    // source until releasePtt removes it, so a held button cannot start a new call without first
    // being released.
    private val releaseRequiredSources = linkedSetOf<PttInputSource>()

    override val state: StateFlow<CommunicationState> = _state.asStateFlow()
    override val events: Flow<CommunicationEvent> = _events.asSharedFlow()
    override val capabilities: StateFlow<CommunicationCapabilities> = _capabilities.asStateFlow()

    private val _meshStatus = MutableStateFlow(initialMeshStatus())
    val meshStatus: StateFlow<MeshRuntimeStatus> = _meshStatus.asStateFlow()

    // Reads every field under one lock, so the binding describes a single moment. The link counts
    // as up only with a session and a CONNECTED or DEGRADED state, and the attestation flag is
    // re-evaluated against the engine's own node role.
    suspend fun authorizationRuntimeBindingSnapshot(): OfflineMeshRuntimeAuthorizationBinding = mutex.withLock {
        val activeSession = session
        OfflineMeshRuntimeAuthorizationBinding(
            configuration != null,
            configuration?.releaseId,
            mode,
            nodeRole,
            configuration?.adapter?.kind,
            activeSession != null && _state.value.connection in setOf(
                CommunicationConnectionState.CONNECTED,
                CommunicationConnectionState.DEGRADED,
            ),
            sessionAttestation?.let { attestationPasses(it, nodeRole) } == true,
            identity?.credentialFingerprint,
            evidence?.evidenceId,
            evidence?.releaseId,
            evidence?.testedLinkKind,
            evidence?.testedIdentityFingerprint,
            selectedChannel?.id,
            selectedChannel?.callType,
            selectedChannel?.destinationTalkgroupId,
            selectedChannel?.destinationRadioId,
            activeRoute?.routeId,
            activeRoute?.routeEpoch,
            activeGateway?.gatewayId,
            activeGateway?.routeEpoch,
        )
    }

    // Suspending steps run outside the lock, and each result is staged on the attempt so that
    // disconnect or cancellation can close whatever is already open. Everything becomes live in a
    // single locked commit at the end.
    override suspend fun connect(): Result<Unit> {
        // The caller's Job identifies the attempt, so disconnect can cancel exactly this coroutine
        // and the commit can refuse if the caller is no longer active.
        val attemptId = coroutineContext[Job]
            ?: return failure("MESH_LINK_OPEN_FAILED")
        // Decides up front whether to fail, return at once, or start. An existing session counts
        // as success, so a repeated connect does nothing. A second concurrent connect fails with
        // MESH_EVIDENCE_PENDING instead of waiting for the first.
        val preparation = mutex.withLock {
            when {
                closed -> ConnectPreparation.failure("MESH_ENGINE_CLOSED")
                configuration == null -> ConnectPreparation.failure("MESH_NOT_CONFIGURED")
                session != null -> ConnectPreparation.alreadyConnected()
                connectAttempt != null -> ConnectPreparation.failure("MESH_EVIDENCE_PENDING")
                else -> {
                    // Bumping the epoch before the attempt starts makes signal sources and timers
                    // left from any earlier session stale.
                    lifecycleEpoch += 1
                    val started = ConnectAttempt(++nextConnectToken, lifecycleEpoch, attemptId)
                    connectAttempt = started
                    setVerifying()
                    ConnectPreparation(configuration, started)
                }
            }
        }
        preparation.errorCode?.let { return failure(it) }
        if (preparation.wasAlreadyConnected) return Result.success(Unit)
        val configuration = preparation.configuration!!
        val attempt = preparation.attempt!!

        try {
            // Cancellation is rethrown so the catch at the end can release staged resources. Any
            // other failure becomes MESH_IDENTITY_UNAVAILABLE.
            val candidate = configuration.identityProvider.open().getOrElse { failure ->
                if (failure is CancellationException) throw failure
                return failConnectAttempt(attempt, "MESH_IDENTITY_UNAVAILABLE")
            }
            // Registration fails when the attempt was replaced or the engine closed while open was
            // suspended. The identity is not staged on the attempt in that case, so it is closed
            // here, under NonCancellable so the close itself completes.
            if (!registerConnectIdentity(attempt, candidate)) {
                withContext(NonCancellable) { candidate.close() }
                return failure("MESH_NOT_CONNECTED")
            }
            // The identity is validated only after staging, so failConnectAttempt can release it
            // together with the attempt's other resources.
            validateIdentity(candidate)?.let { return failConnectAttempt(attempt, it) }
            // Binds the evidence request to this release, mode, role, link kind and identity
            // fingerprint. validateEvidence later requires the returned report to echo the same
            // values.
            val evidenceRequest = MeshReadinessRequest(
                releaseId = configuration.releaseId,
                mode = configuration.mode,
                nodeRole = configuration.nodeRole,
                linkKind = configuration.adapter.kind,
                identityFingerprint = candidate.credentialFingerprint,
            )
            val candidateEvidence = configuration.evidenceGate.verify(evidenceRequest)
                .getOrElse { failure ->
                    if (failure is CancellationException) throw failure
                    return failConnectAttempt(attempt, "MESH_EVIDENCE_UNAVAILABLE")
                }
            validateEvidence(configuration, candidate, candidateEvidence)?.let {
                return failConnectAttempt(attempt, it, candidateEvidence)
            }
            // The link is opened only after both the identity and the evidence have passed, so no
            // session exists for an unverified identity.
            val candidateLink = configuration.adapter.open(
                request = MeshSessionRequest(
                    mode = configuration.mode,
                    nodeRole = configuration.nodeRole,
                    maxHopLimit = configuration.maxHopLimit,
                ),
                identity = candidate,
            ).getOrElse { failure ->
                if (failure is CancellationException) throw failure
                return failConnectAttempt(attempt, "MESH_LINK_OPEN_FAILED", candidateEvidence)
            }
            // Same pattern as the identity: a session that cannot be staged on the attempt is
            // closed here directly.
            if (!registerConnectSession(attempt, candidateLink.session)) {
                withContext(NonCancellable) { candidateLink.session.close() }
                return failure("MESH_NOT_CONNECTED")
            }
            // Attestation is checked against the configured role. For example, a non-USER role
            // also needs playbackDisabled.
            if (!attestationPasses(candidateLink.attestation, configuration.nodeRole)) {
                return failConnectAttempt(
                    attempt = attempt,
                    code = "MESH_LINK_ATTESTATION_FAILED",
                    report = candidateEvidence,
                )
            }

            // The source is stamped with the attempt's epoch. That equals lifecycleEpoch at commit
            // only if nothing intervened, so signals from this session pass
            // signalSourceCurrentLocked only while it stays the live one.
            val signalSource = MeshSignalSource(candidateLink.session, attempt.epoch)
            // The collector awaits this gate before every signal it handles. The commit completes
            // the gate, and failure paths cancel it, which also ends the collector.
            val candidateSignals = CompletableDeferred<Unit>()
            // Subscribes right away; signals are delivered only after the connection is committed.
            val candidateSignalJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                // Because the launch is UNDISPATCHED, this collect is entered before launch
                // returns. The collector is therefore subscribed before discovery starts below.
                candidateLink.session.signals.collect { signal ->
                    candidateSignals.await()
                    handleSignal(signal, signalSource)
                }
            }
            // Refused when the attempt was replaced, the engine closed, or a collector is already
            // staged. Both the gate and the job are then cancelled before the attempt is
            // abandoned.
            if (!registerConnectSignalCollector(attempt, candidateSignalJob, candidateSignals)) {
                candidateSignals.cancel()
                candidateSignalJob.cancel()
                withContext(NonCancellable) { abandonConnectAttempt(attempt) }
                return failure("MESH_NOT_CONNECTED")
            }
            // Cancellation is rethrown to the outer catch. Any other failure ends the attempt with
            // MESH_DISCOVERY_START_FAILED.
            val discovery = candidateLink.session.startAuthenticatedDiscovery()
                .onFailure { if (it is CancellationException) throw it }
            if (discovery.isFailure) {
                return failConnectAttempt(
                    attempt = attempt,
                    code = "MESH_DISCOVERY_START_FAILED",
                    report = candidateEvidence,
                )
            }
            // Identity and evidence are validated again because the suspending calls above take
            // time, and either may have expired since the first check.
            validateIdentity(candidate)?.let {
                return failConnectAttempt(attempt, it, candidateEvidence)
            }
            validateEvidence(configuration, candidate, candidateEvidence)?.let {
                return failConnectAttempt(attempt, it, candidateEvidence)
            }

            // Commits only while this attempt is still current and its signal collector is staged.
            val committed = mutex.withLock {
                // Commits only if no disconnect or newer attempt replaced this one, the engine is
                // open, and the caller's coroutine has not been cancelled.
                if (connectAttempt === attempt && !closed && attempt.job.isActive) {
                    val readySignalJob = attempt.signalJob
                    val readySignalAttached = attempt.signalAttachGate
                    if (readySignalJob != null && readySignalAttached != null) {
                        // Detaching the staged references hands ownership to the engine fields, so
                        // a later claimResources on this attempt cannot close the now-live session
                        // or identity.
                        connectAttempt = null
                        attempt.identity = null
                        attempt.session = null
                        attempt.signalJob = null
                        attempt.signalAttachGate = null
                        identity = candidate
                        evidence = candidateEvidence
                        session = candidateLink.session
                        sessionAttestation = candidateLink.attestation
                        // Builds a fresh state rather than a copy, so values left over from the
                        // verifying state are dropped.
                        _state.value = CommunicationState(
                            transport,
                            CommunicationConnectionState.CONNECTED,
                            CommunicationOperationState.IDLE,
                            candidate.radioId,
                            privacy = CommunicationPrivacyState.ENCRYPTED_VERIFIED,
                        )
                        // Readiness is refreshed first because refreshCapabilities reads the
                        // readiness matrix it produces.
                        refreshReadiness()
                        refreshCapabilities()
                        scheduleIdentityExpiryLocked(attempt.epoch, candidate)
                        scheduleEvidenceExpiryLocked(attempt.epoch, candidateEvidence)
                        // Moving the collector onto the engine lets clearRuntimeLocked cancel it.
                        // The gate is completed last, while the lock is still held, so queued
                        // signals are handled only after this block releases the lock.
                        signalJob = readySignalJob
                        emitEvent(CommunicationEventType.CONNECTED)
                        readySignalAttached.complete(Unit)
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
            // A refused commit abandons the attempt. That resets state only if the attempt is
            // still current, and it always closes the attempt's staged resources.
            return if (committed) {
                Result.success(Unit)
            } else {
                // Runs under NonCancellable so the resources are closed even if the caller was
                // cancelled.
                withContext(NonCancellable) { abandonConnectAttempt(attempt) }
                failure("MESH_NOT_CONNECTED")
            }
        } catch (cancelled: CancellationException) {
            // Cancellation at any suspension point releases what the attempt staged, then
            // propagates unchanged.
            withContext(NonCancellable) { abandonConnectAttempt(attempt) }
            throw cancelled
        }
    }

    // Succeeds only if every floor cleanup and every close succeeds. Either way, the engine ends
    // up disconnected with a new epoch, and a closed engine fails without changing anything.
    override suspend fun disconnect(): Result<Unit> {
        // Everything to tear down is collected under the lock and released after it.
        val snapshot = mutex.withLock {
            if (closed) return@withLock DisconnectSnapshot.closed()
            // The new epoch invalidates all signal sources and timers captured under the old
            // session before any resource is closed.
            lifecycleEpoch += 1
            val attempt = connectAttempt
            connectAttempt = null
            // Takes over the staged resources of an in-flight connect, so they are closed below
            // along with the live ones.
            val resources = attempt?.claimResources()
            val pendingSession = resources?.session
            val pendingIdentity = resources?.identity
            val pendingSignalJob = resources?.signalJob
            val pendingSignalAttachGate = resources?.signalAttachGate
            // Pending and active floors are cancelled with the latch set, so the sources involved
            // must be released before PTT is accepted again.
            val cleanups = listOfNotNull(
                cancelPendingLocked("MESH_PTT_REQUEST_CANCELLED", true),
                cancelActiveLocked("MESH_PTT_REQUEST_CANCELLED", true),
            )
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
                // Runs after the snapshot has captured session and identity, because it nulls both
                // fields.
                clearRuntimeLocked()
                setDisconnected()
                emitEvent(CommunicationEventType.DISCONNECTED)
            }
        }
        if (snapshot.wasClosed) return failure("MESH_ENGINE_CLOSED")
        // Cancelling the connecting coroutine sends it to its catch block. There
        // abandonConnectAttempt finds connectAttempt already cleared and only closes what the
        // attempt still holds.
        snapshot.connectingJob?.cancel(CancellationException("MESH_PTT_REQUEST_CANCELLED"))
        snapshot.connectingSignalAttachGate?.cancel()
        snapshot.connectingSignalJob?.cancel()
        // performCleanup is evaluated before the accumulated flag, so every cleanup runs even
        // after an earlier one failed.
        val cleanupFailed = snapshot.cleanups.fold(false) { failed, cleanup ->
            performCleanup(cleanup) != null || failed
        }
        // Each close is attempted regardless of the others. Any failure yields
        // MESH_DISCONNECT_FAILED, although the published state is already disconnected.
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

    override suspend fun selectChannel(channelId: String): Result<Unit> =
        channelSelectionMutex.withLock { selectChannelSerialized(channelId) }

    private suspend fun selectChannelSerialized(channelId: String): Result<Unit> {
        // Blank ids are rejected before any lock is taken.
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
                        // While this flag is set, preparePttLocked denies every press and
                        // selectedFeatureAvailable returns false. pttLocked publishes the lock to
                        // observers.
                        channelSelectionInProgress = true
                        _state.value = _state.value.copy(pttLocked = true)
                        refreshCapabilities()
                        ChannelSelection(liveSession, currentIdentity, lifecycleEpoch)
                    }
                }
            }
        }
        val errorCode = selection.errorCode
        if (errorCode != null) {
            return failure(errorCode)
        }
        try {
            // Both a missing configuration and an unknown channel give MESH_CHANNEL_NOT_FOUND. The
            // finally below still clears the in-progress flag on these returns.
            val channel = configuration?.channelResolver?.resolve(channelId)
                ?: return failure("MESH_CHANNEL_NOT_FOUND")
            // Checked against the identity captured when selection began, so a production identity
            // must allow the channel's call type.
            if (!callTypeAvailable(channel.callType, selection.identity)) {
                return failure("MESH_CALL_TYPE_UNSUPPORTED")
            }
            val selectedSession = selection.session!!
            // The link-side selection runs under NonCancellable, so cancelling the caller cannot
            // interrupt it partway.
            return withContext(NonCancellable) {
                selectChannelSerialized(selectedSession, channel, selection)
            }
        } finally {
            // Always leave the selection state, even when cancelled or failed.
            withContext(NonCancellable) {
                mutex.withLock {
                    channelSelectionInProgress = false
                    refreshCapabilities()
                    // pttLocked is recomputed from scratch. It stays locked while an inbound call
                    // is active, while any source awaits release, or while the selected feature is
                    // unavailable.
                    _state.value = _state.value.copy(
                        pttLocked = inboundCall != null ||
                            releaseRequiredSources.isNotEmpty() ||
                            !selectedFeatureAvailableWithoutRecursion(),
                    )
                }
            }
        }
    }

    // Moves through a locked preparation, an unlocked floor request, grant authentication and live
    // voice start. After each suspension it re-checks attemptValidLocked, because a disconnect,
    // fault, route loss or inbound call may have cancelled the attempt meanwhile.
    override suspend fun requestPtt(source: PttInputSource): Result<PttGrant> {
        val preparation = mutex.withLock { preparePttLocked(source) }
        // Immediate results need no floor request. Their cleanup is present only when an active
        // transmission was just ended for an expired lease or authorization.
        if (preparation is PttPreparation.Immediate) {
            val immediateCleanup = preparation.cleanup ?: return preparation.result
            performCleanup(immediateCleanup)
            return preparation.result
        }
        val attempt = (preparation as PttPreparation.Start).attempt
        // The floor request goes out without the lock, carrying the attempt's permit.
        val decision = attempt.session.requestFloor(attempt.floorRequest, attempt.permit)
            .getOrElse { return finishPendingFailure(attempt, "MESH_FLOOR_REQUEST_FAILED") }
        if (decision is MeshFloorDecision.Denied) {
            return finishFloorDenial(attempt, decision.reason)
        }
        val outgoing = (decision as MeshFloorDecision.Granted).grant
        // The grant is recorded on the attempt before the validity check, so claimCleanupLocked
        // can stop and release it if the attempt was cancelled during the request.
        var cleanup: FloorCleanup? = mutex.withLock {
            attempt.grant = outgoing
            if (!attemptValidLocked(attempt)) claimCleanupLocked(attempt) else null
        }
        cleanup?.let {
            performCleanup(it)
            return cancelledGrant()
        }
        // Without a configured security boundary the grant stays unauthenticated and is rejected below.
        val authenticatedGrant = configuration?.security?.authenticateFloorGrant(outgoing)?.getOrNull()
        val permit = attempt.permit
        var rejectionCode = "MESH_PTT_REQUEST_CANCELLED"
        // Re-checked after authentication, which suspends. A cancelled attempt yields its cleanup
        // here, and a grant that failed authentication or does not match the request is rejected.
        val accepted = mutex.withLock {
            if (!attemptValidLocked(attempt)) {
                cleanup = claimCleanupLocked(attempt)
                false
            } else if (authenticatedGrant != null && validOutgoingGrant(authenticatedGrant.grant, attempt)) {
                true
            } else {
                // A rejected grant latches the source and returns the engine to idle, so the user
                // must release before trying again.
                rejectionCode = "MESH_FLOOR_GRANT_REJECTED"
                attempt.cancelled = true
                if (pendingPtt === attempt) pendingPtt = null
                releaseRequiredSources.add(attempt.source)
                restoreIdleAfterFloorFailure("MESH_FLOOR_GRANT_REJECTED")
                cleanup = claimCleanupLocked(attempt)
                false
            }
        }
        if (!accepted) {
            cleanup?.let { performCleanup(it) }
            // A cancelled attempt and a rejected grant are both denials, told apart by their codes
            // MESH_PTT_REQUEST_CANCELLED and MESH_FLOOR_GRANT_REJECTED.
            if (rejectionCode == "MESH_PTT_REQUEST_CANCELLED") {
                return cancelledGrant()
            }
            return deniedGrant(PttDenyReason.SAFETY_BLOCKED, "MESH_FLOOR_GRANT_REJECTED")
        }
        val liveGrant = checkNotNull(authenticatedGrant).grant
        val started = attempt.session.startLiveVoice(liveGrant, permit)
        var startedTransmission: ActiveTransmission? = null
        var failureCode: String? = null
        cleanup = mutex.withLock {
            // permit.active is checked as well, because cancelPendingLocked and claimCleanupLocked
            // revoke the permit when the attempt is cancelled.
            val stillValid = attemptValidLocked(attempt) && permit.active.value
            // The lease must still lie in the future. For example, a lease ending at 10:00:05
            // reached at 10:00:06 gives MESH_FLOOR_LEASE_EXPIRED, and the live voice that was
            // started is stopped through the cleanup.
            if (started.isSuccess && stillValid && liveGrant.leaseExpiresAt.isAfter(now())) {
                pendingPtt = null
                // The source set starts with the requesting source. Further presses join it in
                // preparePttLocked, and releasePtt ends the transmission only when the set
                // empties.
                val transmission = ActiveTransmission(attempt, liveGrant, permit, linkedSetOf(attempt.source))
                activeTx = transmission
                startedTransmission = transmission
                _state.value = _state.value.copy(
                    operation = CommunicationOperationState.TRANSMITTING,
                    sourceRadioId = attempt.localRadioId,
                    activeCallType = attempt.channel.callType,
                    destinationTalkgroupId = attempt.channel.destinationTalkgroupId,
                    destinationRadioId = attempt.channel.destinationRadioId,
                    privacy = CommunicationPrivacyState.ENCRYPTED_VERIFIED,
                    lastErrorCode = null,
                )
                _meshStatus.value = _meshStatus.value.copy(
                    floor = MeshFloorState.HELD_LOCAL,
                    lastDiagnosticCode = null,
                )
                emitEvent(CommunicationEventType.FLOOR_GRANTED, attempt.channel)
                emitEvent(CommunicationEventType.TRANSMIT_STARTED, attempt.channel)
                // Arms a timer that ends the transmission when the floor lease runs out.
                scheduleLeaseWatchdogLocked(transmission)
                null
            } else {
                permit.revoke()
                attempt.cancelled = true
                if (pendingPtt === attempt) pendingPtt = null
                failureCode = when {
                    !stillValid -> "MESH_PTT_REQUEST_CANCELLED"
                    !liveGrant.leaseExpiresAt.isAfter(now()) -> "MESH_FLOOR_LEASE_EXPIRED"
                    else -> "MESH_LIVE_VOICE_START_FAILED"
                }
                // State is restored and the source latched only when the attempt was still valid.
                // If it was cancelled, the canceller has already updated state and latches.
                if (stillValid) {
                    releaseRequiredSources.add(attempt.source)
                    restoreIdleAfterFloorFailure(failureCode!!)
                }
                claimCleanupLocked(attempt)
            }
        }
        cleanup?.let { performCleanup(it) }
        if (startedTransmission != null) {
            return Result.success(PttGrant.Granted)
        }
        // A cancelled attempt returns a denied grant. A failed voice start and an expired lease
        // return a failed Result carrying their codes.
        if (failureCode != "MESH_LIVE_VOICE_START_FAILED" && failureCode != "MESH_FLOOR_LEASE_EXPIRED") {
            return cancelledGrant()
        }
        return failure(failureCode!!)
    }

    override suspend fun releasePtt(source: PttInputSource): Result<Unit> {
        val cleanup = mutex.withLock {
            if (closed) return failure("MESH_ENGINE_CLOSED")
            // Releasing always clears the source's latch, so its next press is evaluated normally.
            releaseRequiredSources.remove(source)
            val pending = pendingPtt?.takeIf { it.source == source }
            // A pending request from this source is cancelled without a latch, because the button
            // has just been released.
            if (pending != null) return@withLock cancelPendingLocked("MESH_PTT_REQUEST_CANCELLED", false)
            val active = activeTx ?: return@withLock null
            // A release from a source that is not holding the transmission leaves it running.
            if (!active.sources.remove(source)) return@withLock null
            // Ends the transmission only when its last source lets go. For example, with sources
            // {A, B}, releasing A leaves {B} transmitting, and releasing B ends it with a null
            // code and no latch.
            if (active.sources.isNotEmpty()) null else cancelActiveLocked(null, false)
        } ?: return Result.success(Unit)
        return performCleanup(cleanup)?.let(::failure) ?: Result.success(Unit)
    }

    // Scanning has no mesh equivalent, so both scan calls always fail with MESH_SCAN_UNSUPPORTED.
    override suspend fun startScan(scanListId: String?): Result<Unit> = failure("MESH_SCAN_UNSUPPORTED")

    override suspend fun stopScan(): Result<Unit> = failure("MESH_SCAN_UNSUPPORTED")

    override suspend fun sendEmergency(event: EmergencyEvent): Result<Unit> {
        // Everything the send depends on is captured under the lock: session, channel, usable
        // route and the epochs used later to detect staleness.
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
                        // Blocked when the selected feature is unavailable, the adapter has no
                        // live emergency frames, or the event fails the channel, talkgroup, id and
                        // age checks.
                        !selectedFeatureAvailable() ||
                            !emergencyFramesImplemented() ||
                            !validOutboundEmergency(event, channel) -> EmergencySend.failure("MESH_EMERGENCY_BLOCKED")
                        // Also needs evidence that the emergency field test passed.
                        evidence?.emergencyFieldTestPassed != true -> EmergencySend.failure("MESH_EMERGENCY_FIELD_TEST_MISSING")
                        else -> EmergencySend(currentSession, channel, route.routeId, route.routeEpoch, routeContinuityEpoch, lifecycleEpoch)
                    }
                }
            }
        }
        if (send.errorCode != null) return failure(send.errorCode)
        // Sent outside the lock along the captured route id.
        send.session!!.sendEmergency(event, send.routeId!!)
            .onFailure {
                // A stale report from the link keeps its own code, and every other failure becomes
                // MESH_EMERGENCY_SEND_FAILED. Both keep the original exception as the cause.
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

    // Not suspending, so it uses tryLock and fails at once if the lock is busy rather than waiting
    // for it.
    fun closeAfterDisconnect(): Result<Unit> {
        if (!mutex.tryLock()) return failure("MESH_DISCONNECT_FAILED")
        return try {
            // Closes only when no connect attempt, session or identity remains, meaning disconnect
            // has fully completed. After that, connect and the other operations fail with
            // MESH_ENGINE_CLOSED.
            if (connectAttempt == null && session == null && identity == null) {
                closed = true
                // Cancelling the scope ends every timer and collector launched on it.
                scope.cancel()
                Result.success(Unit)
            } else {
                failure("MESH_DISCONNECT_FAILED")
            }
        } finally {
            mutex.unlock()
        }
    }

    internal suspend fun handleSignal(
        signal: MeshLinkSignal,
        source: MeshSignalSource,
    ) {
        // The source is checked under the lock; the handlers below take the lock themselves.
        if (!mutex.withLock { signalSourceCurrentLocked(source) }) return
        when (signal) {
            is MeshLinkSignal.PeerDiscovered -> acceptPeer(signal.advertisement, source)
            is MeshLinkSignal.PeerLost -> mutex.withLock {
                if (!signalSourceCurrentLocked(source)) return@withLock
                val previous = authenticatedPeers[signal.peerId]
                val authenticatedPayload = signal.authenticationEnvelopeId
                if (
                    authenticatedPayload == null ||
                    previous?.authenticationEnvelopeId == authenticatedPayload
                ) {
                    authenticatedPeers.remove(signal.peerId)
                    refreshNeighborCount()
                }
            }
            is MeshLinkSignal.RouteChanged -> acceptRoute(signal.advertisement, source)
            is MeshLinkSignal.RouteLost -> handleRouteLost(
                routeId = signal.routeId,
                expectedEpoch = signal.routeEpoch,
                source = source,
            )
            is MeshLinkSignal.GatewayChanged -> acceptGateway(signal.advertisement, source)
            is MeshLinkSignal.ReceiveStarted -> acceptInboundCall(signal.call, source)
            is MeshLinkSignal.EmergencyReceived -> acceptInboundEmergency(signal.emergency, source)
            is MeshLinkSignal.ReceiveEnded -> endInboundCall(signal, source)
            is MeshLinkSignal.FloorRevoked -> handleFloorRevoked(signal.callId, source)
            is MeshLinkSignal.LinkFault -> if (signal.code == "MESH_IDENTITY_EXPIRED") {
                // An identity-expiry fault tears the runtime down only if the local identity has
                // really expired. Any other fault goes to handleLinkFault.
                handleLocalIdentityExpirySignal(source)
            } else {
                handleLinkFault(source)
            }
        }
    }

    // Cheap structural checks run first, then security authentication, then the link's acceptance.
    // Only after all three pass is the peer recorded, and each failure is reported as
    // MESH_PEER_AUTH_REJECTED.
    private suspend fun acceptPeer(advertisement: MeshPeerAdvertisement, source: MeshSignalSource) {
        if (
            advertisement.peerId.isBlank() ||
            advertisement.sourceRadioId <= 0 ||
            advertisement.credentialFingerprint.isBlank() ||
            advertisement.authenticationEnvelopeId.isBlank() ||
            advertisement.expiresAt <= now()
        ) {
            recordRejectedFromSignal(source, "MESH_PEER_AUTH_REJECTED")
            return
        }
        val authenticated = configuration?.security
            ?.authenticatePeer(advertisement)
            ?.getOrNull()
            ?.advertisement
        if (authenticated == null) {
            recordRejectedFromSignal(source, "MESH_PEER_AUTH_REJECTED")
            return
        }
        // The link must accept the authenticated peer before the engine counts it as a neighbour.
        if (
            source.session.acceptAuthenticatedPeer(authenticated).isFailure
        ) {
            recordRejectedFromSignal(source, "MESH_PEER_AUTH_REJECTED")
            return
        }
        mutex.withLock {
            // Re-checked because the authentication and link calls suspended, and the session may
            // have changed meanwhile.
            if (!signalSourceCurrentLocked(source)) return@withLock
            authenticatedPeers[authenticated.peerId] = authenticated
            refreshNeighborCount()
        }
    }

    // The RouteLost signal passes the route id and epoch. The expiry timer also passes the expiry,
    // so a timer for an already replaced route finds a mismatch and does nothing.
    internal suspend fun handleRouteLost(
        routeId: String,
        expectedEpoch: Long? = null,
        expectedExpiresAt: Instant? = null,
        source: MeshSignalSource? = null,
    ) {
        // Captured before switching to NonCancellable. When the caller is the route expiry job
        // itself, it is then recognised below and not cancelled.
        val lifecycleJob = coroutineContext[Job]
        withContext(NonCancellable) {
            val cleanup = mutex.withLock {
                val route = activeRoute
                if (source != null && !signalSourceCurrentLocked(source)) return@withLock null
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
                // Only timer expiries, which carry expectedExpiresAt, allow the same epoch to
                // return with a later expiry. After an explicit RouteLost signal, a newer epoch is
                // required.
                recordLostRouteEpochLocked(route, sameEpochLaterExpiryAllowed = expectedExpiresAt != null)
                activeRoute = null
                routeContinuityEpoch = incrementMeshContinuityEpoch(routeContinuityEpoch)
                // The elvis runs cancelActiveLocked only when no request is pending, because a
                // pending request and an active transmission never coexist.
                val floorCleanup = cancelPendingLocked("MESH_ROUTE_LOST_DURING_TX", latch = true)
                    ?: cancelActiveLocked("MESH_ROUTE_LOST_DURING_TX", latch = true)
                val inbound = inboundCall
                // Clamped at zero, so a clock that moved backwards yields 0 ms instead of a
                // negative duration.
                val durationMs = inboundStartedAt?.let { startedAt ->
                    (now().toEpochMilli() - startedAt.toEpochMilli()).coerceAtLeast(0L)
                }
                if (inbound != null) {
                    inboundFloorExpiryJob?.cancel()
                    inboundFloorExpiryJob = null
                    emitEvent(
                        type = CommunicationEventType.RECEIVE_ENDED,
                        detailCode = "MESH_ROUTE_UNAVAILABLE",
                        channel = selectedChannel,
                        sourceRadioId = inbound.sourceRadioId,
                        callType = inbound.callType,
                        destinationTalkgroupId = inbound.destinationTalkgroupId,
                        destinationRadioId = inbound.destinationRadioId,
                        durationMs = durationMs,
                    )
                    inboundCall = null
                    inboundStartedAt = null
                }
                // Only the published state drops the channel id. The selectedChannel field stays
                // set, so acceptRoute still accepts a new route for the same channel.
                _state.value = _state.value.copy(
                    connection = CommunicationConnectionState.OUT_OF_RANGE,
                    operation = CommunicationOperationState.IDLE,
                    selectedChannelId = null,
                    destinationTalkgroupId = null,
                    destinationRadioId = null,
                    lastErrorCode = "MESH_ROUTE_UNAVAILABLE",
                )
                updateRouteStatus(null)
                refreshCapabilities()
                emitEvent(CommunicationEventType.ROUTE_CHANGED, detailCode = "MESH_ROUTE_UNAVAILABLE")
                RouteLossCleanup(floorCleanup, session, inbound?.callId)
            }
            // Floor cleanup and stopping live receive run outside the lock, with the session
            // captured inside it.
            cleanup?.floorCleanup?.let { performCleanup(it) }
            val inboundCallId = cleanup?.inboundCallId ?: return@withContext null
            cleanup.session?.stopLiveReceive(inboundCallId)
        }
    }

    internal suspend fun acceptRoute(
        advertisement: MeshRouteAdvertisement,
        source: MeshSignalSource,
    ) {
        // Malformed advertisements are rejected before the security boundary is consulted. Without
        // a configured boundary every route is rejected.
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
            // Because withLock is inline, these returns leave acceptRoute and release the lock.
            if (!signalSourceCurrentLocked(source)) return
            if (route.channelId != selectedChannel?.id) return
            val lostFloor = lostRouteFloorByChannel[route.channelId]
            // For example, with a lost floor at epoch 5 expiring at T and later expiry allowed:
            // epoch 4 is dropped, epoch 5 expiring at or before T is dropped, epoch 5 expiring
            // after T is accepted, and epoch 6 is accepted.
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
            // The active route is replaced only by a higher epoch, or by the same epoch with a
            // strictly later expiry. A duplicate advertisement therefore changes nothing and does
            // not re-arm the timer.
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
            // In gateway mode without a live gateway, a route alone gives DEGRADED with
            // MESH_GATEWAY_NOT_PRESENT.
            _state.value = _state.value.copy(
                connection = if (mode == OfflineMeshMode.GATEWAY && activeGateway == null) {
                    CommunicationConnectionState.DEGRADED
                } else {
                    CommunicationConnectionState.CONNECTED
                },
                qualityPercent = route.qualityPercent,
                latencyMs = route.latencyMs,
                jitterMs = route.jitterMs,
                packetLossPercent = route.packetLossPercent,
                hopCount = route.hopCount,
                lastErrorCode = if (mode == OfflineMeshMode.GATEWAY && activeGateway == null) {
                    "MESH_GATEWAY_NOT_PRESENT"
                } else {
                    null
                },
            )
            updateRouteStatus(route)
            // Restarting the timer cancels the previous route's timer, so only the newest route
            // can expire.
            scheduleRouteExpiryLocked(route)
            refreshCapabilities()
            emitEvent(CommunicationEventType.ROUTE_CHANGED)
        }
    }

    private suspend fun handleLocalIdentityExpirySignal(source: MeshSignalSource) {
        // Capture the lifecycle epoch together with the expired identity while holding the lock.
        val expired = mutex.withLock {
            val current = identity
            if (signalSourceCurrentLocked(source) && current != null && !identityIsCurrent(current)) {
                lifecycleEpoch to current
            } else {
                null
            }
        } ?: return
        // The enforcement re-checks the captured epoch and identity, so it does nothing if a
        // reconnect happened since the lock was released.
        enforceRuntimeAuthorizationExpiry("MESH_IDENTITY_EXPIRED", expired.first, expired.second)
    }

    private suspend fun acceptGateway(advertisement: MeshGatewayAdvertisement?, source: MeshSignalSource) {
        // Gateway advertisements matter only in gateway mode and are ignored in every other mode.
        if (mode != OfflineMeshMode.GATEWAY) {
            return
        }
        // A null advertisement means the gateway went away.
        if (advertisement == null) {
            handleGatewayLost(source = source)
            return
        }
        // Backhaul authentication and end-to-end encryption must both be asserted before the
        // security boundary is even asked.
        val wellFormed = advertisement.gatewayId.isNotBlank() &&
            advertisement.routeEpoch >= 0L &&
            advertisement.expiresAt.isAfter(now()) &&
            advertisement.backhaulAuthenticated &&
            advertisement.endToEndEncryptionPreserved &&
            advertisement.authenticationEnvelopeId.isNotBlank()
        val gateway = if (wellFormed) {
            configuration?.security?.let { boundary ->
                boundary.authenticateGateway(advertisement).getOrNull()
            }
        } else {
            null
        }
        val accepted = gateway?.advertisement
        if (accepted == null) {
            recordRejectedFromSignal(source, "MESH_GATEWAY_AUTH_REJECTED")
            return
        }
        mutex.withLock {
            if (signalSourceCurrentLocked(source)) {
                // A gateway reported lost earlier may only return with a newer epoch, or with a
                // later expiry on the same epoch when the floor allows it.
                val floor = lostGatewayFloorById[accepted.gatewayId]
                if (floor == null || accepted.routeEpoch >= floor.routeEpoch &&
                    (accepted.routeEpoch != floor.routeEpoch ||
                        floor.sameEpochLaterExpiryAllowed && accepted.expiresAt.isAfter(floor.expiresAt))
                ) {
                    val current = activeGateway
                    // For example, with current epoch 3 expiring at T, epoch 3 expiring at T+10s
                    // replaces it, epoch 4 replaces it, and epoch 2 or an equal expiry does not.
                    if (current == null || current.routeEpoch <= accepted.routeEpoch &&
                        (current.routeEpoch != accepted.routeEpoch || accepted.expiresAt.isAfter(current.expiresAt))
                    ) {
                        activeGateway = accepted
                        _meshStatus.value = _meshStatus.value.copy(
                            gateway = MeshGatewayStatus(accepted.gatewayId, accepted.routeEpoch, accepted.expiresAt),
                        )
                        // A gateway without a route still leaves the engine OUT_OF_RANGE with PTT
                        // locked.
                        val connectionState = if (activeRoute == null) {
                            CommunicationConnectionState.OUT_OF_RANGE
                        } else {
                            CommunicationConnectionState.CONNECTED
                        }
                        val route = activeRoute
                        _state.value = _state.value.copy(
                            connection = connectionState,
                            pttLocked = route == null || inboundCall != null,
                            lastErrorCode = if (route == null) "MESH_ROUTE_UNAVAILABLE" else null,
                        )
                        refreshReadiness()
                        refreshCapabilities()
                        // Re-arms the gateway expiry for the accepted advertisement.
                        scheduleGatewayExpiryLocked(accepted)
                        emitEvent(CommunicationEventType.GATEWAY_CHANGED)
                    }
                }
            }
        }
    }

    private suspend fun handleGatewayLost(
        expectedGatewayId: String? = null,
        expectedEpoch: Long? = null,
        expectedExpiresAt: Instant? = null,
        source: MeshSignalSource? = null,
    ) {
        // The caller's job, taken before switching to NonCancellable so the expiry job is not cancelled by itself.
        val currentJob = coroutineContext[Job]
        withContext(NonCancellable) {
            val cleanup = mutex.withLock {
                // With no session there is nothing to tear down. This also covers timers firing
                // after a disconnect.
                if (session == null) return@withLock null
                if (source != null && !signalSourceCurrentLocked(source)) return@withLock null
                // The timer path must match the gateway id, epoch and expiry, so an expiry for a
                // gateway that has since been replaced does nothing.
                if (expectedGatewayId != null) {
                    if (activeGateway?.gatewayId != expectedGatewayId) return@withLock null
                    if (activeGateway?.routeEpoch != expectedEpoch) return@withLock null
                    if (expectedExpiresAt != null && activeGateway?.expiresAt != expectedExpiresAt) return@withLock null
                }
                // Cancels a pending expiry timer unless this call is that timer.
                if (gatewayExpiryJob != currentJob) gatewayExpiryJob?.cancel()
                gatewayExpiryJob = null
                activeGateway?.let { recordLostGatewayEpochLocked(it, sameEpochLaterExpiryAllowed = expectedExpiresAt != null) }
                activeGateway = null
                val lostCleanup = cancelPendingLocked("MESH_GATEWAY_LOST_DURING_TX", true)
                    ?: cancelActiveLocked("MESH_GATEWAY_LOST_DURING_TX", true)
                // Losing the gateway degrades the connection. The route is kept, but usableRoute
                // now returns null in gateway mode.
                _state.value = _state.value.copy(
                    connection = CommunicationConnectionState.DEGRADED,
                    lastErrorCode = "MESH_GATEWAY_NOT_PRESENT",
                )
                _meshStatus.value = _meshStatus.value.copy(
                    gateway = null,
                )
                refreshReadiness()
                refreshCapabilities()
                emitEvent(CommunicationEventType.GATEWAY_CHANGED, detailCode = "MESH_GATEWAY_NOT_PRESENT")
                lostCleanup
            }
            cleanup?.let { performCleanup(it) }
        }
    }

    private suspend fun acceptInboundCall(call: MeshInboundCall, source: MeshSignalSource) {
        // Authentication runs before the lock, and its result is checked against the live channel
        // and identity under the lock.
        val verifiedCall = configuration?.security
            ?.authenticateInboundCall(call)
            ?.getOrNull()
            ?.call
        var cleanup: FloorCleanup? = null
        mutex.withLock {
            if (!signalSourceCurrentLocked(source)) return@withLock
            val channel = selectedChannel
            val local = identity?.radioId
            // Rejects the call when it failed authentication, no channel is selected, no identity
            // is held, or it fails validInboundCall. For example, a call from the local radio id
            // is rejected.
            if (verifiedCall == null || channel == null || local == null ||
                !validInboundCall(verifiedCall, channel, local)
            ) {
                recordRejectedLocked("MESH_INBOUND_CALL_REJECTED")
                return@withLock
            }
            // An inbound call preempts a pending request or an active transmission and latches
            // their sources.
            cleanup = cancelPendingLocked("MESH_RX_PREEMPTED_TX", true) ?: cancelActiveLocked("MESH_RX_PREEMPTED_TX", true)
            inboundCall = verifiedCall
            inboundStartedAt = now()
            // Ends the call locally if its floor lease runs out before a ReceiveEnded arrives.
            scheduleInboundFloorExpiryLocked(verifiedCall)
            _state.value = _state.value.copy(
                operation = CommunicationOperationState.RECEIVING,
                sourceRadioId = verifiedCall.sourceRadioId,
                activeCallType = verifiedCall.callType,
                destinationTalkgroupId = verifiedCall.destinationTalkgroupId,
                destinationRadioId = verifiedCall.destinationRadioId,
                privacy = CommunicationPrivacyState.ENCRYPTED_VERIFIED,
                lastErrorCode = null,
            )
            _meshStatus.value = _meshStatus.value.copy(floor = MeshFloorState.HELD_REMOTE)
            emitEvent(
                CommunicationEventType.RECEIVE_STARTED,
                channel,
                verifiedCall.sourceRadioId,
                verifiedCall.callType,
                verifiedCall.destinationTalkgroupId,
                verifiedCall.destinationRadioId,
            )
        }
        cleanup?.let { performCleanup(it) }
    }

    // Emits an EMERGENCY event only. It carries the event's own timestamp and a detail code built
    // from its kind name, and it leaves operation state unchanged.
    private suspend fun acceptInboundEmergency(
        emergency: MeshInboundEmergency,
        source: MeshSignalSource
    ) {
        val authenticated = configuration?.security?.authenticateEmergency(emergency)?.getOrNull()
            ?.emergency
        mutex.withLock {
            if (!signalSourceCurrentLocked(source)) return
            val channel = selectedChannel
            val local = identity?.radioId
            if (authenticated == null || channel == null || local == null ||
                !validInboundEmergency(authenticated, channel, local)
            ) {
                recordRejectedLocked("MESH_INBOUND_EMERGENCY_REJECTED")
                return
            }
            emitEvent(
                CommunicationEventType.EMERGENCY,
                channel,
                authenticated.sourceRadioId,
                authenticated.callType,
                authenticated.destinationTalkgroupId,
                authenticated.destinationRadioId,
                hopCount = authenticated.hopCount,
                detailCode = "MESH_EMERGENCY_${authenticated.event.kind.name}",
                timestamp = authenticated.event.timestamp
            )
        }
    }

    private suspend fun endInboundCall(
        signal: MeshLinkSignal.ReceiveEnded,
        source: MeshSignalSource
    ) {
        // The end notice is authenticated from its call id, channel id and envelope id, and must
        // then match the current inbound call.
        val authenticated = configuration?.security?.authenticateReceiveEnd(
            signal.callId,
            signal.channelId,
            signal.authenticationEnvelopeId
        )?.getOrNull()
        mutex.withLock {
            if (!signalSourceCurrentLocked(source)) return
            val call = inboundCall ?: return
            if (authenticated == null ||
                authenticated.callId != call.callId ||
                authenticated.channelId != call.channelId
            ) {
                recordRejectedLocked("MESH_INBOUND_CALL_REJECTED")
                return
            }
            // Clamped at zero against a clock that moved backwards.
            val durationMs = inboundStartedAt?.let {
                (now().toEpochMilli() - it.toEpochMilli()).coerceAtLeast(0)
            }
            inboundFloorExpiryJob?.cancel()
            inboundFloorExpiryJob = null
            emitEvent(
                CommunicationEventType.RECEIVE_ENDED,
                selectedChannel,
                call.sourceRadioId,
                call.callType,
                call.destinationTalkgroupId,
                call.destinationRadioId,
                durationMs = durationMs
            )
            inboundCall = null
            inboundStartedAt = null
            // PTT stays locked after the call ends if no usable route exists or the selected
            // feature is unavailable.
            _state.value = _state.value.copy(
                operation = CommunicationOperationState.IDLE,
                sourceRadioId = null,
                destinationRadioId = null,
                pttLocked = usableRoute() == null || !selectedFeatureAvailable()
            )
            _meshStatus.value = _meshStatus.value.copy(
                floor = MeshFloorState.IDLE
            )
        }
    }

    private suspend fun handleFloorRevoked(callId: String, source: MeshSignalSource) {
        val cleanup = mutex.withLock {
            // Only a revocation for the call id of the current local grant is acted on.
            if (!signalSourceCurrentLocked(source) || activeTx?.grant?.callId != callId) {
                return
            }
            cancelActiveLocked(
                code = "MESH_FLOOR_BUSY",
                latch = true
            )
        }
        cleanup?.let { performCleanup(it) }
    }

    // Tears down floors and marks the engine FAULT/ERROR with PTT locked. The session and identity
    // are kept, and only disconnect or an expiry shutdown clears them.
    private suspend fun handleLinkFault(source: MeshSignalSource) {
        val cleanups = mutex.withLock {
            if (!signalSourceCurrentLocked(source)) return
            buildList {
                cancelPendingLocked("MESH_LINK_FAULT", true)?.let(::add)
                cancelActiveLocked("MESH_LINK_FAULT", true)?.let(::add)
                _state.value = _state.value.copy(
                    connection = CommunicationConnectionState.FAULT,
                    operation = CommunicationOperationState.ERROR,
                    lastErrorCode = "MESH_LINK_FAULT",
                    pttLocked = true
                )
                _meshStatus.value = _meshStatus.value.copy(
                    floor = MeshFloorState.BLOCKED,
                    lastDiagnosticCode = "MESH_LINK_FAULT"
                )
                refreshCapabilities()
                emitEvent(
                    CommunicationEventType.FAULT,
                    detailCode = "MESH_LINK_FAULT"
                )
            }
        }
        cleanups.forEach { performCleanup(it) }
    }

    // Checks run in a fixed order: closed, channel change, latched source, an existing
    // transmission, a pending request, session, channel, receiving, receive-only, feature
    // availability, route, identity. Most denials also latch the source.
    private fun preparePttLocked(source: PttInputSource): PttPreparation {
        if (closed) return immediateFailure("MESH_ENGINE_CLOSED")
        if (channelSelectionInProgress) {
            return denyAndLatch(source, PttDenyReason.SAFETY_BLOCKED, "MESH_CHANNEL_CHANGE_BLOCKED")
        }
        // A latched source gets no new latch and no state change, only the release-required
        // denial.
        if (source in releaseRequiredSources) {
            return immediateDenied(PttDenyReason.SAFETY_BLOCKED, "MESH_PTT_RELEASE_REQUIRED")
        }
        // A press during an active transmission joins it. If the identity or evidence has expired,
        // or the lease has passed, the transmission is ended instead and the new source is denied.
        val active = activeTx
        if (active != null) {
            val failure = runtimeAuthorizationFailureCode()
                ?: if (!active.grant.leaseExpiresAt.isAfter(now())) "MESH_FLOOR_LEASE_EXPIRED" else null
            if (failure != null) {
                // The source is added before cancelling, so the latch below covers it too.
                active.sources.add(source)
                val cleanup = cancelActiveLocked(failure, latch = true)
                refreshCapabilities()
                return PttPreparation.Immediate(
                    deniedGrant(PttDenyReason.SAFETY_BLOCKED, failure),
                    cleanup,
                )
            }
            active.sources.add(source)
            return PttPreparation.Immediate(Result.success(PttGrant.Granted))
        }
        // A second press while a request is in flight is denied as busy and latched.
        if (pendingPtt != null) {
            releaseRequiredSources += source
            return immediateDenied(PttDenyReason.FLOOR_BUSY, "MESH_PTT_REQUEST_PENDING")
        }
        val selectedSession = session ?: return denyAndLatch(
            source,
            PttDenyReason.NOT_CONNECTED,
            "MESH_NOT_CONNECTED",
        )
        val channel = selectedChannel ?: return denyAndLatch(source, PttDenyReason.NO_CHANNEL, "MESH_NO_CHANNEL")
        if (inboundCall != null || _state.value.operation == CommunicationOperationState.RECEIVING) {
            return denyAndLatch(source, PttDenyReason.RECEIVING, "MESH_PTT_RX_LOCKED")
        }
        if (channel.receiveOnly) return denyAndLatch(source, PttDenyReason.RECEIVE_ONLY, "MESH_RECEIVE_ONLY")
        if (!selectedFeatureAvailable()) {
            return denyAndLatch(source, PttDenyReason.TRANSPORT_UNAVAILABLE, selectedUnavailableCode())
        }
        val route = usableRoute() ?: return denyAndLatch(
            source,
            PttDenyReason.TRANSPORT_UNAVAILABLE,
            "MESH_ROUTE_UNAVAILABLE",
        )
        val currentIdentity = identity ?: return denyAndLatch(
            source,
            PttDenyReason.SAFETY_BLOCKED,
            "MESH_IDENTITY_UNAVAILABLE",
        )
        val radioId = currentIdentity.radioId
        // Each attempt gets a fresh token and snapshots the session, channel, route and epoch that
        // attemptValidLocked compares against later.
        val attempt = PttAttempt(
            ++nextAttemptToken,
            lifecycleEpoch,
            selectedSession,
            channel,
            route,
            radioId,
            source,
            MeshFloorRequest(
                channel.id,
                radioId,
                channel.callType,
                channel.destinationTalkgroupId,
                channel.destinationRadioId,
                route.routeId,
            ),
        )
        pendingPtt = attempt
        _state.value = _state.value.copy(
            operation = CommunicationOperationState.REQUESTING_PTT,
            lastErrorCode = null,
        )
        _meshStatus.value = _meshStatus.value.copy(
            floor = MeshFloorState.REQUESTING,
        )
        return PttPreparation.Start(attempt)
    }

    private suspend fun finishPendingFailure(attempt: PttAttempt, code: String): Result<PttGrant> {
        mutex.withLock {
            // If something else already cancelled the attempt, it also restored state, so only a
            // cancelled grant is returned.
            if (!attemptValidLocked(attempt)) return cancelledGrant()
            attempt.cancelled = true
            pendingPtt = null
            releaseRequiredSources += attempt.source
            restoreIdleAfterFloorFailure(code)
        }
        return failure(code)
    }

    private suspend fun finishFloorDenial(attempt: PttAttempt, reason: MeshFloorDenyReason): Result<PttGrant> {
        // Denials from the floor are translated into engine codes. NOT_MEMBER and POLICY share
        // MESH_EMERGENCY_BLOCKED, and every denial is returned with reason FLOOR_BUSY.
        val code = when (reason) {
            MeshFloorDenyReason.BUSY -> "MESH_FLOOR_BUSY"
            MeshFloorDenyReason.NO_ROUTE -> "MESH_ROUTE_UNAVAILABLE"
            MeshFloorDenyReason.NOT_MEMBER,
            MeshFloorDenyReason.POLICY,
            -> "MESH_EMERGENCY_BLOCKED"
            MeshFloorDenyReason.UNAVAILABLE -> "MESH_FLOOR_REQUEST_FAILED"
        }
        return mutex.withLock {
            if (!attemptValidLocked(attempt)) return@withLock cancelledGrant()
            attempt.cancelled = true
            pendingPtt = null
            releaseRequiredSources += attempt.source
            restoreIdleAfterFloorFailure(code)
            emitEvent(
                CommunicationEventType.FLOOR_DENIED,
                attempt.channel,
                detailCode = code,
            )
            deniedGrant(PttDenyReason.FLOOR_BUSY, code)
        }
    }

    // Marking the attempt cancelled and revoking its permit make the next attemptValidLocked check
    // in requestPtt fail. A cleanup is returned only if a grant had already arrived.
    private fun cancelPendingLocked(code: String, latch: Boolean): FloorCleanup? {
        val pending = pendingPtt ?: return null
        pending.cancelled = true
        pending.permit.revoke()
        if (latch) releaseRequiredSources += pending.source
        pendingPtt = null
        // Idle is restored only while still requesting, so for example an ongoing RECEIVING state
        // is left alone.
        if (_state.value.operation == CommunicationOperationState.REQUESTING_PTT) {
            restoreIdleAfterFloorFailure(code)
        }
        emitEvent(
            CommunicationEventType.FLOOR_DENIED,
            pending.channel,
            detailCode = code,
        )
        return claimCleanupLocked(pending)
    }

    // A null code marks a normal release. With latch set, every source holding the transmission
    // must be released before it can press again.
    internal fun cancelActiveLocked(code: String?, latch: Boolean): FloorCleanup? {
        val active = activeTx ?: return null
        leaseJob?.cancel()
        leaseJob = null
        active.permit.revoke()
        active.attempt.cancelled = true
        if (latch) releaseRequiredSources += active.sources
        activeTx = null
        _state.value = _state.value.copy(
            activeCallType = null,
            sourceRadioId = null,
            destinationTalkgroupId = null,
            destinationRadioId = null,
            operation = CommunicationOperationState.IDLE,
            lastErrorCode = code,
        )
        _meshStatus.value = _meshStatus.value.copy(
            floor = MeshFloorState.IDLE,
            lastDiagnosticCode = code,
        )
        emitEvent(
            CommunicationEventType.TRANSMIT_ENDED,
            active.attempt.channel,
            detailCode = code,
        )
        return claimCleanupLocked(active.attempt)
    }

    // Hands out the floor cleanup of an attempt at most once.
    private fun claimCleanupLocked(attempt: PttAttempt): FloorCleanup? {
        // No grant means nothing was allocated on the link, so there is nothing to stop or
        // release.
        val grant = attempt.grant ?: return null
        if (attempt.cleanupClaimed) return null
        attempt.cleanupClaimed = true
        attempt.permit.revoke()
        return FloorCleanup(attempt.epoch, attempt.session, grant, attempt.permit)
    }

    // Both steps are attempted even if stopping fails, and a stop failure takes precedence in the
    // returned code. The failure is recorded only while the same session and epoch are still live.
    internal suspend fun performCleanup(cleanup: FloorCleanup): String? {
        cleanup.permit.revoke()
        val stopResult = cleanup.session.stopLiveVoice(cleanup.grant.callId)
        val releaseResult = cleanup.session.releaseFloor(cleanup.grant.callId)
        val error = when {
            stopResult.isFailure -> "MESH_LIVE_VOICE_STOP_FAILED"
            releaseResult.isFailure -> "MESH_FLOOR_RELEASE_FAILED"
            else -> null
        } ?: return null
        mutex.withLock {
            // Only record the failure if the engine still runs the same session.
            if (lifecycleEpoch == cleanup.epoch && session === cleanup.session) {
                recordRejectedLocked(error)
            }
        }
        return error
    }

    private fun scheduleLeaseWatchdogLocked(tx: ActiveTransmission) {
        leaseJob?.cancel()
        // For example, a lease ending 3 s from now gives a 3000 ms delay, and a lease already
        // passed gives 0, so the timer fires at once.
        val delayMillis = (tx.grant.leaseExpiresAt.toEpochMilli() - now().toEpochMilli())
            .coerceAtLeast(0L)
        // Ends the transmission once the floor lease runs out.
        leaseJob = scope.launch {
            delay(delayMillis)
            val cleanup = mutex.withLock {
                // The timer does nothing if this transmission already ended or was replaced.
                if (activeTx !== tx) return@launch
                cancelActiveLocked("MESH_FLOOR_LEASE_EXPIRED", true).also { refreshCapabilities() }
            }
            if (cleanup != null) performCleanup(cleanup)
        }
    }


    private fun scheduleIdentityExpiryLocked(
        epoch: Long,
        value: MeshDeviceIdentity,
    ) {
        identityExpiryJob?.cancel()
        identityExpiryJob = scope.launch {
            // Uses the effective expiry, which is the earlier of the identity's expiry and its
            // revocation bound.
            delay(delayUntil(effectiveIdentityExpiresAt(value)))
            enforceRuntimeAuthorizationExpiry(
                code = "MESH_IDENTITY_EXPIRED",
                expectedEpoch = epoch,
                expectedIdentity = value,
            )
        }
    }

    private fun scheduleEvidenceExpiryLocked(
        epoch: Long,
        value: MeshReadinessReport,
    ) {
        evidenceExpiryJob?.cancel()
        evidenceExpiryJob = scope.launch {
            // Fires at the evidence report's expiry and shuts the runtime down if the same report
            // is still in use.
            delay(delayUntil(value.expiresAt))
            enforceRuntimeAuthorizationExpiry(
                code = "MESH_EVIDENCE_EXPIRED",
                expectedEpoch = epoch,
                expectedEvidence = value,
            )
        }
    }

    // Runs under NonCancellable so the shutdown completes even when its timer job is cancelled. It
    // ends floors and any inbound call, clears the runtime, and leaves the engine in FAULT with
    // every feature unavailable.
    private suspend fun enforceRuntimeAuthorizationExpiry(
        code: String,
        expectedEpoch: Long,
        expectedIdentity: MeshDeviceIdentity? = null,
        expectedEvidence: MeshReadinessReport? = null,
    ): Unit = withContext(NonCancellable) {
        val shutdown = mutex.withLock {
            val currentSession = session
            // Skip when the runtime was already replaced or the expiring authorization is no longer current.
            if (
                currentSession == null ||
                lifecycleEpoch != expectedEpoch ||
                (expectedIdentity != null && identity !== expectedIdentity) ||
                (expectedEvidence != null && evidence !== expectedEvidence)
            ) {
                return@withLock null
            }

            val activeCall = inboundCall
            val startedAt = inboundStartedAt
            val durationMillis = startedAt?.let {
                now().toEpochMilli() - it.toEpochMilli()
            }?.coerceAtLeast(0L)
            val cleanups = mutableListOf<FloorCleanup>()
            cancelPendingLocked(code, latch = true)?.let(cleanups::add)
            cancelActiveLocked(code, latch = true)?.let(cleanups::add)

            if (activeCall != null) {
                emitEvent(
                    type = CommunicationEventType.RECEIVE_ENDED,
                    channel = selectedChannel,
                    sourceRadioId = activeCall.sourceRadioId,
                    callType = activeCall.callType,
                    destinationTalkgroupId =
                        activeCall.destinationTalkgroupId,
                    destinationRadioId = activeCall.destinationRadioId,
                    durationMs = durationMillis,
                    detailCode = code,
                )
            }

            val shutdownResult = RuntimeShutdown(
                session = currentSession,
                identity = identity,
                cleanups = cleanups,
                inboundCallId = activeCall?.callId,
            )
            // The epoch is bumped before clearing, so signals and timers still queued for this
            // session are discarded.
            lifecycleEpoch++
            clearRuntimeLocked()
            _state.value = CommunicationState(
                transport = transport,
                connection = CommunicationConnectionState.FAULT,
                operation = CommunicationOperationState.ERROR,
                privacy = CommunicationPrivacyState.BLOCKED,
                lastErrorCode = code,
            )
            // Capabilities and mesh status are reset outright rather than recomputed, because no
            // session remains to compute them from.
            _capabilities.value = initialCapabilities()
            _meshStatus.value = MeshRuntimeStatus(
                mode = mode,
                nodeRole = nodeRole,
                readiness = MeshReadinessMatrix.uniform(
                    MeshFeatureReadinessState.UNAVAILABLE,
                    code,
                ),
                floor = MeshFloorState.BLOCKED,
                lastDiagnosticCode = code,
            )
            emitEvent(
                type = CommunicationEventType.FAULT,
                detailCode = code,
            )
            shutdownResult
        } ?: return@withContext

        // Floor cleanups, stopping live receive and closing the session and identity all happen
        // after the lock is released.
        shutdown.cleanups.forEach { cleanup -> performCleanup(cleanup) }
        shutdown.inboundCallId?.let { shutdown.session.stopLiveReceive(it) }
        shutdown.session.close()
        shutdown.identity?.close()
    }

    private fun scheduleInboundFloorExpiryLocked(inbound: MeshInboundCall) {
        inboundFloorExpiryJob?.cancel()
        val expectedEpoch = lifecycleEpoch
        inboundFloorExpiryJob = scope.launch {
            delay(delayUntil(inbound.floorLeaseExpiresAt))
            val stop: InboundStop = mutex.withLock {
                val current = inboundCall
                // The timer does nothing if the session or epoch changed, or if the inbound call
                // ended or was replaced, including by the same call with a renewed lease.
                if (session == null || lifecycleEpoch != expectedEpoch || current == null ||
                    current.callId != inbound.callId ||
                    current.floorLeaseExpiresAt != inbound.floorLeaseExpiresAt
                ) return@launch
                inboundFloorExpiryJob = null
                val durationMillis = inboundStartedAt?.let {
                    (now().toEpochMilli() - it.toEpochMilli()).coerceAtLeast(0L)
                }
                emitEvent(
                    CommunicationEventType.RECEIVE_ENDED,
                    selectedChannel,
                    current.sourceRadioId,
                    current.callType,
                    current.destinationTalkgroupId,
                    current.destinationRadioId,
                    durationMillis,
                    detailCode = "MESH_INBOUND_FLOOR_LEASE_EXPIRED",
                )
                inboundCall = null
                inboundStartedAt = null
                _state.value = _state.value.copy(
                    operation = CommunicationOperationState.IDLE,
                    sourceRadioId = null,
                    activeCallType = null,
                    destinationTalkgroupId = null,
                    destinationRadioId = null,
                    lastErrorCode = "MESH_INBOUND_FLOOR_LEASE_EXPIRED",
                )
                _meshStatus.value = _meshStatus.value.copy(
                    floor = MeshFloorState.IDLE,
                    lastDiagnosticCode = "MESH_INBOUND_FLOOR_LEASE_EXPIRED",
                )
                // session is non-null here because the check above returned when it was null.
                InboundStop(session!!, inbound.callId, expectedEpoch)
            }
            // Live receive is stopped outside the lock, and the result is checked again under the
            // lock below.
            val result = stop.session.stopLiveReceive(stop.callId)
            mutex.withLock {
                // Ignore the outcome if the session or lifecycle changed while stopping.
                val stillCurrent = session === stop.session && lifecycleEpoch == stop.epoch
                if (stillCurrent && result.isSuccess && inboundCall == null) _state.value =
                    _state.value.copy(
                    )
                else if (stillCurrent && result.isFailure) {
                    recordRejectedLocked("MESH_LIVE_RECEIVE_STOP_FAILED")
                }
            }
        }
    }

    // For example, an expiry 2 s in the past gives 0, so the caller's delay returns immediately.
    private fun delayUntil(expiresAt: Instant): Long =
        (expiresAt.toEpochMilli() - now().toEpochMilli()).coerceAtLeast(0L)

    private fun scheduleRouteExpiryLocked(route: MeshRouteAdvertisement) {
        routeExpiryJob?.cancel()
        // Without a session the old timer is cancelled and no new one is armed.
        val currentSession = session ?: return
        val epoch = lifecycleEpoch
        // The source is tied to the current session and epoch, so a timer that outlives the
        // session is discarded in handleRouteLost.
        val source = MeshSignalSource(currentSession, epoch)
        val delayMillis = (route.expiresAt.toEpochMilli() - now().toEpochMilli()).coerceAtLeast(0L)
        routeExpiryJob = scope.launch {
            delay(delayMillis)
            // The route id, epoch and expiry must match so that an expiry timer for a route that
            // has since been replaced does not clear the newer route.
            handleRouteLost(
                routeId = route.routeId,
                expectedEpoch = route.routeEpoch,
                expectedExpiresAt = route.expiresAt,
                source = source,
            )
        }
    }

    private fun scheduleGatewayExpiryLocked(gateway: MeshGatewayAdvertisement) {
        gatewayExpiryJob?.cancel()
        // Same guards as the route timer: the source pins the session and epoch, and the expected
        // id, epoch and expiry pin the gateway.
        val currentSession = session ?: return
        val epoch = lifecycleEpoch
        val source = MeshSignalSource(currentSession, epoch)
        val delayMillis = (gateway.expiresAt.toEpochMilli() - now().toEpochMilli())
            .coerceAtLeast(0L)
        gatewayExpiryJob = scope.launch {
            delay(delayMillis)
            handleGatewayLost(
                expectedGatewayId = gateway.gatewayId,
                expectedEpoch = gateway.routeEpoch,
                expectedExpiresAt = gateway.expiresAt,
                source = source,
            )
        }
    }

    // An attempt stays valid only while it is the pending one, and its session and epoch are still
    // live. No inbound call may be active, the identity and evidence must be current, and its
    // route must still be the active, unexpired one. In gateway mode a gateway must also be live.
    private fun attemptValidLocked(attempt: PttAttempt): Boolean = !attempt.cancelled &&
        pendingPtt === attempt && session === attempt.session &&
        lifecycleEpoch == attempt.epoch && inboundCall == null &&
        runtimeAuthorizationFailureCode() == null &&
        activeRoute?.routeId == attempt.route.routeId &&
        activeRoute?.expiresAt?.isAfter(now()) == true &&
        (mode != OfflineMeshMode.GATEWAY ||
            activeGateway?.expiresAt?.isAfter(now()) == true)

    // The grant must echo exactly what was requested, hold an unexpired lease and carry a
    // non-blank envelope id.
    private fun validOutgoingGrant(
        grant: MeshFloorGrantEnvelope,
        attempt: PttAttempt,
    ): Boolean = grant.callId.isNotBlank() &&
        grant.channelId == attempt.channel.id &&
        grant.sourceRadioId == attempt.localRadioId &&
        grant.callType == attempt.channel.callType &&
        grant.destinationTalkgroupId == attempt.channel.destinationTalkgroupId &&
        grant.destinationRadioId == attempt.channel.destinationRadioId &&
        grant.electionTerm >= 0L && grant.leaseExpiresAt.isAfter(now()) &&
        grant.authenticationEnvelopeId.isNotBlank()

    // Group calls must target the channel's talkgroup with no radio destination. Private calls
    // must come from the channel's peer radio and be addressed to the local radio. ALL_CALL is
    // never accepted.
    private fun validInboundCall(
        call: MeshInboundCall,
        channel: MeshChannel,
        localRadioId: Int,
    ): Boolean = call.callId.isNotBlank() && call.channelId == channel.id &&
        call.sourceRadioId > 0 && call.sourceRadioId != localRadioId &&
        call.floorLeaseExpiresAt.isAfter(now()) && call.encryptedLiveVoice &&
        call.authenticationEnvelopeId.isNotBlank() && when (channel.callType) {
            CommunicationCallType.GROUP -> call.callType ==
                CommunicationCallType.GROUP &&
                call.destinationTalkgroupId ==
                channel.destinationTalkgroupId &&
                call.destinationRadioId == null
            CommunicationCallType.PRIVATE -> call.callType ==
                CommunicationCallType.PRIVATE &&
                call.sourceRadioId == channel.destinationRadioId &&
                call.destinationRadioId == localRadioId &&
                call.destinationTalkgroupId == null
            CommunicationCallType.ALL_CALL -> false
        }

    // With no configuration the hop range is 1..0, which is empty, so every route is rejected.
    // With maxHopLimit 4, hop 5 is rejected, and direct mode accepts only hop 1.
    private fun validRouteStructure(route: MeshRouteAdvertisement): Boolean =
        route.routeId.isNotBlank() && route.channelId.isNotBlank() &&
            route.hopCount in 1..(configuration?.maxHopLimit ?: 0) &&
            (mode != OfflineMeshMode.DIRECT || route.hopCount == 1) &&
            route.backupPathCount >= 0 && route.routeEpoch >= 0 &&
            route.expiresAt.isAfter(now()) &&
            route.authenticationEnvelopeId.isNotBlank() &&
            (route.packetLossPercent == null ||
                route.packetLossPercent in 0.0..100.0) &&
            (route.latencyMs == null || route.latencyMs >= 0) &&
            (route.jitterMs == null || route.jitterMs >= 0) &&
            (route.qualityPercent == null || route.qualityPercent in 0..100)

    private fun validInboundEmergency(
        inbound: MeshInboundEmergency,
        channel: MeshChannel,
        localRadioId: Int,
    ): Boolean {
        val issuedAt = now()
        // toEpochMilli throws ArithmeticException for instants beyond the Long millisecond range,
        // and runCatching turns that into a rejection.
        val ageMillis = runCatching {
            issuedAt.toEpochMilli() - inbound.event.timestamp.toEpochMilli()
        }.getOrNull() ?: return false
        val route = usableRoute() ?: return false
        val maxHopLimit = configuration?.maxHopLimit ?: return false
        // The age window is -30 s to +300 s. A timestamp 10 s in the future gives -10000 and
        // passes, while one 6 minutes old gives 360000 and fails. The hop count must also equal
        // the active route's.
        return emergencyFramesAvailable() && selectedFeatureAvailable() &&
            validOpaqueId(inbound.callId) &&
            validNodeId(inbound.sourceNodeId) &&
            inbound.event.id.length in 8..128 && inbound.event.id.all(::isEmergencyIdCharacter) &&
            inbound.channelId == channel.id &&
            inbound.callType == CommunicationCallType.GROUP &&
            channel.callType == CommunicationCallType.GROUP &&
            validRadioAddress(inbound.sourceRadioId) && inbound.sourceRadioId != localRadioId &&
            inbound.destinationTalkgroupId == channel.destinationTalkgroupId &&
            inbound.destinationRadioId == null &&
            inbound.event.talkgroupId == channel.destinationTalkgroupId &&
            inbound.hopCount in 1..maxHopLimit &&
            route.hopCount == inbound.hopCount &&
            (mode != OfflineMeshMode.DIRECT || inbound.hopCount == 1) &&
            inbound.expiresAt.isAfter(issuedAt) &&
            ageMillis in -30_000L..300_000L
    }

    private fun validOutboundEmergency(event: EmergencyEvent, channel: MeshChannel): Boolean {
        val issuedAt = now()
        val ageMillis = runCatching {
            issuedAt.toEpochMilli() - event.timestamp.toEpochMilli()
        }.getOrNull() ?: return false
        // Outbound emergencies are allowed on group channels only and use the same id and age
        // rules as inbound ones.
        return channel.callType == CommunicationCallType.GROUP &&
            event.talkgroupId == channel.destinationTalkgroupId &&
            event.id.length in 8..128 && event.id.all(::isEmergencyIdCharacter) &&
            ageMillis in -30_000L..300_000L
    }

    private fun usableRoute(): MeshRouteAdvertisement? {
        // A route counts only while unexpired. In gateway mode an unexpired gateway is also
        // required.
        val route = activeRoute?.takeIf { it.expiresAt.isAfter(now()) } ?: return null
        if (mode == OfflineMeshMode.GATEWAY) {
            activeGateway?.takeIf { it.expiresAt?.isAfter(now()) == true } ?: return null
        }
        return route
    }

    private fun validateIdentity(value: MeshDeviceIdentity): String? = when {
        // Identity checks run in order: an invalid identity gives MESH_IDENTITY_INVALID before
        // expiry is considered.
        value.radioId <= 0 || value.credentialFingerprint.isBlank() -> "MESH_IDENTITY_INVALID"
        !identityIsCurrent(value) -> "MESH_IDENTITY_EXPIRED"
        else -> null
    }

    // A production identity is also bounded by its revocation validity; an unreadable bound counts as expired.
    private fun effectiveIdentityExpiresAt(value: MeshDeviceIdentity): Instant {
        if (value !is ProductionMeshDeviceIdentity) return value.expiresAt
        // For example, an identity expiring on day 10 with revocation validity until day 3 is
        // treated as expiring on day 3.
        return runCatching { Instant.ofEpochMilli(value.revocationValidUntilMs) }.fold(
            onSuccess = { minOf(value.expiresAt, it) },
            onFailure = { Instant.EPOCH },
        )
    }

    // The default argument reads the identity field, so a call with no argument checks the live
    // identity.
    private fun identityIsCurrent(
        value: MeshDeviceIdentity? = identity
    ): Boolean = value != null && effectiveIdentityExpiresAt(value).isAfter(now())

    private fun validateEvidence(
        config: OfflineMeshConfiguration,
        openedIdentity: MeshDeviceIdentity,
        report: MeshReadinessReport,
    ): String? {
        val current = now()
        return when {
            report.evidenceId.isBlank() -> "MESH_EVIDENCE_INVALID"
            // A report issued in the future is treated as expired, just like one whose expiry has
            // passed.
            report.issuedAt.isAfter(current) || !report.expiresAt.isAfter(current) -> {
                "MESH_EVIDENCE_EXPIRED"
            }
            // The report must be bound to this release, mode, link kind and the identity actually
            // opened.
            report.releaseId != config.releaseId ||
                report.requestedMode != config.mode ||
                report.testedLinkKind != config.adapter.kind ||
                report.testedIdentityFingerprint != openedIdentity.credentialFingerprint -> {
                "MESH_EVIDENCE_BINDING_MISMATCH"
            }
            else -> selectedFeatureReadiness(
                readinessFrom(
                    report,
                    true,
                    config.adapter.implementationCapabilities,
                ),
                config.mode,
                config.nodeRole,
            ).unmetGateCodes.firstOrNull()
        }
    }

    // Every enforcement flag must be set. playbackDisabled is required only for roles other than
    // USER.
    private fun attestationPasses(value: MeshSessionAttestation, role: MeshNodeRole): Boolean =
        value.realAndroidLink && value.authenticatedDiscoveryEnforced &&
            value.endToEndEncryptionEnforced && value.audioPersistenceDisabled &&
            value.delayedVoiceDisabled && value.revocableFloorRequestEnforced &&
            value.revocableLiveVoiceStartEnforced && (role == MeshNodeRole.USER || value.playbackDisabled)

    private fun selectedFeatureAvailable(): Boolean {
        // Reads the published readiness matrix, so it reflects the last refreshReadiness,
        // setVerifying or failConnectLocked.
        val readiness = selectedFeatureReadiness(_meshStatus.value.readiness, mode, nodeRole).state
        // Also false while a channel selection is in progress, and, once a channel is selected,
        // whenever no usable route exists.
        return !channelSelectionInProgress &&
            selectedFeatureImplemented() &&
            readiness == MeshFeatureReadinessState.AVAILABLE &&
            evidence?.expiresAt?.isAfter(now()) == true &&
            identityIsCurrent() &&
            (selectedChannel == null || usableRoute() != null) &&
            (mode != OfflineMeshMode.GATEWAY ||
                activeGateway?.expiresAt?.isAfter(now()) == true) &&
            session != null &&
            _state.value.connection !in setOf(
                CommunicationConnectionState.DISCONNECTED,
                CommunicationConnectionState.CONNECTING,
                CommunicationConnectionState.FAULT,
            )
    }

    // Identity expiry is reported before evidence expiry when both apply.
    private fun runtimeAuthorizationFailureCode(): String? = when {
        !identityIsCurrent() -> "MESH_IDENTITY_EXPIRED"
        evidence?.expiresAt?.isAfter(now()) != true -> "MESH_EVIDENCE_EXPIRED"
        else -> null
    }

    // Checks run in order: identity, evidence, gateway, then the first unmet readiness gate. When
    // none applies, it falls back to MESH_ROUTE_UNAVAILABLE.
    private fun selectedUnavailableCode(): String {
        if (!identityIsCurrent()) return "MESH_IDENTITY_EXPIRED"
        if (evidence?.expiresAt?.isAfter(now()) != true) return "MESH_EVIDENCE_EXPIRED"
        if (mode == OfflineMeshMode.GATEWAY && activeGateway?.expiresAt?.isAfter(now()) != true) {
            return "MESH_GATEWAY_NOT_PRESENT"
        }
        return selectedFeatureReadiness(_meshStatus.value.readiness, mode, nodeRole)
            .unmetGateCodes.firstOrNull()
            ?: "MESH_ROUTE_UNAVAILABLE"
    }

    private fun setVerifying() {
        _state.value = _state.value.copy(
            connection = CommunicationConnectionState.CONNECTING,
            privacy = CommunicationPrivacyState.BLOCKED,
            lastErrorCode = "MESH_EVIDENCE_PENDING",
        )
        // Every feature is marked VERIFYING, except those the adapter does not implement, which
        // are forced to UNAVAILABLE.
        _meshStatus.value = _meshStatus.value.copy(
            readiness = enforceImplementationAvailability(
                MeshReadinessMatrix.uniform(
                    MeshFeatureReadinessState.VERIFYING,
                    "MESH_EVIDENCE_PENDING",
                ),
                configuration?.adapter?.implementationCapabilities,
            ),
            floor = MeshFloorState.BLOCKED,
            lastDiagnosticCode = "MESH_EVIDENCE_PENDING",
        )
        refreshCapabilities()
    }

    private fun restoreIdleAfterFloorFailure(code: String) {
        // An ongoing inbound call is left as it is, so a floor failure cannot hide RECEIVING.
        if (_state.value.operation == CommunicationOperationState.RECEIVING) return
        _state.value = _state.value.copy(
            operation = CommunicationOperationState.IDLE,
            lastErrorCode = code,
        )
        _meshStatus.value = _meshStatus.value.copy(floor = MeshFloorState.IDLE, lastDiagnosticCode = code)
    }

    // Runs under NonCancellable so staging is not interrupted. It is refused once the attempt is
    // replaced or the engine closed, and the caller must then close the value itself.
    private suspend fun registerConnectIdentity(
        attempt: ConnectAttempt,
        value: MeshDeviceIdentity,
    ): Boolean = withContext(NonCancellable) {
        mutex.withLock {
            if (connectAttempt !== attempt || closed) return@withLock false
            attempt.identity = value
            true
        }
    }

    private suspend fun registerConnectSession(
        attempt: ConnectAttempt,
        value: AndroidMeshLinkSession,
    ): Boolean = withContext(NonCancellable) {
        mutex.withLock {
            if (connectAttempt !== attempt || closed) return@withLock false
            attempt.session = value
            true
        }
    }

    // Refuses a second collector for the same attempt as well as stale attempts.
    private suspend fun registerConnectSignalCollector(
        attempt: ConnectAttempt,
        value: Job,
        attachGate: CompletableDeferred<Unit>,
    ): Boolean = withContext(NonCancellable) {
        mutex.withLock {
            if (connectAttempt !== attempt || closed ||
                attempt.signalJob != null || attempt.signalAttachGate != null
            ) {
                return@withLock false
            }
            attempt.signalJob = value
            attempt.signalAttachGate = attachGate
            true
        }
    }

    // If the attempt is no longer current, it only closes what the attempt holds and reports
    // MESH_NOT_CONNECTED, leaving the state set by whoever replaced it untouched.
    private suspend fun failConnectAttempt(
        attempt: ConnectAttempt,
        code: String,
        report: MeshReadinessReport? = null,
    ): Result<Unit> {
        return withContext(NonCancellable) {
            val resources = mutex.withLock {
                if (connectAttempt !== attempt) {
                    return@withLock ConnectFailure(wasCurrent = false, resources = attempt.claimResources())
                }
                // Clear current-attempt ownership before cleanup.
                connectAttempt = null
                val ownedResources = attempt.claimResources()
                failConnectLocked(code, report)
                ConnectFailure(wasCurrent = true, resources = ownedResources)
            }
            closeConnectResources(resources.resources)
            failure(if (resources.wasCurrent) code else "MESH_NOT_CONNECTED")
        }
    }

    // Resets to disconnected with a new epoch only while the attempt is still current. In every
    // case it closes the attempt's staged resources.
    private suspend fun abandonConnectAttempt(attempt: ConnectAttempt) {
        val resources = mutex.withLock {
            if (connectAttempt === attempt) {
                connectAttempt = null
                lifecycleEpoch++
                setDisconnected()
            }
            attempt.claimResources()
        }
        closeConnectResources(resources)
    }

    // The gate and collector are stopped before the session and identity are closed.
    private suspend fun closeConnectResources(resources: ConnectResources) {
        resources.signalAttachGate?.cancel()
        resources.signalJob?.cancel()
        resources.session?.close()
        resources.identity?.close()
    }

    private fun failConnectLocked(code: String, report: MeshReadinessReport? = null) {
        // The failing report is kept as evidence, so diagnostics can still show it.
        this.evidence = report
        _state.value = CommunicationState(
            transport = transport,
            connection = CommunicationConnectionState.FAULT,
            operation = CommunicationOperationState.ERROR,
            privacy = CommunicationPrivacyState.BLOCKED,
            lastErrorCode = code
        )
        val previous = _meshStatus.value
        // Gates from the report are shown only for evidence-gate failures. Any other code marks
        // every feature UNAVAILABLE with that code.
        _meshStatus.value = previous.copy(
            readiness = report
                ?.takeIf { code in evidenceGateFailureCodes }
                ?.let { gatedReport ->
                    readinessFrom(gatedReport, false, configuration?.adapter?.implementationCapabilities)
                }
                ?: MeshReadinessMatrix.uniform(MeshFeatureReadinessState.UNAVAILABLE, code),
            floor = MeshFloorState.BLOCKED,
            lastDiagnosticCode = code,
        )
        refreshCapabilities()
    }

    // Cancels every timer and collector and forgets all runtime state, but closes nothing. Callers
    // snapshot the session and identity first and close them outside the lock.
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
        // Resets all three published values to their initial forms. Only an unconfigured engine
        // keeps an error code.
        _state.value = initialState().copy(
            lastErrorCode = if (configuration == null) "MESH_NOT_CONFIGURED" else null,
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

    internal fun refreshCapabilities() {
        // Every reported capability other than transport depends on this single check, so the
        // whole set turns off together when the feature becomes unavailable.
        val selected = selectedFeatureAvailableWithoutRecursion()
        _capabilities.value = CommunicationCapabilities(
            transport,
            selected,
            selected && callTypeAvailable(CommunicationCallType.GROUP, identity),
            selected && callTypeAvailable(CommunicationCallType.PRIVATE, identity),
            false,
            selected && emergencyFramesAvailable(),
            selected && mode == OfflineMeshMode.DIRECT,
            false,
            selected,
            false,
            selected && mode == OfflineMeshMode.GATEWAY,
            selected && sessionAttestation?.endToEndEncryptionEnforced == true,
        )
    }

    private fun callTypeAvailable(
        callType: CommunicationCallType,
        candidateIdentity: MeshDeviceIdentity?,
    ): Boolean {
        val config = configuration ?: return false
        val adapter = config.adapter ?: return false
        if (callType !in adapter.supportedCallTypes) return false

        // Only a production identity can enable a call type. Group calls need at least one allowed
        // talkgroup, private calls need the privateCallsAllowed flag, and ALL_CALL is never
        // available.
        val identity = candidateIdentity as? ProductionMeshDeviceIdentity
            ?: return false
        return when (callType) {
            CommunicationCallType.GROUP ->
                identity.allowedTalkgroupIds.isNotEmpty()

            CommunicationCallType.PRIVATE ->
                identity.privateCallsAllowed

            CommunicationCallType.ALL_CALL -> false
        }
    }

    // Applies the same gates as selectedFeatureAvailable, but also requires a session attestation
    // and does not look at channelSelectionInProgress.
    private fun selectedFeatureAvailableWithoutRecursion(): Boolean {
        val readiness = selectedFeatureReadiness(
            _meshStatus.value.readiness,
            mode,
            nodeRole,
        )
        if (!selectedFeatureImplemented() ||
            readiness.state != MeshFeatureReadinessState.AVAILABLE
        ) return false
        val readinessEvidence = evidence ?: return false
        val expiry = readinessEvidence.expiresAt ?: return false
        if (!expiry.isAfter(now())) return false
        if (!identityIsCurrent() || (selectedChannel != null && usableRoute() == null)) {
            return false
        }
        if (mode == OfflineMeshMode.GATEWAY) {
            val gateway = activeGateway ?: return false
            val gatewayExpiry = gateway.expiresAt ?: return false
            if (!gatewayExpiry.isAfter(now())) return false
        }
        return session != null && sessionAttestation != null &&
            _state.value.connection !in setOf(
                CommunicationConnectionState.DISCONNECTED,
                CommunicationConnectionState.CONNECTING,
                CommunicationConnectionState.FAULT,
            )
    }

    private fun selectedFeatureImplemented(): Boolean {
        val implementation =
            configuration?.adapter?.implementationCapabilities
        // Implemented means the adapter lists the one feature chosen by selectedMeshFeature for
        // this mode and role.
        return implementation?.supportedFeatures.orEmpty()
            .contains(selectedMeshFeature(mode, nodeRole))
    }

    private fun emergencyFramesImplemented(): Boolean =
        configuration?.adapter?.implementationCapabilities
            ?.liveEmergencyFrames == true

    // Requires both an adapter that implements live emergency frames and evidence that the
    // emergency field test passed.
    private fun emergencyFramesAvailable(): Boolean =
        emergencyFramesImplemented() &&
            evidence?.emergencyFieldTestPassed == true

    private fun refreshNeighborCount() {
        // Expired peers are pruned before counting, so the published neighbour count never
        // includes them.
        authenticatedPeers.entries.removeAll {
            !it.value.expiresAt.isAfter(now())
        }
        _state.value = _state.value.copy(neighborCount = authenticatedPeers.size)
        _meshStatus.value = _meshStatus.value.copy(
            authenticatedNeighborCount = authenticatedPeers.size,
        )
    }

    internal fun updateRouteStatus(route: MeshRouteAdvertisement?) {
        _meshStatus.value = _meshStatus.value.copy(
            route = route?.let {
                MeshRouteStatus(
                    routeId = it.routeId,
                    hopCount = it.hopCount,
                    backupPathCount = it.backupPathCount,
                    routeEpoch = it.routeEpoch,
                    expiresAt = it.expiresAt,
                )
            },
        )
    }

    // A signal is current only while both the session object and the epoch match the ones it was
    // stamped with.
    private fun signalSourceCurrentLocked(source: MeshSignalSource): Boolean =
        session === source.session && lifecycleEpoch == source.epoch

    private suspend fun recordRejectedFromSignal(
        source: MeshSignalSource,
        code: String,
    ) {
        mutex.withLock {
            // Rejections from stale sessions are dropped silently.
            if (signalSourceCurrentLocked(source)) recordRejectedLocked(code)
        }
    }

    // Keeps the highest lost epoch per channel; an equal epoch keeps the later expiry.
    internal fun recordLostRouteEpochLocked(
        route: MeshRouteAdvertisement,
        sameEpochLaterExpiryAllowed: Boolean = false,
    ) {
        val current = lostRouteFloorByChannel[route.channelId]
        // For example, with a floor at epoch 4, losing epoch 3 changes nothing and losing epoch 5
        // replaces the floor. Losing epoch 4 again keeps the later expiry and ANDs the flags, so
        // one signalled loss is enough to stop same-epoch returns.
        if (current == null || route.routeEpoch > current.routeEpoch) {
            lostRouteFloorByChannel[route.channelId] = LostRouteFloor(
                routeEpoch = route.routeEpoch,
                expiresAt = route.expiresAt,
                sameEpochLaterExpiryAllowed = sameEpochLaterExpiryAllowed,
            )
        } else if (route.routeEpoch == current.routeEpoch) {
            lostRouteFloorByChannel[route.channelId] = LostRouteFloor(
                routeEpoch = current.routeEpoch,
                expiresAt = maxOf(current.expiresAt, route.expiresAt),
                sameEpochLaterExpiryAllowed =
                    current.sameEpochLaterExpiryAllowed &&
                        sameEpochLaterExpiryAllowed,
            )
        }
    }

    private fun recordLostGatewayEpochLocked(
        gateway: MeshGatewayAdvertisement,
        sameEpochLaterExpiryAllowed: Boolean,
    ) {
        val current = lostGatewayFloorById[gateway.gatewayId]
        // Same rule as the route floors: a higher epoch replaces the floor, and an equal epoch
        // keeps the later expiry with the ANDed flag.
        if (current == null || gateway.routeEpoch > current.routeEpoch) {
            lostGatewayFloorById[gateway.gatewayId] = LostGatewayFloor(
                routeEpoch = gateway.routeEpoch,
                expiresAt = gateway.expiresAt,
                sameEpochLaterExpiryAllowed =
                    sameEpochLaterExpiryAllowed,
            )
        } else if (gateway.routeEpoch == current.routeEpoch) {
            lostGatewayFloorById[gateway.gatewayId] = LostGatewayFloor(
                routeEpoch = current.routeEpoch,
                expiresAt = maxOf(current.expiresAt, gateway.expiresAt),
                sameEpochLaterExpiryAllowed =
                    current.sameEpochLaterExpiryAllowed &&
                        sameEpochLaterExpiryAllowed,
            )
        }
    }

    private fun recordRejectedLocked(code: String) {
        // Records the code and emits a FAULT event without changing the connection or operation
        // state.
        _state.value = _state.value.copy(lastErrorCode = code)
        _meshStatus.value = _meshStatus.value.copy(
            lastDiagnosticCode = code,
        )
        emitEvent(CommunicationEventType.FAULT, detailCode = code)
    }

    // The defaults fill in the selected channel, the current hop count and the current time, so
    // most callers pass only the event type and detail.
    internal fun emitEvent(
        type: CommunicationEventType,
        channel: MeshChannel? = selectedChannel,
        sourceRadioId: Int? = null,
        callType: CommunicationCallType? = null,
        destinationTalkgroupId: Int? = null,
        destinationRadioId: Int? = null,
        durationMs: Long? = null,
        hopCount: Int? = _state.value.hopCount,
        detailCode: String? = null,
        timestamp: Instant = now(),
    ) {
        _events.tryEmit(
            CommunicationEvent(
                type = type,
                timestamp = timestamp,
                transport = transport,
                channelId = channel?.id,
                sourceRadioId = sourceRadioId,
                callType = callType,
                destinationTalkgroupId = destinationTalkgroupId,
                destinationRadioId = destinationRadioId,
                durationMs = durationMs,
                hopCount = hopCount,
                detailCode = detailCode,
            ),
        )
    }

    // Records the code in both published states without changing the operation.
    private fun denyAndLatch(
        source: PttInputSource,
        reason: PttDenyReason,
        code: String,
    ): PttPreparation {
        // A fresh press cannot arm a source whose release has not been seen.
        releaseRequiredSources += source
        _state.value = _state.value.copy(
            lastErrorCode = code,
        )
        _meshStatus.value = _meshStatus.value.copy(
            lastDiagnosticCode = code,
        )
        return immediateDenied(reason, code)
    }

    // State starts blocked, with MESH_NOT_CONFIGURED when there is no configuration and
    // MESH_EVIDENCE_PENDING otherwise.
    private fun initialState() = CommunicationState(
        transport = transport,
        privacy = CommunicationPrivacyState.BLOCKED,
        lastErrorCode = if (configuration == null) "MESH_NOT_CONFIGURED" else "MESH_EVIDENCE_PENDING",
    )

    private fun initialCapabilities() = CommunicationCapabilities(
        transport = transport,
    )

    // Every feature starts UNCONFIGURED or PENDING_EVIDENCE. Features the adapter does not
    // implement are then forced to UNAVAILABLE.
    private fun initialMeshStatus() = MeshRuntimeStatus(
        mode = mode,
        nodeRole = nodeRole,
        readiness = enforceImplementationAvailability(
            MeshReadinessMatrix.uniform(
                if (configuration == null) {
                    MeshFeatureReadinessState.UNCONFIGURED
                } else {
                    MeshFeatureReadinessState.PENDING_EVIDENCE
                },
                if (configuration == null) "MESH_NOT_CONFIGURED" else "MESH_EVIDENCE_PENDING",
            ),
            configuration?.adapter?.implementationCapabilities,
        ),
        lastDiagnosticCode = if (configuration == null) "MESH_NOT_CONFIGURED" else "MESH_EVIDENCE_PENDING",
    )
}

private const val EMERGENCY_CLOCK_SKEW_MS = 30_000L

private const val MAX_EMERGENCY_EVENT_AGE_MS = 300_000L

/**
 * failConnectLocked shows report-derived readiness only for these codes, which are the gate codes
 * readinessFrom and implementationUnavailableCode can produce.
 */
internal val evidenceGateFailureCodes = setOf(
    "MESH_DEVICE_EVIDENCE_MISSING",
    "MESH_LINK_FIELD_TEST_MISSING",
    "MESH_IDENTITY_EVIDENCE_MISSING",
    "MESH_DISCOVERY_REVIEW_MISSING",
    "MESH_E2E_VOICE_REVIEW_MISSING",
    "MESH_DIRECT_FIELD_TEST_MISSING",
    "MESH_MULTIHOP_FIELD_TEST_MISSING",
    "MESH_FIELD_RELAY_TEST_MISSING",
    "MESH_GATEWAY_BACKEND_TEST_MISSING",
    "MESH_DIRECT_IMPLEMENTATION_UNAVAILABLE",
    "MESH_MULTIHOP_IMPLEMENTATION_UNAVAILABLE",
    "MESH_FIELD_RELAY_IMPLEMENTATION_UNAVAILABLE",
    "MESH_GATEWAY_IMPLEMENTATION_UNAVAILABLE",
)

/**
 * Every failure carries its code inside a MeshEngineException, with an optional cause.
 */
internal fun <T> failure(code: String, cause: Throwable? = null): Result<T> =
    Result.failure(MeshEngineException(code, cause))

internal fun deniedGrant(reason: PttDenyReason, code: String): Result<PttGrant.Denied> =
    Result.success(PttGrant.Denied(reason = reason, code = code))

/**
 * A cancellation is returned as a successful Result holding a denied grant, not as a failure.
 */
internal fun cancelledGrant(): Result<PttGrant.Denied> =
    deniedGrant(PttDenyReason.SAFETY_BLOCKED, "MESH_PTT_REQUEST_CANCELLED")

internal fun immediateDenied(reason: PttDenyReason, code: String): PttPreparation.Immediate =
    PttPreparation.Immediate(result = deniedGrant(reason, code))

internal fun immediateFailure(code: String): PttPreparation.Immediate =
    PttPreparation.Immediate(result = failure(code))

/**
 * A feature is AVAILABLE only when its code list is empty. Duplicate codes are dropped.
 */
private fun featureReadiness(
    feature: MeshFeature,
    codes: List<String>,
): MeshFeatureReadiness = MeshFeatureReadiness(
    feature = feature,
    state = if (codes.isEmpty()) MeshFeatureReadinessState.AVAILABLE else MeshFeatureReadinessState.UNAVAILABLE,
    unmetGateCodes = codes.distinct(),
)

private fun enforceImplementationAvailability(
    matrix: MeshReadinessMatrix,
    implementation: MeshAdapterImplementationCapabilities?,
): MeshReadinessMatrix {
    // Without implementation capabilities the matrix is returned unchanged.
    if (implementation == null) {
        return matrix
    }
    return MeshReadinessMatrix(
        direct = enforceImplementationAvailability(matrix.direct, implementation),
        mesh = enforceImplementationAvailability(matrix.mesh, implementation),
        fieldRelay = enforceImplementationAvailability(matrix.fieldRelay, implementation),
        gateway = enforceImplementationAvailability(matrix.gateway, implementation),
    )
}

private fun enforceImplementationAvailability(
    readiness: MeshFeatureReadiness,
    implementation: MeshAdapterImplementationCapabilities?,
): MeshFeatureReadiness {
    // A feature the adapter does not list is forced UNAVAILABLE with only its implementation code,
    // replacing any earlier gate codes.
    if (readiness.feature in (implementation?.supportedFeatures ?: emptySet())) {
        return readiness
    }
    return MeshFeatureReadiness(
        feature = readiness.feature,
        state = MeshFeatureReadinessState.UNAVAILABLE,
        unmetGateCodes = listOf(implementationUnavailableCode(readiness.feature)),
    )
}

private fun implementationUnavailableCode(feature: MeshFeature): String = when (feature) {
    MeshFeature.OFFLINE_DIRECT -> "MESH_DIRECT_IMPLEMENTATION_UNAVAILABLE"
    MeshFeature.OFFLINE_MESH -> "MESH_MULTIHOP_IMPLEMENTATION_UNAVAILABLE"
    MeshFeature.FIELD_RELAY -> "MESH_FIELD_RELAY_IMPLEMENTATION_UNAVAILABLE"
    MeshFeature.MESH_GATEWAY -> "MESH_GATEWAY_IMPLEMENTATION_UNAVAILABLE"
}

// Each tier inherits the failure codes of the tier below it: direct -> mesh -> field relay -> gateway.
internal fun readinessFrom(
    report: MeshReadinessReport,
    runtimeGatewayPresent: Boolean,
    implementation: MeshAdapterImplementationCapabilities?,
): MeshReadinessMatrix {
    // Foundation gates apply to every tier. For example, a report that passes everything except
    // the multi-hop field test leaves direct available, while mesh, field relay and gateway each
    // list MESH_MULTIHOP_FIELD_TEST_MISSING.
    val foundation = buildList {
        if (!report.supportedDevicePassed) add("MESH_DEVICE_EVIDENCE_MISSING")
        if (!report.androidLinkFieldTestPassed) add("MESH_LINK_FIELD_TEST_MISSING")
        if (!report.signedIdentityPassed) add("MESH_IDENTITY_EVIDENCE_MISSING")
        if (!report.authenticatedDiscoveryReviewPassed) add("MESH_DISCOVERY_REVIEW_MISSING")
        if (!report.endToEndLiveVoiceReviewPassed) add("MESH_E2E_VOICE_REVIEW_MISSING")
    }

    val direct = buildList {
        addAll(foundation)
        if (!report.directFieldTestPassed) add("MESH_DIRECT_FIELD_TEST_MISSING")
        if (MeshFeature.OFFLINE_DIRECT !in (implementation?.supportedFeatures ?: emptySet())) {
            add("MESH_DIRECT_IMPLEMENTATION_UNAVAILABLE")
        }
    }

    val mesh = buildList {
        addAll(direct)
        if (!report.multiHopFieldTestPassed) add("MESH_MULTIHOP_FIELD_TEST_MISSING")
        if (MeshFeature.OFFLINE_MESH !in (implementation?.supportedFeatures ?: emptySet())) {
            add("MESH_MULTIHOP_IMPLEMENTATION_UNAVAILABLE")
        }
    }

    val fieldRelay = buildList {
        addAll(mesh)
        if (!report.fieldRelayFieldTestPassed) add("MESH_FIELD_RELAY_TEST_MISSING")
        if (MeshFeature.FIELD_RELAY !in (implementation?.supportedFeatures ?: emptySet())) {
            add("MESH_FIELD_RELAY_IMPLEMENTATION_UNAVAILABLE")
        }
    }

    val gateway = buildList {
        addAll(fieldRelay)
        if (!report.gatewayBackendFieldTestPassed) add("MESH_GATEWAY_BACKEND_TEST_MISSING")
        // Only the gateway tier also needs a gateway present at runtime.
        if (!runtimeGatewayPresent) add("MESH_GATEWAY_NOT_PRESENT")
        if (MeshFeature.MESH_GATEWAY !in (implementation?.supportedFeatures ?: emptySet())) {
            add("MESH_GATEWAY_IMPLEMENTATION_UNAVAILABLE")
        }
    }

    return MeshReadinessMatrix(
        direct = featureReadiness(MeshFeature.OFFLINE_DIRECT, direct),
        mesh = featureReadiness(MeshFeature.OFFLINE_MESH, mesh),
        fieldRelay = featureReadiness(MeshFeature.FIELD_RELAY, fieldRelay),
        gateway = featureReadiness(MeshFeature.MESH_GATEWAY, gateway),
    )
}

/**
 * Gateway mode takes precedence over role, and the FIELD_RELAY role takes precedence over
 * MULTI_HOP. For example, MULTI_HOP with FIELD_RELAY selects fieldRelay, and DIRECT with USER
 * selects direct.
 */
internal fun selectedFeatureReadiness(
    matrix: MeshReadinessMatrix,
    mode: OfflineMeshMode,
    role: MeshNodeRole,
): MeshFeatureReadiness = when {
    mode == OfflineMeshMode.GATEWAY -> matrix.gateway
    role == MeshNodeRole.FIELD_RELAY -> matrix.fieldRelay
    mode == OfflineMeshMode.MULTI_HOP -> matrix.mesh
    else -> matrix.direct
}

/**
 * Uses the same precedence as selectedFeatureReadiness, so the implemented feature and the
 * readiness tier always match.
 */
internal fun selectedMeshFeature(mode: OfflineMeshMode, role: MeshNodeRole): MeshFeature = when {
    mode == OfflineMeshMode.GATEWAY -> MeshFeature.MESH_GATEWAY
    role == MeshNodeRole.FIELD_RELAY -> MeshFeature.FIELD_RELAY
    mode == OfflineMeshMode.MULTI_HOP -> MeshFeature.OFFLINE_MESH
    else -> MeshFeature.OFFLINE_DIRECT
}

/**
 * Allows letters, digits and the four separators . _ : - in emergency event ids.
 */
internal fun isEmergencyIdCharacter(value: Char): Boolean =
    value.isLetterOrDigit() || value == '.' || value == '_' || value == ':' || value == '-'

// Wraps around to zero instead of overflowing.
internal fun incrementMeshContinuityEpoch(value: Long): Long =
    if (value == Long.MAX_VALUE) 0L else value + 1L
