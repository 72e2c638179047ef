package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.TransportAuthorizationDecision
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HybridAutoEngine() : CommunicationEngine, AutoCloseable {
    private val mutex = Mutex()
    private var activeTransition: Transition? = null
    private var faultTeardownEngine: CommunicationEngine? = null
    private var operationInFlight = false
    private var pendingPtt: PttAttempt? = null
    private var selectedAuthorizationContextId: String? = null
    private var selectionEpoch: Long = 0L
    private val closed = AtomicBoolean(false)

    @Volatile
    private var selectedEngine: CommunicationEngine? = null

    private suspend fun acceptPttAuthorizationIfCurrent(attempt: PttAttempt, decision: TransportAuthorizationDecision): Boolean {
        var accepted = false
        mutex.withLock {
            if (pendingPtt !== attempt || attempt.cancelled || selectionEpoch != attempt.token ||
                selectedEngine !== attempt.engine ||
                selectedAuthorizationContextId != attempt.authorizationContextId ||
                activeTransition != null || faultTeardownEngine != null
            ) {
                // The slot is cleared only if this attempt still holds it, so a newer attempt is
                // not dropped.
                if (pendingPtt === attempt) {
                    pendingPtt = null
                }
                setDiagnosticLocked("HYBRID_PTT_REQUEST_STALE")
                updateCoordinatorLockLocked()
                return@withLock
            }
            if (!decision.authorized) {
                // A denial cancels the attempt, so any later check on it sees it as stale.
                attempt.cancelled = true
                pendingPtt = null
                setDiagnosticLocked(decision.code)
                updateCoordinatorLockLocked()
                return@withLock
            }
            accepted = true
        }
        return accepted
    }

    private suspend fun cancelPttAttemptIfOwned(attempt: PttAttempt, releaseForwarded: Boolean) {
        val owned = mutex.withLock {
            if (pendingPtt !== attempt) return@withLock false
            // Marking the attempt cancelled under the lock makes a concurrent
            // acceptPttAuthorizationIfCurrent reject it even before pendingPtt is cleared.
            attempt.cancelled = true
            true
        }
        if (!owned) return
        // Both a failed result and a thrown exception count as a release failure.
        val releaseFailure = if (releaseForwarded) {
            runCatching { attempt.engine.releasePtt(attempt.source).getOrThrow() }.exceptionOrNull()
        } else {
            null
        }
        // Ownership is checked again because the lock was released during the release call, so
        // another path may have replaced or cleared pendingPtt in the meantime.
        mutex.withLock {
            if (pendingPtt !== attempt) return@withLock
            pendingPtt = null
            if (releaseFailure != null) {
                faultTeardownEngine = attempt.engine
                setDiagnosticLocked("HYBRID_PTT_RELEASE_FAILED")
            } else {
                setDiagnosticLocked("HYBRID_PTT_REQUEST_STALE")
            }
            updateCoordinatorLockLocked()
            publishSelectedLocked()
        }
    }

    private suspend fun cancelTransitionIfOwned(
        transition: Transition,
        targetWasConnected: Boolean,
        committed: Boolean,
    ) {
        val current = mutex.withLock { activeTransition === transition }
        if (!current) return
        // After a commit the previous engine is torn down. Before a commit, only a target that
        // already connected needs disconnecting; otherwise nothing is.
        val cleanupTarget = when {
            committed -> transition.previous
            targetWasConnected -> transition.target
            else -> null
        }
        val disconnectFailure = cleanupTarget?.let { engine ->
            runCatching { engine.disconnect().getOrThrow() }.exceptionOrNull()
        }
        // This is re-checked after the unlocked disconnect. A failed teardown records the engine
        // in faultTeardownEngine, which makes PTT authorization be rejected as stale.
        mutex.withLock {
            if (activeTransition !== transition) return@withLock
            activeTransition = null
            if (disconnectFailure != null && cleanupTarget != null) {
                faultTeardownEngine = cleanupTarget
                setDiagnosticLocked("HYBRID_SWITCH_TEARDOWN_FAILED")
            } else {
                setDiagnosticLocked("HYBRID_SWITCH_STALE")
            }
            updateCoordinatorLockLocked()
            publishSelectedLocked()
        }
    }

    private suspend fun finishFencedOperation(
        preparation: EnginePreparation.Ready,
        outcome: Result<Unit>,
        onValidSuccess: () -> Unit = {},
    ): Result<Unit> = mutex.withLock {
        val owned = fencedOperationOwnedLocked(preparation)
        val valid = owned && !closed.get() &&
            selectedEngine === preparation.engine &&
            selectionEpoch == preparation.token &&
            selectedAuthorizationContextId == preparation.authorizationContextId
        // Ownership alone frees the in-flight slot, even when the selection changed and the
        // outcome is reported as stale.
        if (owned) {
            invalidateFencedOperationLocked()
            operationInFlight = false
            requestAuthorizationRecheckLocked()
        }
        val result = if (!valid) failure("HYBRID_SWITCH_STALE") else outcome
        // This runs while the mutex is held, and only when the selection still matches the one the
        // operation was prepared for.
        if (valid && result.isSuccess) onValidSuccess()
        if (result.isFailure) setDiagnosticLocked(result.stableCode("HYBRID_SWITCH_STALE"))
        updateCoordinatorLockLocked()
        publishSelectedLocked()
        result
    }
}
