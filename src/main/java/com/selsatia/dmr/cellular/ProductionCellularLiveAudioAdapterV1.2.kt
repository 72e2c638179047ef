package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularBackendConfiguration
import com.selsatia.dmr.engine.cellular.CellularFloorSession
import com.selsatia.dmr.engine.cellular.CellularLiveAudioTransportAdapter
import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement
import com.selsatia.dmr.engine.cellular.VerifiedCellularIdentity
import java.time.Clock
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Production cellular live-audio transport.
 *
 * Consumes already-verified identity plus relay-runtime state from [CellularRuntimeStateStoreV1].
 */
class ProductionCellularLiveAudioAdapterV1 internal constructor(
    private val runtime: OwnerCellularRuntimeConfiguration.Configured,
    private val stateStore: CellularRuntimeStateStoreV1,
    private val clock: Clock,
    private val scope: CoroutineScope,
) : CellularLiveAudioTransportAdapter {

    private val lifecycleMutex = Mutex()
    @Volatile
    private var connected: Connected? = null
    private var bindingJob: Job? = null
    private val closed = AtomicBoolean(false)

    override suspend fun connect(
        backend: CellularBackendConfiguration,
        relay: CellularRelayMeasurement,
        identity: VerifiedCellularIdentity,
        floorSession: CellularFloorSession,
    ): Result<Unit> = lifecycleMutex.withLock {
        runCatching {
            requireExecutionCurrent()
            check(!closed.get() && connected == null) { "CELLULAR_LIVE_AUDIO_STATE_INVALID" }
            // A sessionEpoch of 0 or less, or a blank sessionId, is rejected.
            require(
                backend == runtime.backend &&
                        relay.available &&
                        floorSession.sessionEpoch > 0 &&
                        floorSession.sessionId.isNotBlank(),
            ) {
                "CELLULAR_LIVE_AUDIO_CONNECT_SCOPE_INVALID"
            }
            // One instant is read and used for both the session lookup and the binding expiry, so
            // the two checks agree on the time.
            val now = clock.instant()
            val session = stateStore.currentSession(now)
                ?: error("CELLULAR_CONTROL_SESSION_NOT_CURRENT")
            // The binding must not have expired at now, and its relayId must match the relay being
            // connected.
            val binding = stateStore.activeBinding.value
                ?.takeIf { now.isBefore(it.expiresAt) && it.relayId == relay.relayId }
                ?: error("CELLULAR_RELAY_BINDING_NOT_CURRENT")
            validateConnectedIdentity(
                session = session,
                binding = binding,
                identity = identity,
                floorSession = floorSession,
                now = now,
            )
            installConnection(
                backend = backend,
                identity = identity,
                floorSession = floorSession,
                session = session,
                binding = binding,
            )
            // Checked again after the install so that a failure here still reaches onFailure and
            // closeConnectionState undoes the installed connection.
            requireExecutionCurrent()
            // Watches the active relay binding for as long as the connection lives.
            bindingJob = scope.launch {
                // Only a null binding while connected stops native execution. A binding that
                // changes to a different non-null value is ignored.
                stateStore.activeBinding.collect { active ->
                    if (active == null && connected != null) {
                        stopNativeExecution()
                    }
                }
            }
        }.onFailure {
            // Any exception thrown in the block resets the connection state.
            closeConnectionState()
        }
    }

}
