package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationTransport
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Hybrid engine that selects between the RF engine and the enabled add-on transports
 * (cellular and mesh) based on quality measurements.
 */
class HybridAutoEngine(
    private val rfEngine: CommunicationEngine,
    private val cellular: CommunicationEngine,
    private val mesh: CommunicationEngine,
    private val configuration: HybridAutomaticConfiguration?,
    private val configuredGate: HybridAutomaticGateStatus,
    internal val clock: Clock = Clock.systemUTC(),
    internal val mutex: Mutex = Mutex(),
    internal val closed: AtomicBoolean = AtomicBoolean(false),
) : CommunicationEngine, AutoCloseable {

    /**
     * Readable without the mutex. The fields below are changed only inside mutex.withLock or
     * Locked helpers.
     */
    @Volatile
    internal var selectedEngine: CommunicationEngine = rfEngine
    private var selectionEpoch = 0L
    private var activeTransition: Transition? = null
    private var faultTeardownEngine: CommunicationEngine? = null
    private var measurements: Map<CommunicationTransport, HybridTransportMeasurement> = emptyMap()
    private var failedMeasurementEvidence: Map<CommunicationTransport, String> = emptyMap()
    private var lastAcceptedSnapshotSequence: Long = 0
    /** Returns whether [transition] is still the active, uncancelled transition of the current selection epoch. */
    private suspend fun transitionStillCurrent(transition: Transition): Boolean = mutex.withLock {
        // A newer selection epoch, cancellation, replacement or close each make the transition
        // stale.
        !closed.get() && activeTransition === transition &&
            !transition.cancelled &&
            selectionEpoch == transition.token
    }

    /** Clears a stale [transition]; if its target had already connected, disconnects it before reporting the failure. */
    private suspend fun rejectStaleTransitionBeforeForwarding(
        transition: Transition,
        targetWasConnected: Boolean,
    ): Result<Unit> {
        // Ownership is decided under the lock. Only the still-owning caller whose target had
        // connected goes on to disconnect it; a non-owner changes no state.
        val canDisconnectTarget = mutex.withLock {
            val owned = activeTransition === transition
            if (owned && !targetWasConnected) {
                activeTransition = null
                setDiagnosticLocked("HYBRID_SWITCH_STALE")
                updateCoordinatorLockLocked()
                publishSelectedLocked()
            }
            owned && targetWasConnected
        }
        // If another path already replaced or cleared this transition, the target is left alone
        // and only the stale failure is returned.
        if (!canDisconnectTarget) return failure("HYBRID_SWITCH_STALE")

        // The disconnect runs under NonCancellable so a cancelled caller cannot leave an already
        // connected target running with no transition that owns it.
        val teardown = withContext(NonCancellable) { transition.target.disconnect() }
        mutex.withLock {
            if (activeTransition === transition) activeTransition = null
            if (teardown.isFailure) {
                faultTeardownEngine = transition.target
                setDiagnosticLocked("HYBRID_SWITCH_TEARDOWN_FAILED")
            } else {
                setDiagnosticLocked("HYBRID_SWITCH_STALE")
            }
            updateCoordinatorLockLocked()
            publishSelectedLocked()
        }
        return when {
            teardown.isFailure -> failure("HYBRID_SWITCH_TEARDOWN_FAILED", teardown.exceptionOrNull())
            else -> failure("HYBRID_SWITCH_STALE")
        }
    }

    /** Ends [transition] with [code], first disconnecting its target when [disconnectTarget] is set. */
    private suspend fun abortTransition(
        transition: Transition,
        code: String,
        cause: Throwable?,
        disconnectTarget: Boolean,
    ): Result<Unit> {
        // The disconnect suspends outside the mutex, so other locked callers are not held up
        // during teardown.
        val targetDisconnect =
            if (disconnectTarget) transition.target.disconnect() else Result.success(Unit)
        mutex.withLock {
            if (activeTransition === transition) activeTransition = null
            if (targetDisconnect.isFailure) {
                // A failed teardown records the engine as faulted and overrides the requested code
                // in the result.
                faultTeardownEngine = transition.target
                setDiagnosticLocked("HYBRID_SWITCH_TEARDOWN_FAILED")
            } else {
                if (
                    transition.target !== rfEngine &&
                    code in retryableAddOnFailureCodes
                ) {
                    // Marking the evidence failed keeps bestTargetLocked from picking this add-on
                    // again on the same measurement unless it becomes live. RF and non-retryable
                    // codes are never marked.
                    markCurrentMeasurementFailedLocked(transition.target)
                }
                setDiagnosticLocked(code)
            }
            updateCoordinatorLockLocked()
            publishSelectedLocked()
        }
        if (targetDisconnect.isFailure) {
            return failure("HYBRID_SWITCH_TEARDOWN_FAILED", targetDisconnect.exceptionOrNull())
        }
        return failure(code, cause)
    }

    private fun bestTargetLocked(
        now: Instant,
        excludedAddOns: Set<CommunicationTransport> = emptySet(),
    ): CommunicationEngine {
        // RF is preferred whenever it is live and at a safe boundary, whatever the add-on quality.
        if (isLiveAvailable(rfEngine) && safeCandidateBoundary(rfEngine.state.value)) {
            return rfEngine
        }
        // If no add-on qualifies, selection falls back to rfEngine.
        return listOf(cellular, mesh)
            .asSequence()
            .filter { it.transport in (configuration?.enabledAddOnTransports ?: emptySet()) }
            .filter { it.transport !in excludedAddOns }
            .filter { safeCandidateBoundary(it.state.value) }
            .mapNotNull { engine ->
                val measurement = freshMeasurement(engine.transport, now)
                // A non-live transport can be selected only as a fresh candidate, not after a
                // failed active transition has been marked as that exact measurement's result.
                if (
                    measurement == null ||
                    (measurement.measurementEvidenceId ==
                        failedMeasurementEvidence[engine.transport] &&
                        !isLiveAvailable(engine))
                ) {
                    null
                } else {
                    engine to measurement
                }
            }
            // The currently selected add-on stays a candidate only while it is live.
            .filter { (engine, _) -> engine !== selectedEngine || isLiveAvailable(engine) }
            .sortedWith(
                compareByDescending<Pair<CommunicationEngine, HybridTransportMeasurement>> {
                    // Highest quality wins, and ties go to the lower transport ordering. For
                    // example, cellular 80 and mesh 80 resolve by transport order alone.
                    it.second.qualityPercent
                }.thenBy { it.first.transport },
            )
            .map { it.first }
            .firstOrNull()
            ?: rfEngine
    }

    /** Returns a measurement only when its complete bounded freshness interval is still valid. */
    private fun freshMeasurement(
        transport: CommunicationTransport,
        now: Instant,
    ): HybridTransportMeasurement? {
        // Without a configuration no measurement is ever fresh, so only RF can be chosen.
        val configuredAge = configuration?.maximumMeasurementAge ?: return null
        val measurement = measurements[transport] ?: return null
        // This rejects a blank evidence id, a measurement from the future, one whose validUntil is
        // at or before now, and an inverted interval.
        if (
            measurement.measurementEvidenceId.isBlank() ||
            measurement.measuredAt.isAfter(now) ||
            !measurement.validUntil.isAfter(now) ||
            measurement.validUntil.isBefore(measurement.measuredAt)
        ) {
            return null
        }
        val age = Duration.between(measurement.measuredAt, now)
        // For example, with a 30 s maximum, measuredAt 10:00:00 is fresh at 10:00:30 and rejected
        // at 10:00:31.
        return measurement.takeIf { !age.isNegative && age <= configuredAge }
    }

    /**
     * Returns null for an acceptable snapshot, otherwise the rejection code. Every listed
     * measurement must belong to an enabled add-on, and each transport may appear only once.
     */
    private fun validateSnapshot(snapshot: HybridQualitySnapshot): String? {
        val currentConfiguration = configuration ?: return "HYBRID_AUTOMATIC_NOT_CONFIGURED"
        // A gate that is not READY reports its own code rather than a snapshot code.
        if (configuredGate.state != HybridAutomaticGateState.READY) return configuredGate.code
        if (snapshot.sourceId != currentConfiguration.qualitySourceId) {
            return "HYBRID_QUALITY_SOURCE_MISMATCH"
        }
        if (
            snapshot.snapshotId.isBlank() ||
            snapshot.sequenceNumber < 1L ||
            snapshot.producedAt.isAfter(clock.instant())
        ) {
            return "HYBRID_QUALITY_SNAPSHOT_INVALID"
        }
        // Sequences must strictly increase, so an equal number counts as a replay. Because the
        // counter starts at 0 and valid sequences start at 1, the first snapshot is always
        // accepted here.
        if (snapshot.sequenceNumber <= lastAcceptedSnapshotSequence) {
            return "HYBRID_QUALITY_SNAPSHOT_REPLAYED"
        }
        val enabled = currentConfiguration.enabledAddOnTransports
        val listedTransports =
            snapshot.measurements.map { it.transport }
        // Comparing the distinct size with the full size rejects a transport that is listed twice.
        // The snapshot itself must also be no older than the maximum measurement age.
        val snapshotIsExact =
            listedTransports.distinct().size == snapshot.measurements.size &&
                clock.instant()
                    .let { observedAt ->
                        Duration.between(snapshot.producedAt, observedAt) <=
                            currentConfiguration.maximumMeasurementAge &&
                            snapshot.measurements.all { measurement ->
                                measurement.transport in enabled &&
                                    measurement.qualityPercent in 0..100 &&
                                    measurement.measurementEvidenceId.isNotBlank() &&
                                    measurement.validUntil.isAfter(
                                        measurement.measuredAt,
                                    ) &&
                                    !measurement.measuredAt.isAfter(snapshot.producedAt) &&
                                    measurement.validUntil.isAfter(observedAt) &&
                                    Duration.between(
                                        measurement.measuredAt,
                                        observedAt,
                                    ) <= currentConfiguration.maximumMeasurementAge
                            }
                    }
        if (!snapshotIsExact) {
            return "HYBRID_QUALITY_SNAPSHOT_INVALID"
        }
        return null
    }

}
