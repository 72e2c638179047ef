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
    private val operationMutex = Mutex()
    private val closed = AtomicBoolean(false)
    /**
     * Controllers without privacy support get a fixed default session that never changes.
     */
    private val privacySession =
        (controller as? PrivacySessionController)?.privacySession
            ?: MutableStateFlow(RadioPrivacySessionState())

    /**
     * The initial value is computed from the current controller values, so state.value is usable
     * before the combined flow emits.
     */
    override val state: StateFlow<CommunicationState> =
        combine(
            controller.state,
            controller.capabilities,
            privacySession,
        ) { radioState, radioCapabilities, session ->
            toCommunicationState(radioState, radioCapabilities, session)
        }.stateIn(
            scope,
            SharingStarted.Eagerly,
            toCommunicationState(
                controller.state.value,
                controller.capabilities.value,
                privacySession.value,
            ),
        )

    override val capabilities: StateFlow<CommunicationCapabilities> =
        combine(
            controller.capabilities,
            controller.state,
        ) { radioCapabilities, radioState ->
            toCommunicationCapabilities(
                radioCapabilities = radioCapabilities,
                connected = radioState.connection == ConnectionState.CONNECTED,
            )
        }.stateIn(
            scope,
            SharingStarted.Eagerly,
            toCommunicationCapabilities(
                radioCapabilities = controller.capabilities.value,
                connected = controller.state.value.connection == ConnectionState.CONNECTED,
            ),
        )

    override val events: Flow<CommunicationEvent> =
        controller.events.map { it.toCommunicationEvent() }

    override suspend fun connect(): Result<Unit> = openOperation { controller.connect() }

    override suspend fun disconnect(): Result<Unit> = openOperation { disconnectOwned() }

    override suspend fun selectChannel(channelId: String): Result<Unit> =
        openOperation {
            // Channel and scan changes are serialized by operationMutex. Connect, disconnect and
            // the PTT calls do not take it.
            operationMutex.withLock {
                val channel = channelResolver.resolve(channelId) ?: return@openOperation failure("CHANNEL_NOT_FOUND")
                controller.applyChannel(channel).withStableFailure("CHANNEL_APPLY_FAILED")
            }
        }

    override suspend fun requestPtt(source: PttInputSource): Result<PttGrant> =
        openOperation {
            // State, capabilities and privacy session are read once, so every check below sees the
            // same snapshot.
            val operation = controller.state.value
            val radioCapabilities = controller.capabilities.value
            val channel = operation.currentChannel
            val privacy = privacySession.value
            // A privacy session authorizes transmit only when it is ARC4_40, marked
            // transmit-authorized and bound to the currently selected channel. A session for
            // another channel does not count.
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
            if (operation.channelBusy && channel.requiresClearChannelForTransmit()) {
                return@openOperation denied(PttDenyReason.CHANNEL_BUSY, "PTT_CHANNEL_BUSY")
            }
            if (channel.receiveOnly) {
                return@openOperation denied(PttDenyReason.RECEIVE_ONLY, "PTT_RECEIVE_ONLY")
            }
            // Any active session that is not authorized blocks transmit, even on a channel with no
            // privacy profile.
            if (privacy.active && !arc4Authorized) {
                return@openOperation denied(PttDenyReason.SAFETY_BLOCKED, "PTT_ARC4_SESSION_NOT_AUTHORIZED")
            }
            // This check runs before the next one only to report the more specific reason. A
            // privacy channel without an authorized session is denied either way.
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
            // Transmit is allowed from IDLE or TRANSMITTING. SCANNING is also allowed, but only
            // when a scan list is active and talkback is enabled. Every other operation state is
            // blocked.
            if (operation.operation !in setOf(OperationState.IDLE, OperationState.TRANSMITTING) &&
                (
                    operation.operation != OperationState.SCANNING ||
                        operation.activeScanListId == null ||
                        !operation.scanTalkbackEnabled
                )
            ) {
                return@openOperation denied(PttDenyReason.SAFETY_BLOCKED, "PTT_OPERATION_BLOCKED")
            }
            pttSession.request(source).fold(
                onSuccess = { Result.success(it) },
                onFailure = { failure("PTT_SESSION_REQUEST_FAILED", it) },
            )
        }

    override suspend fun releasePtt(source: PttInputSource): Result<Unit> =
        openOperation { pttSession.release(source).withStableFailure("PTT_SESSION_RELEASE_FAILED") }

    override suspend fun startScan(scanListId: String?): Result<Unit> =
        openOperation {
            operationMutex.withLock {
                if (!controller.capabilities.value.scan) return@openOperation failure("SCAN_UNSUPPORTED")
                // A blank id is rejected. A null id falls back to the current channel's scan list.
                // If neither is available, the call fails.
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
     * This fails with the same code whether or not the engine is closed.
     */
    override suspend fun sendEmergency(event: EmergencyEvent): Result<Unit> =
        failure("CJ1_EMERGENCY_UNSUPPORTED")

    /**
     * Only the first call does any work. It blocks the caller until disconnect finishes, and
     * cancels the scope only after that, so the state flows keep updating during the disconnect.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        runBlocking {
            // This calls disconnectOwned directly rather than through openOperation, because
            // closed is already set and openOperation would return ENGINE_CLOSED.
            disconnectOwned()
        }
        scope.cancel()
    }

    private suspend fun disconnectOwned(): Result<Unit> =
        disconnectCj1PttSafely(
            releasePtt = pttSession::release,
            disconnectController = controller::disconnect,
        )

    /**
     * The closed flag is checked only on entry. An operation that has already passed this check
     * runs to completion even if close() is called meanwhile.
     */
    private suspend fun <T> openOperation(block: suspend () -> Result<T>): Result<T> {
        if (closed.get()) return failure("ENGINE_CLOSED")
        return block()
    }
}
