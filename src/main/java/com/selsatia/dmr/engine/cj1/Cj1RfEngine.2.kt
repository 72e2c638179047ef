package com.selsatia.dmr.engine.cj1

import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.ChannelMode
import com.selsatia.dmr.core.model.ConnectionState
import com.selsatia.dmr.core.model.OperationState
import com.selsatia.dmr.core.model.PrivacyAlgorithm
import com.selsatia.dmr.core.model.RadioCapabilities
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.model.RadioEventType
import com.selsatia.dmr.core.model.RadioMode
import com.selsatia.dmr.core.model.RadioState
import com.selsatia.dmr.engine.api.CommunicationCallType
import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEvent
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationPrivacyState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant
import com.selsatia.dmr.engine.api.PttInputSource
import com.selsatia.dmr.radio.api.RadioPrivacySessionState

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private fun <T> failure(code: String, cause: Throwable? = null): Result<T> =
    Result.failure(EngineOperationException(code, cause))

private fun denied(reason: PttDenyReason, code: String): Result<PttGrant> =
    Result.success(PttGrant.Denied(reason, code))

// Releases every PTT source (best effort), disconnects, then releases again and
// reports the last release failure, falling back to the disconnect failure.
internal suspend fun disconnectCj1PttSafely(
    releasePtt: suspend (PttInputSource) -> Result<Unit>,
    disconnectController: suspend () -> Result<Unit>,
): Result<Unit> = withContext(NonCancellable) {
    // Every source is released before disconnecting, and failures here are ignored because a
    // second release pass below reports them.
    PttInputSource.entries.forEach { source -> runCatching { releasePtt(source).getOrThrow() } }
    val disconnectFailure = runCatching { disconnectController().getOrThrow() }.exceptionOrNull()
    val releaseFailure = PttInputSource.entries
        .mapNotNull { source -> runCatching { releasePtt(source).getOrThrow() }.exceptionOrNull() }
        .lastOrNull()
    // A release failure outranks a disconnect failure, since a source still keyed after disconnect
    // is the worse outcome. Among release failures, the last source in enum order is the one
    // reported.
    val terminalFailure = releaseFailure ?: disconnectFailure
    if (terminalFailure != null) {
        Result.failure(terminalFailure)
    } else {
        Result.success(Unit)
    }
}

/**
 * A success passes through unchanged. A failure is replaced by one carrying the given code, with
 * the original exception as cause.
 */
private fun Result<Unit>.withStableFailure(code: String): Result<Unit> {
    val cause = exceptionOrNull() ?: return Result.success(Unit)
    return failure(code, cause)
}

/**
 * hasDuplexHardware also needs a live hardware connection. canTransmit reflects mode support only.
 */
private fun RadioCapabilities.toCommunicationCapabilities(
    hardwareConnected: Boolean,
) = CommunicationCapabilities(
    transport = CommunicationTransport.CJ1_RF,
    hasDuplexHardware = hardwareConnected &&
        (analogFm || dmrTier2),
    groupCalls = groupCalls,
    privateCalls = privateCalls,
    conventionalScan = scan,
    trunkedPlatformScan = false,
    directMode = directMode,
    repeaterMode = repeaterMode,
    canTransmit = analogFm || dmrTier2,
    canTransmitAudio = false,
    hardwareAllCall = false,
    softwareEnhancedPrivacy = motorolaEnhancedPrivacyVerified ||
        cj1V012Arc4DirectSimplexGroupTs1Verified,
)

