package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularLiveAudioTransportAdapter
import java.time.Clock
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ProductionCellularLiveAudioAdapterV1(
    private val stateStore: CellularRuntimeStateStoreV1,
    private val leaseContexts: CellularFloorLeaseContextStoreV1,
    internal val clock: Clock = Clock.systemUTC(),
) : CellularLiveAudioTransportAdapter {
    private val lifecycleMutex = Mutex()
    private val closed = AtomicBoolean(false)
    @Volatile internal var connected: Connected? = null
    @Volatile private var transmit: Transmit? = null
    private var inboundJob: Job? = null

    /**
     * Moves an idle connection to a new relay binding between calls. A relay change during a
     * call, or while a floor lease context is still live, is reported as a fault instead.
     */
    internal suspend fun reconnectBetweenCalls(binding: CellularAuthorizedRelayBindingV1) {
        lifecycleMutex.withLock {
            requireExecutionCurrent()
            val currentConnected = connected ?: return
            if (currentConnected.binding == binding || closed.get()) return
            // An active transmit or any lease context still live at this instant counts as
            // mid-call, so the fault is emitted and the current connection stays untouched.
            if (transmit != null || leaseContexts.hasEntries(clock.instant())) {
                emitFault(currentConnected.floorSession.sessionEpoch, "CELLULAR_RELAY_CHANGED_DURING_CALL")
                return
            }
            // Teardown runs before the new binding is checked, so a rejected binding still leaves
            // the adapter with no connection.
            stopReceiveForTransmit()
            inboundJob?.cancel()
            inboundJob = null
            currentConnected.connection.close()
            connected = null
            val clockNow = clock.instant()
            // Failures while installing the new connection are reported as a fault, not thrown.
            try {
                // The session must be the one the old connection was built on; a missing or
                // replaced session is reported as a fault.
                val session = checkNotNull(
                    stateStore.currentSession(clockNow)?.takeIf { it == currentConnected.session },
                ) { "CELLULAR_CONTROL_SESSION_NOT_CURRENT" }
                // The binding must be unexpired at clockNow and match the session and network.
                require(
                    clockNow.isBefore(binding.expiresAt) &&
                        binding.sessionId == session.sessionId &&
                        binding.networkId == session.networkId,
                ) {
                    "CELLULAR_RELAY_BINDING_NOT_CURRENT"
                }
                installConnection(
                    currentConnected.backend,
                    currentConnected.identity,
                    currentConnected.floorSession,
                    session,
                    binding,
                )
                requireExecutionCurrent()
            } catch (error: Throwable) {
                // The old connection is already closed and is not restored here.
                emitFault(currentConnected.floorSession.sessionEpoch, mediaCode(error))
            }
        }
    }
}
