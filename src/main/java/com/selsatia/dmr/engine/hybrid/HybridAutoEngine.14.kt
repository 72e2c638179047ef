package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import java.time.Clock
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HybridAutoEngine(
    private val cj1Rf: CommunicationEngine,
    initialMode: HybridSelectionMode = HybridSelectionMode.AUTOMATIC,
    private val clock: Clock = Clock.systemUTC(),
) : CommunicationEngine, AutoCloseable {
    private var activeTransition: Transition? = null
    private var automaticRefreshPending: Boolean = false
    private var faultTeardownEngine: CommunicationEngine? = null
    private var operationInFlight: Boolean = false
    private var pendingPtt: PttAttempt? = null
    private var pttOwner: PttOwner? = null
    private var releaseInFlight: Boolean = false
    private var selectedAuthorizationContextId: String? = null
    private var selectedChannelId: String? = null
    private var selectionEpoch: Long = 0L
    private val mutex = Mutex()
    private val closed = AtomicBoolean(false)
    @Volatile
    private var selectedEngine: CommunicationEngine = cj1Rf
    private var mode: HybridSelectionMode = initialMode
    private var lastDiagnosticCode: String? = null

    // Locks automatic selection to RF and switches to the RF engine; the diagnostic is recorded afterwards.
    private suspend fun failSafeToRfAfterQualityFailure(diagnosticCode: String) {
        // The transition is only prepared under the mutex; executeTransition runs after the lock
        // is released.
        val preparation = mutex.withLock {
            if (closed.get() || mode != HybridSelectionMode.AUTOMATIC) {
                return@withLock TransitionPreparation.Immediate(failure(diagnosticCode))
            }
            // RF_LOCKED is set even when the switch is refused as busy, so no automatic refresh is
            // queued for a retry.
            mode = HybridSelectionMode.RF_LOCKED
            automaticRefreshPending = false
            cancelMeasurementExpiryLocked()
            if (selectedEngine === cj1Rf) {
                publishSelectedLocked()
                return@withLock TransitionPreparation.Immediate(
                    failure(diagnosticCode)
                )
            }
            // Unavailable RF is accepted and no fresh measurement is needed, so the fail-safe
            // target is never rejected for quality reasons.
            prepareTransitionLocked(
                target = cj1Rf,
                allowUnavailableRf = true,
                requireFreshMeasurement = false,
            )
        }
        executeTransition(preparation)
        // Written after the transition, so it replaces any busy or in-progress code that
        // preparation recorded.
        mutex.withLock { setDiagnosticLocked(diagnosticCode) }
    }

    private fun prepareTransitionLocked(
        target: CommunicationEngine,
        allowUnavailableRf: Boolean,
        requireFreshMeasurement: Boolean,
        authorizationContextId: String? = null,
    ): TransitionPreparation {
        // Reselecting the current engine succeeds without a new epoch; returning to RF drops the
        // authorization context.
        if (target === selectedEngine) {
            if (target === cj1Rf) selectedAuthorizationContextId = null
            publishSelectedLocked()
            return TransitionPreparation.Immediate(Result.success(Unit))
        }
        if (activeTransition != null) {
            if (mode == HybridSelectionMode.AUTOMATIC) automaticRefreshPending = true
            setDiagnosticLocked("HYBRID_SWITCH_IN_PROGRESS")
            return TransitionPreparation.Immediate(failure("HYBRID_SWITCH_IN_PROGRESS"))
        }
        // Any in-flight operation, release or PTT, a pending fault teardown, or an unsafe state on
        // either engine blocks switching.
        if (
            operationInFlight ||
            releaseInFlight ||
            pendingPtt != null ||
            pttOwner != null ||
            faultTeardownEngine != null ||
            !safeSwitchBoundary(selectedEngine.state.value) ||
            !safeCandidateBoundary(target.state.value)
        ) {
            if (mode == HybridSelectionMode.AUTOMATIC) automaticRefreshPending = true
            val code = if (faultTeardownEngine != null) {
                "HYBRID_FAULT_TEARDOWN_REQUIRED"
            } else {
                "HYBRID_SWITCH_BUSY"
            }
            setDiagnosticLocked(code)
            // Non-null, because it was set on the previous line.
            return TransitionPreparation.Immediate(failure(lastDiagnosticCode!!))
        }
        if (requireFreshMeasurement && !allowUnavailableRf && target !== cj1Rf) {
            val transport = target.transport
            if (
                freshMeasurement(
                    transport = transport,
                    now = clock.instant(),
                ) == null
            ) {
                setDiagnosticLocked("HYBRID_FRESH_MEASUREMENT_REQUIRED")
                return TransitionPreparation.Immediate(
                    failure("HYBRID_FRESH_MEASUREMENT_REQUIRED")
                )
            }
        }
        val epoch = ++selectionEpoch
        val transition = Transition(
            epoch,
            selectedEngine,
            target,
            selectedChannelId,
            allowUnavailableRf,
            authorizationContextId,
        )
        // Set before returning, so later callers get HYBRID_SWITCH_IN_PROGRESS until this
        // transition clears it.
        activeTransition = transition
        updateCoordinatorLockLocked()
        return TransitionPreparation.Start(transition)
    }

}
