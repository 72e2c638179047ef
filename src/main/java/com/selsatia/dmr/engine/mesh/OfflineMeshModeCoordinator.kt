/*
 * Decides whether this device may run an offline mesh profile and publishes the outcome as a
 * status flow plus a generation counter. A select call advances the generation under a mutex and
 * marks the status as verifying. It then runs the checks in evaluate without holding the lock, and
 * relocks to commit the result only if no later select, return to RF primary, expiry or close
 * advanced the counter meanwhile. evaluate chains transport evidence, route selection, controller
 * reconciliation, field relay policy and gateway binding, and caps the authorization at the
 * earliest expiry among them. An accepted authorization is watched by a coroutine that clears it
 * when it runs out, and close ends all further use.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OfflineMeshModeCoordinator(
    private val transportEvidenceAuthenticator: MeshTransportEvidenceAuthenticator,
    private val gatewayValidator: AuthenticatedMeshGatewayValidator? = null,
    private val routeSelector: MeshRouteSelector = MeshRouteSelector(),
    private val controllerCoordinator: MeshControllerCoordinator = MeshControllerCoordinator(),
    private val fieldRelayPolicyCore: FieldRelayPolicyCore = FieldRelayPolicyCore(),
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    /**
     * Guards attemptToken, selectedAuthorization, expirationJob and closed, which are read and
     * written only while it is held; functions suffixed Locked assume the caller already holds it.
     */
    private val mutex = Mutex()
    /**
     * The SupervisorJob keeps one failing expiration coroutine from cancelling the others; close
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val _status = MutableStateFlow(rfPrimaryStatus())
    private val _authorizationGeneration = MutableStateFlow(0L)
    /**
     * Same value as authorizationGeneration; select captures it as its token and also stores it as
     * the authorization's generation, so any later advance marks that attempt as superseded.
     */
    private var attemptToken = 0L
    private var selectedAuthorization: OfflineMeshProfileAuthorization? = null
    private var expirationJob: Job? = null
    private var closed = false

    val status: StateFlow<MeshCoordinationStatus> = _status.asStateFlow()
    /**
     * Rises on every select, return to RF primary, expiry and close, so observers can drop
     * anything tied to an older value.
     */
    val authorizationGeneration: StateFlow<Long> = _authorizationGeneration.asStateFlow()

    /** Validates the request and publishes the resulting in-memory authorization or failure status. */
    suspend fun select(
        request: OfflineMeshCoordinationRequest,
    ): Result<OfflineMeshProfileAuthorization> {
        val token = mutex.withLock {
            if (closed) return coordinationFailure("MESH_COORDINATION_CLOSED")
            // Advancing first makes any earlier select still inside evaluate fail its token check
            // on return, and clearing the selection and its watcher leaves nothing old usable
            // while verifying.
            advanceAuthorizationGenerationLocked()
            selectedAuthorization = null
            expirationJob?.cancel()
            expirationJob = null
            _status.value = MeshCoordinationStatus(
                phase = MeshCoordinationPhase.VERIFYING,
                requestedProfile = request.profile,
                diagnosticCode = "MESH_COORDINATION_VERIFYING",
            )
            attemptToken
        }

        // evaluate runs outside the lock, so the status stays VERIFYING and other calls can take
        // the mutex while the authenticator and validators suspend.
        val result = try {
            evaluate(request, nowMs(), token)
        } catch (cancellation: CancellationException) {
            // NonCancellable lets the failure status be written even though this coroutine is
            // already cancelled; rethrowing afterwards keeps cancellation propagating to the
            // caller.
            withContext(NonCancellable) {
                completeFailure(token, request.profile, "MESH_COORDINATION_CANCELLED")
            }
            throw cancellation
        }
        return mutex.withLock {
            // Re-checked because the lock was released during evaluate; if close or any other call
            // advanced the token meanwhile, this result is discarded without touching status.
            if (closed) return coordinationFailure("MESH_COORDINATION_CLOSED")
            if (token != attemptToken) return coordinationFailure("MESH_COORDINATION_SUPERSEDED")
            result.fold(
                onSuccess = { authorization ->
                    selectedAuthorization = authorization
                    _status.value = authorization.toStatus(request.profile)
                    scheduleExpirationLocked(authorization)
                    Result.success(authorization)
                },
                onFailure = { error ->
                    selectedAuthorization = null
                    _status.value = unavailableStatus(
                        request.profile,
                        error.coordinationCode(),
                    )
                    Result.failure(error)
                },
            )
        }
    }

    /** Revokes the current selection and publishes the RF-primary status. */
    suspend fun returnToCj1RfPrimary() {
        mutex.withLock {
            // After close this does nothing, so the CLOSED status stays in place.
            if (closed) return
            advanceAuthorizationGenerationLocked()
            expirationJob?.cancel()
            expirationJob = null
            selectedAuthorization = null
            _status.value = rfPrimaryStatus()
        }
    }

    /** Returns the selected authorization only if it is current now; an expired one is cleared. */
    suspend fun currentAuthorization(): OfflineMeshProfileAuthorization? = mutex.withLock {
        val current = selectedAuthorization ?: return null
        // Checked against the wall clock at call time, so an authorization whose watcher has not
        // fired yet is still reported expired here; after close the selection is null and this
        // returns null.
        if (current.isCurrent(nowMs())) return current
        expireSelectionLocked(current)
        null
    }

    /**
     * Sets closed first so any later or in-flight select ends with MESH_COORDINATION_CLOSED; the
     * scope is cancelled after the lock is released, stopping any expiration coroutine.
     */
    suspend fun close() {
        mutex.withLock {
            if (closed) return
            closed = true
            advanceAuthorizationGenerationLocked()
            expirationJob?.cancel()
            expirationJob = null
            selectedAuthorization = null
            _status.value = MeshCoordinationStatus(
                phase = MeshCoordinationPhase.CLOSED,
                diagnosticCode = "MESH_COORDINATION_CLOSED",
            )
        }
        scope.cancel()
    }

    private suspend fun evaluate(
        request: OfflineMeshCoordinationRequest,
        now: Long,
        generation: Long,
    ): Result<OfflineMeshProfileAuthorization> {
        // Each check below returns at its first failure, so later steps never run for a rejected
        // request.
        if (!request.valid(now)) return coordinationFailure("MESH_COORDINATION_REQUEST_INVALID")
        val evidence = transportEvidenceAuthenticator.authenticate(
            request.profile,
            request.linkKind,
            request.identityFingerprint,
            now,
        ).getOrElse { return Result.failure(it) }

        // Keeps routes that start at this node and whose node count fits the mode: DIRECT needs
        // exactly two nodes, MULTI_HOP at least three, GATEWAY at least two; a path A, B, C from
        // local A passes MULTI_HOP and GATEWAY but not DIRECT.
        val localCandidates = request.routeCandidates.filter { route ->
            route.path.firstOrNull() == request.localNodeId && when (request.profile.mode) {
                OfflineMeshMode.DIRECT -> route.path.size == 2
                OfflineMeshMode.MULTI_HOP -> route.path.size >= 3
                OfflineMeshMode.GATEWAY -> route.path.size >= 2
            }
        }
        val selection = routeSelector.select(
            candidates = localCandidates,
            networkId = request.networkId,
            destinationNodeId = request.destinationNodeId,
            nowMs = now,
            currentPrimaryRouteId = request.currentPrimaryRouteId,
        ) ?: return coordinationFailure("MESH_COORDINATION_ROUTE_UNAVAILABLE")

        val controller = controllerCoordinator.reconcile(
            scope = request.controllerScope,
            claims = request.controllerClaims,
            candidates = request.controllerCandidates,
            nowMs = now,
        ).getOrElse {
            // Reconciliation errors are kept as the cause under the CONTROLLER_UNAVAILABLE code.
            return coordinationFailure("MESH_COORDINATION_CONTROLLER_UNAVAILABLE", it)
        }

        // Field relay policy is consulted only for the FIELD_RELAY role; a field relay in GATEWAY
        // mode also needs its state to have requested gateway duty before the policy core runs.
        val fieldRelayStatus = if (request.profile.nodeRole == MeshNodeRole.FIELD_RELAY) {
            val fieldRelayState = request.fieldRelayState
                ?: return coordinationFailure("MESH_COORDINATION_FIELD_RELAY_UNAVAILABLE")
            if (request.profile.mode == OfflineMeshMode.GATEWAY && !fieldRelayState.gatewayRequested) {
                return coordinationFailure("MESH_COORDINATION_FIELD_RELAY_GATEWAY_NOT_REQUESTED")
            }
            val status = fieldRelayPolicyCore.evaluate(
                state = fieldRelayState,
                designation = request.fieldRelayDesignation,
                gatewayPrerequisites = request.fieldRelayGatewayPrerequisites,
                nowMs = now,
            )
            if (!status.eligible) return coordinationFailure("MESH_COORDINATION_FIELD_RELAY_UNAVAILABLE")
            status
        } else {
            null
        }

        // Gateway evidence is required only in GATEWAY mode; an accepted envelope must still bind
        // to this request and the chosen route.
        val authenticatedGateway = if (request.profile.mode == OfflineMeshMode.GATEWAY) {
            val validator = gatewayValidator
                ?: return coordinationFailure("MESH_COORDINATION_GATEWAY_VALIDATOR_UNAVAILABLE")
            val envelope = request.gatewayEnvelope
                ?: return coordinationFailure("MESH_COORDINATION_GATEWAY_EVIDENCE_MISSING")
            when (val validation = validator.validate(envelope, now)) {
                is MeshGatewayValidationResult.Accepted -> {
                    val authenticated = validation.authenticated
                    if (!gatewayBindingMatches(request, selection, authenticated, now)) {
                        return coordinationFailure("MESH_COORDINATION_GATEWAY_BINDING_MISMATCH")
                    }
                    authenticated
                }
                is MeshGatewayValidationResult.Rejected ->
                    return coordinationFailure("MESH_COORDINATION_GATEWAY_EVIDENCE_REJECTED")
            }
        } else {
            null
        }

        // Takes the earliest lease among candidates in the requested scope that name the
        // reconciled primary controller; if none match, the request fails as
        // CONTROLLER_UNAVAILABLE.
        val primaryControllerLeaseExpiry = request.controllerCandidates
            .filter {
                it.scope == request.controllerScope &&
                    it.nodeId == controller.primaryControllerNodeId
            }
            .minOfOrNull { it.expiresAtMs }
            ?: return coordinationFailure("MESH_COORDINATION_CONTROLLER_UNAVAILABLE")

        // The authorization lasts only as long as its shortest-lived input; optional entries join
        // only when present: the gateway envelope and, for field relays, the designation plus the
        // prerequisites when gateway duty was requested.
        val expiries = buildList {
            add(evidence.expiresAtMs)
            add(selection.primary.route.expiresAtMs)
            add(controller.leaseExpiresAtMs)
            add(primaryControllerLeaseExpiry)
            authenticatedGateway?.envelope?.expiresAtMs?.let(::add)
            if (request.profile.nodeRole == MeshNodeRole.FIELD_RELAY) {
                request.fieldRelayDesignation?.expiresAtMs?.let(::add)
                if (request.fieldRelayState?.gatewayRequested == true) {
                    request.fieldRelayGatewayPrerequisites?.expiresAtMs?.let(::add)
                }
            }
        }
        // Example: evidence 10000, route 8000, controller lease 12000, primary candidate 9000
        // gives 8000; with now at 8000 the request is rejected, since the bound must lie strictly
        // in the future.
        val authorizationExpiry = expiries.minOrNull()
            ?: return coordinationFailure("MESH_COORDINATION_AUTHORIZATION_EXPIRED")
        if (authorizationExpiry <= now) {
            return coordinationFailure("MESH_COORDINATION_AUTHORIZATION_EXPIRED")
        }
        return Result.success(
            OfflineMeshProfileAuthorization(
                generation = generation,
                profile = request.profile,
                transportEvidence = evidence,
                route = selection,
                controller = controller,
                channelId = request.channelId,
                callType = request.callType,
                destinationTalkgroupId = request.destinationTalkgroupId,
                destinationRadioId = request.destinationRadioId,
                fieldRelayPolicy = fieldRelayStatus,
                authenticatedGateway = authenticatedGateway,
                authorizedAtMs = now,
                expiresAtMs = authorizationExpiry,
            ),
        )
    }

    /**
     * Rejects negative clocks, blank identity or channel, bad node or network ids, a controller
     * scope on another network, and destinations that do not fit the call type: GROUP needs a
     * positive talkgroup and no radio id, PRIVATE a positive radio id and no talkgroup, ALL_CALL
     * neither.
     */
    private fun OfflineMeshCoordinationRequest.valid(now: Long): Boolean {
        if (
            now < 0L ||
            identityFingerprint.isBlank() ||
            !validNodeId(localNodeId) ||
            !validNetworkId(networkId) ||
            !validNodeId(destinationNodeId) ||
            controllerScope.networkId != networkId ||
            channelId.isBlank() ||
            when (callType) {
                // For a null talkgroup, let yields null and null != false is true, so a missing id
                // fails; talkgroup 5 with no radio id yields false and passes only if the scope's
                // talkgroup is also 5.
                CommunicationCallType.GROUP ->
                    destinationTalkgroupId?.let { it <= 0 || destinationRadioId != null } != false ||
                        destinationTalkgroupId != controllerScope.talkgroupId
                CommunicationCallType.PRIVATE ->
                    destinationRadioId?.let { it <= 0 || destinationTalkgroupId != null } != false
                CommunicationCallType.ALL_CALL ->
                    destinationTalkgroupId != null || destinationRadioId != null
            } ||
            currentPrimaryRouteId?.let(::validOpaqueId) == false
        ) {
            return false
        }
        return true
    }

    /**
     * Accepts the envelope only if it and its origin are unexpired, both are on the requested
     * network, its route epoch equals the chosen route's, its call type and destinations equal the
     * request's, and it carries live voice.
     */
    private fun gatewayBindingMatches(
        request: OfflineMeshCoordinationRequest,
        route: MeshRouteSelection,
        authenticated: AuthenticatedMeshGatewayEnvelope,
        now: Long,
    ): Boolean {
        val envelope = authenticated.envelope
        val selectedGateway = envelope.gatewayPath.firstOrNull() ?: return false
        if (
            envelope.expiresAtMs <= now ||
            envelope.meshEnvelope.origin.expiresAtMs <= now ||
            envelope.ingressNetworkId != request.networkId ||
            envelope.meshEnvelope.origin.networkId != request.networkId ||
            envelope.routeEpoch != route.routeEpoch ||
            envelope.originalCallType != request.callType ||
            envelope.originalDestinationTalkgroupId != request.destinationTalkgroupId ||
            envelope.originalDestinationRadioId != request.destinationRadioId ||
            envelope.meshEnvelope.origin.messageKind != MeshMessageKind.LIVE_VOICE
        ) {
            return false
        }
        // A USER must be addressing the first gateway on the path, while a FIELD_RELAY or GATEWAY
        // node only has to appear somewhere on it; an empty gateway path already returned false
        // above.
        return when (request.profile.nodeRole) {
            MeshNodeRole.USER -> request.destinationNodeId == selectedGateway
            MeshNodeRole.FIELD_RELAY,
            MeshNodeRole.GATEWAY -> request.localNodeId in envelope.gatewayPath
        }
    }

    /**
     * Used for cancelled attempts; it writes nothing if close or a newer attempt already advanced
     * the token, so a stale cancellation cannot overwrite a newer status.
     */
    private suspend fun completeFailure(
        token: Long,
        profile: OfflineMeshOperatingProfile,
        reasonCode: String,
    ) {
        mutex.withLock {
            if (closed || token != attemptToken) return
            selectedAuthorization = null
            _status.value = unavailableStatus(profile, reasonCode)
        }
    }

    private fun scheduleExpirationLocked(authorization: OfflineMeshProfileAuthorization) {
        expirationJob?.cancel()
        // The delay is the authorization's lifetime; an already-expired one gets 0, and a
        // difference that overflows falls back to Long.MAX_VALUE. Example: authorized 1000 and
        // expiring 1600 gives 600, waited in slices of 250, 250 and 100.
        val initialDelay = if (authorization.expiresAtMs <= authorization.authorizedAtMs) {
            0L
        } else {
            runCatching { Math.subtractExact(authorization.expiresAtMs, authorization.authorizedAtMs) }
                .getOrDefault(Long.MAX_VALUE)
        }
        // Re-checks the selection at most every 250 ms until it expires or is replaced.
        expirationJob = scope.launch {
            var remaining = initialDelay
            while (true) {
                // A zero remainder still waits 1 ms, so an authorization with no lifetime expires
                // at the first check instead of looping without delay.
                val slice = remaining.coerceAtLeast(1L).coerceAtMost(250L)
                delay(slice)
                remaining = (remaining - slice).coerceAtLeast(0L)
                val expired = mutex.withLock {
                    // Compared by identity; once the selection is replaced or cleared, the watcher
                    // stops without touching status.
                    if (selectedAuthorization !== authorization) return@launch
                    // Expires when the scheduled time has fully elapsed or when the wall clock
                    // already says it is no longer current, whichever comes first.
                    if (remaining == 0L || !authorization.isCurrent(nowMs())) {
                        expireSelectionLocked(authorization)
                        true
                    } else {
                        false
                    }
                }
                if (expired) return@launch
            }
        }
    }

    private fun expireSelectionLocked(authorization: OfflineMeshProfileAuthorization) {
        // Only the authorization that is still selected is cleared, so a late check cannot expire
        // a newer selection; advancing the generation tells observers the old one is gone.
        if (selectedAuthorization !== authorization) return
        advanceAuthorizationGenerationLocked()
        selectedAuthorization = null
        expirationJob?.cancel()
        expirationJob = null
        _status.value = unavailableStatus(
            authorization.profile,
            "MESH_COORDINATION_AUTHORIZATION_EXPIRED",
        )
    }

    private fun advanceAuthorizationGenerationLocked(): Long {
        // addExact throws ArithmeticException instead of wrapping if the counter overflows;
        // callers must hold the mutex.
        attemptToken = Math.addExact(attemptToken, 1L)
        _authorizationGeneration.value = attemptToken
        return attemptToken
    }

    private fun OfflineMeshProfileAuthorization.toStatus(
        requested: OfflineMeshOperatingProfile,
    ): MeshCoordinationStatus {
        return MeshCoordinationStatus(
            phase = MeshCoordinationPhase.SELECTED_READY,
            requestedProfile = requested,
            selectedProfile = profile,
            routeId = route.primary.route.routeId,
            routeHopCount = route.primary.route.path.size - 1,
            backupRouteIds = route.backups.map { it.route.routeId },
            controllerNodeId = controller.primaryControllerNodeId,
            backupControllerNodeId = controller.backupControllerNodeId,
            gatewayNodeId = authenticatedGateway?.envelope?.gatewayPath?.firstOrNull(),
            authorizationExpiresAtMs = expiresAtMs,
            diagnosticCode = "MESH_COORDINATION_SELECTED_READY",
        )
    }
}

