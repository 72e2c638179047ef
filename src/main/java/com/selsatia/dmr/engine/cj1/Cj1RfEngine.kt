/*
 * Adapts a radio controller to the generic communication engine API for the CJ1 RF transport.
 * State and capabilities are built by combining the controller's state, capabilities and
 * privacy-session flows into StateFlows held in the engine's own scope, and radio events are
 * mapped one by one. Commands pass through openOperation, which refuses new work after close.
 * Channel and scan changes are also serialized by a mutex. PTT requests run an ordered chain of
 * safety checks before the PTT session is asked. Failures are wrapped as EngineOperationException
 * with a fixed code string, keeping the underlying error as the cause.
 */
package com.selsatia.dmr.engine.cj1

import com.selsatia.dmr.core.model.ConnectionState
import com.selsatia.dmr.core.model.OperationState
import com.selsatia.dmr.core.model.PrivacyAlgorithm
import com.selsatia.dmr.core.model.requiresClearChannelForTransmit
import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEvent
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.EmergencyEvent
import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant
import com.selsatia.dmr.engine.api.PttInputSource
import com.selsatia.dmr.radio.api.PrivacySessionController
import com.selsatia.dmr.radio.api.RadioController
import com.selsatia.dmr.radio.api.RadioPrivacySessionState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.ChannelMode
import com.selsatia.dmr.core.model.RadioCapabilities
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.model.RadioEventType
import com.selsatia.dmr.core.model.RadioMode
import com.selsatia.dmr.core.model.RadioState
import com.selsatia.dmr.engine.api.CommunicationCallType
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationPrivacyState
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * The dispatcher is used only to build the scope. That scope hosts the eager state and capability
 * flows until close cancels it.
 */
