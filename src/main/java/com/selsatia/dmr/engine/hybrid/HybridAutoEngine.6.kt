package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file is an excerpt: part 7 of 23 of the HybridAutoEngine class. This part covers
// disconnecting the engine: the public disconnect entry point, the owned disconnect that runs
// under the mutex, and the building of the disconnect snapshot.
// Members used here, declared in other parts:
//   private suspend fun executeDisconnectSnapshot(snapshot: DisconnectSnapshot, i: Int, reservation: AuthorizationRevocationReservation?, function: (() -> Unit)?): Result<Unit>
//   private fun invalidateFencedOperationLocked()
//   private fun ensureOpen(): String?
//   private fun updateCoordinatorLockLocked()
class HybridAutoEngine(
    private val bleEngine: CommunicationEngine,
    private val cellularEngine: CommunicationEngine,
    private val networkMonitor: NetworkMonitor,
    private val pttSourceKeyer: PttSourceKeyer,
    private val getPreference: () -> EngineType,
    private val getNrSignal: () -> String? = { null },
    private val getBleRssi: () -> Int? = { null },
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val rolloutFlagEnabled: () -> Boolean = { true },
    private val transitionRiskFlags: () -> TransitionRiskFlags = { TransitionRiskFlags() },
    private val telemetry: (HybridTelemetryEvent) -> Unit = {},
    private val resourceReleaseFailureTelemetry: (String) -> Unit = {},
    externalScope: CoroutineScope? = null,
) : CommunicationEngine, AutoCloseable {

    private val scope = externalScope ?: CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var selectedEngine: CommunicationEngine = bleEngine

    private val mutex = Mutex()

    private var operationInFlight = false

    private var activeTransition: Transition? = null

    private var activeDisconnectOperationId: Long? = null

    private var activeAuthorizationRevocation: AuthorizationRevocationReservation? = null

    private var nextDisconnectOperationId = 0L

    private var selectionEpoch = 0L

    private var pttOwner: PttOwner? = null

    private var pendingPtt: PttAttempt? = null

    private var faultTeardownEngine: CommunicationEngine? = null

    // Runs without cancellation so that a started teardown always completes.
    override suspend fun disconnect(): Result<Unit> = withContext(NonCancellable) {
        disconnectOwned()
    }

    private suspend fun disconnectOwned(): Result<Unit> {
        // The snapshot is built under the lock, but the teardown at the end runs after the lock is
        // released, so other callers are not held up while engines disconnect.
        val snapshot = mutex.withLock {
            val openError = ensureOpen()
            when {
                openError != null -> DisconnectSnapshot.failure(openError)
                // Only one disconnect or authorization revocation may be active; a concurrent call
                // fails at once with HYBRID_OPERATION_IN_PROGRESS instead of waiting.
                activeDisconnectOperationId == null && activeAuthorizationRevocation == null ->
                    prepareDisconnectLocked()
                else -> DisconnectSnapshot.failure("HYBRID_OPERATION_IN_PROGRESS")
            }
        }
        if (snapshot.errorCode != null) {
            return failure(snapshot.errorCode)
        }
        return executeDisconnectSnapshot(snapshot)
    }

    // Starts a new disconnect operation, cancels pending work and collects every engine to tear down.
    private fun prepareDisconnectLocked(): DisconnectSnapshot {
        // The caller guarantees no disconnect is active; a violation throws IllegalStateException.
        check(activeDisconnectOperationId == null)
        // The counter starts at 0, so the first disconnect gets id 1.
        val operationId = nextDisconnectOperationId + 1L
        nextDisconnectOperationId = operationId
        activeDisconnectOperationId = operationId
        // Bumping the epoch marks every selection made before this disconnect as older.
        selectionEpoch += 1L
        activeTransition?.cancelled = true
        pendingPtt?.cancelled = true
        invalidateFencedOperationLocked()
        operationInFlight = true
        updateCoordinatorLockLocked()
        val owner = pttOwner
        val engines = buildList {
            owner?.engine?.let { add(it) }
            pendingPtt?.engine?.let { add(it) }
            faultTeardownEngine?.let { add(it) }
            activeTransition?.target?.let { add(it) }
            add(selectedEngine)
        }.distinct()
        // With no PTT owner, no sources are carried into the snapshot.
        return DisconnectSnapshot(engines, owner?.sources ?: emptySet(), operationId)
    }
}
