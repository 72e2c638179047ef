/*
 * Adapts an AccountCellularMediaRuntime to the CommunicationEngine interface for the cellular
 * transport. Three coroutines in the given scope watch the account authorization, the media status
 * and the account client state. projectMediaStatus turns the latest media status and the bound
 * live state into the engine state, capabilities and feature gate. PTT is refused locally unless
 * the projected state is connected, and otherwise goes to the runtime's floor control. Scan and
 * emergency requests fail with fixed codes.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEvent
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.EmergencyEvent
import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant
import com.selsatia.dmr.engine.api.PttInputSource
import com.selsatia.dmr.engine.cellular.CellularEmergencyPhase
import com.selsatia.dmr.engine.cellular.CellularEmergencyStatus
import com.selsatia.dmr.engine.cellular.CellularFeatureGateStatus
import com.selsatia.dmr.engine.cellular.CellularGateRequirement
import com.selsatia.dmr.engine.cellular.CellularGateState
import com.selsatia.dmr.engine.cellular.CellularScanPhase
import com.selsatia.dmr.engine.cellular.CellularScanStatus
import java.time.Clock
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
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
import kotlinx.coroutines.launch

/**
 * Cellular push-to-talk over the account: connects the media runtime with the current account
 * authorization, asks it for the floor on PTT and projects its status, with the server's live
 * talker, into the engine state.
 */
