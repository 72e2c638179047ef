/*
 * Runs push-to-talk over a cellular relay. connect validates a provisioned identity, measures
 * relays, and opens floor-control and live-audio sessions. It then publishes state, capabilities,
 * gate, scan and emergency status through StateFlows, and one-shot events through a SharedFlow. A
 * PTT request goes to floor control, and a granted lease is covered by a revocable transmit permit
 * before live audio starts; release, revocation, an incoming receive and the expiry timers all
 * unkey it again. Background collectors and timers are bound to a session generation, and anything
 * from an older generation is dropped. Invalid evidence, expired leases or a failed teardown latch
 * a safety fault that stops PTT and force-closes the adapters; lifecycle operations hold
 * lifecycleMutex and then pttMutex, while PTT paths take only pttMutex.
 */
package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant
import java.time.Duration
import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEvent
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.PttInputSource
import java.time.Clock
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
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
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationPrivacyState
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import com.selsatia.dmr.engine.api.EmergencyEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import com.selsatia.dmr.engine.api.CommunicationCallType
import java.time.Instant
import kotlinx.coroutines.delay

private const val STALE_EVENT_CODE = "CELLULAR_STALE_SESSION_EVENT"

/**
 * Tolerance for timestamps ahead of this device's clock, used for scan session starts, emergency
 * event times and emergency receipt times; a receipt may also be accepted up to this much before
 * its event's timestamp.
 */
private const val ALLOWED_CLOCK_SKEW_SECONDS: Long = 30

/**
 * Upper bound for a whole relay recovery, covering disconnect, reconnect and channel reselect;
 * RelayRecoveryTimeoutBlock latches a safety fault when it is exceeded.
 */
public const val CELLULAR_RELAY_RECOVERY_HARD_TIMEOUT_MS: Long = 60_000

/**
 * Cap on remembered emergency ids for replay detection within one session; sendEmergencyLocked
 * evicts the oldest id once the set holds this many.
 */
private const val MAX_ACKNOWLEDGED_EMERGENCY_IDS = 1_024

private const val OWNER_TEST_EXPIRY_POLL_INTERVAL_MS: Long = 250

@JvmField
internal val MAXIMUM_SCAN_SESSION_START_AGE: Duration = Duration.ofMinutes(1)

@JvmField
internal val MAXIMUM_EMERGENCY_EVENT_AGE: Duration = Duration.ofMinutes(5)

// Sentinel markers compared by identity.
@JvmField
internal val INVALID_RECEIVE_END = Any()

/**
 * Returned from the locked part of leaseRevoked in place of a lease when a revoke for the current
 * lease has no evidence.
 */
@JvmField
internal val INVALID_LEASE = Any()

/**
 * Failures carry the code in a CellularOperationException. A refused PTT request is not a failure:
 * denied wraps it as a successful Denied grant, so callers must check the grant as well as the
 * Result.
 */
internal fun <T> failure(code: String, cause: Throwable? = null): Result<T> =
    Result.failure(CellularOperationException(code = code, cause = cause))

internal fun denied(reason: PttDenyReason, code: String): Result<PttGrant> =
    Result.success(PttGrant.Denied(reason = reason, code = code))

/**
 * Used for every denial caused by an unusable transport, such as a failed execution gate, missing
 * adapters, or missing identity or session.
 */
internal fun unavailablePtt(code: String): Result<PttGrant> =
    denied(PttDenyReason.TRANSPORT_UNAVAILABLE, code)

/**
 * True only for exactly 64 hexadecimal characters in either case, the text form of a SHA-256
 * digest.
 */
internal fun String.isSha256(): Boolean = length == 64 && all { it in "0123456789abcdefABCDEF" }

/**
 * Accepts 3 to 128 characters made only of letters, digits, '.', '_' and '-'; isLetterOrDigit also
 * admits non-ASCII letters and digits. Applied to ids arriving from adapters and callers, such as
 * scan list ids, reason codes and receipt ids.
 */
internal fun String.isSafeIdentifier(): Boolean = length in 3..128 &&
    all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }

/**
 * Pulls the epoch out of each floor event variant; the exhaustive when means a new variant will
 * not compile until it is added here.
 */
internal fun CellularFloorEvent.sessionEpoch(): Long = when (this) {
    is CellularFloorEvent.ReceiveStarted -> sessionEpoch
    is CellularFloorEvent.ReceiveEnded -> sessionEpoch
    is CellularFloorEvent.LeaseRevoked -> sessionEpoch
    is CellularFloorEvent.HangTimeStarted -> sessionEpoch
    is CellularFloorEvent.HangTimeEnded -> sessionEpoch
    is CellularFloorEvent.RelayMetrics -> sessionEpoch
    is CellularFloorEvent.RelayChanged -> sessionEpoch
    is CellularFloorEvent.SessionFault -> sessionEpoch
}

/**
 * Same epoch extraction for the two audio event variants.
 */
internal fun CellularAudioEvent.sessionEpoch(): Long = when (this) {
    is CellularAudioEvent.Fault -> sessionEpoch
    is CellularAudioEvent.UnkeyStateUnknown -> sessionEpoch
}

/**
 * The nullable configuration and adapters let the engine exist unconfigured: connect then fails
 * with a readiness or configuration code, and every PTT request is denied. The clock drives every
 * freshness and expiry check, so a fixed or test clock controls them all, and the execution
 * context decides whether the owner-test gate and its watchdog apply.
 */
