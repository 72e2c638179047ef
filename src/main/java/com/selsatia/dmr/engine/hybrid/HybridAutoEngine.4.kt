package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.TransportAuthorizationOperation
import java.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HybridAutoEngine internal constructor(
    private val engines: List<CommunicationEngine>,
    private val clock: Clock,
) : CommunicationEngine, AutoCloseable {

    private val mutex = Mutex()

    private var selectedAuthorizationContextId: String? = null
    private var automaticRefreshPending = false
    private var selectionEpoch = 0L
    private var mode: HybridSelectionMode = HybridSelectionMode.MANUAL
    private var measurements: Map<CommunicationTransport, HybridTransportMeasurement> = emptyMap()
    private var failedMeasurementEvidence: Map<CommunicationTransport, String> = emptyMap()

    @Volatile private var selectedEngine: CommunicationEngine? = null

    suspend fun selectManualTransport(transport: CommunicationTransport): Result<Unit> {
        if (transport == CommunicationTransport.CJ1_RF) return lockToCj1Rf()
        // singleOrNull also fails when two engines report the same transport, so duplicates count
        // as not installed.
        val engine = engines.singleOrNull { it.transport == transport }
            ?: return failure("HYBRID_TRANSPORT_NOT_INSTALLED")
        // Only set when the requested engine is already the selected one.
        val reselection = mutex.withLock {
            if (selectedEngine === engine) {
                AuthorizationContextSelection(engine, selectionEpoch, selectedAuthorizationContextId)
            } else {
                null
            }
        }
        // Authorization runs outside the mutex. Only a reselection passes its existing context id;
        // any other selection passes null.
        val authorization = authorize(engine, TransportAuthorizationOperation.SELECT, reselection?.authorizationContextId)
        authorization.takeUnless { it.authorized }?.let { denied ->
            mutex.withLock {
                setDiagnosticLocked(denied.code)
                requestAuthorizationRecheckLocked()
            }
            return authorizationFailure(denied)
        }
        val preparation: TransitionPreparation = mutex.withLock {
            // A closed engine fails here before any mode or measurement state is reset.
            ensureOpen()?.let { return@withLock TransitionPreparation.Immediate(failure(it)) }
            selectionEpoch += 1
            mode = HybridSelectionMode.MANUAL
            measurements = emptyMap()
            failedMeasurementEvidence = emptyMap()
            automaticRefreshPending = false
            cancelMeasurementExpiryLocked()
            // Reselecting the current engine while it is not live-available fails instead of
            // transitioning.
            if (engine === selectedEngine && !isLiveAvailable(engine)) {
                setDiagnosticLocked("HYBRID_ADD_ON_UNAVAILABLE")
                return@withLock TransitionPreparation.Immediate(failure("HYBRID_ADD_ON_UNAVAILABLE"))
            }
            prepareTransitionLocked(
                target = engine,
                allowUnavailableRf = false,
                requireFreshMeasurement = false,
                authorizationContextId = authorization.authorizationContextId,
            )
        }
        val result = executeTransition(preparation)
        // Only a reselection of the engine that was already selected is re-authorized after the
        // transition. A switch to a different engine returns its result here.
        if (!result.isSuccess || reselection == null) return result
        // Re-check authorization against the selection that is active after the transition.
        val after = mutex.withLock { AuthorizationContextSelection(selectedEngine, selectionEpoch, selectedAuthorizationContextId) }
        val activeAuthorization = authorize(engine, TransportAuthorizationOperation.SELECT, after.authorizationContextId)
        // If another selection replaced this engine in the meantime, the successful result stands
        // and no denial is recorded.
        if (activeAuthorization.authorized || after.engine !== engine) return result
        mutex.withLock {
            setDiagnosticLocked(activeAuthorization.code)
            requestAuthorizationRecheckLocked()
        }
        return authorizationFailure(activeAuthorization)
    }

    suspend fun enableAutomaticMode(): Result<Unit> {
        mutex.withLock {
            // An ensureOpen code takes precedence over the gate. A non-null result from this block
            // means failure.
            ensureOpen() ?: if (currentGate().state != HybridAutomaticGateState.READY) {
                val code = currentGate().code
                setDiagnosticLocked(code)
                code
            } else {
                mode = HybridSelectionMode.AUTOMATIC
                setDiagnosticLocked(null)
                rescheduleMeasurementExpiryLocked(clock.instant())
                null
            }
        }?.let { code -> return failure(code) }
        // The refresh runs after the mutex is released.
        return refreshAutomaticSelection()
    }
}
