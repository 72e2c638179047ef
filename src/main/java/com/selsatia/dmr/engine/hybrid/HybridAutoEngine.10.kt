package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.EmergencyEvent
import com.selsatia.dmr.engine.api.PttInputSource
import com.selsatia.dmr.engine.api.SignalMetrics
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class HybridAutoEngine(
    private val primary: CommunicationEngine,
    private val fallback: CommunicationEngine,
    private val coordinator: EngineCoordinator,
    events: EngineEventPipeline? = null,
) : CommunicationEngine, AutoCloseable {
    private val mutex = Mutex()
    /**
     * The pipeline comes from the explicit argument, else from whichever engine is itself a
     * pipeline (primary first), else a new one.
     */
    private val eventPipeline = events ?: primary as? EngineEventPipeline ?: fallback as? EngineEventPipeline ?: EngineEventPipeline()
    override val signalMetrics: Flow<SignalMetrics> = eventPipeline.signalMetrics
    private var frozenNetworkEvidenceGeneration: Long = 0L
    private val candidateNetworkReadiness = mutableMapOf<CommunicationEngine, Boolean>()
    private var candidateOpenReports: MutableMap<CommunicationEngine, Result<Unit>>? = null
    @Volatile
    private var selectedEngine: CommunicationEngine = primary
    private var pttOwner: PttOwner? = null
    private var pendingPtt: PttAttempt? = null
    private var releaseInFlight = false
    private var faultTeardownEngine: CommunicationEngine? = null
    private var closed = false
    private val closeDone = CompletableDeferred<Unit>()
    private var closeAttempted = false
    private var selectionEpoch = 0L

    override suspend fun releasePtt(source: PttInputSource): Result<Unit> {
        val preparation = mutex.withLock {
            ensureOpen()?.let { return@withLock EnginePreparation.Failure(it) }
            // Only a pending attempt from this same source is flagged cancelled. Attempts from
            // other sources continue.
            pendingPtt
                ?.takeIf { it.source == source }
                ?.cancelled = true
            // Release on the engine that owns the PTT, else the one still starting it, else the selected one.
            val engine = pttOwner?.engine ?: pendingPtt?.engine ?: selectedEngine
            // Set before the engine call and cleared after it, so the coordinator lock covers the
            // whole release.
            releaseInFlight = true
            updateCoordinatorLockLocked()
            EnginePreparation.Ready(engine, selectionEpoch)
        }
        if (preparation is EnginePreparation.Failure) return failure(preparation.code)
        val ready = preparation as EnginePreparation.Ready
        // The engine call runs outside the mutex so other callers are not blocked while it
        // completes, and state may change in the meantime.
        val result = ready.engine.releasePtt(source)
        mutex.withLock {
            releaseInFlight = false
            if (result.isSuccess) {
                // A source is dropped only if the owner still uses the engine the release went to.
                // Ownership clears only when its last source is gone.
                pttOwner?.takeIf { it.engine === ready.engine }?.let { owner ->
                    owner.sources -= source
                    if (owner.sources.isEmpty()) {
                        pttOwner = null
                    }
                }
                setDiagnosticLocked(null)
            } else {
                // A failed release records its engine for fault teardown.
                faultTeardownEngine = ready.engine
                setDiagnosticLocked("HYBRID_PTT_RELEASE_FAILED")
            }
            updateCoordinatorLockLocked()
            publishSelectedLocked()
        }
        return result.fold(
            onSuccess = { Result.success(Unit) },
            onFailure = { failure("HYBRID_PTT_RELEASE_FAILED", it) },
        )
    }

    override suspend fun startScan(scanListId: String): Result<Unit> = runFencedOperation { engine -> engine.startScan(scanListId) }

    override suspend fun stopScan(): Result<Unit> = runFencedOperation { engine -> engine.stopScan() }

    override suspend fun sendEmergency(event: EmergencyEvent): Result<Unit> = runFencedOperation { engine -> engine.sendEmergency(event) }
}