class CellularPttEngine(
    backendConfiguration: CellularBackendConfiguration?,
    productionAdapters: CellularProductionAdapters?,
    private val routeResolver: CellularChannelRouteResolver,
    dispatcher: CoroutineDispatcher,
    private val clock: Clock = Clock.systemUTC(),
    executionContext: CellularExecutionContextV1 = CellularExecutionContextV1.Production
) : CommunicationEngine, AutoCloseable {
    private val backend = backendConfiguration
    private val adapters = productionAdapters
    private val execution = executionContext
    /**
     * Per-session state, read and changed while holding pttMutex on the PTT and event paths.
     * acceptingPtt is the master switch checked by every PTT path: connect sets it true only after
     * all checks pass, and recovery, disconnect, connect faults and safety faults clear it.
     */
    private var acceptingPtt = false; private var identity: VerifiedCellularIdentity? = null; private var relay: CellularRelayMeasurement? = null
    private var selectedRoute: CellularChannelRoute? = null; private var floorSession: CellularFloorSession? = null
    /**
     * The one request in flight: pendingSource is the input that asked for the floor, and
     * pendingLease is the lease it was granted before being promoted to activeLease. Only one
     * request may be pending at a time.
     */
    private var pendingLease: CellularFloorLease? = null; private var pendingSource: PttInputSource? = null
    /**
     * activeLease is the lease currently keyed for transmit, shared by all sources in
     * activeSources; activeReceive is the incoming call that locks PTT out.
     */
    private var activeLease: CellularFloorLease? = null; private var activeReceive: CellularFloorEvent.ReceiveStarted? = null
    /**
     * Incremented on each new request and whenever a pending request is cancelled by release,
     * receive preemption, revocation, disconnect or fault. A PendingRequest keeps the value it
     * started with, so isCurrent rejects a late decision. For example, a request taken at 7 is
     * released, which bumps the value to 8, so the grant that then arrives fails isCurrent and is
     * handed back.
     */
    private var requestGeneration = 0L
    /**
     * Incremented by setConnecting, connectFault, disconnectLocked and enterSafetyFault.
     * Collectors and timers capture the value when they start and drop their work once it differs,
     * so nothing from a torn-down session can change the next one.
     */
    private var sessionGeneration = 0L
    /**
     * Call id currently in hang time; set by hangTimeStarted and cleared by hangTimeEnded, a new
     * receive, disconnect or fault.
     */
    private var activeHangCallId: String? = null
    /**
     * Id of the last call that ended locally or by receive end; hangTimeStarted accepts hang time
     * only for this call.
     */
    private var lastCompletedCallId: String? = null
    /**
     * Permit handed to live audio with each grant. activateGrantedFloor compares this field by
     * identity with the permit it created to learn whether its grant is still the one installed.
     */
    private var transmitPermit: RevocableCellularTransmitPermit? = null
    /**
     * Owner-test watchdog started from init. It is not in sessionJobs, so session teardown leaves
     * it running; it stops on scope cancellation, on close, or after its first gate failure.
     */
    private var ownerTestExecutionExpiryJob: Job? = null
    /**
     * Each timer handle lets its own scheduler cancel the previous timer of that kind. The jobs
     * are also listed in sessionJobs, and cancelSessionJobs cancels them through that list and
     * nulls these handles.
     */
    private var receiveLeaseExpiryJob: Job? = null
    private var floorLeaseExpiryJob: Job? = null
    private var identityFreshnessJob: Job? = null
    private var identityExpiryJob: Job? = null
    /**
     * Scan session confirmed by the adapter; non-null only between a successful startScanLocked
     * and a stop, stop event, scan fault or session teardown.
     */
    private var activeScanSession: CellularScanSession? = null
    /**
     * Once true it is never reset by this class. connect refuses with
     * CELLULAR_SAFETY_FAULT_LATCHED and every PTT request is denied, so getting PTT back needs a
     * new engine instance.
     */
    private var safetyFaultLatched = false

    override val transport: CommunicationTransport = CommunicationTransport.CELLULAR
    /**
     * SupervisorJob keeps one failed collector or timer from cancelling the others; close cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Locks are taken as lifecycleMutex then pttMutex, never the reverse. kotlinx Mutex is not
     * reentrant, so code holding pttMutex must not call enterSafetyFault or anything else that
     * takes pttMutex. closed flips once in close and is read by openOperation and the watchdog.
     */
    internal val lifecycleMutex = Mutex(); private val pttMutex = Mutex(); private val closed = AtomicBoolean(false)
    private val stateFlow = MutableStateFlow(initialState())
    private val capabilityFlow = MutableStateFlow(unavailableCapabilities())
    /**
     * No replay and 32 buffered slots. Events emitted with no collector are discarded, and when a
     * slow collector lets the buffer fill, the tryEmit in emit drops the event instead of
     * suspending.
     */
    private val eventFlow = MutableSharedFlow<CommunicationEvent>(extraBufferCapacity = 32)
    /**
     * Computed once from configuration, adapters, execution context and the current time, then
     * replaced as connects, disconnects and faults change it.
     */
    private val gateFlow = MutableStateFlow(
        CellularReadiness.report(backend, adapters, execution, clock.instant())
    )
    private val scanFlow = MutableStateFlow(disconnectedScanStatus())
    private val emergencyFlow = MutableStateFlow(disconnectedEmergencyStatus())
    /**
     * Synchronized so timers scheduled from different coroutines can add themselves; iterating
     * still needs the explicit synchronized block in cancelSessionJobs.
     */
    private val sessionJobs: MutableList<Job> = Collections.synchronizedList(mutableListOf<Job>())
    /**
     * Insertion-ordered, so first() is the oldest acknowledged id. It is cleared on every new
     * session, disconnect and fault.
     */
    private val acknowledgedEmergencyIds = linkedSetOf<String>()
    /**
     * Input sources currently holding the shared activeLease; the lease is released only when the
     * last one lets go.
     */
    private val activeSources = linkedSetOf<PttInputSource>()
    /**
     * Sources that were refused or cut off. Each must call releasePtt, which removes it first,
     * before a new request from it is considered.
     */
    private val releaseRequiredSources = linkedSetOf<PttInputSource>()

    init {
        // Runs only for owner-test execution with a backend, so the watchdog can latch a safety
        // fault even before connect is called.
        startOwnerTestExecutionExpiryWatchdog()
    }

    override val state: StateFlow<CommunicationState> = stateFlow.asStateFlow()
    override val capabilities: StateFlow<CommunicationCapabilities> = capabilityFlow.asStateFlow()
    override val events: Flow<CommunicationEvent> = eventFlow.asSharedFlow()
    val gateStatus: StateFlow<CellularFeatureGateStatus> = gateFlow.asStateFlow()
    val scanStatus: StateFlow<CellularScanStatus> = scanFlow.asStateFlow()
    val emergencyStatus: StateFlow<CellularEmergencyStatus> = emergencyFlow.asStateFlow()

    /**
     * Every public operation goes through openOperation, so after close it fails with
     * CELLULAR_ENGINE_CLOSED without taking a lock.
     */
    override suspend fun connect(): Result<Unit> = openOperation { lifecycleMutex.withLock { connectLocked() } }

    private suspend fun connectLocked(): Result<Unit> {
        // The owner-test gate is checked first, and again after every suspending adapter call
        // because it can expire while a call is running; in production mode these checks always
        // return null.
        currentExecutionFailureAndFault()?.let { return failure(it) }
        if (safetyFaultLatched) return failure("CELLULAR_SAFETY_FAULT_LATCHED")
        // An engine already connected or degraded reports success without opening a new session;
        // CONNECTING or FAULT goes through the full flow.
        if (stateFlow.value.connection in setOf(
                CommunicationConnectionState.CONNECTED,
                CommunicationConnectionState.DEGRADED,
            )
        ) return Result.success(Unit)
        val startupValidationNow = clock.instant()
        val preflight = CellularReadiness.failureCode(backend, adapters, execution, startupValidationNow)
        val configuredBackend = backend
        val productionAdapters = adapters
        // A failed preflight only records the code in lastErrorCode and refreshes the gate report;
        // no session state is touched and nothing is torn down.
        if (preflight != null || configuredBackend == null || productionAdapters == null) {
            val code = preflight ?: "CELLULAR_CONFIGURATION_MISSING"
            stateFlow.update {
                it.copy(
                    lastErrorCode = code,
                )
            }
            gateFlow.value = CellularReadiness.report(backend, adapters, execution, clock.instant())
            return failure(code)
        }

        // From here on every failure goes through connectFault or enterSafetyFault, because
        // setConnecting has already bumped the generations and published CONNECTING.
        setConnecting()
        val identity = productionAdapters.provisioning.loadVerifiedIdentity(configuredBackend).getOrElse { error ->
            currentExecutionFailureAndFault()?.let { return failure(it) }
            return connectFault("CELLULAR_PROVISIONING_FAILED", CellularGateRequirement.VERIFIED_DEVICE_IDENTITY)
        }
        currentExecutionFailureAndFault()?.let { return failure(it) }
        // Identity checks run before relay discovery, so an invalid, revoked, expired or stale
        // identity is never passed to it.
        validateIdentity(identity)?.let { return connectFault(it, CellularGateRequirement.VERIFIED_DEVICE_IDENTITY) }

        val discovered = productionAdapters.relayDiscovery.discoverAndMeasure(configuredBackend, identity).getOrElse { error ->
            currentExecutionFailureAndFault()?.let { return failure(it) }
            return connectFault("CELLULAR_RELAY_DISCOVERY_FAILED", CellularGateRequirement.LIVE_RELAY_SESSION)
        }
        currentExecutionFailureAndFault()?.let { return failure(it) }
        // One stale measurement fails the connect even if other relays are fresh. A measurement
        // dated in the future is not stale here, but the validity filter below drops it.
        if (discovered.any { isStaleRelayMeasurement(it) }) {
            return connectFault(
                "CELLULAR_RELAY_MEASUREMENT_STALE",
                CellularGateRequirement.LIVE_RELAY_SESSION,
            )
        }
        val valid = discovered.filter(::isValidRelayMeasurement)
        // Every required region needs at least one valid measurement. For example, with required
        // regions A and B and valid measurements only from A, the connect fails.
        if (!valid.map { it.regionId }.containsAll(configuredBackend.requiredRelayRegionIds)) {
            return connectFault(
                "CELLULAR_REQUIRED_RELAY_REGION_MISSING",
                CellularGateRequirement.LIVE_RELAY_SESSION,
            )
        }
        // Choosing among valid relays is left to CellularRelaySelectionPolicyV1; null means none
        // qualified.
        val selected = selectBestRelay(valid)
            ?: return connectFault("CELLULAR_NO_AVAILABLE_RELAY", CellularGateRequirement.LIVE_RELAY_SESSION)

        val session = productionAdapters.floorControl.connect(configuredBackend, selected, identity).getOrElse { error ->
            currentExecutionFailureAndFault()?.let { return failure(it) }
            // After a failed floor connect both floor and audio are force-closed. If either close
            // fails, the adapter state is unknown and a safety fault is latched instead of an
            // ordinary connect fault.
            val floorClosed = productionAdapters.floorControl.forceClose().isSuccess
            val audioClosed = productionAdapters.liveAudio.forceClose().isSuccess
            if (!(floorClosed && audioClosed)) {
                enterSafetyFault("CELLULAR_FLOOR_CONNECT_CLEANUP_FAILED")
                return failure("CELLULAR_FLOOR_CONNECT_CLEANUP_FAILED")
            }
            return connectFault("CELLULAR_FLOOR_CONNECT_FAILED", CellularGateRequirement.LIVE_RELAY_SESSION)
        }
        currentExecutionFailureAndFault()?.let { return failure(it) }
        // An invalid session is disconnected before reporting; if that disconnect fails the
        // session may still be open, which latches a safety fault.
        if (!isValidFloorSession(session)) {
            if (!productionAdapters.floorControl.disconnect().isSuccess) {
                enterSafetyFault("CELLULAR_FLOOR_SESSION_INVALID_TEARDOWN_FAILED")
                return failure("CELLULAR_FLOOR_SESSION_INVALID")
            }
            // connectFault publishes the fault state and event; the same code is then returned
            // directly.
            connectFault("CELLULAR_FLOOR_SESSION_INVALID", CellularGateRequirement.LIVE_RELAY_SESSION)
            return failure("CELLULAR_FLOOR_SESSION_INVALID")
        }
        productionAdapters.liveAudio.connect(
            backend = configuredBackend,
            relay = selected,
            identity = identity,
            floorSession = session,
        ).getOrElse { error ->
            currentExecutionFailureAndFault()?.let { return failure(it) }
            // An audio connect failure rolls back the floor session already opened and
            // force-closes audio; a failed rollback latches a safety fault.
            val floorDisconnected = productionAdapters.floorControl.disconnect().isSuccess
            val audioClosed = productionAdapters.liveAudio.forceClose().isSuccess
            if (!(floorDisconnected && audioClosed)) {
                enterSafetyFault("CELLULAR_AUDIO_CONNECT_TEARDOWN_FAILED")
                return failure("CELLULAR_AUDIO_CONNECT_TEARDOWN_FAILED")
            }
            return connectFault("CELLULAR_AUDIO_CONNECT_FAILED", CellularGateRequirement.LIVE_RELAY_SESSION)
        }
        currentExecutionFailureAndFault()?.let { return failure(it) }
        // Identity is validated again after the slow connects. One that expired or went stale in
        // the meantime latches a safety fault, which also closes the sessions just opened.
        validateIdentity(identity)?.let {
            enterSafetyFault(it)
            return failure(it)
        }
        // Scan and emergency are optional: their readiness sets only the matching capability and
        // status, not whether connect succeeds.
        val scanAvailable = scanAdapterFailureCode() == null
        val emergencyAvailable = emergencyAdapterFailureCode() == null

        var publicAvailabilityCode: String? = null
        var generation: Long? = null
        // The session is committed in one locked step, so PTT requests never see a half-connected
        // engine. A gate failure or latched fault found here commits nothing.
        pttMutex.withLock {
            // With a fault already latched, the code reported is the one that fault published.
            publicAvailabilityCode = currentExecutionFailureCodeNow()
                ?: if (safetyFaultLatched) stateFlow.value.lastErrorCode ?: "CELLULAR_SAFETY_FAULT_LATCHED" else null
            if (publicAvailabilityCode != null) return@withLock
            this.identity = identity
            this.relay = selected
            this.floorSession = session
            // Neither a scan session nor acknowledged emergency ids carry over into the new
            // session.
            activeScanSession = null
            acknowledgedEmergencyIds.clear()
            acceptingPtt = true
            // This is the generation setConnecting created; the collectors and timers started
            // below bind to it.
            generation = sessionGeneration
            scanFlow.value = if (scanAvailable) {
                CellularScanStatus(CellularScanPhase.READY, "CELLULAR_SCAN_READY")
            } else {
                disconnectedScanStatus()
            }
            emergencyFlow.value = if (emergencyAvailable) {
                CellularEmergencyStatus(CellularEmergencyPhase.READY, "CELLULAR_EMERGENCY_READY")
            } else {
                disconnectedEmergencyStatus()
            }
            // The state is replaced whole, so fields not set here take CommunicationState's
            // defaults.
            stateFlow.value = CommunicationState(
                transport = CommunicationTransport.CELLULAR,
                connection = CommunicationConnectionState.CONNECTED,
                operation = CommunicationOperationState.IDLE,
                localRadioId = identity.radioId,
                latencyMs = selected.rttMs,
                jitterMs = selected.jitterMs,
                packetLossPercent = selected.packetLossPercent,
                relayRegion = selected.regionId,
                privacy = CommunicationPrivacyState.ENCRYPTED_VERIFIED,
            )
            // Positional arguments follow the CommunicationCapabilities constructor order. The
            // third and fourth follow what the identity authorizes, and the fifth and sixth follow
            // scan and emergency adapter readiness.
            capabilityFlow.value = CommunicationCapabilities(
                CommunicationTransport.CELLULAR,
                true,
                identity.allowedTalkgroupIds.isNotEmpty(),
                identity.privateCallsAllowed,
                scanAvailable,
                emergencyAvailable,
                false,
                true,
                true,
                false,
                false,
                true,
            )
            // Owner-test mode publishes its own code and message, so it is not reported as
            // production availability.
            gateFlow.value = CellularFeatureGateStatus(
                state = CellularGateState.AVAILABLE,
                code = if (execution.mode == CellularExecutionModeV1.OWNER_TEST) {
                    "CELLULAR_OWNER_TEST_CONNECTED"
                } else {
                    "CELLULAR_AVAILABLE"
                },
                message = if (execution.mode == CellularExecutionModeV1.OWNER_TEST) {
                    "Owner test only — production remains unavailable. Connected to a verified live relay."
                } else {
                    "Cellular PTT is connected through a verified live relay."
                },
                configurationId = configuredBackend.configurationId,
                executionMode = execution.mode,
            )
            // Bind the session streams only after the accepted snapshot is
            // published; later observations stay tied to this generation.
            attachSessionCollectors(productionAdapters, requireNotNull(generation), session.sessionEpoch)
            // Both identity timers capture this generation, so a later disconnect or fault turns
            // them into no-ops even if they fire.
            scheduleIdentityExpiry(
                requireNotNull(generation),
                identity,
            )
            scheduleIdentityFreshnessExpiry(
                requireNotNull(generation),
                identity,
                configuredBackend.maximumRevocationCheckAge,
            )
        }
        publicAvailabilityCode?.let { code ->
            if (!safetyFaultLatched) enterSafetyFault(code)
            return failure(code)
        }
        // Rechecked after the commit, because a watchdog, timer or collector may have latched a
        // fault or advanced the generation in between; CONNECTED is announced only if nothing did.
        val publicReady = pttMutex.withLock {
            !safetyFaultLatched &&
                acceptingPtt &&
                generation == sessionGeneration &&
                currentExecutionFailureCodeNow() == null &&
                stateFlow.value.connection == CommunicationConnectionState.CONNECTED
        }
        if (!publicReady) {
            // A state already faulted by a watchdog or collector keeps its code, and the latch
            // call is skipped when a fault is already latched.
            val code = currentExecutionFailureCodeNow()
                ?: stateFlow.value.lastErrorCode
                ?: "CELLULAR_SAFETY_FAULT_LATCHED"
            if (!safetyFaultLatched) enterSafetyFault(code)
            return failure(code)
        }
        emit(CommunicationEventType.CONNECTED)
        return Result.success(Unit)
    }

    suspend fun recoverRelayBetweenCalls(
        selectedChannelId: String,
    ): Result<CellularRelayRecoveryOutcomeV1> = openOperation {
        lifecycleMutex.withLock {
            currentExecutionFailureAndFault()?.let { return@withLock failure(it) }
            if (selectedChannelId.isBlank()) {
                return@withLock failure("CELLULAR_RELAY_RECOVERY_CHANNEL_INVALID")
            }
            // Recovery is only allowed when nothing is in flight on the same selected channel: no
            // request, lease, receive, hang time or scan. Clearing acceptingPtt in the same locked
            // step reserves the engine, so a PTT request during recovery is denied as
            // TRANSPORT_UNAVAILABLE and its source must release first.
            val reserved = pttMutex.withLock {
                val state = stateFlow.value
                val ready = !safetyFaultLatched &&
                    acceptingPtt &&
                    state.connection in setOf(
                        CommunicationConnectionState.CONNECTED,
                        CommunicationConnectionState.DEGRADED,
                    ) &&
                    state.operation == CommunicationOperationState.IDLE &&
                    !state.pttLocked &&
                    selectedRoute?.channelId == selectedChannelId &&
                    pendingSource == null &&
                    pendingLease == null &&
                    activeLease == null &&
                    activeSources.isEmpty() &&
                    activeReceive == null &&
                    activeHangCallId == null &&
                    activeScanSession == null
                // Stop accepting PTT while the relay link is rebuilt.
                if (ready) acceptingPtt = false
                ready
            }
            if (!reserved) {
                // Busy is not an error: the caller gets DEFERRED_BUSY as a success and may try
                // again between calls.
                return@withLock Result.success(CellularRelayRecoveryOutcomeV1.DEFERRED_BUSY)
            }
            // NonCancellable keeps a cancelled caller from leaving the engine reserved with
            // acceptingPtt cleared. The timeout block still bounds recovery at
            // CELLULAR_RELAY_RECOVERY_HARD_TIMEOUT_MS and latches a fault when that runs out.
            withContext(NonCancellable) {
                RelayRecoveryTimeoutBlock(this@CellularPttEngine, selectedChannelId)(this)
            }
        }
    }

    /**
     * Runs with lifecycleMutex held by recoverRelayBetweenCalls. It tears the session down,
     * connects again with fresh relay discovery and reselects the same channel id; each failure
     * keeps the inner error as its cause.
     */
    internal suspend fun recoverReservedRelay(
        selectedChannelId: String,
    ): Result<CellularRelayRecoveryOutcomeV1> {
        disconnectLocked().exceptionOrNull()?.let {
            return failure("CELLULAR_RELAY_RECOVERY_DISCONNECT_FAILED", it)
        }
        connectLocked().exceptionOrNull()?.let {
            return failure("CELLULAR_RELAY_RECOVERY_CONNECT_FAILED", it)
        }
        // If the channel cannot be restored, the new session is disconnected again, so the engine
        // ends up disconnected rather than connected with no selected route.
        return selectChannelLocked(selectedChannelId).fold(
            onSuccess = { Result.success(CellularRelayRecoveryOutcomeV1.RECONNECTED) },
            onFailure = { original ->
                disconnectLocked().fold(
                    onSuccess = {
                        failure("CELLULAR_RELAY_RECOVERY_ROUTE_RESTORE_FAILED", original)
                    },
                    onFailure = {
                        failure("CELLULAR_RELAY_RECOVERY_ROUTE_RESTORE_TEARDOWN_FAILED", it)
                    },
                )
            },
        )
    }

    override suspend fun disconnect(): Result<Unit> = openOperation {
        lifecycleMutex.withLock {
            disconnectLocked()
        }
    }

    // Clears the session state under the PTT lock, then tears down every adapter;
    // any adapter failure latches a safety fault.
    private suspend fun disconnectLocked(): Result<Unit> {
        val adapterSnapshot = adapters
        // Read before teardown: a fault latched earlier keeps the FAULT state with its code, and
        // the result is a failure even when every adapter closes.
        val wasSafetyFaulted = safetyFaultLatched
        val faultCode = stateFlow.value.lastErrorCode ?: "CELLULAR_SAFETY_FAULT_LATCHED"
        val teardown = pttMutex.withLock {
            acceptingPtt = false
            // Bumping both generations makes every running collector, timer and in-flight request
            // stale before any adapter is closed.
            sessionGeneration++
            requestGeneration++
            pendingSource = null
            // Deduplicated by lease id so a lease present as both pending and active is unkeyed
            // once.
            val leases = listOfNotNull(activeLease, pendingLease).distinctBy { it.leaseId }
            revokeTransmitPermitLocked()
            pendingLease = null
            activeLease = null
            activeSources.clear()
            releaseRequiredSources.clear()
            activeReceive = null
            activeHangCallId = null
            val scan = activeScanSession
            activeScanSession = null
            acknowledgedEmergencyIds.clear()
            DisconnectTeardown(leases, scan)
        }
        capabilityFlow.value = unavailableCapabilities()
        stateFlow.value = if (wasSafetyFaulted) {
            CommunicationState(
                transport = CommunicationTransport.CELLULAR,
                connection = CommunicationConnectionState.FAULT,
                operation = CommunicationOperationState.ERROR,
                pttLocked = true,
                lastErrorCode = faultCode,
            )
        } else {
            CommunicationState(
                transport = CommunicationTransport.CELLULAR,
                connection = CommunicationConnectionState.DISCONNECTED,
                operation = CommunicationOperationState.IDLE,
                pttLocked = true,
            )
        }
        // Collectors and timers stop before any adapter is closed, so nothing from this session is
        // handled during the adapter teardown.
        cancelSessionJobs()
        // Without adapters there is nothing to close; only local state is cleared and the
        // disconnect is reported.
        adapterSnapshot ?: run {
            identity = null
            relay = null
            floorSession = null
            selectedRoute = null
            scanFlow.value = disconnectedScanStatus()
            emergencyFlow.value = disconnectedEmergencyStatus()
            gateFlow.value = currentReadiness()
            emit(CommunicationEventType.DISCONNECTED)
            return if (wasSafetyFaulted) {
                failure("CELLULAR_SAFETY_FAULT_LATCHED")
            } else {
                Result.success(Unit)
            }
        }
        var failed = false
        // Each lease is unkeyed separately and teardown continues after a failure, so one stuck
        // lease does not stop the other adapters from closing.
        teardown.leases.forEach { lease ->
            unkeyLease(adapterSnapshot, lease).onFailure { failed = true }
        }
        // Scan and emergency adapters are closed only when their readiness check passes; the !!
        // relies on that check failing whenever the adapter is absent.
        if (scanAdapterFailureCode() == null) {
            adapterSnapshot.scanControl!!.apply {
                // The stop result is not checked because forceClose follows and decides success.
                teardown.scanSession?.let { stop(it.scanSessionId) }
                forceClose().onFailure { failed = true }
            }
        }
        if (emergencyAdapterFailureCode() == null) {
            adapterSnapshot.emergencyTransport!!.forceClose().onFailure { failed = true }
        }
        adapterSnapshot.liveAudio.disconnect().onFailure { failed = true }
        adapterSnapshot.floorControl.disconnect().onFailure { failed = true }
        // Any failed close latches a safety fault, and identity, relay and route stay set in that
        // case.
        if (failed) {
            enterSafetyFault("CELLULAR_DISCONNECT_TEARDOWN_FAILED")
            return failure("CELLULAR_DISCONNECT_TEARDOWN_FAILED")
        }
        identity = null
        relay = null
        floorSession = null
        selectedRoute = null
        activeReceive = null
        lastCompletedCallId = null
        scanFlow.value = disconnectedScanStatus()
        emergencyFlow.value = disconnectedEmergencyStatus()
        // While a fault is latched the gate keeps its fault report instead of going back to
        // readiness.
        if (!safetyFaultLatched) gateFlow.value = currentReadiness()
        emit(CommunicationEventType.DISCONNECTED)
        return if (wasSafetyFaulted) {
            failure("CELLULAR_SAFETY_FAULT_LATCHED")
        } else {
            Result.success(Unit)
        }
    }

    override suspend fun selectChannel(channelId: String): Result<Unit> = openOperation {
        lifecycleMutex.withLock {
            selectChannelLocked(channelId)
        }
    }

    private suspend fun selectChannelLocked(channelId: String): Result<Unit> {
        currentExecutionFailureAndFault()?.let { return failure(it) }
        val activeAdapters = adapters ?: return failure("CELLULAR_ADAPTERS_MISSING")
        if (
            stateFlow.value.connection !in setOf(
                CommunicationConnectionState.CONNECTED,
                CommunicationConnectionState.DEGRADED,
            )
        ) {
            return failure("CELLULAR_NOT_CONNECTED")
        }
        if (channelId.isBlank()) return failure("CELLULAR_CHANNEL_ID_INVALID")
        // Channel changes are refused while transmitting, receiving, requesting or scanning; hang
        // time still allows a switch.
        if (stateFlow.value.operation !in setOf(CommunicationOperationState.IDLE, CommunicationOperationState.HANG_TIME)) {
            return failure("CELLULAR_ROUTE_CHANGE_BUSY")
        }
        // The route must be well formed and allowed for the verified identity before floor control
        // is asked to switch.
        val route = routeResolver.resolve(channelId) ?: return failure("CELLULAR_CHANNEL_NOT_FOUND")
        validateRoute(route)?.let { return failure(it) }
        authorizeRoute(route, identity)?.let { return failure(it) }
        // Select the route at floor control before the observable selection moves,
        // so a failed switch leaves the previous channel in place.
        if (activeAdapters.floorControl.selectRoute(route).isFailure) {
            return failure("CELLULAR_ROUTE_SELECT_FAILED")
        }
        // If the gate failed during the switch, a safety fault is latched and the new selection is
        // not published.
        currentExecutionFailureAndFault()?.let { return failure(it) }
        // The selected route is guarded by pttMutex.
        pttMutex.withLock {
            selectedRoute = route
        }
        stateFlow.update {
            it.copy(
                selectedChannelId = route.channelId,
                activeCallType = route.callType,
                destinationTalkgroupId = route.destinationTalkgroupId,
                destinationRadioId = route.destinationRadioId,
            )
        }
        emit(CommunicationEventType.CHANNEL_CHANGED, route)
        return Result.success(Unit)
    }

    override suspend fun requestPtt(source: PttInputSource): Result<PttGrant> =
        openOperation {
            // A gate failure is reported as a denied grant, not a failed result, after the fault
            // has been latched.
            currentExecutionFailureAndFault()?.let { return@openOperation unavailablePtt(it) }
            val runtime = adapters ?: return@openOperation unavailablePtt("CELLULAR_PTT_UNAVAILABLE")
            // Under the lock the request is either answered locally by preparePttRequest or
            // recorded as the single pending request with a new requestGeneration; the state shows
            // REQUESTING_PTT before floor control is asked.
            val pending = pttMutex.withLock {
                // A local answer returns from requestPtt straight away, releasing the lock on the
                // way out.
                preparePttRequest(source)?.let { return@openOperation Result.success(it) }
                val verifiedIdentity = identity ?: return@openOperation unavailablePtt("CELLULAR_IDENTITY_UNAVAILABLE")
                val verifiedSession = floorSession ?: return@openOperation unavailablePtt("CELLULAR_SESSION_UNAVAILABLE")
                val route = selectedRoute
                    ?: return@openOperation denied(PttDenyReason.NO_CHANNEL, "CELLULAR_PTT_NO_CHANNEL")
                requestGeneration += 1
                pendingSource = source
                stateFlow.update {
                    // The state leaves IDLE from the moment of the request, before any grant.
                    it.copy(operation = CommunicationOperationState.REQUESTING_PTT, lastErrorCode = null)
                }
                PendingRequest(
                    generation = requestGeneration,
                    sessionGeneration = sessionGeneration,
                    source = source,
                    identity = verifiedIdentity,
                    floorSession = verifiedSession,
                    route = route
                )
            }

            // Floor control is called without holding pttMutex, so releases, receive events and
            // faults can run meanwhile. Each of them bumps requestGeneration, which the handling
            // below detects through isCurrent.
            val decision = runtime.floorControl.requestFloor(
                CellularFloorRequest(
                    sourceRadioId = pending.identity.radioId,
                    route = pending.route,
                    sessionEpoch = pending.floorSession.sessionEpoch
                )
            ).getOrElse {
                currentExecutionFailureAndFault()?.let { code ->
                    return@openOperation unavailablePtt(code)
                }
                // A failed floor call clears the pending request and marks the source for release;
                // unlike a denial it returns a failed result.
                clearFailedPending(pending, "CELLULAR_FLOOR_REQUEST_FAILED")
                return@openOperation failure("CELLULAR_FLOOR_REQUEST_FAILED")
            }
            currentExecutionFailureAndFault()?.let { code ->
                clearFailedPending(pending, code)
                return@openOperation unavailablePtt(code)
            }

            // A grant continues in activateGrantedFloor, which can still turn it into a denial if
            // the request went stale.
            when (decision) {
                is CellularFloorDecision.Denied -> {
                    // Only a request that is still current marks the source for release and
                    // returns the state to IDLE; a stale denial only maps the reason into the
                    // returned grant.
                    val deniedGrant = pttMutex.withLock {
                        if (isCurrent(pending)) {
                            pendingSource = null
                            releaseRequiredSources += source
                            stateFlow.update { it.copy(operation = CommunicationOperationState.IDLE) }
                        }
                        decision.toGrant()
                    }
                    emit(CommunicationEventType.FLOOR_DENIED, pending.route, detailCode = deniedGrant.code)
                    Result.success(deniedGrant)
                }
                is CellularFloorDecision.Granted -> activateGrantedFloor(pending, decision.lease, runtime)
            }
        }

    // Answers the request locally when it can be denied or joined to an active lease;
    // returns null when the floor has to be requested from the floor control.
    private fun preparePttRequest(source: PttInputSource): PttGrant? {
        // The order of checks decides which code the caller sees: fault latch, then acceptance,
        // then an outstanding release requirement, then connection, then receive or hang time,
        // then joining an active lease.
        val current = stateFlow.value
        if (safetyFaultLatched) {
            releaseRequiredSources += source
            return PttGrant.Denied(PttDenyReason.SAFETY_BLOCKED, "CELLULAR_SAFETY_FAULT_LATCHED")
        }
        if (!acceptingPtt) {
            releaseRequiredSources += source
            return PttGrant.Denied(PttDenyReason.TRANSPORT_UNAVAILABLE, "CELLULAR_PTT_UNAVAILABLE")
        }
        // A source that was refused or cut off stays refused until releasePtt. This check, like
        // the in-progress and no-channel checks, does not mark the source again.
        if (source in releaseRequiredSources) {
            return PttGrant.Denied(PttDenyReason.SAFETY_BLOCKED, "CELLULAR_PTT_RELEASE_REQUIRED")
        }
        if (current.connection !in setOf(CommunicationConnectionState.CONNECTED, CommunicationConnectionState.DEGRADED) ||
            !capabilityFlow.value.available
        ) {
            releaseRequiredSources += source
            return PttGrant.Denied(PttDenyReason.TRANSPORT_UNAVAILABLE, "CELLULAR_PTT_UNAVAILABLE")
        }
        when (current.operation) {
            CommunicationOperationState.RECEIVING -> {
                releaseRequiredSources += source
                return PttGrant.Denied(PttDenyReason.RECEIVING, "CELLULAR_PTT_RX_LOCKED")
            }
            CommunicationOperationState.HANG_TIME -> {
                releaseRequiredSources += source
                return PttGrant.Denied(PttDenyReason.CHANNEL_BUSY, "CELLULAR_PTT_HANG_TIME")
            }
            else -> Unit
        }
        // A second source pressing while a lease is active joins it without a new floor request.
        // For example, if A and then B share one lease, it is unkeyed only after both release.
        if (activeLease != null) {
            activeSources += source
            return PttGrant.Granted
        }
        // Only one floor request may be in flight. A second source is refused without being
        // marked, so it can retry once the first request settles.
        if (pendingSource != null) {
            return PttGrant.Denied(PttDenyReason.SAFETY_BLOCKED, "CELLULAR_PTT_REQUEST_IN_PROGRESS")
        }
        val route = selectedRoute
            ?: return PttGrant.Denied(PttDenyReason.NO_CHANNEL, "CELLULAR_PTT_NO_CHANNEL")
        if (route.receiveOnly) {
            releaseRequiredSources += source
            return PttGrant.Denied(PttDenyReason.RECEIVE_ONLY, "CELLULAR_PTT_RECEIVE_ONLY")
        }
        // Any other non-idle operation, such as SCANNING, blocks PTT.
        if (current.operation != CommunicationOperationState.IDLE) {
            releaseRequiredSources += source
            return PttGrant.Denied(PttDenyReason.SAFETY_BLOCKED, "CELLULAR_PTT_OPERATION_BLOCKED")
        }
        return null
    }

    /**
     * Snapshot taken under the lock at request time. isCurrent compares its generations, epoch and
     * source later, and the floor request and audio start use its identity, session and route even
     * if the fields change meanwhile.
     */
    private data class PendingRequest(
        val generation: Long,
        val sessionGeneration: Long,
        val source: PttInputSource,
        val identity: VerifiedCellularIdentity,
        val floorSession: CellularFloorSession,
        val route: CellularChannelRoute
    )

    // Installs a transmit permit for the granted lease, starts live audio and promotes the lease to active.
    // If the request was superseded on the way, the floor is released again and the grant is denied.
    private suspend fun activateGrantedFloor(
        request: PendingRequest,
        lease: CellularFloorLease,
        productionAdapters: CellularProductionAdapters,
    ): Result<PttGrant> {
        currentExecutionFailureAndFault()?.let { return unavailablePtt(it) }
        /**
         * A lease for another epoch, already expired or without evidence latches a safety fault;
         * the lease is passed along so enterSafetyFault unkeys it.
         */
        if (!leaseIsValid(lease, request.floorSession.sessionEpoch)) {
            clearFailedPending(request, "CELLULAR_FLOOR_LEASE_INVALID")
            enterSafetyFault("CELLULAR_FLOOR_LEASE_INVALID", listOf(lease))
            return failure("CELLULAR_FLOOR_LEASE_INVALID")
        }
        /**
         * A new permit for each grant, so an identity comparison with transmitPermit later shows
         * whether this grant is still the one installed.
         */
        val permit = RevocableCellularTransmitPermit()
        /**
         * Phase one: while the request is still current, the permit and lease are installed as
         * pending and the lease expiry timer starts, before any audio is opened.
         */
        val installed = pttMutex.withLock {
            if (!isCurrent(request) || currentExecutionFailureCodeNow() != null) return@withLock false
            revokeTransmitPermitLocked()
            transmitPermit = permit
            pendingLease = lease
            scheduleFloorLeaseExpiry(request.sessionGeneration, lease)
            true
        }
        /**
         * The request went stale before install, by release, preemption or fault, so the floor is
         * handed back. Live audio was never started, so only releaseFloor is needed.
         */
        if (!installed) {
            permit.revoke()
            productionAdapters.floorControl.releaseFloor(lease.leaseId)
                .onFailure {
                    enterSafetyFault(
                        "CELLULAR_LATE_GRANT_UNKEY_FAILED",
                        listOf(lease),
                    )
                    return failure("CELLULAR_LATE_GRANT_UNKEY_FAILED")
                }
            currentExecutionFailureAndFault()?.let { return unavailablePtt(it) }
            return Result.success(PttGrant.Denied(PttDenyReason.SAFETY_BLOCKED, "CELLULAR_PTT_RELEASED_BEFORE_GRANT"))
        }
        /**
         * Phase two runs outside the lock because beginTransmit suspends; any path that revokes
         * transmitPermit meanwhile makes this permit inactive.
         */
        val beginResult = productionAdapters.liveAudio.beginTransmit(
            CellularLiveTransmitAuthorization(
                lease = lease,
                route = request.route,
                sourceRadioId = request.identity.radioId,
                floorSessionId = request.floorSession.sessionId,
                sessionEpoch = request.floorSession.sessionEpoch,
                permit = permit,
            ),
        )
        val beginSucceeded = beginResult.isSuccess
        currentExecutionFailureAndFault()?.let { return unavailablePtt(it) }
        /**
         * An audio start failure latches a safety fault that also releases the lease, rather than
         * returning a denial.
         */
        if (!beginSucceeded) {
            permit.revoke()
            clearFailedPending(request, "CELLULAR_AUDIO_START_FAILED")
            enterSafetyFault("CELLULAR_AUDIO_START_FAILED", listOf(lease))
            return failure("CELLULAR_AUDIO_START_FAILED")
        }
        /**
         * Phase three promotes pending to active only if nothing replaced or revoked the grant
         * during beginTransmit: the lease id, the permit's identity and the permit's active flag
         * must all still match.
         */
        val owned = pttMutex.withLock {
            val validForTransmit = isCurrent(request) &&
                pendingLease?.leaseId == lease.leaseId &&
                transmitPermit === permit &&
                permit.active.value &&
                currentExecutionFailureCodeNow() == null
            if (!validForTransmit) return@withLock false
            pendingSource = null
            pendingLease = null
            activeLease = lease
            activeSources += request.source
            stateFlow.update { state ->
                state.copy(operation = CommunicationOperationState.TRANSMITTING)
            }
            true
        }
        /**
         * The events are emitted under the lock after a final check, so FLOOR_GRANTED and
         * TRANSMIT_STARTED are not sent for a lease another path has already taken away.
         */
        val emitted = owned && pttMutex.withLock {
            acceptingPtt &&
                !safetyFaultLatched &&
                activeLease?.leaseId == lease.leaseId &&
                transmitPermit === permit &&
                permit.active.value &&
                currentExecutionFailureCodeNow() == null &&
                run {
                    emit(CommunicationEventType.FLOOR_GRANTED, request.route)
                    emit(CommunicationEventType.TRANSMIT_STARTED, request.route)
                    true
                }
        }
        /**
         * The grant was lost after audio began, so audio and floor are both unkeyed and the caller
         * sees a denial; a failed unkey latches a safety fault.
         */
        if (!emitted) {
            currentExecutionFailureAndFault()?.let { return unavailablePtt(it) }
            permit.revoke()
            return unkeyLease(productionAdapters, lease).fold(
                onSuccess = {
                    Result.success(
                        PttGrant.Denied(
                            PttDenyReason.SAFETY_BLOCKED,
                            "CELLULAR_PTT_RELEASED_BEFORE_GRANT",
                        ),
                    )
                },
                onFailure = {
                    enterSafetyFault("CELLULAR_LATE_AUDIO_UNKEY_FAILED", listOf(lease))
                    failure("CELLULAR_LATE_AUDIO_UNKEY_FAILED")
                },
            )
        }
        return Result.success(PttGrant.Granted)
    }

    override suspend fun releasePtt(source: PttInputSource): Result<Unit> = openOperation {
        val adapters = adapters
        val action = pttMutex.withLock {
            // Removing the source first means every release clears its release-required mark, even
            // when nothing else changes.
            releaseRequiredSources.remove(source)
            // Transmitting without a lease, or requesting with nothing pending: the unkey state is unknown.
            if (stateFlow.value.operation == CommunicationOperationState.TRANSMITTING && activeLease == null) {
                ReleaseAction(unknownState = true)
            } else if (stateFlow.value.operation == CommunicationOperationState.REQUESTING_PTT && pendingSource == null && pendingLease == null) {
                ReleaseAction(unknownState = true)
            } else if (pendingSource == source) {
                requestGeneration += 1
                pendingSource = null
                val pending = pendingLease
                revokeTransmitPermitLocked()
                pendingLease = null
                floorLeaseExpiryJob?.cancel()
                floorLeaseExpiryJob = null
                stateFlow.update {
                    it.copy(
                        operation = CommunicationOperationState.IDLE,
                    )
                }
                ReleaseAction(pending)
            } else {
                // Otherwise the source leaves the shared lease and only the last one out ends
                // transmission; a source that held nothing causes no action.
                activeSources.remove(source)
                if (activeSources.isEmpty()) {
                    val lease = activeLease
                    activeLease = null
                    if (lease != null) {
                        // The transmit permit is revoked before the lease is unkeyed.
                        revokeTransmitPermitLocked()
                        floorLeaseExpiryJob?.cancel()
                        floorLeaseExpiryJob = null
                        stateFlow.update {
                            it.copy(
                                operation = CommunicationOperationState.IDLE,
                            )
                        }
                    }
                    ReleaseAction(lease)
                } else {
                    ReleaseAction()
                }
            }
        }
        // An unknown unkey state cannot be resolved locally, so it latches a fault that
        // force-closes audio and floor.
        if (action.unknownState) {
            enterSafetyFault("CELLULAR_UNKEY_STATE_UNKNOWN")
            return@openOperation failure("CELLULAR_UNKEY_STATE_UNKNOWN")
        }
        val lease = action.lease ?: return@openOperation Result.success(Unit)
        // The lease is already detached from state here, so missing adapters latch a fault that
        // still names the lease.
        if (adapters == null) {
            enterSafetyFault("CELLULAR_UNKEY_ADAPTERS_MISSING", listOf(lease))
            return@openOperation failure("CELLULAR_UNKEY_ADAPTERS_MISSING")
        }
        unkeyLease(adapters, lease).getOrElse {
            enterSafetyFault("CELLULAR_PTT_RELEASE_FAILED", listOf(lease))
            return@openOperation failure("CELLULAR_PTT_RELEASE_FAILED")
        }
        // The call id is recorded for hang time and the state set to IDLE only if no fault or
        // disconnect happened during the unkey.
        pttMutex.withLock {
            if (!safetyFaultLatched && acceptingPtt) {
                lastCompletedCallId = lease.callId
                stateFlow.update {
                    it.copy(
                        operation = CommunicationOperationState.IDLE,
                    )
                }
            }
        }
        emit(CommunicationEventType.TRANSMIT_ENDED, selectedRoute)
        Result.success(Unit)
    }

    override suspend fun startScan(scanListId: String?): Result<Unit> = openOperation {
        lifecycleMutex.withLock { startScanLocked(scanListId) }
    }

    // Checks readiness and the scan adapter, prepares the request under the PTT lock, starts the scan,
    // activates the session when it is still valid, and stops or closes it otherwise.
    private suspend fun startScanLocked(scanListId: String?): Result<Unit> {
        // Overall readiness and then scan adapter readiness are checked first, and a failure of
        // either is published as UNAVAILABLE scan status.
        currentReadinessFailureCode()?.let { code ->
            scanFlow.value = CellularScanStatus(CellularScanPhase.UNAVAILABLE, code)
            return failure(code)
        }
        scanAdapterFailureCode()?.let { code ->
            scanFlow.value = CellularScanStatus(CellularScanPhase.UNAVAILABLE, code)
            return failure(code)
        }
        val scanAdapter = adapters?.scanControl ?: return failure("CELLULAR_SCAN_ADAPTER_MISSING")
        if (scanListId != null && !scanListId.isSafeIdentifier()) return failure("CELLULAR_SCAN_LIST_ID_INVALID")
        if (stateFlow.value.connection !in setOf(CommunicationConnectionState.CONNECTED, CommunicationConnectionState.DEGRADED)) {
            return failure("CELLULAR_SCAN_NOT_CONNECTED")
        }
        // Once a scan fault has cleared the scan capability, scanning stays refused until a new
        // connect restores it.
        if (!capabilityFlow.value.scan) return failure("CELLULAR_SCAN_RECONNECT_REQUIRED")
        // Preparation under the lock either recognises the running scan or reserves the engine by
        // moving it to SCANNING, which also makes preparePttRequest refuse PTT.
        val preparation = pttMutex.withLock {
            val active = activeScanSession
            if (active != null) {
                // Same means no list given, or the requested or effective list of the running
                // scan. For example, with a running scan that requested null and got effective
                // list L1, startScan(L1) succeeds without action and startScan(L2) fails.
                val same = scanListId == null || scanListId == active.requestedScanListId || scanListId == active.effectiveScanListId
                ScanPreparation(
                    identity, floorSession, selectedRoute?.channelId, sessionGeneration,
                    alreadyActive = same,
                    errorCode = if (same) null else "CELLULAR_SCAN_ALREADY_ACTIVE",
                )
            } else {
                val error = when {
                    identity == null -> "CELLULAR_SCAN_IDENTITY_UNAVAILABLE"
                    floorSession == null -> "CELLULAR_SCAN_SESSION_UNAVAILABLE"
                    // Without an explicit list the scan starts from the selected channel, so one
                    // of the two is required.
                    scanListId == null && selectedRoute == null -> "CELLULAR_SCAN_LIST_REQUIRED"
                    stateFlow.value.operation != CommunicationOperationState.IDLE -> "CELLULAR_SCAN_BUSY"
                    else -> null
                }
                if (error == null) stateFlow.update { it.copy(operation = CommunicationOperationState.SCANNING) }
                ScanPreparation(identity, floorSession, selectedRoute?.channelId, sessionGeneration, errorCode = error)
            }
        }
        preparation.errorCode?.let { return failure(it) }
        if (preparation.alreadyActive) return Result.success(Unit)
        val verifiedIdentity = preparation.identity ?: return scanStartFailure("CELLULAR_SCAN_IDENTITY_UNAVAILABLE", scanAdapter = null)
        val session = preparation.floorSession ?: return scanStartFailure("CELLULAR_SCAN_SESSION_UNAVAILABLE", scanAdapter = null)
        scanFlow.value = CellularScanStatus(CellularScanPhase.STARTING, "CELLULAR_SCAN_STARTING", scanListId)
        val backendConfig = backend ?: return scanStartFailure("CELLULAR_SCAN_CONFIGURATION_MISSING", scanAdapter)
        val request = CellularScanRequest(
            requestedScanListId = scanListId,
            selectedChannelId = preparation.selectedChannelId,
            sessionEpoch = session.sessionEpoch,
        )
        // start suspends without the lock, so a disconnect or fault can happen meanwhile; the
        // activation check below catches that.
        val scanSession = scanAdapter.start(backendConfig, verifiedIdentity, session, request).getOrElse {
            return scanStartFailure("CELLULAR_SCAN_START_FAILED", scanAdapter)
        }
        // A session whose id, epoch, list or evidence does not match, or whose start time is
        // outside the allowed window, disables scan until reconnect.
        if (!isValidScanSession(scanSession, scanListId, session.sessionEpoch)) {
            scanAdapter.forceClose()
            capabilityFlow.update { it.copy(scan = false) }
            return scanStartFailure("CELLULAR_SCAN_SESSION_INVALID", scanAdapter = null)
        }
        // Activation needs the same session generation, an open floor session with the same epoch,
        // and the engine still in SCANNING.
        val activated = pttMutex.withLock {
            val currentSession = floorSession
            if (preparation.sessionGeneration == sessionGeneration &&
                acceptingPtt && !safetyFaultLatched &&
                currentSession != null && currentSession.sessionEpoch == scanSession.sessionEpoch &&
                stateFlow.value.operation == CommunicationOperationState.SCANNING
            ) {
                activeScanSession = scanSession
                true
            } else {
                false
            }
        }
        if (!activated) {
            // A stale scan session is stopped, and force-closed if the stop fails.
            if (scanAdapter.stop(scanSession.scanSessionId).isFailure) scanAdapter.forceClose()
            return scanStartFailure("CELLULAR_SCAN_SESSION_STALE", scanAdapter = null)
        }
        scanFlow.value = CellularScanStatus(
            CellularScanPhase.SCANNING, "CELLULAR_SCAN_ACTIVE",
            scanSession.requestedScanListId, scanSession.effectiveScanListId, scanSession.scanSessionId,
        )
        emit(CommunicationEventType.SCAN_STARTED, detailCode = "CELLULAR_SCAN_ACTIVE")
        return Result.success(Unit)
    }

    override suspend fun stopScan(): Result<Unit> =
        openOperation {
            lifecycleMutex.withLock { stopScanLocked("CELLULAR_SCAN_STOPPED") }
        }

    private suspend fun stopScanLocked(detailCode: String): Result<Unit> {
        currentReadinessFailureCode()?.let { code ->
            scanFlow.value = CellularScanStatus(CellularScanPhase.UNAVAILABLE, code)
            return failure(code)
        }
        scanAdapterFailureCode()?.let { code ->
            scanFlow.value = CellularScanStatus(CellularScanPhase.UNAVAILABLE, code)
            return failure(code)
        }
        val scanControl = adapters?.scanControl ?: return failure("CELLULAR_SCAN_ADAPTER_MISSING")
        val session = pttMutex.withLock { activeScanSession }
        if (session == null) {
            // With no active scan, a FAULT scan status is left in place and its code returned as
            // failure; otherwise the status is reset to READY or to the disconnected status.
            scanFlow.value = if (scanFlow.value.phase == CellularScanPhase.FAULT) {
                return failure(scanFlow.value.code)
            } else if (stateFlow.value.connection in setOf(CommunicationConnectionState.CONNECTED, CommunicationConnectionState.DEGRADED)) {
                CellularScanStatus(CellularScanPhase.READY, "CELLULAR_SCAN_READY")
            } else disconnectedScanStatus()
            return Result.success(Unit)
        }
        scanFlow.value = CellularScanStatus(CellularScanPhase.STOPPING, "CELLULAR_SCAN_STOPPING", session.requestedScanListId, session.effectiveScanListId, session.scanSessionId)
        val protocolStopped = scanControl.stop(session.scanSessionId).isSuccess
        // A failed protocol stop falls back to forcing the scan session closed.
        val forcedStopped = if (protocolStopped) {
            true
        } else {
            scanControl.forceClose().isSuccess
        }
        // The session is cleared only if it is still the one being stopped, and the state leaves
        // SCANNING only if it is still there, so a receive that started meanwhile is not
        // overwritten.
        pttMutex.withLock {
            if (activeScanSession?.scanSessionId == session.scanSessionId) activeScanSession = null
            if (stateFlow.value.operation == CommunicationOperationState.SCANNING) {
                stateFlow.update { it.copy(operation = CommunicationOperationState.IDLE, lastErrorCode = if (protocolStopped) null else "CELLULAR_SCAN_STOP_FAILED") }
            }
        }
        // A failed protocol stop disables scan until reconnect even when forceClose worked; the
        // status code tells the two cases apart.
        scanFlow.value = if (protocolStopped) {
            CellularScanStatus(CellularScanPhase.READY, "CELLULAR_SCAN_READY")
        } else {
            capabilityFlow.update {
                it.copy(
                    scan = false,
                )
            }
            CellularScanStatus(CellularScanPhase.FAULT, if (!forcedStopped) "CELLULAR_SCAN_FORCE_CLOSE_FAILED" else "CELLULAR_SCAN_STOP_FAILED")
        }
        emit(
            CommunicationEventType.SCAN_STOPPED,
            detailCode = detailCode,
        )
        return if (protocolStopped) Result.success(Unit) else failure(scanFlow.value.code)
    }

    override suspend fun sendEmergency(event: EmergencyEvent): Result<Unit> =
        openOperation {
            lifecycleMutex.withLock { sendEmergencyLocked(event) }
        }

    private suspend fun sendEmergencyLocked(event: EmergencyEvent): Result<Unit> {
        currentReadinessFailureCode()?.let { code ->
            emergencyFlow.value = CellularEmergencyStatus(CellularEmergencyPhase.UNAVAILABLE, code, event.id)
            return failure(code)
        }
        emergencyAdapterFailureCode()?.let { code ->
            emergencyFlow.value = CellularEmergencyStatus(CellularEmergencyPhase.UNAVAILABLE, code, event.id)
            return failure(code)
        }
        val transport = adapters?.emergencyTransport
            ?: return failure("CELLULAR_EMERGENCY_ADAPTER_MISSING")
        val connection = stateFlow.value.connection
        if (connection !in setOf(CommunicationConnectionState.CONNECTED, CommunicationConnectionState.DEGRADED)) {
            return emergencyFailure(event.id, "CELLULAR_EMERGENCY_NOT_CONNECTED")
        }
        // Emergency stays refused after an invalid receipt cleared the capability, until the next
        // connect.
        if (!capabilityFlow.value.emergency) {
            return emergencyFailure(event.id, "CELLULAR_EMERGENCY_RECONNECT_REQUIRED")
        }
        validateEmergencyEvent(event)?.let { code -> return emergencyFailure(event.id, code) }
        // A running scan is stopped first with CELLULAR_SCAN_PREEMPTED_BY_EMERGENCY, and the send
        // continues whatever the stop returns.
        if (pttMutex.withLock { activeScanSession != null }) {
            stopScanLocked("CELLULAR_SCAN_PREEMPTED_BY_EMERGENCY")
        }
        val context = pttMutex.withLock {
            EmergencyContext(
                identity = identity,
                floorSession = floorSession,
                selectedRoute = selectedRoute,
                alreadyAcknowledged = event.id in acknowledgedEmergencyIds,
            )
        }
        // Each event id is accepted once per session. The set is cleared on reconnect, disconnect
        // and fault, so replay detection does not span sessions.
        if (context.alreadyAcknowledged) {
            return emergencyFailure(event.id, "CELLULAR_EMERGENCY_EVENT_REPLAYED")
        }
        val verifiedIdentity = context.identity
            ?: return emergencyFailure(event.id, "CELLULAR_EMERGENCY_IDENTITY_UNAVAILABLE")
        val session = context.floorSession
            ?: return emergencyFailure(event.id, "CELLULAR_EMERGENCY_SESSION_UNAVAILABLE")
        // An event naming a talkgroup must target one the identity allows; events without a
        // talkgroup skip this check.
        event.talkgroupId?.let { eventTalkgroupId ->
            if (eventTalkgroupId !in verifiedIdentity.allowedTalkgroupIds) {
                return emergencyFailure(event.id, "CELLULAR_EMERGENCY_TALKGROUP_NOT_AUTHORIZED")
            }
        }
        emergencyFlow.value = CellularEmergencyStatus(
            phase = CellularEmergencyPhase.SENDING,
            code = "CELLULAR_EMERGENCY_SENDING",
            eventId = event.id,
        )
        val currentBackend = backend
            ?: return emergencyFailure(event.id, "CELLULAR_EMERGENCY_CONFIGURATION_MISSING")
        val request = CellularEmergencyRequest(
            event = event,
            sourceRadioId = verifiedIdentity.radioId,
            sessionEpoch = session.sessionEpoch,
            selectedRoute = context.selectedRoute,
        )
        // After a failed send or an invalid receipt the transport is force-closed, and an invalid
        // receipt also disables emergency until reconnect.
        val receipt = transport.send(currentBackend, verifiedIdentity, session, request).getOrElse {
            transport.forceClose()
            return emergencyFailure(event.id, "CELLULAR_EMERGENCY_SEND_FAILED")
        }
        if (!isValidEmergencyReceipt(receipt, event, session.sessionEpoch)) {
            capabilityFlow.update { it.copy(emergency = false) }
            transport.forceClose()
            return emergencyFailure(event.id, "CELLULAR_EMERGENCY_RECEIPT_INVALID")
        }
        // For example, with 1,024 ids stored, acknowledging one more removes the first id that was
        // added.
        pttMutex.withLock {
            // Keep the replay-protection set bounded by evicting the oldest acknowledged id.
            if (acknowledgedEmergencyIds.size >= MAX_ACKNOWLEDGED_EMERGENCY_IDS) {
                acknowledgedEmergencyIds.remove(acknowledgedEmergencyIds.first())
            }
            acknowledgedEmergencyIds.add(event.id)
        }
        emergencyFlow.value = CellularEmergencyStatus(
            phase = CellularEmergencyPhase.ACKNOWLEDGED,
            code = "CELLULAR_EMERGENCY_ACKNOWLEDGED",
            eventId = event.id,
            receiptId = receipt.receiptId,
        )
        // The event carries the selected route only when it names no talkgroup or its talkgroup
        // matches the route's destination; otherwise it has no channel fields.
        val emergencyRoute = context.selectedRoute?.takeIf { route ->
            event.talkgroupId == null || route.destinationTalkgroupId == event.talkgroupId
        }
        emit(CommunicationEventType.EMERGENCY, emergencyRoute, verifiedIdentity.radioId, null, null, "CELLULAR_EMERGENCY_ACKNOWLEDGED")
        return Result.success(Unit)
    }

    override fun close() {
        // compareAndSet makes the teardown run once. Later calls return at once, and operations
        // started after the flag flips fail with CELLULAR_ENGINE_CLOSED.
        if (closed.compareAndSet(false, true)) {
            // runBlocking blocks the calling thread until lifecycleMutex is free and the
            // disconnect finishes, so close waits for any operation holding lifecycleMutex.
            val teardown = runBlocking {
                lifecycleMutex.withLock { disconnectLocked() }
            }
            // Cancelling the scope stops the watchdog, collectors and timers, so nothing launched
            // on it runs after close.
            scope.cancel()
            // The closed state is published only after a clean teardown and while no safety fault is latched.
            if (teardown.isSuccess && !safetyFaultLatched) {
                capabilityFlow.value = unavailableCapabilities()
                stateFlow.value = CommunicationState(
                    transport = CommunicationTransport.CELLULAR,
                    pttLocked = true,
                    lastErrorCode = "CELLULAR_ENGINE_CLOSED"
                )
                val configurationId = backend?.configurationId
                gateFlow.value = CellularFeatureGateStatus(
                    state = CellularGateState.UNAVAILABLE,
                    code = "CELLULAR_ENGINE_CLOSED",
                    message = if (execution.mode == CellularExecutionModeV1.OWNER_TEST) {
                        "Owner test closed; production remains unavailable."
                    } else {
                        "Cellular PTT is unavailable because its engine is closed."
                    },
                    unmetRequirements = setOf(CellularGateRequirement.LIVE_RELAY_SESSION),
                    configurationId = configurationId,
                    executionMode = execution.mode
                )
                scanFlow.value = CellularScanStatus(
                    phase = CellularScanPhase.UNAVAILABLE,
                    code = "CELLULAR_ENGINE_CLOSED"
                )
                emergencyFlow.value = CellularEmergencyStatus(
                    phase = CellularEmergencyPhase.UNAVAILABLE,
                    code = "CELLULAR_ENGINE_CLOSED"
                )
            }
        }
    }

    private fun attachSessionCollectors(
        adapters: CellularProductionAdapters,
        generation: Long,
        epoch: Long
    ) {
        // Collectors from an earlier session are cancelled before new ones are launched, so only
        // one set is live.
        cancelSessionJobs()
        sessionJobs += scope.launch { collectSessionState(adapters, generation, epoch) }
        sessionJobs += scope.launch { collectGateStatus(adapters, generation, epoch) }
        // The scan collector starts only when the scan adapter is present and passes its readiness
        // check at connect time.
        val scanAdapter = adapters.scanControl
            ?.takeIf { scanAdapterFailureCode() == null }
        if (scanAdapter != null) {
            sessionJobs += scope.launch { collectScanControl(scanAdapter, generation, epoch) }
        }
    }

    private suspend fun collectSessionState(adapters: CellularProductionAdapters, generation: Long, epoch: Long) =
        FloorEventsCollectorBlock(adapters, this, generation, epoch).collect()

    /**
     * Runs AudioEventsCollectorBlock for this session's generation and epoch.
     */
    private suspend fun collectGateStatus(adapters: CellularProductionAdapters, generation: Long, epoch: Long) =
        AudioEventsCollectorBlock(adapters, this, generation, epoch).collect()

    private suspend fun collectScanControl(scanAdapter: CellularScanControlAdapter, generation: Long, epoch: Long) =
        ScanEventsCollectorBlock(scanAdapter, this, generation, epoch).collect()

    internal suspend fun handleScanEvent(
        event: CellularScanEvent,
        generation: Long,
        scanAdapter: CellularScanControlAdapter
    ) {
        // Events from a stale generation or another scan session are ignored.
        pttMutex.withLock {
            // The event must belong to the active scan session, this session generation and the
            // scan's epoch; with no active scan every event is dropped.
            if (
                activeScanSession?.scanSessionId != event.scanSessionId ||
                generation != sessionGeneration ||
                activeScanSession?.sessionEpoch != event.sessionEpoch
            ) {
                return
            }
        }
        when (event) {
            is CellularScanEvent.RouteCandidate -> {
                // A candidate is acted on only with evidence, while still scanning, and when the
                // route passes the same validation and authorization as selectChannel; any failure
                // ends the scan as a fault.
                val code = when {
                    event.authenticatedEventEvidenceId.isBlank() ->
                        "CELLULAR_SCAN_EVENT_UNAUTHENTICATED"
                    stateFlow.value.operation != CommunicationOperationState.SCANNING ->
                        "CELLULAR_SCAN_EVENT_OUT_OF_STATE"
                    else -> validateRoute(event.route)
                        ?: authorizeRoute(event.route, identity)
                }
                if (code != null) {
                    failScanRuntime(code, scanAdapter)
                    return
                }
                val selected = adapters?.floorControl?.selectRoute(event.route)
                // Missing adapters give null and a failed call gives true, and isFailure != false
                // holds for both.
                if (selected?.isFailure != false) {
                    failScanRuntime("CELLULAR_SCAN_ROUTE_SELECT_FAILED", scanAdapter)
                    return
                }
                var selectedNow = false
                // The route is adopted only if the scan and generation are still current after the
                // suspending selectRoute call.
                pttMutex.withLock {
                    if (
                        activeScanSession?.scanSessionId == event.scanSessionId &&
                        generation == sessionGeneration &&
                        stateFlow.value.operation == CommunicationOperationState.SCANNING
                    ) {
                        selectedRoute = event.route
                        stateFlow.update {
                            it.copy(
                                selectedChannelId = event.route.channelId,
                                activeCallType = event.route.callType,
                                destinationTalkgroupId =
                                    event.route.destinationTalkgroupId,
                                destinationRadioId = event.route.destinationRadioId,
                                lastErrorCode = null
                            )
                        }
                        selectedNow = true
                    }
                }
                if (selectedNow) {
                    emit(
                        type = CommunicationEventType.CHANNEL_CHANGED,
                        route = event.route,
                        detailCode = "CELLULAR_SCAN_ROUTE_SELECTED"
                    )
                }
            }
            is CellularScanEvent.Stopped -> {
                // A stop without evidence, or with a reason code that fails isSafeIdentifier, is
                // handled as a scan fault rather than a normal stop.
                if (
                    event.authenticatedEventEvidenceId.isBlank() ||
                    !event.reasonCode.isSafeIdentifier()
                ) {
                    failScanRuntime("CELLULAR_SCAN_STOP_EVENT_INVALID", scanAdapter)
                    return
                }
                pttMutex.withLock {
                    if (activeScanSession?.scanSessionId == event.scanSessionId) {
                        activeScanSession = null
                    }
                    if (stateFlow.value.operation == CommunicationOperationState.SCANNING) {
                        stateFlow.update {
                            it.copy(
                                operation = CommunicationOperationState.IDLE,
                            )
                        }
                    }
                }
                scanFlow.value =
                    CellularScanStatus(CellularScanPhase.READY, "CELLULAR_SCAN_READY")
                emit(
                    type = CommunicationEventType.SCAN_STOPPED,
                    detailCode = event.reasonCode
                )
            }
            is CellularScanEvent.Fault ->
                failScanRuntime(
                    event.diagnosticCode.takeIf { it.isSafeIdentifier() }
                        ?: "CELLULAR_SCAN_EVENT_INVALID",
                    scanAdapter
                )
        }
    }

    /**
     * Ends the scan after a runtime problem: the adapter is force-closed, the engine leaves
     * SCANNING with the code, and scan capability stays off until the next connect. PTT and the
     * session itself stay up.
     */
    private suspend fun failScanRuntime(
        code: String,
        scanAdapter: CellularScanControlAdapter
    ) {
        scanAdapter.forceClose()
        pttMutex.withLock {
            activeScanSession = null
            if (stateFlow.value.operation == CommunicationOperationState.SCANNING) {
                stateFlow.update {
                    it.copy(
                        operation = CommunicationOperationState.IDLE,
                        lastErrorCode = code
                    )
                }
            }
        }
        capabilityFlow.update { it.copy(scan = false) }
        scanFlow.value = CellularScanStatus(CellularScanPhase.FAULT, code)
        emit(type = CommunicationEventType.SCAN_STOPPED, detailCode = code)
    }

    // Dispatches a floor event to its handler; invalid relay data and session faults latch a safety fault.
    internal suspend fun handleFloorEvent(event: CellularFloorEvent, generation: Long) {
        when (event) {
            is CellularFloorEvent.ReceiveStarted -> receiveStarted(event, generation)
            is CellularFloorEvent.ReceiveEnded -> receiveEnded(event, generation)
            is CellularFloorEvent.LeaseRevoked -> leaseRevoked(event, generation)
            is CellularFloorEvent.HangTimeStarted -> hangTimeStarted(event, generation)
            is CellularFloorEvent.HangTimeEnded -> hangTimeEnded(event, generation)
            is CellularFloorEvent.RelayMetrics -> {
                // Out-of-range metrics fault the session. The fault is scoped to the generation
                // and epoch, so a late report from an old session changes nothing.
                if (
                    event.rttMs < 0 ||
                    event.jitterMs < 0 ||
                    event.packetLossPercent !in 0.0..100.0 ||
                    event.qualityPercent !in 0..100
                ) {
                    enterSafetyFault(
                        "CELLULAR_RELAY_METRICS_INVALID",
                        expectedSessionGeneration = generation,
                        expectedSessionEpoch = event.sessionEpoch,
                    )
                    return
                }
                pttMutex.withLock {
                    // Metrics from a stale or faulted session are ignored.
                    if (generation != sessionGeneration || !acceptingPtt || safetyFaultLatched) return
                    stateFlow.update {
                        it.copy(
                            connection = if (event.degraded) {
                                CommunicationConnectionState.DEGRADED
                            } else {
                                CommunicationConnectionState.CONNECTED
                            },
                            qualityPercent = event.qualityPercent,
                            latencyMs = event.rttMs,
                            jitterMs = event.jitterMs,
                            packetLossPercent = event.packetLossPercent,
                        )
                    }
                }
            }
            is CellularFloorEvent.RelayChanged -> {
                // Blank relay or region ids fault the session, scoped by the same generation and
                // epoch match.
                if (event.relayId.isBlank() || event.regionId.isBlank()) {
                    enterSafetyFault(
                        "CELLULAR_RELAY_CHANGE_INVALID",
                        expectedSessionGeneration = generation,
                        expectedSessionEpoch = event.sessionEpoch,
                    )
                    return
                }
                stateFlow.update { it.copy(relayRegion = event.regionId) }
                emit(
                    type = CommunicationEventType.ROUTE_CHANGED,
                    relayRegion = event.regionId,
                    detailCode = "CELLULAR_RELAY_CHANGED",
                )
            }
            is CellularFloorEvent.SessionFault -> {
                // A floor session fault latches only when it belongs to the current generation and
                // floor epoch.
                enterSafetyFault(
                    code = "CELLULAR_FLOOR_SESSION_FAULT",
                    expectedSessionGeneration = generation,
                    expectedSessionEpoch = event.sessionEpoch,
                )
            }
        }
    }

    private suspend fun receiveStarted(event: CellularFloorEvent.ReceiveStarted, generation: Long) {
        // The first pass checks staleness and validates under the lock. The stale-code string
        // separates a silently dropped stale event from a validation failure, which latches a
        // scoped fault.
        val invalidReason = pttMutex.withLock {
            if (generation != sessionGeneration || !acceptingPtt || safetyFaultLatched) {
                "CELLULAR_STALE_SESSION_EVENT"
            } else {
                validateReceive(event)
            }
        }
        if (invalidReason == "CELLULAR_STALE_SESSION_EVENT") return
        if (invalidReason != null) {
            enterSafetyFault(invalidReason, expectedSessionGeneration = generation, expectedSessionEpoch = event.sessionEpoch)
            return
        }
        // Without adapters no lease could be unkeyed, so the event is dropped.
        val productionAdapters = adapters ?: return
        var stateRejected = false
        // The second pass rechecks staleness and then lets the incoming call preempt any local
        // request or transmission.
        val leasesToUnkey = pttMutex.withLock {
            if (generation != sessionGeneration || !acceptingPtt || safetyFaultLatched) {
                stateRejected = true
                return@withLock emptyList<CellularFloorLease>()
            }
            val current = activeReceive
            // A repeat of the same call and epoch changes nothing, but RECEIVE_STARTED is emitted
            // again.
            if (current != null) {
                return@withLock if (current.callId == event.callId && current.sessionEpoch == event.sessionEpoch) {
                    emptyList()
                } else {
                    null // A different call while receive is active violates the no-overlap safety contract.
                }
            }
            // Preemption makes the pending request stale and marks every pressed source for
            // release. It revokes the permit and collects the leases for unkeying outside the
            // lock.
            requestGeneration += 1L
            pendingSource?.let(releaseRequiredSources::add)
            releaseRequiredSources += activeSources
            pendingSource = null
            activeSources.clear()
            val leases = listOfNotNull(pendingLease, activeLease).distinctBy { it.leaseId }
            revokeTransmitPermitLocked()
            pendingLease = null
            activeLease = null
            floorLeaseExpiryJob?.cancel()
            floorLeaseExpiryJob = null
            activeReceive = event
            activeHangCallId = null
            // The receive has its own lease timer: a call that outlives leaseExpiresAt without a
            // ReceiveEnded latches a fault.
            scheduleReceiveLeaseExpiry(generation, event)
            stateFlow.update {
                it.copy(
                    operation = CommunicationOperationState.RECEIVING,
                    sourceRadioId = event.sourceRadioId,
                    activeCallType = event.callType,
                    destinationTalkgroupId = event.destinationTalkgroupId,
                    destinationRadioId = event.destinationRadioId,
                    privacy = CommunicationPrivacyState.ENCRYPTED_VERIFIED,
                )
            }
            leases
        }
        if (stateRejected) return
        // Null marks a second, different call arriving while one is active.
        if (leasesToUnkey == null) {
            enterSafetyFault("CELLULAR_RX_OVERLAP")
            return
        }
        // Unkeying happens after RECEIVING is published, and any failure latches a fault naming
        // all collected leases.
        for (lease in leasesToUnkey) {
            val unkeyed = unkeyLease(productionAdapters, lease)
            if (unkeyed.isFailure) {
                enterSafetyFault("CELLULAR_RX_PREEMPT_UNKEY_FAILED", leasesToUnkey)
                return
            }
        }
        emit(CommunicationEventType.RECEIVE_STARTED, event.toRoute(), event.sourceRadioId)
    }

    private suspend fun receiveEnded(event: CellularFloorEvent.ReceiveEnded, generation: Long) {
        val completed = pttMutex.withLock {
            if (generation != sessionGeneration || !acceptingPtt || safetyFaultLatched) {
                return@withLock null
            }
            val current = activeReceive
            // An end for another call or epoch, or with no receive active, is ignored; only an end
            // without evidence for the active call is treated as a fault.
            if (current == null || current.callId != event.callId || current.sessionEpoch != event.sessionEpoch) {
                return@withLock null
            }
            if (event.authenticatedEventEvidenceId.isBlank()) return@withLock INVALID_RECEIVE_END
            activeReceive = null
            receiveLeaseExpiryJob?.cancel()
            receiveLeaseExpiryJob = null
            // Recorded so that a following HangTimeStarted for this call is accepted.
            lastCompletedCallId = current.callId
            val route = selectedRoute
            // If the state is still RECEIVING, it returns to SCANNING when a scan is active and to
            // IDLE otherwise, and the call fields go back to the selected route's values.
            stateFlow.update {
                if (it.operation == CommunicationOperationState.RECEIVING) {
                    it.copy(
                        operation = if (activeScanSession != null) CommunicationOperationState.SCANNING else CommunicationOperationState.IDLE,
                        sourceRadioId = null,
                        activeCallType = route?.callType,
                        destinationTalkgroupId = route?.destinationTalkgroupId,
                        destinationRadioId = route?.destinationRadioId,
                    )
                } else {
                    it
                }
            }
            current
        }
        when (completed) {
            // when matches by equality, which for the Any() sentinel is identity. A ReceiveStarted
            // result means a normal end, and null means the event was ignored.
            INVALID_RECEIVE_END -> enterSafetyFault("CELLULAR_RX_END_UNAUTHENTICATED", expectedSessionGeneration = generation, expectedSessionEpoch = event.sessionEpoch)
            is CellularFloorEvent.ReceiveStarted -> emit(CommunicationEventType.RECEIVE_ENDED, completed.toRoute(), completed.sourceRadioId, event.durationMs)
            else -> Unit
        }
    }

    private suspend fun leaseRevoked(event: CellularFloorEvent.LeaseRevoked, generation: Long) {
        val productionAdapters = adapters ?: return
        val target = pttMutex.withLock {
            if (generation != sessionGeneration || !acceptingPtt || safetyFaultLatched) {
                return
            }
            // The active lease is checked first, then the pending one; lease id, call id and epoch
            // must all agree or the revoke is ignored.
            val alive = activeLease ?: pendingLease
            if (alive == null || alive.leaseId != event.leaseId || alive.callId != event.callId ||
                alive.sessionEpoch != event.sessionEpoch
            ) {
                return
            }
            // A revoke for the current lease without authenticated evidence is reported as a safety fault.
            if (event.authenticatedEventEvidenceId.isBlank()) {
                return@withLock INVALID_LEASE
            }
            // A valid revoke cancels the request, marks all pressed sources for release and
            // detaches the lease, the same way a receive preemption does.
            requestGeneration += 1L
            pendingSource?.let(releaseRequiredSources::add)
            releaseRequiredSources += activeSources
            pendingSource = null
            revokeTransmitPermitLocked()
            pendingLease = null
            activeLease = null
            activeSources.clear()
            floorLeaseExpiryJob?.cancel()
            floorLeaseExpiryJob = null
            stateFlow.update {
                it.copy(
                    operation = CommunicationOperationState.IDLE,
                    lastErrorCode = "CELLULAR_FLOOR_LEASE_REVOKED",
                )
            }
            alive
        }
        if (target === INVALID_LEASE) {
            enterSafetyFault(
                "CELLULAR_FLOOR_REVOKE_UNAUTHENTICATED",
                expectedSessionGeneration = generation,
                expectedSessionEpoch = event.sessionEpoch,
            )
            return
        }
        // Anything else returned from the lock is the detached lease.
        val lease = target as CellularFloorLease
        val batchUnkeyResult = unkeyLease(productionAdapters, lease)
        if (batchUnkeyResult.isFailure) {
            enterSafetyFault("CELLULAR_FLOOR_REVOKE_UNKEY_FAILED", listOf(lease))
            return
        }
        // As in releasePtt, the call id is recorded for hang time only if no fault or disconnect
        // happened during the unkey.
        pttMutex.withLock {
            if (!safetyFaultLatched && acceptingPtt) {
                lastCompletedCallId = lease.callId
                stateFlow.update {
                    it.copy(
                        operation = CommunicationOperationState.IDLE,
                    )
                }
            }
        }
        emit(CommunicationEventType.TRANSMIT_ENDED, selectedRoute, detailCode = "CELLULAR_FLOOR_LEASE_REVOKED")
    }

    private suspend fun hangTimeStarted(event: CellularFloorEvent.HangTimeStarted, generation: Long) {
        // The evidence check comes before the staleness check, but the fault still latches only
        // when generation and epoch match.
        if (event.authenticatedEventEvidenceId.isBlank()) {
            enterSafetyFault(
                "CELLULAR_HANG_EVENT_UNAUTHENTICATED",
                expectedSessionGeneration = generation,
                expectedSessionEpoch = event.sessionEpoch,
            )
            return
        }
        pttMutex.withLock {
            // Hang time starts only when the engine is idle with nothing pending, the event's call
            // is the one that just ended, and its channel is the selected one; otherwise the event
            // is dropped.
            if (generation != sessionGeneration || !acceptingPtt || safetyFaultLatched ||
                activeReceive != null || activeLease != null || pendingSource != null ||
                lastCompletedCallId != event.callId ||
                selectedRoute?.channelId != event.channelId ||
                stateFlow.value.operation != CommunicationOperationState.IDLE
            ) {
                return
            }
            // While in HANG_TIME, preparePttRequest refuses with CELLULAR_PTT_HANG_TIME, but a
            // channel change is still allowed.
            activeHangCallId = event.callId
            stateFlow.update {
                it.copy(
                    operation = CommunicationOperationState.HANG_TIME,
                )
            }
        }
    }

    private suspend fun hangTimeEnded(event: CellularFloorEvent.HangTimeEnded, generation: Long) {
        if (event.authenticatedEventEvidenceId.isBlank()) {
            enterSafetyFault(
                "CELLULAR_HANG_EVENT_UNAUTHENTICATED",
                expectedSessionGeneration = generation,
                expectedSessionEpoch = event.sessionEpoch,
            )
            return
        }
        pttMutex.withLock {
            // Only the hang time this engine entered, for the same call id, can be ended.
            if (generation != sessionGeneration || !acceptingPtt || safetyFaultLatched ||
                activeHangCallId != event.callId ||
                stateFlow.value.operation != CommunicationOperationState.HANG_TIME
            ) {
                return
            }
            activeHangCallId = null
            stateFlow.update {
                it.copy(
                    operation = CommunicationOperationState.IDLE,
                )
            }
        }
    }

    /**
     * Undoes a failed pending request: the source is marked for release, the permit and pending
     * lease are dropped and the lease timer stops. A request that is no longer current leaves the
     * state untouched.
     */
    private suspend fun clearFailedPending(
        request: PendingRequest,
        code: String,
    ) {
        pttMutex.withLock {
            if (!isCurrent(request)) {
                return
            }
            pendingSource = null
            revokeTransmitPermitLocked()
            pendingLease = null
            floorLeaseExpiryJob?.cancel()
            floorLeaseExpiryJob = null
            releaseRequiredSources += request.source
            stateFlow.update {
                it.copy(
                    operation = CommunicationOperationState.IDLE,
                    lastErrorCode = code,
                )
            }
        }
    }

    /**
     * A request is current only if no newer request or session began, PTT is still accepted, no
     * fault is latched, the floor epoch is unchanged and its source is still the pending one.
     * Every caller holds pttMutex.
     */
    private fun isCurrent(request: PendingRequest): Boolean {
        return requestGeneration == request.generation &&
            sessionGeneration == request.sessionGeneration &&
            acceptingPtt &&
            !safetyFaultLatched &&
            floorSession?.sessionEpoch == request.floorSession.sessionEpoch &&
            pendingSource == request.source
    }

    /**
     * Every caller holds pttMutex, and each calls this before dropping or unkeying the lease the
     * permit covers.
     */
    private fun revokeTransmitPermitLocked() {
        transmitPermit?.revoke()
        transmitPermit = null
    }

    private fun validateIdentity(value: VerifiedCellularIdentity): String? {
        val now = Instant.now(clock)
        if (value.radioId <= 0 ||
            value.signedAlias.isBlank() ||
            value.certificateId.isBlank() ||
            value.verificationEvidenceId.isBlank() ||
            !value.publicKeyFingerprintSha256.isSha256()
        ) {
            return "CELLULAR_IDENTITY_INVALID"
        }
        if (value.allowedTalkgroupIds.any { it <= 0 }) {
            return "CELLULAR_IDENTITY_INVALID"
        }
        if (value.revoked) {
            return "CELLULAR_IDENTITY_REVOKED"
        }
        // An identity that expires exactly now already counts as expired.
        if (!value.expiresAt.isAfter(now)) {
            return "CELLULAR_IDENTITY_EXPIRED"
        }
        // Verification and revocation check times may not lie in the future at all; no clock skew
        // is allowed here.
        if (value.signatureVerifiedAt.isAfter(now) || value.revocationCheckedAt.isAfter(now)) {
            return "CELLULAR_IDENTITY_VERIFICATION_TIME_INVALID"
        }
        // For example, with a maximum age of 10 minutes, revocation evidence checked 11 minutes
        // ago is stale; without a backend every identity is stale.
        if (backend == null || Duration.between(value.revocationCheckedAt, now) > backend.maximumRevocationCheckAge) {
            return "CELLULAR_IDENTITY_REVOCATION_EVIDENCE_STALE"
        }
        // An identity must authorize at least one destination: some talkgroup, or private calls.
        if (value.allowedTalkgroupIds.isEmpty() && !value.privateCallsAllowed) {
            return "CELLULAR_IDENTITY_NO_AUTHORIZED_DESTINATIONS"
        }
        return null
    }

    private fun validateRoute(route: CellularChannelRoute): String? {
        if (route.channelId.isBlank()) {
            return "CELLULAR_CHANNEL_ID_INVALID"
        }
        // A group route needs a positive talkgroup and no radio id; a missing talkgroup is read as
        // 0 and fails.
        if (route.callType == CommunicationCallType.GROUP &&
            ((route.destinationTalkgroupId ?: 0) <= 0 || route.destinationRadioId != null)
        ) {
            return "CELLULAR_GROUP_ROUTE_INVALID"
        }
        // A private route is the mirror case: a positive radio id and no talkgroup.
        if (route.callType == CommunicationCallType.PRIVATE &&
            ((route.destinationRadioId ?: 0) <= 0 || route.destinationTalkgroupId != null)
        ) {
            return "CELLULAR_PRIVATE_ROUTE_INVALID"
        }
        if (route.callType == CommunicationCallType.ALL_CALL) {
            return "CELLULAR_ALL_CALL_UNAVAILABLE"
        }
        return null
    }

    /**
     * Common exit for a failed scan start: it force-closes the adapter if one is given, leaves
     * SCANNING with the code and publishes a FAULT scan status. Callers pass null where the
     * adapter was not contacted or was already stopped or closed.
     */
    private suspend fun scanStartFailure(
        code: String,
        scanAdapter: CellularScanControlAdapter?,
    ): Result<Unit> {
        scanAdapter?.forceClose()
        pttMutex.withLock {
            activeScanSession = null
            if (stateFlow.value.operation == CommunicationOperationState.SCANNING) {
                stateFlow.update {
                    it.copy(
                        operation = CommunicationOperationState.IDLE,
                        lastErrorCode = code,
                    )
                }
            }
        }
        scanFlow.value = CellularScanStatus(phase = CellularScanPhase.FAULT, code = code)
        return failure(code)
    }

    private fun isValidScanSession(
        session: CellularScanSession,
        requestedScanListId: String?,
        expectedEpoch: Long,
    ): Boolean {
        val now = Instant.now(clock)
        // With the 30 second skew and one minute age, a start 20 seconds ahead of now or 50
        // seconds ago passes, and one 40 seconds ahead or 70 seconds ago fails. When a list was
        // requested, the effective list must equal it.
        return session.scanSessionId.isSafeIdentifier() &&
            session.sessionEpoch == expectedEpoch &&
            session.effectiveScanListId.isSafeIdentifier() &&
            session.authenticatedSessionEvidenceId.isNotBlank() &&
            session.authenticatedSessionEvidenceId.length <= 256 &&
            session.requestedScanListId == requestedScanListId &&
            (requestedScanListId == null || session.effectiveScanListId == requestedScanListId) &&
            !session.startedAt.isAfter(now.plusSeconds(ALLOWED_CLOCK_SKEW_SECONDS)) &&
            Duration.between(session.startedAt, now) <= MAXIMUM_SCAN_SESSION_START_AGE
    }

    private fun validateEmergencyEvent(event: EmergencyEvent): String? {
        val now = Instant.now(clock)
        val age = Duration.between(event.timestamp, now)
        // The id must be 8 to 128 characters and pass isSafeIdentifier, whose own minimum of 3
        // lies inside that range.
        if (event.id.length !in 8..128 || !event.id.isSafeIdentifier()) {
            return "CELLULAR_EMERGENCY_ID_INVALID"
        }
        event.talkgroupId?.let { talkgroupId ->
            if (talkgroupId <= 0) {
                return "CELLULAR_EMERGENCY_TALKGROUP_INVALID"
            }
        }
        return when {
            event.timestamp.isAfter(now.plusSeconds(ALLOWED_CLOCK_SKEW_SECONDS)) -> {
                "CELLULAR_EMERGENCY_TIMESTAMP_INVALID"
            }

            // For example, an event stamped 6 minutes ago fails, while one stamped 20 seconds
            // ahead passes.
            age > MAXIMUM_EMERGENCY_EVENT_AGE -> {
                "CELLULAR_EMERGENCY_TIMESTAMP_INVALID"
            }

            else -> {
                null
            }
        }
    }

    private fun isValidEmergencyReceipt(
        receipt: CellularEmergencyReceipt,
        event: EmergencyEvent,
        expectedEpoch: Long,
    ): Boolean {
        val now = Instant.now(clock)
        // The receipt must match the event and session, carry bounded evidence and confirm that
        // priority was applied. acceptedAt may be up to 30 seconds before the event time and up to
        // 30 seconds after now.
        return receipt.receiptId.isSafeIdentifier() &&
            receipt.eventId == event.id &&
            receipt.sessionEpoch == expectedEpoch &&
            receipt.authenticatedAcknowledgementEvidenceId.isNotBlank() &&
            receipt.authenticatedAcknowledgementEvidenceId.length <= 256 &&
            receipt.priorityApplied &&
            !receipt.acceptedAt.isBefore(event.timestamp.minusSeconds(ALLOWED_CLOCK_SKEW_SECONDS)) &&
            !receipt.acceptedAt.isAfter(now.plusSeconds(ALLOWED_CLOCK_SKEW_SECONDS))
    }

    private fun emergencyFailure(
        eventId: String,
        code: String,
    ): Result<Unit> {
        // A blank event id is left out of the status.
        emergencyFlow.value =
            CellularEmergencyStatus(
                CellularEmergencyPhase.FAULT,
                code,
                eventId.takeIf { it.isNotBlank() },
            )
        return failure(code)
    }

    private fun authorizeRoute(
        route: CellularChannelRoute,
        verifiedIdentity: VerifiedCellularIdentity?,
    ): String? {
        // Without a verified identity, as before connect, every route is refused.
        val identity = verifiedIdentity ?: return "CELLULAR_IDENTITY_UNAVAILABLE"
        if (route.callType == CommunicationCallType.GROUP &&
            route.destinationTalkgroupId !in identity.allowedTalkgroupIds
        ) {
            return "CELLULAR_TALKGROUP_NOT_AUTHORIZED"
        }
        if (route.callType == CommunicationCallType.PRIVATE && !identity.privateCallsAllowed) {
            return "CELLULAR_PRIVATE_CALL_NOT_AUTHORIZED"
        }
        return null
    }

    private fun validateReceive(event: CellularFloorEvent.ReceiveStarted): String? {
        val verifiedIdentity = identity ?: return "CELLULAR_RX_IDENTITY_UNAVAILABLE"
        val session = floorSession ?: return "CELLULAR_RX_SESSION_UNAVAILABLE"
        val route = selectedRoute ?: return "CELLULAR_RX_CHANNEL_NOT_SELECTED"
        val now = Instant.now(clock)
        // The receive lease must still run on arrival, so a leaseExpiresAt equal to now fails.
        if (event.sessionEpoch != session.sessionEpoch ||
            event.callId.isBlank() ||
            event.authenticatedEventEvidenceId.isBlank() ||
            !event.leaseExpiresAt.isAfter(now)
        ) {
            return "CELLULAR_RX_AUTHENTICATION_INVALID"
        }
        if (event.sourceRadioId <= 0 || event.channelId.isBlank()) {
            return "CELLULAR_RX_IDENTITY_INVALID"
        }
        if (event.channelId != route.channelId || event.callType != route.callType) {
            return "CELLULAR_RX_ROUTE_MISMATCH"
        }
        if (
            event.callType == CommunicationCallType.GROUP &&
            event.destinationTalkgroupId != route.destinationTalkgroupId
        ) {
            return "CELLULAR_RX_ROUTE_MISMATCH"
        }
        if (
            event.callType == CommunicationCallType.GROUP &&
            event.destinationTalkgroupId !in verifiedIdentity.allowedTalkgroupIds
        ) {
            return "CELLULAR_RX_TALKGROUP_NOT_AUTHORIZED"
        }
        // For a private call the caller must be the radio this route targets, and the call must be
        // addressed to this engine's own radio id.
        if (
            event.callType == CommunicationCallType.PRIVATE &&
            event.sourceRadioId != route.destinationRadioId
        ) {
            return "CELLULAR_RX_ROUTE_MISMATCH"
        }
        if (
            event.callType == CommunicationCallType.PRIVATE &&
            event.destinationRadioId != verifiedIdentity.radioId
        ) {
            return "CELLULAR_RX_PRIVATE_DESTINATION_MISMATCH"
        }
        if (event.callType == CommunicationCallType.ALL_CALL) {
            return "CELLULAR_RX_CALL_TYPE_UNAVAILABLE"
        }
        return null
    }

    private fun isValidRelayMeasurement(value: CellularRelayMeasurement): Boolean {
        if (value.relayId.isBlank() ||
            value.regionId.isBlank() ||
            value.authenticatedDirectoryEvidenceId.isBlank() ||
            value.rttMs < 0 ||
            value.jitterMs < 0 ||
            value.packetLossPercent !in 0.0..100.0 ||
            value.measuredAt.isAfter(Instant.now(clock))
        ) {
            return false
        }
        // For example, with a maximum age of 30 seconds, a measurement from 20 seconds ago is
        // valid and one from 40 seconds ago is not; without a backend every measurement is
        // invalid.
        val maximumAge = backend?.maximumRelayMeasurementAge ?: return false
        return Duration.between(value.measuredAt, Instant.now(clock)) <= maximumAge
    }

    private fun isStaleRelayMeasurement(value: CellularRelayMeasurement): Boolean {
        val maximumAge = backend?.maximumRelayMeasurementAge ?: return true
        val now = Instant.now(clock)
        // Only past measurements older than the maximum count as stale; future ones are left to
        // the validity filter.
        return !value.measuredAt.isAfter(now) && Duration.between(value.measuredAt, now) > maximumAge
    }

    private fun selectBestRelay(values: List<CellularRelayMeasurement>): CellularRelayMeasurement? =
        CellularRelaySelectionPolicyV1.bestQualified(values)

    /**
     * Requires a session id, a positive epoch, evidence, and a start time not in the future.
     */
    private fun isValidFloorSession(session: CellularFloorSession): Boolean =
        session.sessionId.isNotBlank() &&
            session.sessionEpoch > 0 &&
            session.authenticatedSessionEvidenceId.isNotBlank() &&
            !session.establishedAt.isAfter(Instant.now(clock))

    /**
     * Rejects a lease already expired at grant time; expiry after that is watched by
     * scheduleFloorLeaseExpiry.
     */
    private fun leaseIsValid(lease: CellularFloorLease, expectedEpoch: Long): Boolean =
        lease.leaseId.isNotBlank() &&
            lease.callId.isNotBlank() &&
            lease.sessionEpoch == expectedEpoch &&
            lease.authenticatedGrantEvidenceId.isNotBlank() &&
            lease.expiresAt.isAfter(Instant.now(clock))

    /**
     * Exhaustive mapping of floor-control denials to public reasons; NOT_AUTHORIZED and
     * SAFETY_BLOCKED both surface as SAFETY_BLOCKED, with distinct codes.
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

    /**
     * Builds the route an incoming call used from the event's own channel and destination fields,
     * for RECEIVE events.
     */
    private fun CellularFloorEvent.ReceiveStarted.toRoute(): CellularChannelRoute =
        CellularChannelRoute(
            channelId,
            callType,
            destinationTalkgroupId,
            destinationRadioId,
        )

    /**
     * Besides clearing per-session state, this empties releaseRequiredSources, so sources refused
     * in the old session may request again. Identity, relay, floor session and selected route are
     * not touched here.
     */
    private suspend fun setConnecting() {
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
        // Old collectors and timers are cancelled; the generation bump has already made them
        // stale.
        cancelSessionJobs()
        capabilityFlow.value = unavailableCapabilities()
        stateFlow.value = CommunicationState(
            CommunicationTransport.CELLULAR,
            CommunicationConnectionState.CONNECTING,
            CommunicationOperationState.IDLE,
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
            configurationId = backend?.configurationId,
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
        // Unlike enterSafetyFault this does not latch and closes no adapters, so a later connect
        // may retry. Unlike setConnecting it leaves releaseRequiredSources, activeReceive and
        // activeHangCallId as they are.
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
        stateFlow.update { current ->
            current.copy(
                connection = CommunicationConnectionState.FAULT,
                operation = CommunicationOperationState.ERROR,
                lastErrorCode = code,
            )
        }
        gateFlow.value = runtimeFault(code, requirement)
        scanFlow.value = disconnectedScanStatus()
        emergencyFlow.value = disconnectedEmergencyStatus()
        emit(CommunicationEventType.FAULT, detailCode = code)
        return failure(code)
    }

    /**
     * Faults the session when the identity's expiresAt passes while the same generation and
     * certificate are still in use.
     */
    private fun scheduleIdentityExpiry(generation: Long, verified: VerifiedCellularIdentity) {
        identityExpiryJob?.cancel()
        lateinit var job: Job
        job = scope.launch {
            // A past expiresAt gives a delay of 0, so the check runs right away.
            delay(untilExpiryMillis(verified.expiresAt))
            val matchesAsserted = pttMutex.withLock {
                generation == sessionGeneration &&
                    acceptingPtt &&
                    identity?.certificateId == verified.certificateId
            }
            if (matchesAsserted) {
                enterSafetyFault(
                    "CELLULAR_IDENTITY_EXPIRED",
                    expectedSessionGeneration = generation,
                    expectedIdentityCertificateId = verified.certificateId,
                )
            }
        }
        sessionJobs += job
        identityExpiryJob = job
    }

    private fun scheduleIdentityFreshnessExpiry(
        generation: Long,
        verified: VerifiedCellularIdentity,
        maximumAge: Duration,
    ) {
        identityFreshnessJob?.cancel()
        // The refresh is due halfway through the allowed age. For example, evidence checked at
        // time t with a 10 minute maximum is refreshed at t plus 5 minutes, leaving the second
        // half before validateIdentity would call it stale.
        val proactiveRefreshAt = verified.revocationCheckedAt.plus(maximumAge.dividedBy(2))
        lateinit var job: Job
        job = scope.launch {
            delay(untilExpiryMillis(proactiveRefreshAt))
            val stillCurrent = pttMutex.withLock {
                generation == sessionGeneration &&
                    acceptingPtt &&
                    identity?.certificateId == verified.certificateId
            }
            // Each successful refresh schedules the next one, so revalidation repeats for as long
            // as the session lasts.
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

    /**
     * Reloads the identity from provisioning and swaps it in only if it is still the same identity
     * with newer revocation evidence. Each failure is a safety fault scoped to the expected
     * generation and certificate, so a failure for a session already gone changes nothing.
     */
    private suspend fun refreshIdentityRevocationEvidence(
        generation: Long,
        expectedSessionGeneration: Long,
        expectedIdentityCertificateId: String?,
    ) {
        val backend = backend
        val adapters = adapters
        if (backend == null || adapters == null) {
            enterSafetyFault(
                "CELLULAR_CONFIGURATION_MISSING",
                expectedSessionGeneration = expectedSessionGeneration,
                expectedIdentityCertificateId = expectedIdentityCertificateId,
            )
            return
        }
        val fresh = adapters.provisioning.loadVerifiedIdentity(backend)
        val failure = fresh.exceptionOrNull()
        if (failure != null) {
            enterSafetyFault(
                "CELLULAR_IDENTITY_REVOCATION_REVALIDATION_FAILED",
                expectedSessionGeneration = expectedSessionGeneration,
                expectedIdentityCertificateId = expectedIdentityCertificateId,
            )
            return
        }
        val freshIdentity = fresh.getOrThrow()
        validateIdentity(freshIdentity)?.let { code ->
            enterSafetyFault(
                code,
                expectedSessionGeneration = expectedSessionGeneration,
                expectedIdentityCertificateId = expectedIdentityCertificateId,
            )
            return
        }
        val invalidReason = pttMutex.withLock {
            val current = identity
            when {
                generation != sessionGeneration ||
                    !acceptingPtt ||
                    current == null ||
                    current.certificateId != expectedIdentityCertificateId ||
                    !current.sameStableIdentity(freshIdentity) ->
                    "CELLULAR_IDENTITY_REVOCATION_REVALIDATION_MISMATCH"
                // New evidence must be newer than the held one and still within half of the maximum check age.
                !freshIdentity.revocationCheckedAt.isAfter(current.revocationCheckedAt) ||
                    !freshIdentity.revocationCheckedAt
                        .plus(backend.maximumRevocationCheckAge.dividedBy(2))
                        .isAfter(Instant.now(clock)) ->
                    "CELLULAR_IDENTITY_REVOCATION_EVIDENCE_STALE"
                else -> {
                    identity = freshIdentity
                    null
                }
            }
        }
        if (invalidReason != null) {
            enterSafetyFault(
                invalidReason,
                expectedSessionGeneration = expectedSessionGeneration,
                expectedIdentityCertificateId = expectedIdentityCertificateId,
            )
            return
        }
        scheduleIdentityFreshnessExpiry(
            generation,
            freshIdentity,
            backend.maximumRevocationCheckAge,
        )
    }

    /**
     * Compares every field that must stay the same across a refresh; revocationCheckedAt is left
     * out because it has to advance.
     */
    private fun VerifiedCellularIdentity.sameStableIdentity(
        other: VerifiedCellularIdentity,
    ): Boolean = radioId == other.radioId &&
        signedAlias == other.signedAlias &&
        certificateId == other.certificateId &&
        publicKeyFingerprintSha256 == other.publicKeyFingerprintSha256 &&
        allowedTalkgroupIds == other.allowedTalkgroupIds &&
        privateCallsAllowed == other.privateCallsAllowed &&
        expiresAt == other.expiresAt &&
        signatureVerifiedAt == other.signatureVerifiedAt &&
        verificationEvidenceId == other.verificationEvidenceId &&
        revoked == other.revoked

    /**
     * Faults the session when a granted lease reaches expiresAt while still pending or active.
     * Releasing the lease cancels this timer, and losing it makes the check fail; only one floor
     * lease timer exists at a time.
     */
    private fun scheduleFloorLeaseExpiry(generation: Long, lease: CellularFloorLease) {
        floorLeaseExpiryJob?.cancel()
        val expiry = scope.launch {
            delay(untilExpiryMillis(lease.expiresAt))
            val expired = pttMutex.withLock {
                generation == sessionGeneration &&
                    (activeLease?.leaseId == lease.leaseId || pendingLease?.leaseId == lease.leaseId)
            }
            if (expired) {
                enterSafetyFault(
                    "CELLULAR_FLOOR_LEASE_EXPIRED",
                    additionalLeases = listOf(lease),
                    expectedSessionGeneration = generation,
                    expectedSessionEpoch = lease.sessionEpoch,
                    expectedLeaseId = lease.leaseId,
                )
            }
        }
        sessionJobs += expiry
        floorLeaseExpiryJob = expiry
    }

   // Faults the session if the received lease runs out while it is still the active receive.
   private fun scheduleReceiveLeaseExpiry(
      generation: Long,
      receive: CellularFloorEvent.ReceiveStarted
   ) {
      receiveLeaseExpiryJob?.cancel()
      val job = scope.launch {
         delay(untilExpiryMillis(receive.leaseExpiresAt))
         val valid = pttMutex.withLock {
            generation == sessionGeneration &&
               activeReceive?.callId == receive.callId &&
               activeReceive?.sessionEpoch == receive.sessionEpoch
         }
         if (valid) {
            enterSafetyFault(
               code = "CELLULAR_RX_LEASE_EXPIRED",
               expectedSessionGeneration = generation,
               expectedSessionEpoch = receive.sessionEpoch,
               expectedReceiveCallId = receive.callId
            )
         }
      }
      sessionJobs.add(job)
      receiveLeaseExpiryJob = job
   }

   /**
    * For example, an expiry 1.5 seconds ahead gives 1500, and one already past gives 0 instead of
    * a negative delay.
    */
   private fun untilExpiryMillis(expiresAt: Instant): Long =
      Duration.between(Instant.now(clock), expiresAt).toMillis().coerceAtLeast(0)

   private suspend fun unkeyLease(
      adp: CellularProductionAdapters,
      lease: CellularFloorLease
   ): Result<Unit> {
      // Both steps run even if the first fails: audio ends before the floor is released, and
      // success needs both.
      val endTransmit = adp.liveAudio.endTransmit(lease.leaseId)
      val release = adp.floorControl.releaseFloor(lease.leaseId)
      return if (endTransmit.isSuccess && release.isSuccess) {
         Result.success(Unit)
      } else {
         failure("CELLULAR_UNKEY_FAILED")
      }
   }

    /**
     * Latches a fail-closed safety fault. Returns false when an expected session,
     * floor epoch, lease, receive call or identity no longer matches the current state.
     */
    internal suspend fun enterSafetyFault(
        code: String,
        additionalLeases: List<CellularFloorLease> = emptyList(),
        expectedSessionGeneration: Long? = null,
        expectedSessionEpoch: Long? = null,
        expectedLeaseId: String? = null,
        expectedReceiveCallId: String? = null,
        expectedIdentityCertificateId: String? = null
    ): Boolean = withContext(NonCancellable) {
        // Expected values are checked in order under the lock. With none given the fault always
        // latches, which is how gate checks and the watchdog use it; NonCancellable lets the
        // teardown finish even when the calling job is cancelled partway.
        val leases = pttMutex.withLock {
            if (expectedSessionGeneration != null &&
                (sessionGeneration != expectedSessionGeneration || !acceptingPtt)
            ) return@withLock null
            if (expectedSessionEpoch != null && floorSession?.sessionEpoch != expectedSessionEpoch) return@withLock null
            if (expectedLeaseId != null && activeLease?.leaseId != expectedLeaseId && pendingLease?.leaseId != expectedLeaseId) return@withLock null
            if (expectedReceiveCallId != null && activeReceive?.callId != expectedReceiveCallId) return@withLock null
            if (expectedIdentityCertificateId != null && identity?.certificateId != expectedIdentityCertificateId) return@withLock null
            safetyFaultLatched = true
            acceptingPtt = false
            sessionGeneration++
            requestGeneration++
            val collected = listOfNotNull(activeLease, pendingLease) + additionalLeases
            val leases = collected.distinctBy { it.leaseId }
            pendingSource = null
            revokeTransmitPermitLocked()
            pendingLease = null
            activeLease = null
            activeSources.clear()
            activeReceive = null
            activeHangCallId = null
            activeScanSession = null
            acknowledgedEmergencyIds.clear()
            leases
        } ?: return@withContext false
        capabilityFlow.value = unavailableCapabilities()
        // Compare-and-set loop so the fault fields are applied even if another coroutine updates
        // the state at the same moment.
        while (true) {
            val current = stateFlow.value
            if (stateFlow.compareAndSet(
                    current,
                    current.copy(
                        connection = CommunicationConnectionState.FAULT,
                        operation = CommunicationOperationState.ERROR,
                        pttLocked = true,
                        lastErrorCode = code
                    )
                )
            ) break
        }
        gateFlow.value = runtimeFault(
            code,
            CellularGateRequirement.LIVE_RELAY_SESSION
        )
        scanFlow.value = CellularScanStatus(CellularScanPhase.FAULT, code)
        emergencyFlow.value = CellularEmergencyStatus(
            CellularEmergencyPhase.FAULT,
            code
        )
        val floors = adapters
        if (floors == null) {
            cancelSessionJobs()
            emit(
                CommunicationEventType.FAULT,
                detailCode = code
            )
            return@withContext true
        }
        // Teardown results are not checked, since the fault is already latched and published.
        leases.forEach {
            floors.liveAudio.endTransmit(it.leaseId)
            floors.floorControl.releaseFloor(it.leaseId)
        }
        floors.liveAudio.forceClose()
        floors.floorControl.forceClose()
        // Scan and emergency adapters are force-closed only when their readiness passes. If an
        // emergency transport exists but is not ready, the method finishes without closing it.
        val scanOpen = floors.scanControl?.takeIf {
            scanAdapterFailureCode() == null
        }
        scanOpen?.forceClose()
        val emergencyOpen = floors.emergencyTransport?.takeIf {
            emergencyAdapterFailureCode() == null
        }
        if (floors.emergencyTransport != null && emergencyOpen == null) {
            cancelSessionJobs()
            emit(
                CommunicationEventType.FAULT,
                detailCode = code
            )
            return@withContext true
        }
        emergencyOpen?.forceClose()
        // cancelSessionJobs runs last; when the fault came from a session job, that job is
        // cancelled here, but the NonCancellable block still completes.
        cancelSessionJobs()
        emit(
            CommunicationEventType.FAULT,
            detailCode = code
        )
        true
    }

    /**
     * Nulls the timer handles and cancels every listed job; the list is locked explicitly because
     * iterating a synchronizedList is not synchronized on its own.
     */
    private fun cancelSessionJobs() {
        identityExpiryJob = null
        identityFreshnessJob = null
        floorLeaseExpiryJob = null
        receiveLeaseExpiryJob = null
        synchronized(sessionJobs) {
            sessionJobs.forEach(Job::cancel)
            sessionJobs.clear()
        }
    }

    private fun startOwnerTestExecutionExpiryWatchdog() {
        // Only owner-test execution with a backend gets a watchdog.
        val ownerExecution = execution as? CellularExecutionContextV1.OwnerTest ?: return
        val configuredBackend = backend ?: return
        ownerTestExecutionExpiryJob = scope.launch {
            // Re-checks the owner-test gate at most every 250 ms until it reports a failure.
            while (!closed.get()) {
                val now = clock.instant()
                // No expectations are passed, so the fault latches whatever session is current,
                // even when none is connected.
                ownerExecution.gate.failureCode(configuredBackend, now)?.let { code ->
                    enterSafetyFault(code)
                    return@launch
                }
                val untilExpiry = Duration.between(now, ownerExecution.gate.expiresAt).toMillis()
                // For example, an expiry 100 ms away waits 100 ms, one 10 seconds away waits 250
                // ms, and one already past waits 1 ms.
                delay(untilExpiry.coerceAtLeast(1L).coerceAtMost(250L))
            }
        }
    }

    /**
     * Checks the owner-test gate now and latches a fault on failure; in production it always
     * returns null.
     */
    internal suspend fun currentExecutionFailureAndFault(): String? {
        val code = currentExecutionFailureCodeNow() ?: return null
        enterSafetyFault(code)
        return code
    }

    /**
     * Production execution has no gate and always passes; owner test without a backend fails.
     */
    private fun currentExecutionFailureCodeNow(): String? {
        val owner = execution as? CellularExecutionContextV1.OwnerTest ?: return null
        val configuredBackend = backend
            ?: return "CELLULAR_CONFIGURATION_MISSING"
        return owner.gate.failureCode(configuredBackend, clock.instant())
    }

    /**
     * Lets collectors drop events from another generation or epoch, or events that arrive after
     * PTT stopped or a fault latched; the event's epoch must equal the one the collector was
     * started with.
     */
    internal suspend fun isCurrentSessionEvent(
        generation: Long,
        expectedEpoch: Long,
        eventEpoch: Long,
    ): Boolean = pttMutex.withLock {
        generation == sessionGeneration &&
            acceptingPtt &&
            !safetyFaultLatched &&
            floorSession?.sessionEpoch == expectedEpoch &&
            eventEpoch == expectedEpoch
    }

    /**
     * Checked only on entry: an operation already past this point keeps running if close starts,
     * and close waits for it only if it holds lifecycleMutex.
     */
    private suspend fun <T> openOperation(block: suspend () -> Result<T>): Result<T> =
        if (closed.get()) failure("CELLULAR_ENGINE_CLOSED") else block()

    /**
     * Gate report for a runtime fault, naming the single requirement that failed; owner test keeps
     * its own message.
     */
    private fun runtimeFault(code: String, requirement: CellularGateRequirement): CellularFeatureGateStatus =
        CellularFeatureGateStatus(
            CellularGateState.FAULT,
            code,
            if (execution.mode == CellularExecutionModeV1.OWNER_TEST) {
                "Owner test stopped because a signed live-test check failed; production remains unavailable."
            } else {
                "Cellular PTT is unavailable because a required live production check failed."
            },
            setOf(requirement),
            backend?.configurationId,
            execution.mode,
        )

    private fun currentReadiness(): CellularFeatureGateStatus {
        return CellularReadiness.report(backend, adapters, execution, clock.instant())
    }

    private fun currentReadinessFailureCode(): String? {
        return CellularReadiness.failureCode(backend, adapters, execution, clock.instant())
    }

    private fun scanAdapterFailureCode(): String? {
        return CellularAuxiliaryReadiness.scanFailureCode(adapters, backend, execution, clock.instant())
    }

    private fun emergencyAdapterFailureCode(): String? {
        return CellularAuxiliaryReadiness.emergencyFailureCode(adapters, backend, execution, clock.instant())
    }

    /**
     * Before any connect the state carries the readiness code only when the gate is UNAVAILABLE.
     */
    private fun initialState(): CommunicationState {
        val readiness = currentReadiness()
        return CommunicationState(
            transport = CommunicationTransport.CELLULAR,
            lastErrorCode = readiness.code.takeIf { readiness.state == CellularGateState.UNAVAILABLE }
        )
    }

    /**
     * An overall readiness failure takes precedence over the scan-specific status.
     */
    private fun disconnectedScanStatus(): CellularScanStatus =
        currentReadinessFailureCode()
            ?.let { CellularScanStatus(CellularScanPhase.UNAVAILABLE, code = it) }
            ?: CellularAuxiliaryReadiness.disconnectedScanStatus(adapters, backend, execution, clock.instant())

    private fun disconnectedEmergencyStatus(): CellularEmergencyStatus =
        currentReadinessFailureCode()
            ?.let { CellularEmergencyStatus(CellularEmergencyPhase.UNAVAILABLE, code = it) }
            ?: CellularAuxiliaryReadiness.disconnectedEmergencyStatus(adapters, backend, execution, clock.instant())

    /**
     * Only the transport and a false second argument are given; everything else takes the
     * constructor's defaults.
     */
    private fun unavailableCapabilities(): CommunicationCapabilities =
        CommunicationCapabilities(CommunicationTransport.CELLULAR, false)

    /**
     * relayRegion defaults to the state's value at the moment of the call. tryEmit never suspends,
     * so emit can be called while holding pttMutex, but an event is dropped when the buffer is
     * full.
     */
    private fun emit(
        type: CommunicationEventType,
        route: CellularChannelRoute? = null,
        sourceRadioId: Int? = null,
        durationMs: Long? = null,
        relayRegion: String? = stateFlow.value.relayRegion,
        detailCode: String? = null,
    ) {
        eventFlow.tryEmit(
            CommunicationEvent(
                type = type,
                transport = CommunicationTransport.CELLULAR,
                channelId = route?.channelId,
                sourceRadioId = sourceRadioId,
                callType = route?.callType,
                destinationTalkgroupId = route?.destinationTalkgroupId,
                destinationRadioId = route?.destinationRadioId,
                durationMs = durationMs,
                relayRegion = relayRegion,
                detailCode = detailCode
            )
        )
    }

    /**
     * What disconnectLocked carries out of the locked section to close afterwards.
     */
    private data class DisconnectTeardown(
        val leases: List<CellularFloorLease>,
        val scanSession: CellularScanSession?,
    )

    /**
     * Session fields captured under pttMutex, so the send uses one consistent set.
     */
    private data class EmergencyContext(
        val identity: VerifiedCellularIdentity?,
        val floorSession: CellularFloorSession?,
        val selectedRoute: CellularChannelRoute?,
        val alreadyAcknowledged: Boolean,
    )

    /**
     * Outcome of releasePtt's locked step: a lease to unkey, nothing to do, or an unknown unkey
     * state to fault.
     */
    private data class ReleaseAction(
        val lease: CellularFloorLease? = null,
        val unknownState: Boolean = false,
    )

    /**
     * Carries session fields and the generation out of the lock; sessionGeneration is compared
     * again before the scan is activated.
     */
    private data class ScanPreparation(
        val identity: VerifiedCellularIdentity?,
        val floorSession: CellularFloorSession?,
        val selectedChannelId: String?,
        val sessionGeneration: Long,
        val alreadyActive: Boolean = false,
        val errorCode: String? = null,
    )
}
