package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.PttInputSource
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HybridAutoEngine(
    private val rfEngine: CommunicationEngine
) : CommunicationEngine, AutoCloseable {
    private var activeAuthorizationRevocation: AuthorizationRevocationReservation? = null
    private var activeDisconnectOperationId: Long? = null
    private var activeTransition: Transition? = null
    private var authorizationRecheckPending = false
    private var automaticRefreshPending = false
    private var operationInFlight = false
    private var pendingPtt: PttAttempt? = null
    private var pttOwner: PttOwner? = null
    private var releaseInFlight = false
    private var selectedAuthorizationContextId: String? = null
    private var selectionEpoch = 0L
    val mutex = Mutex()

    @Volatile
    var selectedEngine: CommunicationEngine = rfEngine
    private var mode: HybridSelectionMode = HybridSelectionMode.RF_LOCKED
    private var measurements: Map<CommunicationTransport, HybridTransportMeasurement> = emptyMap()
    private var failedMeasurementEvidence: Map<CommunicationTransport, String> = emptyMap()

    suspend fun quiesceForLocalDataDeletion(): Result<Unit> {
        val preparation = mutex.withLock {
            ensureOpen()?.let { return@withLock DeletionQuiescePreparation.Failure(it) }
            selectionEpoch += 1L
            mode = HybridSelectionMode.RF_LOCKED
            measurements = emptyMap()
            failedMeasurementEvidence = emptyMap()
            automaticRefreshPending = false
            cancelMeasurementExpiryLocked()
            // The cancelled transition is still handed on, even when it never started executing.
            val transition = activeTransition?.also { it.cancelled = true }
            // A transition that never started executing is completed here, so the await after the
            // lock returns at once; a started one is left to complete itself.
            if (transition != null && !transition.executionStarted.get()) {
                activeTransition = null
                transition.completion.complete(Unit)
            }
            pendingPtt?.setCancelled(true)
            invalidateFencedOperationLocked()
            operationInFlight = false
            authorizationRecheckPending = false
            activeDisconnectOperationId = null
            activeAuthorizationRevocation = null
            releaseInFlight = false
            // Releases are collected under the lock and run after it is released. A source that is
            // both owned and pending is released once, and engines keep their insertion order.
            val releases = LinkedHashMap<CommunicationEngine, MutableSet<PttInputSource>>()
            pttOwner?.let { owner ->
                releases.getOrPut(owner.engine) { LinkedHashSet() }.addAll(owner.sources)
            }
            pendingPtt?.let { attempt ->
                releases.getOrPut(attempt.engine) { LinkedHashSet() }.add(attempt.source)
            }
            // Cleared only after both the owner and the pending attempt have been copied into the
            // releases.
            pendingPtt = null
            pttOwner = null
            selectedEngine = rfEngine
            selectedAuthorizationContextId = null
            setDiagnosticLocked(null)
            updateCoordinatorLockLocked()
            DeletionQuiescePreparation.Ready(
                releases = releases.mapValues { (_, sources) -> sources.toSet() },
                transition = transition
            )
        }
        if (preparation is DeletionQuiescePreparation.Failure) return failure(preparation.code)
        val ready = preparation as DeletionQuiescePreparation.Ready
        var failure: Throwable? = null
        // Every source is released; an engine is disconnected after each failed release.
        ready.releases.forEach { (engine, sources) ->
            sources.forEach { source ->
                val release = runCatching { engine.releasePtt(source).getOrThrow() }
                if (release.isFailure) {
                    val disconnect = runCatching { engine.disconnect().getOrThrow() }
                    // Only the first failure is kept. A failed release whose disconnect then
                    // succeeds is not reported.
                    if (disconnect.isFailure && failure == null) {
                        failure = disconnect.exceptionOrNull() ?: release.exceptionOrNull()
                    }
                }
            }
        }
        ready.transition?.let { transition ->
            runCatching { transition.target.disconnect() }
            transition.completion.await()
        }
        val quiescent = mutex.withLock {
            // The identity check leaves in place a transition that replaced this one while the
            // lock was free.
            if (ready.transition != null && activeTransition === ready.transition) activeTransition = null
            val idle = activeTransition == null && pendingPtt == null && pttOwner == null &&
                !operationInFlight && !releaseInFlight
            // Work started between the two locked sections leaves the engine busy, and that also
            // counts as failure.
            if (!idle && failure == null) {
                failure = HybridEngineException("HYBRID_DELETION_QUIESCE_FAILED")
            }
            updateCoordinatorLockLocked()
            idle
        }
        return if (failure == null && quiescent) {
            Result.success(Unit)
        } else {
            failure(
                code = "HYBRID_DELETION_QUIESCE_FAILED",
                cause = failure
            )
        }
    }
}
