package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.TransportAuthorizationOperation
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HybridAutoEngine internal constructor(
    private val rfEngine: CommunicationEngine,
    initialSelectionMode: HybridSelectionMode = HybridSelectionMode.AUTOMATIC,
    internalClock: Clock = Clock.systemUTC(),
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
) : CommunicationEngine, AutoCloseable {
    private val clock = internalClock
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val mutex = Mutex()
    private var activeTransition: Transition? = null
    // Engine whose disconnect failed during a switch.
    private var faultTeardownEngine: CommunicationEngine? = null
    @Volatile private var selectedEngine: CommunicationEngine = rfEngine
    private var selectionEpoch = 0L
    private var selectedAuthorizationContextId: String? = null
    private var mode = initialSelectionMode

    private var lastDiagnosticCode: String? = null
    private var failedMeasurementEvidence: Map<CommunicationTransport, String> = emptyMap()

    /**
     * Runs one prepared switch. Once the switch is committed, a failed disconnect of
     * the previous engine is reported as a teardown fault.
     */
    private suspend fun executeTransition(preparation: TransitionPreparation): Result<Unit> {
        if (preparation is TransitionPreparation.Immediate) return preparation.result
        val transition = (preparation as TransitionPreparation.Start).transition
        // Marked before the first suspension, so other code can tell that this switch has begun
        // running.
        transition.executionStarted.set(true)
        var targetWasConnected = false
        var transitionCommitted = false
        try {
            val connectAuthorization = authorize(
                transition.target,
                TransportAuthorizationOperation.CONNECT,
                transition.authorizationContextId,
            )
            // The authorization call suspends, so the switch may have been superseded meanwhile;
            // the target is not yet connected, so there is nothing to tear down.
            if (!transitionStillCurrent(transition)) return rejectStaleTransitionBeforeForwarding(transition, false)
            if (!connectAuthorization.authorized) {
                return abortTransition(
                    transition,
                    connectAuthorization.code,
                    TransportAuthorizationDeniedMarker(connectAuthorization.code),
                    false,
                )
            }
            // The context from the first grant is adopted, so every later check for this switch
            // uses the same context.
            if (transition.authorizationContextId == null) {
                transition.authorizationContextId = connectAuthorization.authorizationContextId
            }

            // Set before connect, so a cancellation during connect still tears down a partially
            // connected target.
            targetWasConnected = true
            transition.target.connect().onFailure { cause ->
                return abortTransition(transition, "HYBRID_SWITCH_CONNECT_FAILED", cause, true)
            }
            transition.channelId?.let { channelId ->
                val activeAuthorization = authorize(
                    transition.target,
                    TransportAuthorizationOperation.ACTIVE_OPERATION,
                    transition.authorizationContextId,
                )
                if (!transitionStillCurrent(transition)) return rejectStaleTransitionBeforeForwarding(transition, true)
                if (!activeAuthorization.authorized) {
                    return abortTransition(
                        transition,
                        activeAuthorization.code,
                        TransportAuthorizationDeniedMarker(activeAuthorization.code),
                        true,
                    )
                }
                transition.target.selectChannel(channelId).onFailure { cause ->
                    return abortTransition(transition, "HYBRID_SWITCH_CHANNEL_FAILED", cause, true)
                }
            }
            // Authorization is checked again after connect and channel selection, because either
            // step may have changed whether the target is allowed.
            val postSelectionAuthorization = authorize(
                transition.target,
                TransportAuthorizationOperation.CONNECT,
                transition.authorizationContextId,
            )
            if (!transitionStillCurrent(transition)) return rejectStaleTransitionBeforeForwarding(transition, true)
            if (!postSelectionAuthorization.authorized) {
                return abortTransition(
                    transition,
                    postSelectionAuthorization.code,
                    TransportAuthorizationDeniedMarker(postSelectionAuthorization.code),
                    true,
                )
            }
            // Revalidate the candidate and commit it as the selected engine in one locked step.
            val selected = mutex.withLock {
                // In automatic mode the target must still be the best pick at commit time; other
                // modes keep the caller's choice.
                val mutationCurrent = mode != HybridSelectionMode.AUTOMATIC ||
                    bestTargetLocked(clock.instant()) === transition.target
                // RF may be committed while unavailable only when the switch explicitly allows it;
                // any other target must be live.
                val candidateIsStillEligible = (transition.target === rfEngine && transition.allowUnavailableRf) ||
                    isLiveAvailable(transition.target)
                val active = activeTransition === transition && transition.cancelled.not()
                // The epoch token rejects a switch prepared before a newer selection, even if this
                // transition object is still active.
                if (active && selectionEpoch == transition.token && mutationCurrent &&
                    candidateIsStillEligible && safeCandidateBoundary(transition.target.state.value)
                ) {
                    selectedEngine = transition.target
                    selectedAuthorizationContextId = transition.authorizationContextId
                    failedMeasurementEvidence = failedMeasurementEvidence - transition.target.transport
                    publishSelectedLocked()
                    true
                } else {
                    setDiagnosticLocked(
                        if (candidateIsStillEligible) "HYBRID_SWITCH_STALE" else {
                            // Only an add-on target gets its measurement marked failed; RF is
                            // never marked here.
                            if (transition.target !== rfEngine) markCurrentMeasurementFailedLocked(transition.target)
                            "HYBRID_ADD_ON_UNAVAILABLE"
                        },
                    )
                    updateCoordinatorLockLocked()
                    false
                }
            }
            if (!selected) {
                // NonCancellable ensures the rejected target is always disconnected, even if the
                // caller was cancelled.
                val teardown = withContext(NonCancellable) { transition.target.disconnect() }
                var code = "HYBRID_SWITCH_STALE"
                mutex.withLock {
                    // A newer transition may already own this slot, so it is cleared only if it
                    // still holds this one.
                    if (activeTransition === transition) activeTransition = null
                    if (teardown.isFailure) {
                        faultTeardownEngine = transition.target
                        setDiagnosticLocked("HYBRID_SWITCH_TEARDOWN_FAILED")
                    }
                    // Reports the most specific diagnostic set above instead of the generic stale
                    // code.
                    lastDiagnosticCode?.let { code = it }
                    updateCoordinatorLockLocked()
                    publishSelectedLocked()
                }
                if (teardown.isFailure) {
                    return failure("HYBRID_SWITCH_TEARDOWN_FAILED", teardown.exceptionOrNull())
                }
                return failure(code)
            }
            // From here the new engine is committed, and cancellation cleanup must not roll the
            // selection back.
            transitionCommitted = true

            val previous = transition.previous
            val teardown = previous.disconnect()
            mutex.withLock {
                if (activeTransition === transition) activeTransition = null
                if (teardown.isFailure) {
                    // The new engine stays selected; the old engine is kept for fault cleanup.
                    faultTeardownEngine = transition.previous
                    setDiagnosticLocked("HYBRID_SWITCH_TEARDOWN_FAILED")
                } else {
                    setDiagnosticLocked(null)
                }
                updateCoordinatorLockLocked()
                publishSelectedLocked()
            }
            return teardown.fold(
                onSuccess = { Result.success(Unit) },
                onFailure = { cause -> failure("HYBRID_SWITCH_TEARDOWN_FAILED", cause) },
            )
        } catch (cause: CancellationException) {
            // Cleanup runs in NonCancellable so it can finish before the cancellation is rethrown.
            withContext(NonCancellable) { cancelTransitionIfOwned(transition, targetWasConnected, transitionCommitted) }
            throw cause
        } finally {
            // Completed on every exit path, including early returns and cancellation, so nothing
            // waiting on this transition hangs.
            transition.completion.complete(Unit)
        }
    }

}