class AccountCellularPttEngineV1(
    private val repository: AccountRepository,
    internal val media: AccountCellularMediaRuntime,
    internal val clock: Clock = Clock.systemUTC(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : CommunicationEngine {
    /**
     * The same object as repository, seen as its authorization source; every gate and connect
     * decision reads cellularAuthorization from it.
     */
    internal val account: AccountCellularAuthorizationSource = repository

    override val transport: CommunicationTransport = CommunicationTransport.CELLULAR

    /**
     * Starts as a default cellular state, and projectMediaStatus replaces it as a whole object
     * rather than field by field.
     */
    private val mutableState = MutableStateFlow(CommunicationState(CommunicationTransport.CELLULAR))
    override val state: StateFlow<CommunicationState> = mutableState.asStateFlow()

    private val mutableCapabilities =
        MutableStateFlow(CommunicationCapabilities(CommunicationTransport.CELLULAR))
    override val capabilities: StateFlow<CommunicationCapabilities> = mutableCapabilities.asStateFlow()

    /**
     * Holds up to 16 events beyond what subscribers have taken, so an emitter suspends only when a
     * subscriber lags further behind than that.
     */
    private val mutableEvents = MutableSharedFlow<CommunicationEvent>(extraBufferCapacity = 16)
    override val events: Flow<CommunicationEvent> = mutableEvents.asSharedFlow()

    /**
     * Seeded at construction from whatever authorization and media status exist then.
     * projectMediaStatus recomputes it on every projection.
     */
    internal val mutableGateStatus = MutableStateFlow(gateStatus(account.cellularAuthorization.value))
    val gateStatus: StateFlow<CellularFeatureGateStatus> = mutableGateStatus.asStateFlow()

    // Scan and emergency do not exist on the account path.
    val scanStatus: StateFlow<CellularScanStatus> =
        MutableStateFlow(CellularScanStatus(CellularScanPhase.UNAVAILABLE, SCAN_UNSUPPORTED)).asStateFlow()
    val emergencyStatus: StateFlow<CellularEmergencyStatus> =
        MutableStateFlow(CellularEmergencyStatus(CellularEmergencyPhase.UNAVAILABLE, EMERGENCY_UNSUPPORTED))
            .asStateFlow()

    /**
     * Exposes the runtime's flow directly; it is the same flow as authorizationChanges below.
     */
    val mediaStatus: StateFlow<AccountCellularMediaStatus> = media.status

    /** Every media status; the authorization gate re-evaluates on each and at revalidation expiry. */
    val authorizationChanges: Flow<AccountCellularMediaStatus> = media.status

    /**
     * Read by projectMediaStatus to find the current talker, and null means no live state is
     * bound. It is atomic because the collector coroutines may run on different threads.
     */
    internal val authoritativeLiveState = AtomicReference<AccountCellularBoundLiveState?>(null)
    /**
     * Incremented on each schedule; the expiry coroutine receives the value that was current when
     * it launched.
     */
    internal val talkerExpiryProjectionGeneration = AtomicLong()
    /**
     * Holds the single pending expiry wait, if there is one.
     */
    private var talkerExpiryJob: Job? = null

    /**
     * Each collector is launched once per engine. With the default SupervisorJob scope, a failing
     * collector does not cancel the other two.
     */
    init {
        scope.launch { account.cellularAuthorization.collect(AuthorizationCollector(this@AccountCellularPttEngineV1)) }
        scope.launch { media.status.collect(MediaStatusCollector(this@AccountCellularPttEngineV1)) }
        scope.launch { collectCellularClientState(this@AccountCellularPttEngineV1, repository) }
    }

    /**
     * The first matching case wins. A live runtime grant for this authorization gives AVAILABLE;
     * otherwise an authorization still current now gives READY_TO_CONNECT; anything else,
     * including null, gives UNAVAILABLE with backend acceptance unmet. For example, a current
     * authorization with no runtime grant yet yields READY_TO_CONNECT.
     */
    internal fun gateStatus(authorization: AccountCellularAuthorization?): CellularFeatureGateStatus =
        if (authorization != null && media.status.value.hasCurrentGrantFor(authorization, clock.instant())) {
            CellularFeatureGateStatus(
                state = CellularGateState.AVAILABLE,
                code = "ACCOUNT_CELLULAR_CONNECTED",
                message = "Cellular is connected to ${authorization.talkgroupName}.",
            )
        } else if (authorization != null && authorization.isCurrent(clock.instant())) {
            CellularFeatureGateStatus(
                state = CellularGateState.READY_TO_CONNECT,
                code = "ACCOUNT_CELLULAR_AUTHORIZED",
                message = "Cellular is authorized for ${authorization.talkgroupName}.",
            )
        } else {
            CellularFeatureGateStatus(
                state = CellularGateState.UNAVAILABLE,
                code = CURRENT_MEMBERSHIP_REQUIRED,
                message = "Sign in and select a private group to use cellular.",
                unmetRequirements = setOf(CellularGateRequirement.BACKEND_ACCEPTANCE),
            )
        }

    /** The live state counts only for the authorized talkgroup, while it is the selected one. */
    internal fun bindAuthoritativeLiveState(
        authorization: AccountCellularAuthorization?,
        clientState: AccountClientState,
    ): AccountCellularBoundLiveState? {
        // Without a server live state there is nothing to bind, whatever the authorization says.
        val liveState = clientState.liveState ?: return null
        // A live state for a different selected talkgroup, or one arriving with no authorization,
        // is not bound, so its talker never reaches the projection.
        if (authorization == null || clientState.selectedTalkgroupId != authorization.talkgroupId) return null
        // Tags the live state with the authorization's contextId.
        return AccountCellularBoundLiveState(authorization.contextId, liveState)
    }

    /** Replaces any earlier schedule; the projection is redone once the talker lease runs out. */
    internal fun scheduleAuthoritativeTalkerExpiry(expiresAt: Instant?) {
        // The counter is incremented before the old job is cancelled, so any earlier wait always
        // holds a smaller generation than the counter.
        val generation = talkerExpiryProjectionGeneration.incrementAndGet()
        talkerExpiryJob?.cancel()
        // A null expiry cancels the old wait and schedules nothing new.
        talkerExpiryJob = expiresAt?.let {
            scope.launch { awaitTalkerExpiry(this@AccountCellularPttEngineV1, generation, it) }
        }
    }

    internal fun projectMediaStatus(status: AccountCellularMediaStatus) {
        // A talker whose lease has already expired is ignored, so RECEIVING does not outlast
        // expiresAt even between expiry reruns.
        val talker = authoritativeLiveState.get()?.liveState?.currentTalker
            ?.takeIf { it.expiresAt.isAfter(clock.instant()) }
        // The mapping is exhaustive, and RECONNECTING is reported as DEGRADED rather than
        // CONNECTING.
        val connection = when (status.connection) {
            AccountCellularMediaConnection.DISCONNECTED -> CommunicationConnectionState.DISCONNECTED
            AccountCellularMediaConnection.CONNECTING -> CommunicationConnectionState.CONNECTING
            AccountCellularMediaConnection.READY -> CommunicationConnectionState.CONNECTED
            AccountCellularMediaConnection.RECONNECTING -> CommunicationConnectionState.DEGRADED
            AccountCellularMediaConnection.FAULT -> CommunicationConnectionState.FAULT
        }
        // The gate depends on the media grant as well as the authorization, so it is recomputed on
        // every projection.
        mutableGateStatus.value = gateStatus(account.cellularAuthorization.value)
        mutableState.value = CommunicationState(
            transport = CommunicationTransport.CELLULAR,
            connection = connection,
            operation = when {
                // Local transmit takes priority over receive. A server-reported live talker counts
                // as RECEIVING even when the runtime reports no remote audio.
                status.transmitting -> CommunicationOperationState.TRANSMITTING
                status.remoteSpeaking || talker != null -> CommunicationOperationState.RECEIVING
                else -> CommunicationOperationState.IDLE
            },
            selectedChannelId = status.talkgroupId,
            relayRegion = status.mediaServerHost,
            sourceRadioId = talker?.identity?.linkdRadioId,
            lastErrorCode = status.failureCode,
        )
        // The engine is available only when CONNECTED; DEGRADED, CONNECTING and FAULT all report
        // it as unavailable.
        mutableCapabilities.value = CommunicationCapabilities(
            transport = CommunicationTransport.CELLULAR,
            available = connection == CommunicationConnectionState.CONNECTED,
            groupCalls = true,
            liveVoice = true,
        )
    }

    /**
     * Checks the latest runtime status at a time the caller supplies, whereas gateStatus reads the
     * clock itself.
     */
    fun hasCurrentRuntimeGrant(authorization: AccountCellularAuthorization, now: Instant): Boolean =
        media.status.value.hasCurrentGrantFor(authorization, now)

    fun canAttemptServerRevalidation(authorization: AccountCellularAuthorization, now: Instant): Boolean =
        media.canAttemptServerRevalidation(authorization, now)

    /**
     * With no authorization this fails with the authorization-required code and never calls the
     * runtime.
     */
    override suspend fun connect(): Result<Unit> {
        val authorization = account.cellularAuthorization.value
            ?: return Result.failure(AccountCellularOperationException(CURRENT_MEMBERSHIP_REQUIRED))
        // The caller reads the engine's state as soon as this returns: project the status reached
        // here rather than leave it to the collector on another thread.
        return media.connect(authorization).onSuccess { projectMediaStatus(media.status.value) }
    }

    /**
     * Unlike connect, this does not call projectMediaStatus itself. The fixed code marks the
     * disconnect as user-initiated.
     */
    override suspend fun disconnect(): Result<Unit> =
        media.revokeAndDisconnect("ACCOUNT_CELLULAR_USER_DISCONNECT")

    /**
     * Exceptions from the repository become a failed Result instead of propagating.
     */
    override suspend fun selectChannel(channelId: String): Result<Unit> =
        runCatching { repository.selectTalkgroup(channelId) }

    override suspend fun requestPtt(source: PttInputSource): Result<PttGrant> {
        // Checks the projected state rather than the runtime. A denial comes back as a successful
        // Result holding PttGrant.Denied, so callers must inspect the grant and not just the
        // Result.
        if (mutableState.value.connection != CommunicationConnectionState.CONNECTED) {
            return Result.success(PttGrant.Denied(PttDenyReason.NOT_CONNECTED, "ACCOUNT_CELLULAR_NOT_CONNECTED"))
        }
        // A runtime failure stays a failed Result. A busy denial maps to FLOOR_BUSY and any other
        // denial maps to TRANSPORT_UNAVAILABLE, both keeping the runtime's code.
        return media.requestFloor(source).map { decision ->
            when (decision) {
                AccountCellularFloorDecision.Granted -> PttGrant.Granted
                is AccountCellularFloorDecision.Denied -> PttGrant.Denied(
                    if (decision.busy) PttDenyReason.FLOOR_BUSY else PttDenyReason.TRANSPORT_UNAVAILABLE,
                    decision.code,
                )
            }
        }
    }

    /**
     * Delegates straight to the runtime with no connection check, unlike requestPtt.
     */
    override suspend fun releasePtt(source: PttInputSource): Result<Unit> = media.releaseFloor(source)

    /**
     * Starting a scan always fails, while stopScan below always succeeds, so stopping is never an
     * error.
     */
    override suspend fun startScan(scanListId: String?): Result<Unit> =
        Result.failure(AccountCellularOperationException(SCAN_UNSUPPORTED))

    override suspend fun stopScan(): Result<Unit> = Result.success(Unit)

    /**
     * Emergency always fails with its own code instead of succeeding without effect.
     */
    override suspend fun sendEmergency(event: EmergencyEvent): Result<Unit> =
        Result.failure(AccountCellularOperationException(EMERGENCY_UNSUPPORTED))

    /**
     * Codes placed in the gate status, PTT denials and failed Results.
     */
    private companion object {
        const val CURRENT_MEMBERSHIP_REQUIRED = "ACCOUNT_CELLULAR_AUTHORIZATION_REQUIRED"
        const val SCAN_UNSUPPORTED = "ACCOUNT_CELLULAR_SCAN_UNSUPPORTED"
        const val EMERGENCY_UNSUPPORTED = "ACCOUNT_CELLULAR_EMERGENCY_UNSUPPORTED"
    }
}