private const val AUTHORIZATION_EXPIRY_RECHECK_MS = 250L

/**
 * Returns the first missing readiness code: the six common gates in listed order, then multi-hop
 * for non-DIRECT modes, field relay for field relays or GATEWAY mode, gateway backend for GATEWAY
 * mode, else null. A MULTI_HOP field relay missing both of its tests reports only
 * MESH_MULTIHOP_FIELD_TEST_MISSING.
 */
internal fun firstMissingReadinessGate(
    report: MeshReadinessReport,
    profile: OfflineMeshOperatingProfile,
): String? =
    listOf(
        report.supportedDevicePassed to "MESH_DEVICE_EVIDENCE_MISSING",
        report.androidLinkFieldTestPassed to "MESH_LINK_FIELD_TEST_MISSING",
        report.signedIdentityPassed to "MESH_IDENTITY_EVIDENCE_MISSING",
        report.authenticatedDiscoveryReviewPassed to "MESH_DISCOVERY_REVIEW_MISSING",
        report.endToEndLiveVoiceReviewPassed to "MESH_E2E_VOICE_REVIEW_MISSING",
        report.directFieldTestPassed to "MESH_DIRECT_FIELD_TEST_MISSING",
    ).firstNotNullOfOrNull { (passed, code) -> code.takeUnless { passed } }
        ?: run {
            if (profile.mode != OfflineMeshMode.DIRECT && !report.multiHopFieldTestPassed) {
                return "MESH_MULTIHOP_FIELD_TEST_MISSING"
            }
            if ((profile.nodeRole == MeshNodeRole.FIELD_RELAY || profile.mode == OfflineMeshMode.GATEWAY) &&
                !report.fieldRelayFieldTestPassed
            ) {
                return "MESH_FIELD_RELAY_TEST_MISSING"
            }
            if (profile.mode == OfflineMeshMode.GATEWAY && !report.gatewayBackendFieldTestPassed) {
                return "MESH_GATEWAY_BACKEND_TEST_MISSING"
            }
            null
        }

/**
 * Baseline status used at construction and after returnToCj1RfPrimary, with no profile attached.
 */
internal fun rfPrimaryStatus(): MeshCoordinationStatus = MeshCoordinationStatus(
    phase = MeshCoordinationPhase.CJ1_RF_PRIMARY,
    diagnosticCode = "MESH_COORDINATION_CJ1_RF_PRIMARY",
)

/**
 * The failed or expired profile goes into selectedProfile, not requestedProfile.
 */
internal fun unavailableStatus(
    profile: OfflineMeshOperatingProfile,
    code: String,
): MeshCoordinationStatus = MeshCoordinationStatus(
    phase = MeshCoordinationPhase.UNAVAILABLE,
    selectedProfile = profile,
    diagnosticCode = code,
)

internal fun Throwable.coordinationCode(): String =
    (this as? MeshCoordinationException)?.code ?: "MESH_COORDINATION_REQUEST_INVALID"

/**
 * Generic in T so it can serve as an early return from functions of any Result type, including the
 * returns inside select's locked blocks.
 */
internal fun <T> coordinationFailure(code: String, cause: Throwable? = null): Result<T> =
    Result.failure(MeshCoordinationException(code, cause))
