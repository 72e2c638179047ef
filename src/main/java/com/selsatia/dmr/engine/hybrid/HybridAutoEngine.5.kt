package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationTransport
import java.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HybridAutoEngine internal constructor(
    private val cj1Rf: CommunicationEngine,
    internal val clock: Clock
) : CommunicationEngine, AutoCloseable {

    internal val mutex = Mutex()

    private var mode: HybridSelectionMode = HybridSelectionMode.RF
    private var measurements: Map<CommunicationTransport, HybridTransportMeasurement> = emptyMap()
    private var failedMeasurementEvidence: Map<CommunicationTransport, String> = emptyMap()
    private var lastAcceptedSnapshotSequence: Long = 0
    private var qualitySourceFaulted = false
    private var selectionEpoch = 0L

    internal suspend fun submitQualitySnapshot(snapshot: HybridQualitySnapshot): Result<Unit> {
        val failureCode = mutex.withLock {
            val closedFailure = ensureOpen()
            closedFailure ?: run {
                // Advanced for every submission on an open engine, including rejected ones, before
                // validation runs.
                selectionEpoch += 1L
                val validationFailure = validateSnapshot(snapshot)
                if (validationFailure != null) {
                    qualitySourceFaulted = true
                    measurements = emptyMap()
                    setDiagnosticLocked(validationFailure)
                    validationFailure
                } else {
                    // If two measurements name the same transport, the later one wins.
                    measurements = snapshot.measurements.associateBy { it.transport }
                    lastAcceptedSnapshotSequence = snapshot.sequenceNumber
                    // A failure mark survives only while the new snapshot carries the same
                    // evidence id for that transport, so fresh evidence clears it.
                    failedMeasurementEvidence = failedMeasurementEvidence.filter { (transport, evidence) ->
                        measurements[transport]?.measurementEvidenceId == evidence
                    }
                    setDiagnosticLocked(null)
                    rescheduleMeasurementExpiryLocked(clock.instant())
                    null
                }
            }
        }
        // A closed engine or a rejected snapshot falls back to RF once the lock is released.
        if (failureCode != null) {
            failSafeToRfAfterQualityFailure(failureCode)
            return failure(failureCode)
        }

        return refreshAutomaticSelection()
    }

    suspend fun refreshAutomaticSelection(): Result<Unit> {
        val failedAddOns = mutableSetOf<CommunicationTransport>()
        var lastAddOnResult: Result<Unit>? = null
        var lastAddOnTarget: CommunicationEngine? = null
        var result: Result<Unit> = Result.success(Unit)

        // Add-on targets that fail with a retryable error are excluded and the next best target is tried.
        while (true) {
            // Reset each pass so an early return from the lock leaves it null and that preparation
            // is executed directly.
            lastAddOnTarget = null
            val preparation = mutex.withLock {
                ensureOpen()?.let { closedFailure ->
                    return@withLock TransitionPreparation.Immediate(failure(closedFailure))
                }
                if (mode != HybridSelectionMode.AUTOMATIC) {
                    return@withLock TransitionPreparation.Immediate(Result.success(Unit))
                }

                val gate = currentGate()
                if (gate.state != HybridAutomaticGateState.READY) {
                    setDiagnosticLocked(gate.code)
                    return@withLock TransitionPreparation.Immediate(failure(gate.code))
                }

                val now = clock.instant()
                rescheduleMeasurementExpiryLocked(now)
                val target = bestTargetLocked(now, failedAddOns)
                lastAddOnTarget = target
                prepareTransitionLocked(target, target == cj1Rf, target != cj1Rf)
            }

            val target = lastAddOnTarget ?: return executeTransition(preparation)
            result = executeTransition(preparation)
            if (result.isSuccess) {
                break
            }

            // Failures of the RF transition, and non-retryable add-on failures, are returned
            // without further fallback.
            if (target == cj1Rf || !isRetryableAddOnTransitionFailure(result)) {
                return result
            }
            // Excluded for the rest of this call; the evidence mark below persists until a
            // snapshot with different evidence arrives.
            failedAddOns += target.transport
            lastAddOnResult = result
            mutex.withLock {
                markCurrentMeasurementFailedLocked(target)
            }
        }

        val finalAddOnResult = lastAddOnResult
        // An add-on succeeded, or no add-on failed, so the transition result stands.
        if (lastAddOnTarget != cj1Rf || finalAddOnResult == null) {
            return result
        }

        val diagnostic = stableCode(
            finalAddOnResult,
            "HYBRID_ADD_ON_UNAVAILABLE"
        )
        // RF was reached after add-on failures, yet the last add-on failure is reported so callers
        // see why no add-on is active.
        mutex.withLock { setDiagnosticLocked(diagnostic) }
        return finalAddOnResult
    }

}
