package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HybridAutoEngine : CommunicationEngine, AutoCloseable {
    private val mutex = Mutex()
    @Volatile
    private var selectedEngine: CommunicationEngine? = null
    private var activeTransition: Transition? = null
    private var activeDisconnectOperationId: Long? = null
    private var operationInFlight = false
    private var activeAuthorizationRevocation: AuthorizationRevocationReservation? = null

    /** Generation counter; bumped when a disconnect operation completes. */
    private var fencedOperationGeneration = 0L
    /** Engine that still needs teardown after a failed disconnect. */
    private var faultTeardownEngine: CommunicationEngine? = null

    private var pendingPtt: PttAttempt? = null
    private var pttOwner: PttOwner? = null

    private var authorizationRecheckPending = false

    private suspend fun executeDisconnectSnapshot(
        snapshot: DisconnectSnapshot,
        attempts: Int = 1,
        reservation: AuthorizationRevocationReservation? = null,
        terminal: () -> Unit = {}
    ): Result<Unit> {
        require(attempts >= 1)
        val engine = snapshot.engines.firstOrNull()
        var teardownError: Throwable? = null
        for (attempt in 1..attempts) {
            var lastError: Throwable? = null
            // PTT is released only through the first engine, before any disconnect.
            if (engine != null && snapshot.ownerSources.isNotEmpty()) {
                snapshot.ownerSources.forEach { sourceId ->
                    runCatching { engine.releasePtt(sourceId).getOrThrow() }.onFailure { if (lastError == null) lastError = it }
                }
            }
            snapshot.engines.forEach { target ->
                runCatching { target.disconnect().getOrThrow() }.onFailure { if (lastError == null) lastError = it }
            }
            // Only the final attempt's first error survives.
            teardownError = lastError
            // Retry until an attempt finishes without error or the attempts run out.
            if (lastError == null || attempt == attempts) break
        }
        // Teardown runs without the mutex; results commit only if this snapshot is still the
        // active disconnect, else HYBRID_SWITCH_STALE with no state change.
        val verdict = mutex.withLock {
            if (activeDisconnectOperationId != snapshot.operationId) {
                return@withLock false
            }
            if (reservation != null) {
                val active = activeAuthorizationRevocation
                // The reservation must match by id and by engine identity, not equality.
                if (active == null || active.id != reservation.id || active.engine !== reservation.engine) return@withLock false
            }
            if (teardownError == null) {
                pendingPtt = null; pttOwner = null; faultTeardownEngine = null
                activeTransition = null; setDiagnosticLocked(null)
            } else {
                // Teardown failed: remember the engine that still needs teardown.
                faultTeardownEngine = engine ?: selectedEngine
                setDiagnosticLocked("HYBRID_FAULT_TEARDOWN_REQUIRED")
            }
            // Runs under the lock, and only on a non-stale commit.
            terminal()
            activeDisconnectOperationId = null
            if (reservation != null) activeAuthorizationRevocation = null
            operationInFlight = false
            // Bumped on failed teardown as well as on success.
            fencedOperationGeneration += 1
            authorizationRecheckPending = false
            updateCoordinatorLockLocked()
            publishSelectedLocked()
            requestAuthorizationRecheckLocked()
            true
        }
        if (!verdict) return failure("HYBRID_SWITCH_STALE")
        teardownError?.let { return failure("HYBRID_SWITCH_TEARDOWN_FAILED", it) }
        return Result.success(Unit)
    }
}
