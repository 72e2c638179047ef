package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.PttInputSource
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CellularPttEngine : CommunicationEngine, AutoCloseable {
    private val stateFlow = MutableStateFlow(CommunicationState.relay("Relay link not connected"))
    internal val lifecycleMutex = Mutex()
    private val pttMutex = Mutex()
    private val activeSources = linkedSetOf<PttInputSource>()
    private var selectedRoute: CellularChannelRoute? = null
    private var pendingSource: PttInputSource? = null
    private var pendingLease: CellularFloorLease? = null
    private var activeLease: CellularFloorLease? = null
    private var activeHangCallId: String? = null
    private var activeReceive: CellularFloorEvent.ReceiveStarted? = null
    private var activeScanSession: CellularScanSession? = null
    private var safetyFaultLatched = false
    private var acceptingPtt = false

    suspend fun recoverRelayBetweenCalls(
        selectedChannelId: String,
    ): Result<CellularRelayRecoveryOutcomeV1> = openOperation {
        lifecycleMutex.withLock {
            currentExecutionFailureAndFault()?.let { return@withLock failure(it) }
            // A blank channel is rejected before reserving, so acceptingPtt stays untouched.
            if (selectedChannelId.isBlank()) {
                return@withLock failure("CELLULAR_RELAY_RECOVERY_CHANNEL_INVALID")
            }
            // The reservation is checked and taken under pttMutex, inside lifecycleMutex, so no
            // new PTT can start between the idle check and clearing acceptingPtt. Any pending or
            // active lease, source, receive, hang call or scan counts as busy.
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
            // A busy engine is reported as a successful deferral rather than a failure, and its
            // state is left unchanged.
            if (!reserved) {
                return@withLock Result.success(CellularRelayRecoveryOutcomeV1.DEFERRED_BUSY)
            }
            // Once PTT is reserved, teardown and reconnect run even if the caller is cancelled, so
            // the link is not left half rebuilt.
            withContext(NonCancellable) {
                recoverReservedRelay(selectedChannelId)
            }
        }
    }

    private suspend fun recoverReservedRelay(
        selectedChannelId: String,
    ): Result<CellularRelayRecoveryOutcomeV1> {
        disconnectLocked().exceptionOrNull()?.let {
            return failure("CELLULAR_RELAY_RECOVERY_DISCONNECT_FAILED", it)
        }
        connectLocked().exceptionOrNull()?.let {
            return failure("CELLULAR_RELAY_RECOVERY_CONNECT_FAILED", it)
        }
        // If the channel route cannot be restored, the link is disconnected again. The route error
        // is returned unless that teardown also fails, in which case the teardown error is
        // returned.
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

}
