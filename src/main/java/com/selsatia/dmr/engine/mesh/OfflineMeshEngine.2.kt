package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationPrivacyState
import com.selsatia.dmr.engine.api.CommunicationState
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class OfflineMeshEngine(
    private val configuration: OfflineMeshConfiguration?,
    private val scope: CoroutineScope,
) : CommunicationEngine {
    private val mutex = Mutex()
    private val _state = MutableStateFlow(
        CommunicationState(
            transport,
            CommunicationConnectionState.DISCONNECTED,
            CommunicationOperationState.IDLE,
            null,
        ),
    )
    private var closed = false
    private var lifecycleEpoch = 0L
    private var nextConnectToken = 0L
    private var connectAttempt: ConnectAttempt? = null
    private var signalJob: Job? = null
    private var identity: MeshDeviceIdentity? = null
    private var session: AndroidMeshLinkSession? = null
    private var sessionAttestation: MeshSessionAttestation? = null
    private var evidence: MeshReadinessReport? = null

    override suspend fun connect(): Result<Unit> {
        // The caller's Job identifies this attempt, and the commit step later requires it to still
        // be active. Without a Job in the context, connect fails immediately.
        val attemptId = coroutineContext[Job]
            ?: return failure("MESH_LINK_OPEN_FAILED")
        // The lock covers only the preparation and the final commit. Identity, evidence, link and
        // discovery work runs unlocked, so the attempt must be checked again at commit.
        val preparation = mutex.withLock {
            when {
                closed -> ConnectPreparation.failure("MESH_ENGINE_CLOSED")
                configuration == null -> ConnectPreparation.failure("MESH_NOT_CONFIGURED")
                session != null -> ConnectPreparation.alreadyConnected()
                // A second concurrent connect is rejected rather than joined to the attempt
                // already in progress.
                connectAttempt != null -> ConnectPreparation.failure("MESH_EVIDENCE_PENDING")
                else -> {
                    // Each attempt gets a new epoch. The signal source and the expiry timers carry
                    // it, tying them to this connection.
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
            val candidate = configuration.identityProvider.open().getOrElse { failure ->
                if (failure is CancellationException) throw failure
                return failConnectAttempt(attempt, "MESH_IDENTITY_UNAVAILABLE")
            }
            // If registration is refused, this attempt does not hold the identity, so it is closed
            // here. NonCancellable lets the close finish even if the caller is cancelled.
            if (!registerConnectIdentity(attempt, candidate)) {
                withContext(NonCancellable) { candidate.close() }
                return failure("MESH_NOT_CONNECTED")
            }
            validateIdentity(candidate)?.let { return failConnectAttempt(attempt, it) }
            val evidenceRequest = MeshReadinessRequest(
                releaseId = configuration.releaseId,
                mode = configuration.mode,
                nodeRole = configuration.nodeRole,
                requiredAdapter = configuration.adapter.kind,
                credentialFingerprint = candidate.credentialFingerprint,
            )
            val candidateEvidence = configuration.evidenceGate.verify(evidenceRequest)
                .getOrElse { failure ->
                    if (failure is CancellationException) throw failure
                    return failConnectAttempt(attempt, "MESH_EVIDENCE_UNAVAILABLE")
                }
            validateEvidence(configuration, candidate, candidateEvidence)?.let {
                return failConnectAttempt(attempt, it, candidateEvidence)
            }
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
            // As with the identity, a session that could not be registered is closed directly.
            if (!registerConnectSession(attempt, candidateLink.session)) {
                withContext(NonCancellable) { candidateLink.session.close() }
                return failure("MESH_NOT_CONNECTED")
            }
            if (!attestationPasses(candidateLink.attestation, configuration.nodeRole)) {
                return failConnectAttempt(
                    attempt = attempt,
                    code = "MESH_LINK_ATTESTATION_FAILED",
                    report = candidateEvidence,
                )
            }

            val signalSource = MeshSignalSource(candidateLink.session, attempt.epoch)
            val candidateSignals = CompletableDeferred<Unit>()
            // Subscribes right away; signals are delivered only after the connection is committed.
            val candidateSignalJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                candidateLink.session.signals.collect { signal ->
                    candidateSignals.await()
                    deliverSignal(signalSource, signal)
                }
            }
            // If the collector cannot be staged, both the gate and the job are cancelled so no
            // signal ever reaches deliverSignal.
            if (!registerConnectSignalCollector(attempt, candidateSignalJob, candidateSignals)) {
                candidateSignals.cancel()
                candidateSignalJob.cancel()
                withContext(NonCancellable) { abandonConnectAttempt(attempt) }
                return failure("MESH_NOT_CONNECTED")
            }
            val discovery = candidateLink.session.startAuthenticatedDiscovery()
                .onFailure { if (it is CancellationException) throw it }
            if (discovery.isFailure) {
                return failConnectAttempt(
                    attempt = attempt,
                    code = "MESH_DISCOVERY_START_FAILED",
                    report = candidateEvidence,
                )
            }
            // Identity and evidence are checked again after the slow link and discovery steps,
            // immediately before commit.
            validateIdentity(candidate)?.let {
                return failConnectAttempt(attempt, it, candidateEvidence)
            }
            validateEvidence(configuration, candidate, candidateEvidence)?.let {
                return failConnectAttempt(attempt, it, candidateEvidence)
            }

            // Commits only while this attempt is still current and its signal collector is staged.
            val committed = mutex.withLock {
                // Commit requires three things: this attempt is still the current one, the engine
                // is open, and the caller has not been cancelled.
                if (connectAttempt === attempt && !closed && attempt.job.isActive) {
                    val readySignalJob = attempt.signalJob
                    val readySignalAttached = attempt.signalAttachGate
                    // Both the staged collector and its gate are required. Without them, signals
                    // could never be released.
                    if (readySignalJob != null && readySignalAttached != null) {
                        // Clearing the attempt's references leaves the identity, session and
                        // collector held only by the engine fields from here on.
                        connectAttempt = null
                        attempt.identity = null
                        attempt.session = null
                        attempt.signalJob = null
                        attempt.signalAttachGate = null
                        identity = candidate
                        evidence = candidateEvidence
                        session = candidateLink.session
                        sessionAttestation = candidateLink.attestation
                        _state.value = CommunicationState(
                            transport,
                            CommunicationConnectionState.CONNECTED,
                            CommunicationOperationState.IDLE,
                            candidate.radioId,
                            privacyState = CommunicationPrivacyState.ENCRYPTED_VERIFIED,
                            isAuthenticated = true,
                        )
                        refreshReadiness()
                        refreshCapabilities()
                        scheduleIdentityExpiryLocked(attempt.epoch, candidate)
                        scheduleEvidenceExpiryLocked(attempt.epoch, candidateEvidence)
                        signalJob = readySignalJob
                        emitEvent(CommunicationEventType.CONNECTED)
                        // The gate is completed last, so buffered signals are delivered only after
                        // state, readiness, timers and the CONNECTED event are in place.
                        readySignalAttached.complete(Unit)
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
            return if (committed) {
                Result.success(Unit)
            } else {
                // If the commit is refused, the attempt's staged resources are released, even when
                // the caller is cancelled.
                withContext(NonCancellable) { abandonConnectAttempt(attempt) }
                failure("MESH_NOT_CONNECTED")
            }
        } catch (cancelled: CancellationException) {
            withContext(NonCancellable) { abandonConnectAttempt(attempt) }
            throw cancelled
        }
    }

}