class Cj1RfEngine(
    private val controller: RadioController,
    private val channelResolver: ChannelResolver,
    private val scanListResolver: ScanListResolver,
    private val pttSession: Cj1PttSession,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : CommunicationEngine,
    AutoCloseable {
    override val transport = CommunicationTransport.CJ1_RF

    // Each engine owns its own SupervisorJob.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Only selectChannel, startScan and stopScan take this lock, so a channel apply and a scan
     * start or stop never interleave. Connect, disconnect and PTT calls run without it.
     */
    private val operationMutex = Mutex()
    /**
     * Flipped once by close. openOperation checks it only on entry, so an operation already past
     * that check keeps running during or after close.
     */
    private val closed = AtomicBoolean(false)
    /**
     * If the controller is not a PrivacySessionController, this is a MutableStateFlow with a
     * default RadioPrivacySessionState that nothing in this file updates.
     */
    private val privacySession =
        (controller as? PrivacySessionController)?.privacySession
            ?: MutableStateFlow(RadioPrivacySessionState())

    /**
     * stateIn with Eagerly starts collecting at construction. The initial value is computed from
     * the current values, so readers see a mapped state before combine first emits. Updates stop
     * once close cancels the scope.
     */
    override val state: StateFlow<CommunicationState> =
        combine(
            controller.state,
            controller.capabilities,
            privacySession,
        ) { radioState, radioCapabilities, session ->
            radioState.toCommunicationState(radioCapabilities, session)
        }.stateIn(
            scope,
            SharingStarted.Eagerly,
            controller.state.value.toCommunicationState(
                controller.capabilities.value,
                privacySession.value,
            ),
        )

    /**
     * Capabilities also depend on radio state, because "available" needs a live connection. A
     * connection change alone re-emits capabilities.
     */
    override val capabilities: StateFlow<CommunicationCapabilities> =
        combine(
            controller.capabilities,
            controller.state,
        ) { radioCapabilities, radioState ->
            radioCapabilities.toCommunicationCapabilities(
                hardwareConnected = radioState.connection == ConnectionState.CONNECTED,
            )
        }.stateIn(
            scope,
            SharingStarted.Eagerly,
            controller.capabilities.value.toCommunicationCapabilities(
                hardwareConnected = controller.state.value.connection == ConnectionState.CONNECTED,
            ),
        )

    /**
     * Each collector collects controller.events directly through this map. Cancelling the engine
     * scope does not end these collections.
     */
    override val events: Flow<CommunicationEvent> =
        controller.events.map { it.toCommunicationEvent() }

    override suspend fun connect(): Result<Unit> = openOperation { controller.connect() }

    /**
     * Uses the same PTT-safe teardown as close but leaves the closed flag unset, so connect can be
     * called again.
     */
    override suspend fun disconnect(): Result<Unit> = openOperation { disconnectOwned() }

    override suspend fun selectChannel(channelId: String): Result<Unit> =
        openOperation {
            operationMutex.withLock {
                // return@openOperation exits from inside withLock. withLock is inline and releases
                // the lock in a finally block, so the early return does not leave the mutex held.
                val channel = channelResolver.resolve(channelId) ?: return@openOperation failure("CHANNEL_NOT_FOUND")
                // Replaces any apply error with a CHANNEL_APPLY_FAILED exception and keeps the
                // original error as its cause.
                controller.applyChannel(channel).withStableFailure("CHANNEL_APPLY_FAILED")
            }
        }

    /**
     * A denial is a successful Result carrying PttGrant.Denied. A failed Result comes only from
     * the closed check or from the PTT session. Every check reads one snapshot taken without the
     * mutex, and the first matching check decides the outcome.
     */
    override suspend fun requestPtt(source: PttInputSource): Result<PttGrant> =
        openOperation {
            val operation = controller.state.value
            val radioCapabilities = controller.capabilities.value
            val channel = operation.currentChannel
            val privacy = privacySession.value
            // The session's channel id must equal the current channel id. A null channel could
            // match a null session id here, but it is denied as NO_CHANNEL before this flag is
            // used.
            val arc4Authorized =
                privacy.active &&
                    privacy.algorithm == PrivacyAlgorithm.ARC4_40 &&
                    privacy.encryptedTransmitAuthorized &&
                    privacy.channelId == channel?.id
            if (operation.connection != ConnectionState.CONNECTED) {
                return@openOperation denied(PttDenyReason.NOT_CONNECTED, "PTT_NOT_CONNECTED")
            }
            if (operation.operation == OperationState.RECEIVING) {
                return@openOperation denied(PttDenyReason.RECEIVING, "PTT_RX_LOCKED")
            }
            if (channel == null) {
                return@openOperation denied(PttDenyReason.NO_CHANNEL, "PTT_NO_CHANNEL")
            }
            // A busy channel blocks only when the channel requires a clear channel for transmit.
            // Otherwise transmitting over traffic is allowed.
            if (operation.channelBusy && channel.requiresClearChannelForTransmit()) {
                return@openOperation denied(PttDenyReason.CHANNEL_BUSY, "PTT_CHANNEL_BUSY")
            }
            if (channel.receiveOnly) {
                return@openOperation denied(PttDenyReason.RECEIVE_ONLY, "PTT_RECEIVE_ONLY")
            }
            // An active session that does not qualify as ARC4-authorized blocks transmit even on a
            // channel with no privacy profile. An example is a session for another channel or
            // algorithm.
            if (privacy.active && !arc4Authorized) {
                return@openOperation denied(PttDenyReason.SAFETY_BLOCKED, "PTT_ARC4_SESSION_NOT_AUTHORIZED")
            }
            // With a privacy profile and no ARC4 authorization, the next check denies anyway. This
            // check only picks a different code when neither verification flag is set. Example:
            // profile set and only enhanced privacy verified gives
            // PTT_ARC4_SESSION_NOT_AUTHORIZED, while neither flag set gives
            // PTT_PRIVACY_UNVERIFIED.
            if (channel.privacyProfileId != null &&
                !radioCapabilities.motorolaEnhancedPrivacyVerified &&
                !radioCapabilities.cj1V012Arc4DirectSimplexGroupTs1Verified &&
                !arc4Authorized
            ) {
                return@openOperation denied(PttDenyReason.SAFETY_BLOCKED, "PTT_PRIVACY_UNVERIFIED")
            }
            if (channel.privacyProfileId != null && !arc4Authorized) {
                return@openOperation denied(PttDenyReason.SAFETY_BLOCKED, "PTT_ARC4_SESSION_NOT_AUTHORIZED")
            }
            // IDLE and TRANSMITTING pass. SCANNING passes only with an active scan list and
            // talkback enabled. ERROR always lands here, and RECEIVING was already denied above.
            if (operation.operation !in setOf(OperationState.IDLE, OperationState.TRANSMITTING) &&
                (
                    operation.operation != OperationState.SCANNING ||
                        operation.activeScanListId == null ||
                        !operation.scanTalkbackEnabled
                )
            ) {
                return@openOperation denied(PttDenyReason.SAFETY_BLOCKED, "PTT_OPERATION_BLOCKED")
            }
            // A session failure becomes PTT_SESSION_REQUEST_FAILED with the session error as
            // cause. A session success is passed through unchanged, whether it is a grant or a
            // denial.
            pttSession.request(source).fold(
                onSuccess = { Result.success(it) },
                onFailure = { failure("PTT_SESSION_REQUEST_FAILED", it) },
            )
        }

    /**
     * Release skips every safety check, so a source can always ask to stop transmitting while the
     * engine is open.
     */
    override suspend fun releasePtt(source: PttInputSource): Result<Unit> =
        openOperation { pttSession.release(source).withStableFailure("PTT_SESSION_RELEASE_FAILED") }

    override suspend fun startScan(scanListId: String?): Result<Unit> =
        openOperation {
            operationMutex.withLock {
                // Reads the current capability snapshot. A radio that reports no scan support
                // fails before any list is resolved.
                if (!controller.capabilities.value.scan) return@openOperation failure("SCAN_UNSUPPORTED")
                // An explicit id is used when non-blank, and a blank id fails at once. Null falls
                // back to the current channel's scan list. Example: null with a current channel
                // whose scanListId is "A" resolves "A"; "" gives SCAN_LIST_ID_INVALID.
                val selectedId =
                    scanListId
                        ?.ifBlank { return@openOperation failure("SCAN_LIST_ID_INVALID") }
                        ?: controller.state.value.currentChannel?.scanListId
                        ?: return@openOperation failure("SCAN_LIST_NOT_SELECTED")
                val scanList = scanListResolver.resolve(selectedId) ?: return@openOperation failure("SCAN_LIST_NOT_FOUND")
                controller.startScan(scanList).withStableFailure("SCAN_START_FAILED")
            }
        }

    override suspend fun stopScan(): Result<Unit> =
        openOperation {
            operationMutex.withLock {
                controller.stopScan().withStableFailure("SCAN_STOP_FAILED")
            }
        }

    /**
     * Always fails, without checking the closed flag.
     */
    override suspend fun sendEmergency(event: EmergencyEvent): Result<Unit> =
        failure("CJ1_EMERGENCY_UNSUPPORTED")

    /**
     * compareAndSet makes only the first call do work. runBlocking blocks the calling thread until
     * teardown finishes. The scope is cancelled afterwards, so the state flows stop updating only
     * after disconnect.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        runBlocking {
            disconnectOwned()
        }
        scope.cancel()
    }

    /**
     * Passes the session's release and the controller's disconnect as function references, so the
     * shared teardown sequence stays independent of these types.
     */
    private suspend fun disconnectOwned(): Result<Unit> =
        disconnectCj1PttSafely(
            releasePtt = pttSession::release,
            disconnectController = controller::disconnect,
        )

    /**
     * Checks closed only before running block. The block's own early returns end here as its
     * Result.
     */
    private suspend fun <T> openOperation(block: suspend () -> Result<T>): Result<T> {
        if (closed.get()) return failure("ENGINE_CLOSED")
        return block()
    }
}

/**
 * Every engine failure carries a stable code string. The cause is attached when one exists.
 */
private fun <T> failure(code: String, cause: Throwable? = null): Result<T> =
    Result.failure(EngineOperationException(code, cause))

/**
 * Denial is reported as success, so callers tell denial from failure by the PttGrant type, not by
 * Result.
 */
private fun denied(reason: PttDenyReason, code: String): Result<PttGrant> =
    Result.success(PttGrant.Denied(reason, code))

// Releases every PTT source (best effort), disconnects, then releases again and
// reports the last release failure, falling back to the disconnect failure.
internal suspend fun disconnectCj1PttSafely(
    releasePtt: suspend (PttInputSource) -> Result<Unit>,
    disconnectController: suspend () -> Result<Unit>,
): Result<Unit> = withContext(NonCancellable) {
    // The first pass ignores every release failure, so the disconnect is always attempted.
    PttInputSource.entries.forEach { source -> runCatching { releasePtt(source).getOrThrow() } }
    val disconnectFailure = runCatching { disconnectController().getOrThrow() }.exceptionOrNull()
    // The second pass runs after disconnect. If several sources fail, the one latest in
    // PttInputSource.entries order is reported.
    val releaseFailure = PttInputSource.entries
        .mapNotNull { source -> runCatching { releasePtt(source).getOrThrow() }.exceptionOrNull() }
        .lastOrNull()
    // A release failure outranks a disconnect failure, so a disconnect error is returned only when
    // every second-pass release succeeded.
    val terminalFailure = releaseFailure ?: disconnectFailure
    if (terminalFailure != null) {
        Result.failure(terminalFailure)
    } else {
        Result.success(Unit)
    }
}

/**
 * Success stays success. Any failure is rewrapped under the given code with the original exception
 * as cause.
 */
private fun Result<Unit>.withStableFailure(code: String): Result<Unit> {
    val cause = exceptionOrNull() ?: return Result.success(Unit)
    return failure(code, cause)
}

/**
 * available also needs a live hardware connection. liveVoice reflects mode support only.
 */
private fun RadioCapabilities.toCommunicationCapabilities(
    hardwareConnected: Boolean,
) = CommunicationCapabilities(
    transport = CommunicationTransport.CJ1_RF,
    available = hardwareConnected &&
        (analogFm || dmrTier2),
    groupCalls = groupCalls,
    privateCalls = privateCalls,
    scan = scan,
    directMode = directMode,
    repeaterMode = repeaterMode,
    liveVoice = analogFm || dmrTier2,
    verifiedPrivacy = motorolaEnhancedPrivacyVerified ||
        cj1V012Arc4DirectSimplexGroupTs1Verified,
)

/**
 * Maps radio state into the transport-neutral state. The privacy classification depends on the
 * capabilities and the privacy session as well.
 */
private fun RadioState.toCommunicationState(
    capabilities: RadioCapabilities,
    privacySession: RadioPrivacySessionState,
): CommunicationState {
    // Branches are tried in order and the first match wins. Example: an ARC4 session active on
    // channel B while channel A is selected with a privacy profile skips every session branch and
    // yields BLOCKED.
    val privacyState = when {
        // ARC4 counts as verified only when the hardware write is confirmed, the verification flag
        // is set, and the channel fits the exact scope. Missing any of these falls through to the
        // later branches, usually UNVERIFIED.
        privacySession.active &&
            privacySession.hardwareWriteConfirmed &&
            privacySession.algorithm == PrivacyAlgorithm.ARC4_40 &&
            privacySession.channelId == currentChannel?.id &&
            capabilities.cj1V012Arc4DirectSimplexGroupTs1Verified &&
            currentChannel?.isExactCj1V012Arc4Scope() == true ->
            CommunicationPrivacyState.ENCRYPTED_VERIFIED
        // Privacy detected by the radio is verified only through the enhanced-privacy flag. The
        // ARC4 flag alone never upgrades detected privacy.
        privacyDetected && capabilities.motorolaEnhancedPrivacyVerified ->
            CommunicationPrivacyState.ENCRYPTED_VERIFIED
        privacyDetected -> CommunicationPrivacyState.ENCRYPTED_UNVERIFIED
        privacySession.active && privacySession.channelId == currentChannel?.id &&
            capabilities.motorolaEnhancedPrivacyVerified ->
            CommunicationPrivacyState.ENCRYPTED_VERIFIED
        privacySession.active && privacySession.channelId == currentChannel?.id ->
            CommunicationPrivacyState.ENCRYPTED_UNVERIFIED
        // A channel with a privacy profile but no matching session and no detected privacy is
        // BLOCKED rather than CLEAR.
        currentChannel?.privacyProfileId != null -> CommunicationPrivacyState.BLOCKED
        else -> CommunicationPrivacyState.CLEAR
    }
    // The talkgroup and private target are filled only for the matching call type, so at most
    // one is non-null.
    return CommunicationState(
        transport = CommunicationTransport.CJ1_RF,
        connection = connection.toCommunicationConnectionState(),
        operation = operation.toCommunicationOperationState(),
        selectedChannelId = currentChannel?.id,
        sourceRadioId = sourceId,
        activeCallType = activeCallType?.toCommunicationCallType(),
        destinationTalkgroupId = if (activeCallType == CallType.GROUP) destinationId else null,
        destinationRadioId = if (activeCallType == CallType.PRIVATE) destinationId else null,
        activeSlot = activeSlot,
        colorCode = detectedColorCode,
        signalDbm = rssiDbm,
        batteryPercent = batteryPercent,
        privacy = privacyState,
        lastErrorCode = lastError?.code,
    )
}

/**
 * Requires DMR Tier II, not receive-only, direct mode, equal receive and transmit frequency, group
 * call, and slot 1 in both directions. Any deviation fails.
 */
private fun RadioChannel.isExactCj1V012Arc4Scope(): Boolean =
    mode == RadioMode.DMR_TIER_II && !receiveOnly && channelMode == ChannelMode.DIRECT &&
        rxFrequencyHz == txFrequencyHz && callType == CallType.GROUP &&
        receiveTimeSlot == 1 && transmitTimeSlot == 1

/**
 * CONNECTING and INITIALIZING collapse to CONNECTING, so callers cannot tell them apart.
 */
private fun ConnectionState.toCommunicationConnectionState(): CommunicationConnectionState = when (this) {
    ConnectionState.DISCONNECTED -> CommunicationConnectionState.DISCONNECTED
    ConnectionState.CONNECTING,
    ConnectionState.INITIALIZING,
    -> CommunicationConnectionState.CONNECTING

    ConnectionState.CONNECTED -> CommunicationConnectionState.CONNECTED
    ConnectionState.FAULT -> CommunicationConnectionState.FAULT
}

/**
 * One-to-one mapping. Being an exhaustive when over the enum, a new OperationState value stops
 * compilation until it is mapped.
 */
private fun OperationState.toCommunicationOperationState(): CommunicationOperationState = when (this) {
    OperationState.IDLE -> CommunicationOperationState.IDLE
    OperationState.RECEIVING -> CommunicationOperationState.RECEIVING
    OperationState.SCANNING -> CommunicationOperationState.SCANNING
    OperationState.TRANSMITTING -> CommunicationOperationState.TRANSMITTING
    OperationState.ERROR -> CommunicationOperationState.ERROR
}

/**
 * Unlike the state mapping, the talkgroup passes through for every call type. Only the radio
 * target is limited to private calls.
 */
private fun RadioEvent.toCommunicationEvent() = CommunicationEvent(
    type = when (type) {
        RadioEventType.CONNECTED -> CommunicationEventType.CONNECTED
        RadioEventType.DISCONNECTED -> CommunicationEventType.DISCONNECTED
        RadioEventType.RX_STARTED -> CommunicationEventType.RECEIVE_STARTED
        RadioEventType.RX_ENDED -> CommunicationEventType.RECEIVE_ENDED
        RadioEventType.TX_STARTED -> CommunicationEventType.TRANSMIT_STARTED
        RadioEventType.TX_ENDED -> CommunicationEventType.TRANSMIT_ENDED
        RadioEventType.TX_TIMEOUT_WARNING -> CommunicationEventType.TRANSMIT_TIMEOUT_WARNING
        RadioEventType.TX_TIMEOUT -> CommunicationEventType.TRANSMIT_TIMEOUT
        RadioEventType.SCAN_STARTED -> CommunicationEventType.SCAN_STARTED
        // Nuisance deletion is reported as a scan stop, and detailCode keeps the distinction.
        RadioEventType.SCAN_STOPPED,
        RadioEventType.SCAN_NUISANCE_DELETED,
        -> CommunicationEventType.SCAN_STOPPED
        RadioEventType.CHANNEL_CHANGED -> CommunicationEventType.CHANNEL_CHANGED
        RadioEventType.EMERGENCY -> CommunicationEventType.EMERGENCY
        RadioEventType.FAULT -> CommunicationEventType.FAULT
    },
    timestamp = timestamp,
    transport = CommunicationTransport.CJ1_RF,
    channelId = channelId,
    sourceRadioId = sourceId,
    callType = callType?.toCommunicationCallType(),
    destinationTalkgroupId = talkgroup,
    destinationRadioId = if (callType == CallType.PRIVATE) targetId else null,
    slot = slot,
    colorCode = colorCode,
    durationMs = durationMs,
    signalDbm = rssiDbm,
    detailCode = when (type) {
        // Only nuisance deletion and faults carry a detail code. Every other event type gets null.
        RadioEventType.SCAN_NUISANCE_DELETED -> "SCAN_NUISANCE_DELETED"
        RadioEventType.FAULT -> "CJ1_RADIO_FAULT"
        else -> null
    },
)

/**
 * Exhaustive mapping, so a new CallType value must be added here before the code compiles.
 */
private fun CallType.toCommunicationCallType(): CommunicationCallType = when (this) {
    CallType.GROUP -> CommunicationCallType.GROUP
    CallType.PRIVATE -> CommunicationCallType.PRIVATE
    CallType.ALL_CALL -> CommunicationCallType.ALL_CALL
}
