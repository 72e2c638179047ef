package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularBackendConfiguration
import com.selsatia.dmr.engine.cellular.CellularChannelRoute
import com.selsatia.dmr.engine.cellular.CellularFloorControlAdapter
import com.selsatia.dmr.engine.cellular.CellularFloorSession
import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement
import com.selsatia.dmr.engine.cellular.VerifiedCellularIdentity
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ProductionCellularFloorControlAdapterV1(
    private val runtime: OwnerCellularRuntimeConfiguration.Configured,
    private val stateStore: CellularRuntimeStateStoreV1,
    private val clock: Clock = Clock.systemUTC(),
) : CellularFloorControlAdapter {
    private val mutex = Mutex()
    private var connection: Connection? = null
    private var connectionRevision = 0L
    private var selectedRoute: CellularChannelRoute? = null
    private var observedRemoteLease: CellularBackendFloorLeaseV1? = null
    private var localLeaseId: String? = null
    private var nextSessionEpoch = 0L

    // Checks the backend, resolves the current control session and relay binding, activates the
    // binding, and records the new connection under the mutex. Failures other than cancellation
    // are reported as a failed result carrying the floor code.
    override suspend fun connect(
        backend: CellularBackendConfiguration,
        relay: CellularRelayMeasurement,
        identity: VerifiedCellularIdentity,
    ): Result<CellularFloorSession> = try {
        requireExecutionCurrent()
        require(backend == runtime.backend) { "CELLULAR_BACKEND_CONFIGURATION_MISMATCH" }
        // One instant drives every validity check and the session timestamp, so they cannot
        // disagree.
        val now = clock.instant()
        val session = stateStore.currentSession(now)
            ?: floorFailure("CELLULAR_CONTROL_SESSION_NOT_CURRENT")
        validateIdentity(session, identity, now)
        val binding = stateStore.binding(relay.relayId, now)
            ?: floorFailure("CELLULAR_RELAY_BINDING_NOT_CURRENT")
        validateRelay(backend, session, binding, relay, now)
        // Activation must hand back the same binding that was validated, and the store must report
        // it active.
        require(stateStore.activate(relay.relayId, now) == binding &&
            stateStore.activeBinding.value == binding) {
            "CELLULAR_RELAY_BINDING_ACTIVATION_FAILED"
        }
        // Re-checked after activation so no connection is recorded once execution is no longer
        // current.
        requireExecutionCurrent()

        Result.success(
            mutex.withLock {
                // Only one connection at a time; a second connect fails here.
                require(connection == null) { "CELLULAR_FLOOR_ALREADY_CONNECTED" }
                // The first session gets epoch 1; overflow throws instead of wrapping.
                nextSessionEpoch = Math.addExact(nextSessionEpoch, 1L)
                connectionRevision = Math.addExact(connectionRevision, 1L)
                val floor = CellularFloorSession(
                    session.sessionId,
                    nextSessionEpoch,
                    session.authenticationContextId,
                    now,
                )
                connection = Connection(connectionRevision, backend, session, binding, floor)
                // Route and lease state from any earlier connection must not carry over.
                selectedRoute = null
                observedRemoteLease = null
                localLeaseId = null
                floor
            }.also {
                // Runs after the mutex is released; polling starts with the new session's epoch.
                leaseContexts.clear()
                startPolling(it.sessionEpoch)
            }
        )
    } catch (e: CancellationException) {
        // Coroutine cancellation is rethrown so it propagates instead of being reported as a
        // failed connect.
        throw e
    } catch (e: Throwable) {
        // Require failures and addExact overflow land here and become failed results carrying the
        // floor code.
        Result.failure(CellularFloorControlExceptionV1(floorCode(e)))
    }

}
