package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.TransportAuthorizationDecision
import com.selsatia.dmr.engine.api.TransportAuthorizationGate
import com.selsatia.dmr.engine.api.TransportAuthorizationOperation
import com.selsatia.dmr.engine.api.TransportAuthorizationRequest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Communication engine that switches between an RF engine and a mesh engine, falling back to RF
 * when the mesh path fails.
 */
class HybridAutoEngine(
    private val cj1Rf: CommunicationEngine,
    private val mesh: CommunicationEngine,
    private val authorizationGate: TransportAuthorizationGate,
) : CommunicationEngine, AutoCloseable {
    private val mutex = Mutex()
    private val closed = AtomicBoolean(false)

    /**
     * Volatile so that reads outside the mutex see the latest selection.
     */
    @Volatile
    private var selectedEngine: CommunicationEngine = cj1Rf
    private var mode: HybridSelectionMode = HybridSelectionMode.AUTOMATIC
    private var measurements: Map<CommunicationTransport, HybridTransportMeasurement> = emptyMap()
    private var failedMeasurementEvidence: Map<CommunicationTransport, String> = emptyMap()
    private var pendingPtt: PttAttempt? = null
    private var pttOwner: PttOwner? = null
    private var selectedAuthorizationContextId: String? = null
    private var activeTransition: Transition? = null
    private var activeDisconnectOperationId: Long? = null
    private var operationInFlight = false
    private var releaseInFlight = false
    private var qualitySourceFaulted = false
    private var automaticRefreshPending = false
    private var authorizationMonitorUnavailable = false
    private var faultTeardownEngine: CommunicationEngine? = null
    private var selectionEpoch: Long = 0L

    private suspend fun disconnectSelectedAddOnAfterAuthorizationFailureOwned(
        errorCode: String,
        expectedUnauthorizedTransport: CommunicationTransport? = null,
        expectedSelectionEpoch: Long? = null,
        expectedAuthorizationSelection: AuthorizationSelection? = null,
    ): Result<Unit> {
        // Error codes must be 1 to 96 characters of A-Z, 0-9 or underscore; anything else throws
        // IllegalArgumentException before the lock is taken.
        require(errorCode.matches(Regex("[A-Z0-9_]{1,96}")))
        var target: CommunicationEngine? = null
        var reservation: AuthorizationRevocationReservation? = null
        var snapshot: DisconnectSnapshot? = null
        val shouldDisconnect = mutex.withLock {
            ensureOpen()?.let { return failure(it) }
            if (expectedAuthorizationSelection != null &&
                !authorizationSelectionStillCurrentLocked(expectedAuthorizationSelection)
            ) return failure("HYBRID_AUTHORIZATION_MONITOR_SNAPSHOT_STALE")
            // If the selection has already moved off the unauthorized transport, the call succeeds
            // without disconnecting.
            if (expectedUnauthorizedTransport != null &&
                selectedEngine.transport != expectedUnauthorizedTransport
            ) return@withLock false
            // A newer selection epoch supersedes this attempt.
            if (expectedSelectionEpoch != null && selectionEpoch != expectedSelectionEpoch) {
                return@withLock false
            }
            // While other authorization activity runs, only record the code and ask for a recheck.
            if (authorizationActivityInFlightLocked()) {
                setDiagnosticLocked(errorCode)
                requestAuthorizationRecheckLocked()
                return failure("HYBRID_OPERATION_IN_PROGRESS")
            }
            // With RF selected there is no add-on to disconnect, and the call still reports
            // success.
            if (selectedEngine === cj1Rf) return@withLock false
            target = selectedEngine
            mode = HybridSelectionMode.MANUAL
            measurements = emptyMap()
            failedMeasurementEvidence = emptyMap()
            automaticRefreshPending = false
            cancelMeasurementExpiryLocked()
            setDiagnosticLocked(errorCode)
            // If the add-on is already disconnected and no PTT, transition, teardown or operation
            // still refers to it, selection is cleared in place without running a disconnect.
            if (selectedEngine.state.value.connection == CommunicationConnectionState.DISCONNECTED &&
                pendingPtt?.engine !== selectedEngine && pttOwner?.engine !== selectedEngine &&
                activeTransition?.target !== selectedEngine &&
                faultTeardownEngine !== selectedEngine &&
                !operationInFlight && !releaseInFlight
            ) {
                // The epoch only moves when an authorization context is dropped, so work tied to
                // that context is superseded.
                if (selectedAuthorizationContextId != null) selectionEpoch += 1L
                selectedAuthorizationContextId = null
                updateCoordinatorLockLocked()
                publishSelectedLocked()
                return@withLock false
            }
            activeDisconnectOperationId?.let { return failure("HYBRID_OPERATION_IN_PROGRESS") }
            // A null reservation means another revocation already holds it.
            reservation = reserveAuthorizationRevocationLocked(checkNotNull(target))
                ?: return failure("HYBRID_OPERATION_IN_PROGRESS")
            snapshot = prepareDisconnectLocked()
            true
        }
        if (!shouldDisconnect) return Result.success(Unit)
        val disconnectSnapshot = checkNotNull(snapshot)
        val revocationReservation = checkNotNull(reservation)
        return executeDisconnectSnapshot(
            disconnectSnapshot, 2, revocationReservation,
        ) {
            // The selection may change while the disconnect runs, so the manual mode and
            // diagnostic are reapplied only if the target is still selected.
            if (selectedEngine === target) {
                selectedAuthorizationContextId = null
                mode = HybridSelectionMode.MANUAL
                setDiagnosticLocked(errorCode)
            }
        }
    }

    private suspend fun authorize(
        engine: CommunicationEngine,
        operation: TransportAuthorizationOperation,
        expectedAuthorizationContextId: String? = null,
    ): TransportAuthorizationDecision {
        // Mesh authorization is refused while the authorization monitor is unavailable.
        if (engine === mesh) {
            // Only the flag read is locked; the gate is evaluated outside the mutex.
            val monitorFailed = mutex.withLock { authorizationMonitorUnavailable }
            if (monitorFailed) return TransportAuthorizationDecision.deny(
                "TRANSPORT_AUTHORIZATION_MONITOR_FAILED",
            )
        }
        val decision = runCatching {
            authorizationGate.evaluate(
                TransportAuthorizationRequest(
                    engine.transport, operation, expectedAuthorizationContextId,
                ),
            )
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            TransportAuthorizationDecision.deny("TRANSPORT_AUTHORIZATION_GATE_FAILED")
        }
        // An authorized mesh decision must carry a context id, and a supplied expected id must
        // match the decision's id exactly.
        return if (decision.authorized && engine === mesh && decision.authorizationContextId == null) {
            TransportAuthorizationDecision.deny("TRANSPORT_AUTHORIZATION_CONTEXT_CHANGED")
        } else if (decision.authorized && expectedAuthorizationContextId != null &&
            decision.authorizationContextId != expectedAuthorizationContextId
        ) {
            TransportAuthorizationDecision.deny("TRANSPORT_AUTHORIZATION_CONTEXT_CHANGED")
        } else {
            decision
        }
    }

    private suspend fun qualitySourceFailed() {
        mutex.withLock {
            // After close, a quality failure changes no state and never triggers the RF fallback.
            if (closed.get()) return
            qualitySourceFaulted = true
            measurements = emptyMap()
            // Bumping the epoch makes work that captured the old epoch, such as a disconnect
            // passing expectedSelectionEpoch, give up.
            selectionEpoch += 1L
            setDiagnosticLocked("HYBRID_QUALITY_SOURCE_FAILED")
        }
        // Runs after the mutex is released, because the kotlinx Mutex is not reentrant and the
        // fallback may need to lock it again.
        failSafeToRfAfterQualityFailure("HYBRID_QUALITY_SOURCE_FAILED")
    }
}
