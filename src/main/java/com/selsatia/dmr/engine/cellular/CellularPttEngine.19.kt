package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant
import com.selsatia.dmr.engine.api.PttInputSource
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Suppress("MagicNumber")
class CellularPttEngine(
    private val backend: CellularBackendConfiguration?,
    private val bootstrapper: CellularAuthorizationBootstrapper?,
    private val executionContextResolver: CellularExecutionContextResolver,
    private val attestationProvider: DeviceAttestationProvider? = null,
    private val liveDependenciesProvider: LiveCellularDependenciesProvider,
    private val scanGateway: CellularScanGateway? = null,
    private val oidcTokenProvider: OidcTokenProvider? = null,
    private val deviceAuthorizationAudience: String? = null,
    scope: CoroutineScope? = null,
    private val clock: Clock = Clock.systemUTC(),
) : CommunicationEngine, AutoCloseable {
    /**
     * True only when the engine built its own scope.
     */
    private val ownsScope = scope == null
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings.
     */
    private val scope = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val execution = executionContextResolver.resolve(backend)

    private val pttMutex = Mutex()
    private val stateFlow = MutableStateFlow(
        CommunicationState.disconnected(CommunicationTransport.CELLULAR),
    )
    private val capabilityFlow = MutableStateFlow(CommunicationCapabilities())
    private val gateFlow = MutableStateFlow(
        CellularFeatureGateStatus(
            state = CellularGateState.DISABLED,
            code = "CELLULAR_DISCONNECTED",
            message = disconnectedMessage(),
        ),
    )
    private val scanFlow = MutableStateFlow(disconnectedScanStatus())
    private val emergencyFlow = MutableStateFlow(disconnectedEmergencyStatus())

    private var identity: VerifiedCellularIdentity? = null
    private var acceptingPtt = false
    /**
     * Raised on every connect and every fault. A timer stamped with an older value finds a
     * mismatch under the lock and does nothing.
     */
    private var sessionGeneration = 0L
    private var requestGeneration = 0L
    private var pendingSource: PttInputSource? = null
    private var pendingLease: CellularFloorLease? = null
    private var activeLease: CellularFloorLease? = null
    private val activeSources = linkedSetOf<PttInputSource>()
    private val releaseRequiredSources = linkedSetOf<PttInputSource>()
    private var activeReceive: CellularFloorEvent.ReceiveStarted? = null
    private var activeHangCallId: String? = null
    private var activeScanSession: CellularScanSession? = null
    private val acknowledgedEmergencyIds = linkedSetOf<String>()
    private val sessionJobs = mutableListOf<Job>()
    private var identityExpiryJob: Job? = null
    private var identityFreshnessJob: Job? = null

    /**
     * A lease counts only if every id is non-blank, it belongs to the expected session epoch and
     * it has not yet expired. One whose expiresAt equals the clock's current instant is already
     * invalid.
     */
    private fun leaseIsValid(lease: CellularFloorLease, expectedEpoch: Long): Boolean =
        lease.leaseId.isNotBlank() &&
            lease.callId.isNotBlank() &&
            lease.sessionEpoch == expectedEpoch &&
            lease.authenticatedGrantEvidenceId.isNotBlank() &&
            lease.expiresAt.isAfter(Instant.now(clock))

    /**
     * NOT_AUTHORIZED and SAFETY_BLOCKED both map to SAFETY_BLOCKED. They differ only in the code
     * string.
     */
    private fun CellularFloorDecision.Denied.toGrant(): PttGrant.Denied = when (reason) {
        CellularFloorDenyReason.BUSY ->
            PttGrant.Denied(PttDenyReason.FLOOR_BUSY, "CELLULAR_FLOOR_BUSY")
        CellularFloorDenyReason.NOT_AUTHORIZED ->
            PttGrant.Denied(PttDenyReason.SAFETY_BLOCKED, "CELLULAR_FLOOR_NOT_AUTHORIZED")
        CellularFloorDenyReason.RELAY_UNAVAILABLE ->
            PttGrant.Denied(PttDenyReason.TRANSPORT_UNAVAILABLE, "CELLULAR_RELAY_UNAVAILABLE")
        CellularFloorDenyReason.SAFETY_BLOCKED ->
            PttGrant.Denied(PttDenyReason.SAFETY_BLOCKED, "CELLULAR_FLOOR_SAFETY_BLOCKED")
    }

    private fun CellularFloorEvent.ReceiveStarted.toRoute(): CellularChannelRoute =
        CellularChannelRoute(
            channelId,
            callType,
            destinationTalkgroupId,
            destinationRadioId,
        )

    private suspend fun setConnecting() {
        // Only field resets happen under the lock. The flows are published after it is released.
        pttMutex.withLock {
            // Start a new session and request generation and drop all per-session state.
            acceptingPtt = false
            sessionGeneration += 1
            requestGeneration += 1
            pendingSource = null
            revokeTransmitPermitLocked()
            pendingLease = null
            activeLease = null
            activeSources.clear()
            releaseRequiredSources.clear()
            activeReceive = null
            activeHangCallId = null
            activeScanSession = null
            acknowledgedEmergencyIds.clear()
        }
        // Pending timers would already be inert after the generation bump. Cancelling them also
        // stops their delays.
        cancelSessionJobs()
        capabilityFlow.value = unavailableCapabilities()
        stateFlow.value = CommunicationState(
            CommunicationTransport.CELLULAR,
            CommunicationConnectionState.CONNECTING,
            CommunicationOperationState.IDLE,
            busy = true,
        )
        gateFlow.value = CellularFeatureGateStatus(
            state = CellularGateState.READY_TO_CONNECT,
            code = if (execution.mode == CellularExecutionModeV1.OWNER_TEST) {
                "CELLULAR_OWNER_TEST_CONNECTING"
            } else {
                "CELLULAR_CONNECTING"
            },
            message = if (execution.mode == CellularExecutionModeV1.OWNER_TEST) {
                "Owner test only — verifying signed authorization, device identity, and live relay readiness."
            } else {
                "Cellular PTT is verifying device identity and live relay readiness."
            },
            backendConfigurationId = backend?.configurationId,
            executionMode = execution.mode,
        )
        scanFlow.value = disconnectedScanStatus()
        emergencyFlow.value = disconnectedEmergencyStatus()
    }

    // Stops accepting PTT, publishes the fault state and returns it as a failed result.
    private suspend fun connectFault(
        code: String,
        requirement: CellularGateRequirement,
    ): Result<Unit> {
        // Unlike setConnecting, this leaves releaseRequiredSources, activeReceive and
        // activeHangCallId as they are and does not cancel session jobs.
        pttMutex.withLock {
            acceptingPtt = false
            sessionGeneration += 1
            requestGeneration += 1
            pendingSource = null
            revokeTransmitPermitLocked()
            pendingLease = null
            activeLease = null
            activeSources.clear()
            activeScanSession = null
            acknowledgedEmergencyIds.clear()
        }
        capabilityFlow.value = unavailableCapabilities()
        // copy keeps the transport and any other fields not named here.
        stateFlow.update { current ->
            current.copy(
                connectionState = CommunicationConnectionState.FAULT,
                transmitState = CommunicationOperationState.ERROR,
                busy = true,
                fault = code,
            )
        }
        gateFlow.value = runtimeFault(code, requirement)
        scanFlow.value = disconnectedScanStatus()
        emergencyFlow.value = disconnectedEmergencyStatus()
        emit(CommunicationEventType.FAULT, message = code)
        // Always returns a failure carrying the same code that was published and emitted.
        return failure(code)
    }

    private fun scheduleIdentityExpiry(generation: Long, verified: VerifiedCellularIdentity) {
        // At most one identity-expiry timer exists at a time. Rescheduling replaces the earlier
        // one.
        identityExpiryJob?.cancel()
        lateinit var job: Job
        job = scope.launch {
            delay(untilExpiryMillis(verified.expiresAt))
            // Re-check under the lock after the wait. A reconnect, a stop of PTT or a new
            // certificate since scheduling turns this timer into a no-op instead of faulting the
            // current session.
            val matchesAsserted = pttMutex.withLock {
                generation == sessionGeneration &&
                    acceptingPtt &&
                    identity?.certificateId == verified.certificateId
            }
            if (matchesAsserted) {
                enterSafetyFault(
                    "CELLULAR_IDENTITY_EXPIRED",
                    generation = generation,
                    identityCertificateId = verified.certificateId,
                )
            }
        }
        // Tracked in sessionJobs so that starting a new connection cancels it.
        sessionJobs += job
        identityExpiryJob = job
    }

    private fun scheduleIdentityFreshnessExpiry(
        generation: Long,
        verified: VerifiedCellularIdentity,
        maximumAge: Duration,
    ) {
        identityFreshnessJob?.cancel()
        // Refresh at half the allowed age, not at its end. For example, if revocation was checked
        // at T with a 10-minute maximumAge, the refresh runs at T+5 minutes.
        val proactiveRefreshAt = verified.revocationCheckedAt.plus(maximumAge.dividedBy(2))
        lateinit var job: Job
        job = scope.launch {
            delay(untilExpiryMillis(proactiveRefreshAt))
            // This uses the same staleness check as the expiry timer, so only the session and
            // certificate that scheduled it get refreshed.
            val stillCurrent = pttMutex.withLock {
                generation == sessionGeneration &&
                    acceptingPtt &&
                    identity?.certificateId == verified.certificateId
            }
            if (stillCurrent) {
                refreshIdentityRevocationEvidence(
                    generation = generation,
                    expectedSessionGeneration = generation,
                    expectedIdentityCertificateId = verified.certificateId,
                )
            }
        }
        sessionJobs += job
        identityFreshnessJob = job
    }

}