private fun RadioState.toCommunicationState(
    capabilities: RadioCapabilities,
    privacySession: RadioPrivacySessionState,
): CommunicationState {
    // Branch order matters. The strict ARC4 check runs first, then received privacy, then the
    // local session. A channel with a privacy profile but no active session matching it is BLOCKED
    // rather than CLEAR.
    val privacyState = when {
        // Verified ARC4 needs all of these: an active session confirmed written to hardware, bound
        // to the current channel, a capability flag, and a channel in the exact verified scope.
        privacySession.active &&
            privacySession.hardwareWriteConfirmed &&
            privacySession.algorithm == PrivacyAlgorithm.ARC4_40 &&
            privacySession.channelId == currentChannel?.id &&
            capabilities.cj1V012Arc4DirectSimplexGroupTs1Verified &&
            currentChannel?.isExactCj1V012Arc4Scope() == true ->
            CommunicationPrivacyState.ENCRYPTED_VERIFIED
        privacyDetected && capabilities.motorolaEnhancedPrivacyVerified ->
            CommunicationPrivacyState.ENCRYPTED_VERIFIED
        // Privacy detected on air without the enhanced-privacy capability is reported but not
        // verified.
        privacyDetected -> CommunicationPrivacyState.ENCRYPTED_UNVERIFIED
        privacySession.active && privacySession.channelId == currentChannel?.id &&
            capabilities.motorolaEnhancedPrivacyVerified ->
            CommunicationPrivacyState.ENCRYPTED_VERIFIED
        privacySession.active && privacySession.channelId == currentChannel?.id ->
            CommunicationPrivacyState.ENCRYPTED_UNVERIFIED
        currentChannel?.privacyProfileId != null -> CommunicationPrivacyState.BLOCKED
        else -> CommunicationPrivacyState.CLEAR
    }
    // talkgroup and privateTarget are filled only for the matching call type, so at most one is
    // non-null. channelBusy is always true while receiving.
    return CommunicationState(
        transport = CommunicationTransport.CJ1_RF,
        connection = connection.toCommunicationConnectionState(),
        operation = operation.toCommunicationOperationState(),
        currentChannelId = currentChannel?.id,
        sourceId = sourceId,
        activeCallType = activeCallType?.toCommunicationCallType(),
        talkgroup = if (activeCallType == CallType.GROUP) destinationId else null,
        privateTarget = if (activeCallType == CallType.PRIVATE) destinationId else null,
        activeSlot = activeSlot,
        colorCode = detectedColorCode,
        rssiDbm = rssiDbm,
        batteryPercent = batteryPercent,
        privacyState = privacyState,
        channelBusy = operation == OperationState.RECEIVING || channelBusy,
        lastErrorCode = lastError?.code,
    )
}

/**
 * The only channel shape covered by the ARC4 verification: DMR Tier II direct simplex (rx equal to
 * tx frequency), transmit-capable, group call, with timeslot 1 for both receive and transmit.
 */
private fun RadioChannel.isExactCj1V012Arc4Scope(): Boolean =
    mode == RadioMode.DMR_TIER_II && !receiveOnly && channelMode == ChannelMode.DIRECT &&
        rxFrequencyHz == txFrequencyHz && callType == CallType.GROUP &&
        receiveTimeSlot == 1 && transmitTimeSlot == 1

private fun ConnectionState.toCommunicationConnectionState(): CommunicationConnectionState = when (this) {
    ConnectionState.DISCONNECTED -> CommunicationConnectionState.DISCONNECTED
    // The engine API has no initializing state, so both map to CONNECTING.
    ConnectionState.CONNECTING,
    ConnectionState.INITIALIZING,
    -> CommunicationConnectionState.CONNECTING

    ConnectionState.CONNECTED -> CommunicationConnectionState.CONNECTED
    ConnectionState.FAULT -> CommunicationConnectionState.FAULT
}

private fun OperationState.toCommunicationOperationState(): CommunicationOperationState = when (this) {
    OperationState.IDLE -> CommunicationOperationState.IDLE
    OperationState.RECEIVING -> CommunicationOperationState.RECEIVING
    OperationState.SCANNING -> CommunicationOperationState.SCANNING
    OperationState.TRANSMITTING -> CommunicationOperationState.TRANSMITTING
    OperationState.ERROR -> CommunicationOperationState.ERROR
}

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
        // Nuisance deletion is reported as a scan stop, and diagnosticCode keeps the distinction.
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
    sourceId = sourceId,
    callType = callType?.toCommunicationCallType(),
    talkgroup = talkgroup,
    privateTarget = if (callType == CallType.PRIVATE) targetId else null,
    slot = slot,
    colorCode = colorCode,
    durationMs = durationMs,
    rssiDbm = rssiDbm,
    diagnosticCode = when (type) {
        RadioEventType.SCAN_NUISANCE_DELETED -> "SCAN_NUISANCE_DELETED"
        RadioEventType.FAULT -> "CJ1_RADIO_FAULT"
        else -> null
    },
)

private fun CallType.toCommunicationCallType(): CommunicationCallType = when (this) {
    CallType.GROUP -> CommunicationCallType.GROUP
    CallType.PRIVATE -> CommunicationCallType.PRIVATE
    CallType.ALL_CALL -> CommunicationCallType.ALL_CALL
}
