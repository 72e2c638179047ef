package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationTransport
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HybridAutoEngine(
    private val cj1Rf: CommunicationEngine,
    private val engines: List<CommunicationEngine>,
) : CommunicationEngine, AutoCloseable {
    private var activeTransition: Transition? = null
    private var automaticRefreshPending: Boolean = false
    private var faultTeardownEngine: CommunicationEngine? = null
    private var operationInFlight: Boolean = false
    private var pendingPtt: PttAttempt? = null
    private var pttOwner: PttOwner? = null
    private var releaseInFlight: Boolean = false
    private var selectionEpoch: Long = 0L

    private val mutex = Mutex()

    @Volatile
    private var selectedEngine: CommunicationEngine = cj1Rf
    private lateinit var mode: HybridSelectionMode
    private var measurements: Map<CommunicationTransport, HybridTransportMeasurement> = emptyMap()
    private var failedMeasurementEvidence: Map<CommunicationTransport, String> = emptyMap()

    /**
     * Built under the mutex so all fields reflect one consistent moment. Throws
     * UninitializedPropertyAccessException if mode has not been assigned yet.
     */
    suspend fun localDataDeletionQuiescenceSnapshot(): HybridDeletionQuiescenceSnapshot =
        mutex.withLock {
            HybridDeletionQuiescenceSnapshot(
                mode = mode,
                selectedTransport = selectedEngine.transport,
                transitionInFlight = activeTransition != null,
                pttPreparationInFlight = pendingPtt != null,
                pttOwnerTransport = pttOwner?.engine?.transport,
                operationInFlight = operationInFlight,
                releaseInFlight = releaseInFlight,
                engineStates = engines.associate { engine -> engine.transport to engine.state.value },
            )
        }

    // A faulted engine is torn down first; selection is then pinned to the RF engine.
    suspend fun lockToCj1Rf(): Result<Unit> {
        // The mutex is released before disconnect runs. A failed teardown returns here with mode
        // and epoch unchanged.
        if (mutex.withLock { faultTeardownEngine } != null) {
            disconnect().onFailure { return Result.failure(it) }
        }
        val preparation = mutex.withLock {
            // A closed engine fails immediately, before the epoch or mode is touched.
            ensureOpen()?.let { reason ->
                return@withLock TransitionPreparation.Immediate(failure(reason))
            }
            // Incremented on every call, even when the mode is already RF_LOCKED.
            selectionEpoch += 1
            mode = HybridSelectionMode.RF_LOCKED
            measurements = emptyMap()
            failedMeasurementEvidence = emptyMap()
            automaticRefreshPending = false
            cancelMeasurementExpiryLocked()
            prepareTransitionLocked(
                target = cj1Rf,
                detectDtmfOnSuccess = true,
                clearSyntheticOnSuccess = false,
            )
        }
        // Runs outside the mutex, so other callers can take the lock while the transition
        // proceeds.
        return executeTransition(preparation)
    }

}
