/*
 * Coordinates three communication engines (CJ1 RF, cellular and mesh) behind a single
 * CommunicationEngine. Each call goes to whichever engine is currently selected. The selection
 * changes manually, automatically from quality snapshots, or back to RF after faults and
 * authorization denials. One mutex guards all coordinator state, and each public operation follows
 * the same pattern: reserve the work under the lock, call the engines and the authorization gate
 * outside it, then re-check under the lock that the selection epoch, selected engine and context
 * id are unchanged before committing. Background coroutines drain conflated refresh and recheck
 * channels and watch engine state, the quality source and gate changes. Every committed change is
 * republished through the state, capability and status flows.
 */
package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEvent
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.TransportAuthorizationGate
import java.time.Clock
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.selsatia.dmr.engine.api.PttInputSource
import com.selsatia.dmr.engine.api.TransportAuthorizationOperation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant
import com.selsatia.dmr.engine.api.TransportAuthorizationDecision
import com.selsatia.dmr.engine.api.EmergencyEvent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlin.Result
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.TransportAuthorizationRequest
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CancellationException
import com.selsatia.dmr.engine.api.CommunicationOperationState
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select

/**
 * Combines the CJ1 RF, cellular and mesh engines behind one
 * [CommunicationEngine] and selects which of them carries traffic.
 */
class HybridAutoEngine(
    private val cj1Rf: CommunicationEngine,
    private val cellular: CommunicationEngine,
    private val mesh: CommunicationEngine,
    private val authorizationGate: TransportAuthorizationGate,
    private val authorizationFailurePolicy: HybridAuthorizationFailurePolicy,
    automaticConfiguration: HybridAutomaticConfiguration?,
    private val qualitySource: HybridQualitySource?,
    dispatcher: CoroutineDispatcher,
    internal val clock: Clock,
) : CommunicationEngine, AutoCloseable {
    /**
     * A SupervisorJob keeps one failing observer, refresh loop or expiry timer from cancelling its
     * siblings. The scope is cancelled only at the very end of close(), after the final teardown
     * has run under runBlocking.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Guards every mutable field declared below. Methods whose names end in Locked assume the
     * caller already holds it. Because a kotlinx Mutex is not reentrant, calling withLock from
     * inside one of them would suspend forever. The engine and gate calls in this class are made
     * between locked sections, and each caller re-checks its captured epoch or ownership after
     * taking the lock again.
     */
    internal val mutex = Mutex()

    /**
     * Flipped once by close() through compareAndSet, so a second close() returns at once.
     * ensureOpen turns it into HYBRID_ENGINE_CLOSED. The expiry timer, the monitor callbacks and
     * requestAuthorizationRecheckLocked read it directly so that none of them acts after closing.
     */
    internal val closed = AtomicBoolean(false)
    /**
     * Fixed order cj1Rf, cellular, mesh. Used for the transport uniqueness check, for starting one
     * set of observers per engine, for the manual transport lookup and for the final disconnect in
     * close().
     */
    private val engines = listOf(cj1Rf, cellular, mesh)
    private val configuration = automaticConfiguration
    /**
     * Computed once at construction from the configuration and the quality source, and never
     * recomputed. currentGate() only layers a quality-source fault over it, so a configuration
     * that fails here keeps automatic mode unavailable for the life of this instance.
     */
    private val configuredGate = validateConfiguration(
        configuration,
        qualitySource,
        cellular,
        mesh,
    )

    @Volatile
    internal var selectedEngine: CommunicationEngine = cj1Rf
    /**
     * Starts RF_LOCKED, so add-ons are used only after selectManualTransport or a successful
     * enableAutomaticMode. RF_LOCKED is restored by lockToCj1Rf, quality failures, deletion
     * quiescing and forced RF revocation.
     */
    private var mode = HybridSelectionMode.RF_LOCKED
    /**
     * Fencing token for the selection. Every prepared transition, PTT attempt and fenced operation
     * records the value it saw, and its later commit fails as stale if the number has moved. For
     * example, requestPtt captures 5; while the engine is granting, a quality snapshot in
     * automatic mode raises it to 6; the commit then denies with HYBRID_PTT_REQUEST_STALE and
     * releases the grant.
     */
    private var selectionEpoch = 0L
    /**
     * Sequence number of the last accepted snapshot. validateSnapshot rejects any sequence at or
     * below it as a replay, so after 7 has been accepted, a snapshot numbered 7 or 3 is refused.
     * Rejected snapshots never update it.
     */
    private var lastAcceptedSnapshotSequence = 0L
    /**
     * Incremented on every updateCoordinatorLockLocked call. Authorization snapshots carry this
     * value, so any lock-state change between taking a snapshot and acting on it makes the
     * snapshot stale.
     */
    private var authorizationActivityGeneration = 0L
    /**
     * Holds the value of authorizationActivityInFlightLocked from the previous
     * updateCoordinatorLockLocked call. Comparing it with the current value detects the moment
     * busy work finishes, which releases a deferred authorization recheck.
     */
    private var authorizationActivityWasInFlight = false
    /**
     * True while a fenced operation, connect() or a disconnect snapshot owns the selected engine.
     * Until the owner clears it, it blocks transitions, PTT requests, automatic refresh and any
     * further fenced operation.
     */
    private var operationInFlight = false
    /**
     * True only while releasePtt waits on the engine. It counts as coordinator activity, so
     * transitions and new PTT requests are refused meanwhile.
     */
    private var releaseInFlight = false
    /**
     * The single PTT request between its reservation in requestPtt and its commit. A stale grant
     * keeps it set until the engine has released the grant, so nothing can switch engines while a
     * transmission may still be keyed.
     */
    private var pendingPtt: PttAttempt? = null
    /**
     * Only one transition may exist at a time; prepareTransitionLocked refuses a second one with
     * HYBRID_SWITCH_IN_PROGRESS. The field is cleared by whichever path ends the transition while
     * it still owns it, checked by identity.
     */
    private var activeTransition: Transition? = null
    /**
     * The engine holding a granted PTT, plus every input source still pressing it. It stays set
     * until each source is released, and while set it pins the selection to that engine.
     */
    private var pttOwner: PttOwner? = null
    /**
     * Latest accepted measurements, keyed by transport. Emptied on every mode change, on a
     * rejected snapshot and when the quality source fails, so a stale measurement never carries
     * over into a new selection.
     */
    private var measurements: Map<CommunicationTransport, HybridTransportMeasurement> = emptyMap()
    /**
     * For each add-on transport, the evidence id of the measurement under which that add-on failed
     * to become usable. bestTargetLocked skips a non-live engine whose current measurement still
     * carries that id. Only a new measurement, or the engine becoming live again, makes it
     * eligible.
     */
    private var failedMeasurementEvidence: Map<CommunicationTransport, String> = emptyMap()
    /**
     * Incremented by every cancelMeasurementExpiryLocked call. An expiry timer captures the value
     * when scheduled and does nothing if it has changed by the time it wakes. This covers a timer
     * that wakes just as it is being cancelled.
     */
    internal var measurementExpiryEpoch = 0L
    internal var measurementExpiryJob: Job? = null

    /**
     * Set when automatic mode wanted a new selection while the coordinator was busy.
     * dispatchAutomaticRefreshLocked turns it into one refresh signal as soon as no transition,
     * operation, PTT or fault teardown remains.
     */
    private var automaticRefreshPending = false
    /**
     * Set when an authorization recheck was requested during coordinator activity.
     * updateCoordinatorLockLocked sends the deferred recheck once that activity ends.
     */
    private var authorizationRecheckPending = false
    /**
     * Set when the gate's change stream ends or fails. Nothing in this class resets it, and while
     * it is set every mesh authorization is denied with TRANSPORT_AUTHORIZATION_MONITOR_FAILED.
     */
    private var authorizationMonitorUnavailable = false
    /**
     * Reservation held by a revocation-driven disconnect. executeDisconnectSnapshot commits that
     * disconnect only if the same reservation id and engine are still recorded here. close() and
     * deletion quiescing clear it, which makes the revocation stale.
     */
    private var activeAuthorizationRevocation: AuthorizationRevocationReservation? = null
    /**
     * Monotonic counters that give each revocation, disconnect and fenced operation a unique id,
     * so a late completion cannot be mistaken for a newer one.
     */
    private var nextAuthorizationRevocationId = 0L
    private var nextDisconnectOperationId = 0L
    /**
     * Id of the disconnect currently in flight, or null. If the id no longer matches when a
     * disconnect tries to commit, for example because close() or deletion quiescing cleared it,
     * that disconnect reports HYBRID_SWITCH_STALE.
     */
    private var activeDisconnectOperationId: Long? = null
    private var nextFencedOperationId = 0L
    /**
     * Authorization context id accepted for the current selection. It is passed as the expected id
     * on later gate calls, and authorize turns an authorized answer carrying a different id into a
     * TRANSPORT_AUTHORIZATION_CONTEXT_CHANGED denial.
     */
    private var selectedAuthorizationContextId: String? = null
    /**
     * Channel set by the last successful selectChannel. Each transition copies it and replays it
     * on the new target before committing.
     */
    private var selectedChannelId: String? = null
    /**
     * Together with the generation below, identifies the one fenced operation allowed at a time.
     * invalidateFencedOperationLocked clears id and kind and bumps the generation, so a
     * preparation captured earlier can never finish a later operation.
     */
    private var activeFencedOperationId: Long? = null
    private var activeFencedOperationKind: FencedOperationKind? = null
    private var fencedOperationGeneration = 0L
    /**
     * Read without the mutex by decorateState, and checked by connect and beginFencedOperation. It
     * is true while any transition, PTT request or grant, operation, release, fault teardown or
     * revocation is outstanding, and it forces pttLocked in the published state.
     */
    @Volatile
    private var coordinatorLocked = false
    /**
     * Latched by a rejected snapshot or a failed quality source, and never cleared here. While
     * set, currentGate reports UNAVAILABLE with HYBRID_QUALITY_SOURCE_FAILED, which keeps
     * automatic mode off.
     */
    private var qualitySourceFaulted = false
    /**
     * When automatic mode is not ready, this starts as the configured gate's code, so the first
     * published status already explains why. For example, it is HYBRID_AUTOMATIC_NOT_CONFIGURED
     * when no configuration was supplied.
     */
    private var lastDiagnosticCode: String? =
        configuredGate.code.takeUnless { configuredGate.state == HybridAutomaticGateState.READY }
    /**
     * Engine whose PTT release or disconnect failed. While set, it blocks transitions, PTT and
     * automatic refresh, and every disconnect includes it. It is cleared by a disconnect that
     * finishes without error, or by close().
     */
    private var faultTeardownEngine: CommunicationEngine? = null

    /**
     * These initializers run after the fields above because property initializers execute in
     * declaration order. That order matters: decorateState and runtimeStatus read mode,
     * coordinatorLocked and the selection fields.
     */
    internal val stateFlow = MutableStateFlow(decorateState(cj1Rf.state.value))
    internal val capabilityFlow = MutableStateFlow(cj1Rf.capabilities.value)
    /**
     * Holds up to 64 events that collectors have not yet taken. With the default overflow policy,
     * a further emit suspends and tryEmit returns false.
     */
    internal val eventFlow = MutableSharedFlow<CommunicationEvent>(extraBufferCapacity = 64)
    internal val statusFlow = MutableStateFlow(runtimeStatus())
    /**
     * Conflated channels: any number of signals sent while the loop is busy collapse into one
     * pending element, so a burst of triggers causes at most one extra pass.
     */
    private val automaticRefreshSignals = Channel<Unit>(Channel.CONFLATED)
    internal val authorizationRecheckSignals = Channel<Unit>(Channel.CONFLATED)

    /**
     * The constructor checks throw IllegalArgumentException before any coroutine is launched, so a
     * rejected construction leaves nothing running in the scope.
     */
    init {
        require(cj1Rf.transport == CommunicationTransport.CJ1_RF) { "cj1Rf must expose the CJ1_RF transport" }
        require(cellular.transport == CommunicationTransport.CELLULAR) {
            "cellular must expose the CELLULAR transport"
        }
        // The mesh slot accepts any of the three offline transports listed in meshTransports.
        require(mesh.transport in meshTransports) { "mesh must expose an offline mesh transport" }
        require(engines.map { it.transport }.distinct().size == engines.size) {
            "hybrid engine transports must be unique"
        }
        // Re-evaluates the automatic selection once per queued refresh signal.
        scope.launch {
            // Ends when close() closes the channel. Each pass re-runs refreshAutomaticSelection,
            // which returns at once unless automatic mode is active.
            for (signal in automaticRefreshSignals) {
                refreshAutomaticSelection()
            }
        }
        // Without a quality source the configured gate is never READY, so automatic mode cannot be
        // enabled and no snapshot observer is started.
        if (qualitySource != null) {
            observeQualitySource(qualitySource)
        }
        for (engine in engines) {
            observeEngine(engine)
        }
        // Starts the gate watcher and the recheck loop last, after the engine observers have been
        // launched.
        observeTransportAuthorization()
    }

    /**
     * Read without the mutex, so during a switch it may report either the old or the new
     * transport.
     */
    override val transport: CommunicationTransport
        get() = selectedEngine.transport

    override val state: StateFlow<CommunicationState> = stateFlow.asStateFlow()
    override val events: Flow<CommunicationEvent> = eventFlow.asSharedFlow()
    override val capabilities: StateFlow<CommunicationCapabilities> = capabilityFlow.asStateFlow()
    /**
     * Coordinator view, republished on every state, diagnostic or selection change.
     * lastDiagnosticCode carries the most recent failure or denial code.
     */
    val hybridStatus: StateFlow<HybridRuntimeStatus> = statusFlow.asStateFlow()

    /**
     * Captures, in one locked step, the four values an external monitor must hand back to
     * revokeSelectedTransportAfterAuthorizationFailure. If any of them has changed by then, that
     * call answers HYBRID_AUTHORIZATION_MONITOR_SNAPSHOT_STALE instead of revoking.
     */
    suspend fun authorizationSelectionSnapshot(): HybridAuthorizationSelectionSnapshot =
        mutex.withLock {
            HybridAuthorizationSelectionSnapshot(
                transport = selectedEngine.transport,
                selectionEpoch = selectionEpoch,
                authorizationContextId = selectedAuthorizationContextId,
                authorizationActivityGeneration = authorizationActivityGeneration,
            )
        }

    /**
     * Brings the coordinator to an idle, RF-locked state before local data is deleted. The first
     * locked step cancels automatic selection, transitions, PTT and fenced operations, and
     * collects every held or pending PTT source. The releases and the wait for the transition then
     * run outside the lock. A final locked step succeeds only if nothing became busy again in the
     * meantime.
     */
    suspend fun quiesceForLocalDataDeletion(): Result<Unit> {
        val preparation = mutex.withLock {
            ensureOpen()?.let { return@withLock DeletionQuiescePreparation.Failure(it) }
            // Raising the epoch first makes every captured transition, PTT attempt and fenced
            // operation fail its next currency check.
            selectionEpoch += 1L
            mode = HybridSelectionMode.RF_LOCKED
            measurements = emptyMap()
            failedMeasurementEvidence = emptyMap()
            automaticRefreshPending = false
            cancelMeasurementExpiryLocked()
            // The cancelled transition is still handed on, even when it never started executing.
            val transition = activeTransition?.also { it.cancelled = true }
            // A transition that never entered executeTransition would never reach its finally
            // block, so its completion is finished here. A transition that has started completes
            // it itself.
            if (transition != null && !transition.executionStarted.get()) {
                activeTransition = null
                transition.completion.complete(Unit)
            }
            pendingPtt?.cancelled = true
            invalidateFencedOperationLocked()
            operationInFlight = false
            authorizationRecheckPending = false
            activeDisconnectOperationId = null
            activeAuthorizationRevocation = null
            releaseInFlight = false
            // Insertion order puts the PTT owner's sources first, then the pending attempt's
            // source. An attempt on the owner's engine joins that engine's set.
            val releases = LinkedHashMap<CommunicationEngine, MutableSet<PttInputSource>>()
            pttOwner?.let { owner ->
                releases.getOrPut(owner.engine) { LinkedHashSet() }.addAll(owner.sources)
            }
            pendingPtt?.let { attempt ->
                releases.getOrPut(attempt.engine) { LinkedHashSet() }.add(attempt.source)
            }
            pendingPtt = null
            pttOwner = null
            selectedEngine = cj1Rf
            selectedAuthorizationContextId = null
            setDiagnosticLocked(null)
            updateCoordinatorLockLocked()
            // The selected engine is set to cj1Rf without a transition or a connect call. Only the
            // PTT releases and the handed-on transition are finished afterwards.
            DeletionQuiescePreparation.Ready(
                releases = releases.mapValues { (_, sources) -> sources.toSet() },
                transition = transition
            )
        }
        if (preparation is DeletionQuiescePreparation.Failure) return failure(preparation.code)
        // Cannot fail, since the Failure branch returned above.
        val ready = preparation as DeletionQuiescePreparation.Ready
        var failure: Throwable? = null
        // Every source is released; an engine is disconnected after each failed release.
        ready.releases.forEach { (engine, sources) ->
            sources.forEach { source ->
                val release = runCatching { engine.releasePtt(source).getOrThrow() }
                // Only a failed release triggers a disconnect of that engine, and only a failed
                // disconnect is recorded. The first such error wins and is returned as the cause.
                if (release.isFailure) {
                    val disconnect = runCatching { engine.disconnect().getOrThrow() }
                    if (disconnect.isFailure && failure == null) {
                        failure = disconnect.exceptionOrNull() ?: release.exceptionOrNull()
                    }
                }
            }
        }
        // Disconnecting the target pushes a running transition toward its end, and the disconnect
        // result is ignored. Awaiting the completion then waits until executeTransition, or the
        // branch above, has finished it.
        ready.transition?.let { transition ->
            runCatching { transition.target.disconnect() }
            transition.completion.await()
        }
        // If work started between the two locked steps, the engine is still busy here, and the
        // call fails with HYBRID_DELETION_QUIESCE_FAILED even if every release succeeded.
        val quiescent = mutex.withLock {
            // Clears the handed-on transition only if it is still the active one; a transition
            // that already cleared itself is left alone.
            if (ready.transition != null && activeTransition === ready.transition) activeTransition = null
            val idle = activeTransition == null && pendingPtt == null && pttOwner == null &&
                !operationInFlight && !releaseInFlight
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

    /**
     * Selects one add-on manually. Authorization is asked before any state changes, and only then
     * does the method switch to MANUAL mode, drop the measurements and run a transition. Selecting
     * CJ1 RF is handed to lockToCj1Rf, and a transport that is not installed fails with
     * HYBRID_TRANSPORT_NOT_INSTALLED.
     */
    suspend fun selectManualTransport(transport: CommunicationTransport): Result<Unit> {
        if (transport == CommunicationTransport.CJ1_RF) return lockToCj1Rf()
        val engine = engines.singleOrNull { it.transport == transport }
            ?: return failure("HYBRID_TRANSPORT_NOT_INSTALLED")
        // Only set when the requested engine is already the selected one.
        val reselection = mutex.withLock {
            if (selectedEngine === engine) {
                AuthorizationContextSelection(engine, selectionEpoch, selectedAuthorizationContextId)
            } else {
                null
            }
        }
        val authorization = authorize(engine, TransportAuthorizationOperation.SELECT, reselection?.authorizationContextId)
        // A denial records its code and asks for an authorization recheck of whatever is currently
        // selected. It returns the denial with a TransportAuthorizationDeniedMarker cause, leaving
        // mode and selection untouched.
        authorization.takeUnless { it.authorized }?.let { denied ->
            mutex.withLock {
                setDiagnosticLocked(denied.code)
                requestAuthorizationRecheckLocked()
            }
            return authorizationFailure(denied)
        }
        val preparation: TransitionPreparation = mutex.withLock {
            ensureOpen()?.let { return@withLock TransitionPreparation.Immediate(failure(it)) }
            selectionEpoch += 1
            mode = HybridSelectionMode.MANUAL
            measurements = emptyMap()
            failedMeasurementEvidence = emptyMap()
            automaticRefreshPending = false
            cancelMeasurementExpiryLocked()
            // Reselecting the current engine would otherwise succeed at once in
            // prepareTransitionLocked, so a selected add-on that is no longer live is refused here
            // instead.
            if (engine === selectedEngine && !isLiveAvailable(engine)) {
                setDiagnosticLocked("HYBRID_ADD_ON_UNAVAILABLE")
                return@withLock TransitionPreparation.Immediate(failure("HYBRID_ADD_ON_UNAVAILABLE"))
            }
            prepareTransitionLocked(
                target = engine,
                allowUnavailableRf = false,
                requireFreshMeasurement = false,
                authorizationContextId = authorization.authorizationContextId,
            )
        }
        val result = executeTransition(preparation)
        // Only a reselection of the already-selected engine gets this second check, because a real
        // switch has already authorized CONNECT twice inside executeTransition.
        if (!result.isSuccess || reselection == null) return result
        // Re-check authorization against the selection that is active after the transition.
        val after = mutex.withLock { AuthorizationContextSelection(selectedEngine, selectionEpoch, selectedAuthorizationContextId) }
        val activeAuthorization = authorize(engine, TransportAuthorizationOperation.SELECT, after.authorizationContextId)
        // A late denial is acted on only while that engine is still selected. If the selection has
        // moved on, the original result stands.
        if (activeAuthorization.authorized || after.engine !== engine) return result
        mutex.withLock {
            setDiagnosticLocked(activeAuthorization.code)
            requestAuthorizationRecheckLocked()
        }
        return authorizationFailure(activeAuthorization)
    }

    /**
     * Enables automatic selection only when the engine is open and the gate is READY; a gate that
     * is not ready records and returns its code. On success it reschedules the expiry timer and
     * immediately runs one automatic refresh, whose result is returned.
     */
    suspend fun enableAutomaticMode(): Result<Unit> {
        mutex.withLock {
            // The expression yields a failure code or null: the closed code first, then the gate
            // code when the gate is not READY, and otherwise null after switching the mode.
            ensureOpen() ?: if (currentGate().state != HybridAutomaticGateState.READY) {
                val code = currentGate().code
                setDiagnosticLocked(code)
                code
            } else {
                mode = HybridSelectionMode.AUTOMATIC
                setDiagnosticLocked(null)
                rescheduleMeasurementExpiryLocked(clock.instant())
                null
            }
        }?.let { code -> return failure(code) }
        return refreshAutomaticSelection()
    }

    /**
     * Entry point for quality snapshots. Under the lock, the snapshot is validated and then either
     * stored or used to latch a source fault. Outside the lock, a rejection falls back to RF,
     * while an accepted snapshot triggers an automatic refresh whose result is returned.
     */
    internal suspend fun submitQualitySnapshot(snapshot: HybridQualitySnapshot): Result<Unit> {
        val failureCode = mutex.withLock {
            val closedFailure = ensureOpen()
            closedFailure ?: run {
                // Advanced in automatic mode for every submission on an open engine, including
                // rejected ones, before validation runs.
                if (mode == HybridSelectionMode.AUTOMATIC) selectionEpoch += 1L
                val validationFailure = validateSnapshot(snapshot)
                if (validationFailure != null) {
                    // Any rejection, even a simple replay, latches qualitySourceFaulted. From then
                    // on currentGate is UNAVAILABLE, and automatic mode cannot be re-enabled on
                    // this instance.
                    qualitySourceFaulted = true
                    measurements = emptyMap()
                    setDiagnosticLocked(validationFailure)
                    validationFailure
                } else {
                    // Validation has already rejected any transport listed twice, so associateBy
                    // never drops a measurement here.
                    measurements = snapshot.measurements.associateBy { it.transport }
                    lastAcceptedSnapshotSequence = snapshot.sequenceNumber
                    // An exclusion survives only while the new snapshot reports the same evidence
                    // id for that transport; a new id, or no measurement at all, lifts it.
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
            // When the engine is closed, failSafeToRfAfterQualityFailure returns at once without
            // switching.
            failSafeToRfAfterQualityFailure(failureCode)
            return failure(failureCode)
        }

        return refreshAutomaticSelection()
    }

    /**
     * Picks the best target and transitions to it, moving on to another add-on when one fails with
     * a retryable code. Example: RF is down, cellular reports 80 and mesh 60. If connecting
     * cellular fails with HYBRID_SWITCH_CONNECT_FAILED, cellular is excluded, its evidence is
     * marked and mesh is tried. If mesh also fails, bestTargetLocked falls back to cj1Rf. Each
     * failed pass excludes one add-on, so there are at most three passes.
     */
    suspend fun refreshAutomaticSelection(): Result<Unit> {
        val failedAddOns = mutableSetOf<CommunicationTransport>()
        var lastAddOnResult: Result<Unit>? = null
        var lastAddOnTarget: CommunicationEngine? = null
        var result: Result<Unit> = Result.success(Unit)

        // Add-on targets that fail with a retryable error are excluded and the next best target is tried.
        while (true) {
            // Reset on each pass so that a pass ending in the locked block before a target is
            // chosen is recognised below.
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
                // RF may be entered even when it is not live, while an add-on must have a fresh
                // measurement at preparation time.
                prepareTransitionLocked(target, target == cj1Rf, target != cj1Rf)
            }

            // A null target means the locked block returned before choosing one, for example
            // because the engine is closed, not in automatic mode or the gate is not ready. That
            // result is returned as it is.
            val target = lastAddOnTarget ?: return executeTransition(preparation)
            result = executeTransition(preparation)
            if (result.isSuccess) {
                break
            }

            // The loop ends on an RF failure. It also ends on any add-on failure that was neither
            // an authorization denial nor in retryableAddOnFailureCodes, such as
            // HYBRID_SWITCH_BUSY.
            if (target == cj1Rf || !isRetryableAddOnTransitionFailure(result)) {
                return result
            }
            failedAddOns += target.transport
            lastAddOnResult = result
            mutex.withLock {
                markCurrentMeasurementFailedLocked(target)
            }
        }

        val finalAddOnResult = lastAddOnResult
        // Success on an add-on, or success on RF without any earlier add-on failure, returns
        // success.
        if (lastAddOnTarget != cj1Rf || finalAddOnResult == null) {
            return result
        }

        // RF was reached only after add-ons had failed. The published diagnostic and the returned
        // result both carry the last add-on failure, even though the switch to RF itself
        // succeeded.
        val diagnostic = stableCode(
            finalAddOnResult,
            "HYBRID_ADD_ON_UNAVAILABLE"
        )
        mutex.withLock { setDiagnosticLocked(diagnostic) }
        return finalAddOnResult
    }

    // Runs without cancellation so that a started teardown always completes.
    override suspend fun disconnect(): Result<Unit> = withContext(NonCancellable) {
        disconnectOwned()
    }

    /**
     * Only one disconnect or revocation runs at a time. A second caller gets
     * HYBRID_OPERATION_IN_PROGRESS instead of waiting.
     */
    private suspend fun disconnectOwned(): Result<Unit> {
        val snapshot = mutex.withLock {
            val openError = ensureOpen()
            when {
                openError != null -> DisconnectSnapshot.failure(openError)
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
        check(activeDisconnectOperationId == null)
        val operationId = nextDisconnectOperationId + 1L
        nextDisconnectOperationId = operationId
        activeDisconnectOperationId = operationId
        selectionEpoch += 1L
        activeTransition?.cancelled = true
        pendingPtt?.cancelled = true
        invalidateFencedOperationLocked()
        // Marking the operation in flight blocks new transitions, PTT and fenced operations until
        // the snapshot commits or is superseded.
        operationInFlight = true
        updateCoordinatorLockLocked()
        val owner = pttOwner
        // The PTT owner's engine goes first on purpose. executeDisconnectSnapshot releases the
        // owner's sources on the first engine and, after a failed teardown, records the first
        // engine for fault cleanup. distinct() keeps the first occurrence, so the selected engine
        // is disconnected only once.
        val engines = buildList {
            owner?.engine?.let { add(it) }
            pendingPtt?.engine?.let { add(it) }
            faultTeardownEngine?.let { add(it) }
            activeTransition?.target?.let { add(it) }
            add(selectedEngine)
        }.distinct()
        return DisconnectSnapshot(engines, owner?.sources ?: emptySet(), operationId)
    }

    /**
     * Runs up to attempts rounds. Each round releases the owner's sources on the first engine and
     * disconnects every listed engine, and the loop stops early after the first clean round. The
     * outcome is committed only if this disconnect and any revocation reservation are still
     * current; terminal then runs under the lock as the caller's final state change. With attempts
     * = 2, a round in which one disconnect fails is repeated once in full.
     */
    private suspend fun executeDisconnectSnapshot(
        snapshot: DisconnectSnapshot,
        attempts: Int = 1,
        reservation: AuthorizationRevocationReservation? = null,
        terminal: () -> Unit = {}
    ): Result<Unit> {
        // An attempts value below 1 throws IllegalArgumentException.
        require(attempts >= 1)
        val engine = snapshot.engines.firstOrNull()
        var teardownError: Throwable? = null
        for (attempt in 1..attempts) {
            var lastError: Throwable? = null
            // Release errors are collected together with disconnect errors, and only the first
            // error of a round is kept as that round's teardown error.
            if (engine != null && snapshot.ownerSources.isNotEmpty()) {
                snapshot.ownerSources.forEach { sourceId ->
                    runCatching { engine.releasePtt(sourceId).getOrThrow() }.onFailure { if (lastError == null) lastError = it }
                }
            }
            snapshot.engines.forEach { target ->
                runCatching { target.disconnect().getOrThrow() }.onFailure { if (lastError == null) lastError = it }
            }
            teardownError = lastError
            // Retry until an attempt finishes without error or the attempts run out.
            if (lastError == null || attempt == attempts) break
        }
        val verdict = mutex.withLock {
            // close() and deletion quiescing clear this id. A cleared or replaced id makes the
            // disconnect stale, so it changes nothing.
            if (activeDisconnectOperationId != snapshot.operationId) {
                return@withLock false
            }
            if (reservation != null) {
                val active = activeAuthorizationRevocation
                if (active == null || active.id != reservation.id || active.engine !== reservation.engine) return@withLock false
            }
            // A clean teardown drops all PTT state, any fault engine and any leftover transition
            // reference.
            if (teardownError == null) {
                pendingPtt = null; pttOwner = null; faultTeardownEngine = null
                activeTransition = null; setDiagnosticLocked(null)
            } else {
                // Teardown failed: remember the engine that still needs teardown.
                faultTeardownEngine = engine ?: selectedEngine
                setDiagnosticLocked("HYBRID_FAULT_TEARDOWN_REQUIRED")
            }
            terminal()
            activeDisconnectOperationId = null
            if (reservation != null) activeAuthorizationRevocation = null
            operationInFlight = false
            // Bumping the generation invalidates any fenced preparation captured before this
            // disconnect.
            fencedOperationGeneration += 1
            authorizationRecheckPending = false
            updateCoordinatorLockLocked()
            publishSelectedLocked()
            // The selection may have changed, so the current transport is re-authorized once the
            // disconnect has settled.
            requestAuthorizationRecheckLocked()
            true
        }
        // A stale disconnect reports HYBRID_SWITCH_STALE even when the teardown itself succeeded.
        if (!verdict) return failure("HYBRID_SWITCH_STALE")
        teardownError?.let { return failure("HYBRID_SWITCH_TEARDOWN_FAILED", it) }
        return Result.success(Unit)
    }

    // Authorizes the switch before and after forwarding the channel, then finishes
    // or abandons the fenced operation; on cancellation the operation is released.
    override suspend fun selectChannel(channelId: String): Result<Unit> {
        // Blank ids are refused before any fence is taken.
        if (channelId.isBlank()) return failure("HYBRID_CHANNEL_ID_INVALID")
        val ready = when (val prepared = beginFencedOperation()) {
            is EnginePreparation.Ready -> prepared
            is EnginePreparation.Failure -> return failure(prepared.code)
        }
        // Set just before the engine call, so a cancellation can tell whether the engine may
        // already have switched channel.
        var channelForwarded = false
        return try {
            val initialDecision = authorize(
                ready.engine,
                TransportAuthorizationOperation.ACTIVE_OPERATION,
                ready.authorizationContextId
            )
            // The gate call suspends outside the lock, so the fence, selection, context and fault
            // state are re-checked before anything reaches the engine.
            if (!enginePreparationStillCurrent(ready)) {
                abandonFencedOperationIfOwned(ready)
                return failure("HYBRID_SWITCH_STALE")
            }
            if (!initialDecision.authorized) {
                return finishFencedOperation(ready, authorizationFailure(initialDecision))
            }
            channelForwarded = true
            val selected = ready.engine.selectChannel(channelId)
            if (selected.isFailure) {
                return finishFencedOperation(ready, selected)
            }
            val postSelectionDecision = authorize(
                ready.engine,
                TransportAuthorizationOperation.ACTIVE_OPERATION,
                ready.authorizationContextId ?: initialDecision.authorizationContextId
            )
            if (!enginePreparationStillCurrent(ready)) {
                abandonFencedOperationIfOwned(ready)
                return failure("HYBRID_SWITCH_STALE")
            }
            if (!postSelectionDecision.authorized) {
                return finishFencedOperation(
                    ready,
                    authorizationFailure(postSelectionDecision)
                )
            }
            // The channel is remembered only when the fence is still valid; the next transition
            // then replays it on the new engine.
            finishFencedOperation(ready, Result.success(Unit)) { selectedChannelId = channelId }
        } catch (cancellation: CancellationException) {
            // The forwarded engine is only handed over when it is not the RF engine.
            withContext(NonCancellable) {
                cancelFencedOperationIfOwned(
                    ready,
                    ready.engine.takeIf { channelForwarded && it !== cj1Rf }
                )
            }
            throw cancellation
        }
    }

    // Checks the engine state, authorizes the transport before and after the request,
    // asks the selected engine for the grant, and releases or cancels the request
    // when it is no longer current.
    override suspend fun requestPtt(source: PttInputSource): Result<PttGrant> {
        // Reserves the single PTT slot under the lock. Every early return is a Denied grant
        // wrapped in success rather than a failure, except when the engine is closed.
        val preparation = mutex.withLock PreparePtt@{
            ensureOpen()?.let { return@PreparePtt PttPreparation.Immediate(failure(it)) }
            val selected = selectedEngine
            // Any transition, fenced operation, release or unresolved fault teardown means the
            // selected engine may be changing, so PTT is refused.
            if (activeTransition != null ||
                operationInFlight ||
                releaseInFlight ||
                faultTeardownEngine != null
            ) {
                return@PreparePtt PttPreparation.Immediate(
                    denied(PttDenyReason.SAFETY_BLOCKED, "HYBRID_SWITCH_BUSY")
                )
            }
            if (pendingPtt != null) {
                return@PreparePtt PttPreparation.Immediate(
                    denied(PttDenyReason.SAFETY_BLOCKED, "HYBRID_PTT_REQUEST_IN_PROGRESS")
                )
            }
            // The selected engine itself must be live, must not be PTT-locked, and must be idle or
            // already transmitting. Allowing the transmitting state lets a second source join an
            // existing transmission.
            if (!isSafeForPtt(selected.state.value)) {
                return@PreparePtt PttPreparation.Immediate(
                    denied(PttDenyReason.SAFETY_BLOCKED, "HYBRID_SWITCH_BUSY")
                )
            }
            // In automatic mode, an add-on may only key up while its measurement is fresh; RF
            // needs no measurement.
            if (mode == HybridSelectionMode.AUTOMATIC &&
                selected !== cj1Rf &&
                freshMeasurement(selected.transport, clock.instant()) == null
            ) {
                return@PreparePtt PttPreparation.Immediate(
                    denied(PttDenyReason.TRANSPORT_UNAVAILABLE, "HYBRID_FRESH_MEASUREMENT_REQUIRED")
                )
            }
            val owner = pttOwner
            // A grant held on a different engine blocks PTT on the newly selected one.
            if (owner != null && owner.engine !== selected) {
                return@PreparePtt PttPreparation.Immediate(
                    denied(PttDenyReason.SAFETY_BLOCKED, "HYBRID_SWITCH_BUSY")
                )
            }
            // The token and context id captured here are compared again after each gate call, and
            // once more when the grant is committed.
            val attempt = PttAttempt(
                token = selectionEpoch,
                engine = selected,
                source = source,
                authorizationContextId = selectedAuthorizationContextId,
            )
            pendingPtt = attempt
            // pendingPtt now counts as coordinator activity, so the published state shows PTT
            // locked and other operations are refused.
            updateCoordinatorLockLocked()
            PttPreparation.Start(attempt)
        }
        if (preparation is PttPreparation.Immediate) return preparation.result
        val attempt = (preparation as PttPreparation.Start).attempt
        var pttForwarded = false
        return try {
            val allowed = authorize(
                attempt.engine, TransportAuthorizationOperation.PTT,
                attempt.authorizationContextId
            )
            // A stale attempt that was authorized is reported as stale; one that was denied
            // reports the gate's code.
            val preRequestStillCurrent = acceptPttAuthorizationIfCurrent(attempt, allowed)
            if (!preRequestStillCurrent) {
                return if (allowed.authorized) {
                    denied(PttDenyReason.SAFETY_BLOCKED, "HYBRID_PTT_REQUEST_STALE")
                } else {
                    denied(PttDenyReason.TRANSPORT_UNAVAILABLE, allowed.code)
                }
            }
            // Asks the gate a second time. When the attempt had no context, this call passes the
            // context the first answer granted, so both answers must agree on one context before
            // the engine is asked.
            val finalPreRequest = authorize(
                attempt.engine,
                TransportAuthorizationOperation.PTT,
                attempt.authorizationContextId ?: allowed.authorizationContextId
            )
            val finalPreRequestStillCurrent =
                acceptPttAuthorizationIfCurrent(attempt, finalPreRequest)
            if (!finalPreRequestStillCurrent) {
                return if (finalPreRequest.authorized) {
                    denied(PttDenyReason.SAFETY_BLOCKED, "HYBRID_PTT_REQUEST_STALE")
                } else {
                    denied(
                        PttDenyReason.TRANSPORT_UNAVAILABLE,
                        finalPreRequest.code
                    )
                }
            }
            // Set before the engine call, so a cancellation during that call still releases the
            // source on the engine.
            pttForwarded = true
            val granted = attempt.engine.requestPtt(source)
            // A granted PTT is authorized once more after the fact; denials and failures from the
            // engine need no check.
            val postGrantAuthorization =
                if (granted.getOrNull() is PttGrant.Granted) {
                    authorize(
                        attempt.engine,
                        TransportAuthorizationOperation.PTT,
                        attempt.authorizationContextId ?: finalPreRequest.authorizationContextId
                    )
                } else {
                    null
                }
            var releaseActual = false
            var revoked: TransportAuthorizationDecision? = null
            val commit: Result<PttGrant> = mutex.withLock {
                // The grant counts only if nothing has moved. The attempt must be the same and not
                // cancelled, the epoch, engine and context must match, there must be no transition
                // or fault, and any post-grant check must have passed.
                val current =
                    pendingPtt === attempt &&
                        !attempt.cancelled &&
                        selectionEpoch == attempt.token &&
                        selectedEngine === attempt.engine &&
                        selectedAuthorizationContextId == attempt.authorizationContextId &&
                        activeTransition == null &&
                        faultTeardownEngine == null &&
                        (postGrantAuthorization == null || postGrantAuthorization.authorized)
                // A stale Granted result keeps pendingPtt set, so the coordinator stays locked
                // until the release below finishes; otherwise the slot is freed now.
                if (pendingPtt === attempt) {
                    // A stale grant keeps the attempt pending until the engine has released it.
                    val keepPendingForRelease =
                        !current && granted.getOrNull() is PttGrant.Granted
                    if (!keepPendingForRelease) pendingPtt = null
                }
                if (!current) {
                    // Only a Granted result must be released; a stale denial or failure needs no
                    // engine call.
                    releaseActual = granted.getOrNull() is PttGrant.Granted
                    revoked =
                        postGrantAuthorization?.takeIf { !it.authorized }
                    setDiagnosticLocked(revoked?.code ?: "HYBRID_PTT_REQUEST_STALE")
                    updateCoordinatorLockLocked()
                    return@withLock denied(
                        if (revoked != null) PttDenyReason.TRANSPORT_UNAVAILABLE
                        else PttDenyReason.SAFETY_BLOCKED,
                        revoked?.code ?: "HYBRID_PTT_REQUEST_STALE"
                    )
                }
                // Sources on the same engine share one owner, and a second source adds itself to
                // the existing owner's set.
                if (granted.getOrNull() is PttGrant.Granted) {
                    val owner =
                        pttOwner ?: PttOwner(attempt.engine).also { pttOwner = it }
                    owner.sources += source
                    setDiagnosticLocked(null)
                } else if (granted.isFailure) {
                    setDiagnosticLocked(stableCode(granted, "HYBRID_PTT_REQUEST_FAILED"))
                }
                updateCoordinatorLockLocked()
                granted
            }
            // Valid results return here. The rest of the method releases a stale grant and returns
            // the denial built above.
            if (!releaseActual) return commit
            val release = attempt.engine.releasePtt(source)
            mutex.withLock {
                // An attempt that is still pending is cleared now. Either way, a failed release
                // marks the engine for fault teardown.
                if (pendingPtt === attempt) {
                    pendingPtt = null
                    if (release.isFailure) {
                        faultTeardownEngine = attempt.engine
                        setDiagnosticLocked("HYBRID_PTT_RELEASE_FAILED")
                    }
                    updateCoordinatorLockLocked()
                    publishSelectedLocked()
                } else if (release.isFailure) {
                    faultTeardownEngine = attempt.engine
                    setDiagnosticLocked("HYBRID_PTT_RELEASE_FAILED")
                    updateCoordinatorLockLocked()
                }
            }
            commit
        } catch (cause: CancellationException) {
            withContext(NonCancellable) {
                cancelPttAttemptIfOwned(attempt, pttForwarded)
            }
            throw cause
        }
    }

    /**
     * Releases one input source. If that source has a pending attempt, the attempt is marked
     * cancelled so its commit treats any grant as stale. The engine call runs outside the lock
     * with releaseInFlight set. A failure is returned as HYBRID_PTT_RELEASE_FAILED with the
     * engine's error as cause.
     */
    override suspend fun releasePtt(source: PttInputSource): Result<Unit> {
        val preparation = mutex.withLock {
            ensureOpen()?.let { return@withLock EnginePreparation.Failure(it) }
            // Cancelling a matching pending attempt makes its commit release any late grant
            // instead of recording an owner.
            pendingPtt
                ?.takeIf { it.source == source }
                ?.cancelled = true
            // Release on the engine that owns the PTT, else the one still starting it, else the selected one.
            val engine = pttOwner?.engine ?: pendingPtt?.engine ?: selectedEngine
            releaseInFlight = true
            updateCoordinatorLockLocked()
            EnginePreparation.Ready(engine, selectionEpoch)
        }
        if (preparation is EnginePreparation.Failure) return failure(preparation.code)
        val ready = preparation as EnginePreparation.Ready
        val result = ready.engine.releasePtt(source)
        mutex.withLock {
            releaseInFlight = false
            if (result.isSuccess) {
                // The source is removed only if the release went to the owner's engine, and the
                // owner is cleared when its last source is gone.
                pttOwner?.takeIf { it.engine === ready.engine }?.let { owner ->
                    owner.sources -= source
                    if (owner.sources.isEmpty()) {
                        pttOwner = null
                    }
                }
                setDiagnosticLocked(null)
            } else {
                // A failed release leaves the owner in place and marks the engine for fault
                // teardown, so a disconnect is needed before switching again.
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

    /**
     * Scan commands go through the fenced path. They are authorized before and after the engine
     * call, refused while the coordinator is locked, and their fence is cleaned up on
     * cancellation.
     */
    override suspend fun startScan(scanListId: String?): Result<Unit> = runFencedOperation { engine -> engine.startScan(scanListId) }

    override suspend fun stopScan(): Result<Unit> = runFencedOperation { engine -> engine.stopScan() }

    /**
     * Emergency sends use the same fence, so they are refused with HYBRID_OPERATION_IN_PROGRESS
     * while the coordinator is locked, for example while a PTT source is held.
     */
    override suspend fun sendEmergency(event: EmergencyEvent): Result<Unit> = runFencedOperation { engine -> engine.sendEmergency(event) }

    /**
     * Shuts the coordinator down once, blocking the calling thread in runBlocking. It cancels
     * pending work under the lock, releases every held or pending PTT source, and disconnects each
     * engine once, ignoring errors. Then it clears all coordinator state and republishes. Finally
     * it closes both signal channels, closes the quality source and cancels the scope.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        runBlocking {
            // Cancel pending work and capture what has to be released and disconnected.
            val snapshot = mutex.withLock {
                // Raising the epoch makes any work still suspended outside the lock fail its next
                // currency check as stale.
                selectionEpoch++
                activeTransition?.cancelled = true
                pendingPtt?.cancelled = true
                invalidateFencedOperationLocked()
                authorizationRecheckPending = false
                activeDisconnectOperationId = null
                activeAuthorizationRevocation = null
                automaticRefreshPending = false
                cancelMeasurementExpiryLocked()
                val pendingReleases = mutableMapOf<CommunicationEngine, MutableSet<PttInputSource>>()
                pttOwner?.let { owner ->
                    pendingReleases.getOrPut(owner.engine) { linkedSetOf() }.addAll(owner.sources)
                }
                pendingPtt?.let { attempt ->
                    pendingReleases.getOrPut(attempt.engine) { linkedSetOf() }.add(attempt.source)
                }

                val closeTargets = buildList {
                    pttOwner?.engine?.let(::add)
                    pendingPtt?.engine?.let(::add)
                    faultTeardownEngine?.let(::add)
                    activeTransition?.target?.let(::add)
                    add(selectedEngine)
                    // Every installed engine is disconnected, not only those with outstanding
                    // work.
                    addAll(engines)
                }.distinct()
                CloseSnapshot(pendingReleases.mapValues { (_, sources) -> sources.toSet() }, closeTargets)
            }
            snapshot.releases.forEach { (engine, sources) ->
                sources.forEach { source -> runCatching { engine.releasePtt(source) } }
            }
            snapshot.engines.forEach { engine -> runCatching { engine.disconnect() } }

            mutex.withLock {
                pendingPtt = null
                pttOwner = null
                faultTeardownEngine = null
                activeTransition = null
                operationInFlight = false
                activeFencedOperationId = null
                activeFencedOperationKind = null
                authorizationRecheckPending = false
                activeDisconnectOperationId = null
                activeAuthorizationRevocation = null
                releaseInFlight = false
                // Cleared directly rather than recomputed, since every field it depends on has
                // just been cleared.
                coordinatorLocked = false
                publishSelectedLocked()
            }
        }
        // Closing the channels ends both signal loops. Cancelling the scope afterwards stops the
        // observers and any expiry timer.
        automaticRefreshSignals.close()
        authorizationRecheckSignals.close()
        runCatching { qualitySource?.close() }
        scope.cancel()
    }

    /**
     * Three collectors per engine, one each for state, events and capabilities, all tied to the
     * scope.
     */
    private fun observeEngine(engine: CommunicationEngine) {
        scope.launch { observeEngineState(this@HybridAutoEngine, engine) }
        scope.launch { observeEngineEvents(this@HybridAutoEngine, engine) }
        scope.launch { observeEngineCapabilities(this@HybridAutoEngine, engine) }
    }

    /**
     * The observer runs in the scope and reports back into this engine.
     */
    private fun observeQualitySource(source: HybridQualitySource) {
        scope.launch { QualitySourceObserver(source, this@HybridAutoEngine).observe() }
    }

    // Runs under NonCancellable so the revocation finishes even if the caller is cancelled.
    private suspend fun revokeSelectedTransportAfterAuthorizationFailureOwned(
        code: String,
        expectedUnauthorizedTransport: CommunicationTransport,
        expectedSelectionEpoch: Long?,
        expectedAuthorizationSelection: AuthorizationSelection,
    ): Result<Unit> = withContext(NonCancellable) {
        // The configured policy decides how an unauthorized add-on ends: either RF is selected, or
        // the add-on is simply disconnected in MANUAL mode.
        when (authorizationFailurePolicy) {
            HybridAuthorizationFailurePolicy.RETURN_TO_CJ1_RF ->
                forceCj1RfAfterAuthorizationFailureOwned(
                    code = code,
                    expectedUnauthorizedTransport = expectedUnauthorizedTransport,
                    expectedSelectionEpoch = expectedSelectionEpoch,
                    expectedAuthorizationSelection = expectedAuthorizationSelection,
                )
            HybridAuthorizationFailurePolicy.DISCONNECT_SELECTED_ADD_ON ->
                disconnectSelectedAddOnAfterAuthorizationFailureOwned(
                    errorCode = code,
                    expectedUnauthorizedTransport = expectedUnauthorizedTransport,
                    expectedSelectionEpoch = expectedSelectionEpoch,
                    expectedAuthorizationSelection = expectedAuthorizationSelection,
                )
        }
    }

    /**
     * Called by an external monitor with a snapshot from authorizationSelectionSnapshot. The
     * revocation proceeds only if that snapshot still matches exactly and no authorization
     * activity is in flight. Otherwise the method records the code or schedules a recheck, and
     * returns a failure.
     */
    public suspend fun revokeSelectedTransportAfterAuthorizationFailure(
        code: String,
        expectedSelection: HybridAuthorizationSelectionSnapshot,
    ): Result<Unit> {
        // Codes must be 1 to 96 characters of upper-case letters, digits and underscores. Anything
        // else throws IllegalArgumentException instead of returning a failure.
        require(code.matches(Regex("[A-Z0-9_]{1,96}")))
        val expectedUnauthorizedTransport: CommunicationTransport
        val expectedSelectionEpoch: Long?
        val expectedAuthorizationSelection: AuthorizationSelection
        mutex.withLock {
            ensureOpen()?.let { return failure(it) }
            // A snapshot that no longer matches asks for a fresh recheck instead of acting on
            // outdated information.
            if (
                selectedEngine.transport != expectedSelection.transport ||
                selectionEpoch != expectedSelection.selectionEpoch ||
                selectedAuthorizationContextId != expectedSelection.authorizationContextId ||
                authorizationActivityGeneration != expectedSelection.authorizationActivityGeneration
            ) {
                requestAuthorizationRecheckLocked()
                return failure("HYBRID_AUTHORIZATION_MONITOR_SNAPSHOT_STALE")
            }
            if (authorizationActivityInFlightLocked()) {
                setDiagnosticLocked(code)
                requestAuthorizationRecheckLocked()
                return failure("HYBRID_OPERATION_IN_PROGRESS")
            }
            expectedUnauthorizedTransport = expectedSelection.transport
            expectedSelectionEpoch = expectedSelection.selectionEpoch
            // The full selection is captured here, so the owned revocation can detect any change
            // made after the lock is released.
            expectedAuthorizationSelection = AuthorizationSelection(
                engine = selectedEngine,
                epoch = selectionEpoch,
                authorizationContextId = selectedAuthorizationContextId,
                authorizationActivityGeneration = authorizationActivityGeneration,
                pttOwner = pttOwner,
                authorizationMonitorUnavailable = authorizationMonitorUnavailable,
            )
        }
        val result = revokeSelectedTransportAfterAuthorizationFailureOwned(
            code = code,
            expectedUnauthorizedTransport = expectedUnauthorizedTransport,
            expectedSelectionEpoch = expectedSelectionEpoch,
            expectedAuthorizationSelection = expectedAuthorizationSelection,
        )
        // If the selection moved while the revocation was starting, a recheck is scheduled so the
        // new selection gets evaluated.
        if (
            result.isFailure &&
            stableCode(result, "HYBRID_SWITCH_STALE") == "HYBRID_AUTHORIZATION_MONITOR_SNAPSHOT_STALE"
        ) {
            scheduleAuthorizationRecheck()
        }
        return result
    }

    /**
     * Disconnects the selected add-on after an authorization failure, leaving it selected in
     * MANUAL mode with no context. A changed transport or epoch returns success without acting. A
     * stale full selection fails with HYBRID_AUTHORIZATION_MONITOR_SNAPSHOT_STALE. Busy activity
     * records the code and defers. RF is never disconnected by this path.
     */
    private suspend fun disconnectSelectedAddOnAfterAuthorizationFailureOwned(
        errorCode: String,
        expectedUnauthorizedTransport: CommunicationTransport? = null,
        expectedSelectionEpoch: Long? = null,
        expectedAuthorizationSelection: AuthorizationSelection? = null,
    ): Result<Unit> {
        require(errorCode.matches(Regex("[A-Z0-9_]{1,96}")))
        var target: CommunicationEngine? = null
        var reservation: AuthorizationRevocationReservation? = null
        var snapshot: DisconnectSnapshot? = null
        val shouldDisconnect = mutex.withLock {
            ensureOpen()?.let { return failure(it) }
            if (expectedAuthorizationSelection != null &&
                !authorizationSelectionStillCurrentLocked(expectedAuthorizationSelection)
            ) return failure("HYBRID_AUTHORIZATION_MONITOR_SNAPSHOT_STALE")
            if (expectedUnauthorizedTransport != null &&
                selectedEngine.transport != expectedUnauthorizedTransport
            ) return@withLock false
            // A newer selection epoch supersedes this attempt.
            if (expectedSelectionEpoch != null && selectionEpoch != expectedSelectionEpoch) {
                return@withLock false
            }
            // While other authorization activity runs, only record the code and ask for a recheck.
            if (authorizationActivityInFlightLocked()) {
                setDiagnosticLocked(errorCode)
                requestAuthorizationRecheckLocked()
                return failure("HYBRID_OPERATION_IN_PROGRESS")
            }
            if (selectedEngine === cj1Rf) return@withLock false
            target = selectedEngine
            mode = HybridSelectionMode.MANUAL
            measurements = emptyMap()
            failedMeasurementEvidence = emptyMap()
            automaticRefreshPending = false
            cancelMeasurementExpiryLocked()
            setDiagnosticLocked(errorCode)
            // An add-on that is already disconnected, and is referenced by no PTT, transition,
            // fault or operation, needs no teardown; only its context is dropped.
            if (selectedEngine.state.value.connection == CommunicationConnectionState.DISCONNECTED &&
                pendingPtt?.engine !== selectedEngine && pttOwner?.engine !== selectedEngine &&
                activeTransition?.target !== selectedEngine &&
                faultTeardownEngine !== selectedEngine &&
                !operationInFlight && !releaseInFlight
            ) {
                // The epoch moves only when a context is actually dropped, so work captured under
                // the old context fails as stale.
                if (selectedAuthorizationContextId != null) selectionEpoch += 1L
                selectedAuthorizationContextId = null
                updateCoordinatorLockLocked()
                publishSelectedLocked()
                return@withLock false
            }
            // Another disconnect in flight, or any activity that prevents a reservation, makes
            // this attempt fail with HYBRID_OPERATION_IN_PROGRESS.
            activeDisconnectOperationId?.let { return failure("HYBRID_OPERATION_IN_PROGRESS") }
            reservation = reserveAuthorizationRevocationLocked(checkNotNull(target))
                ?: return failure("HYBRID_OPERATION_IN_PROGRESS")
            snapshot = prepareDisconnectLocked()
            true
        }
        if (!shouldDisconnect) return Result.success(Unit)
        val disconnectSnapshot = checkNotNull(snapshot)
        val revocationReservation = checkNotNull(reservation)
        // Two teardown rounds are allowed. The terminal step runs only if the revocation is still
        // current, and it changes state only if the add-on is still selected.
        return executeDisconnectSnapshot(
            disconnectSnapshot, 2, revocationReservation,
        ) {
            if (selectedEngine === target) {
                selectedAuthorizationContextId = null
                mode = HybridSelectionMode.MANUAL
                setDiagnosticLocked(errorCode)
            }
        }
    }

    // Tears the unauthorized add-on down like the disconnect policy, then selects CJ1 RF in
    // RF_LOCKED mode.
    private suspend fun forceCj1RfAfterAuthorizationFailureOwned(
        code: String,
        expectedUnauthorizedTransport: CommunicationTransport? = null,
        expectedSelectionEpoch: Long? = null,
        expectedAuthorizationSelection: AuthorizationSelection? = null,
    ): Result<Unit> {
        require(code.matches(Regex("[A-Z0-9_]{1,96}")))
        var target: CommunicationEngine? = null
        var reservation: AuthorizationRevocationReservation? = null
        var snapshot: DisconnectSnapshot? = null
        val shouldDisconnect = mutex.withLock {
            ensureOpen()?.let { return failure(it) }
            if (expectedAuthorizationSelection != null &&
                !authorizationSelectionStillCurrentLocked(expectedAuthorizationSelection)
            ) return failure(AUTHORIZATION_MONITOR_SNAPSHOT_STALE)
            if (expectedUnauthorizedTransport != null &&
                selectedEngine.transport != expectedUnauthorizedTransport
            ) return@withLock false
            if (expectedSelectionEpoch != null && selectionEpoch != expectedSelectionEpoch) {
                return@withLock false
            }
            if (authorizationActivityInFlightLocked()) {
                setDiagnosticLocked(code)
                requestAuthorizationRecheckLocked()
                return failure("HYBRID_OPERATION_IN_PROGRESS")
            }
            // RF_LOCKED is set before deciding whether a disconnect is needed, so automatic mode
            // ends even when RF is already selected.
            mode = HybridSelectionMode.RF_LOCKED
            measurements = emptyMap()
            failedMeasurementEvidence = emptyMap()
            automaticRefreshPending = false
            cancelMeasurementExpiryLocked()
            setDiagnosticLocked(code)
            // With RF already selected there is nothing to tear down; the context is dropped and
            // the state is republished.
            if (selectedEngine === cj1Rf) {
                selectedAuthorizationContextId = null
                publishSelectedLocked()
                return@withLock false
            }
            target = selectedEngine
            activeDisconnectOperationId?.let { return failure("HYBRID_OPERATION_IN_PROGRESS") }
            reservation = reserveAuthorizationRevocationLocked(checkNotNull(target))
                ?: return failure("HYBRID_OPERATION_IN_PROGRESS")
            snapshot = prepareDisconnectLocked()
            true
        }
        if (!shouldDisconnect) return Result.success(Unit)
        // The selection moves to cj1Rf inside the terminal step itself, without a transition and
        // without calling connect on RF.
        return executeDisconnectSnapshot(
            checkNotNull(snapshot), 2, checkNotNull(reservation),
        ) {
            if (selectedEngine === target) {
                selectedEngine = cj1Rf
                selectedAuthorizationContextId = null
                mode = HybridSelectionMode.RF_LOCKED
                setDiagnosticLocked(code)
            }
        }
    }

    /**
     * Asks the gate about one operation on one engine, then narrows the answer. Mesh is denied
     * while the monitor is down. A thrown gate error becomes a TRANSPORT_AUTHORIZATION_GATE_FAILED
     * denial. An authorized answer whose context does not fit is turned into a denial.
     */
    private suspend fun authorize(
        engine: CommunicationEngine,
        operation: TransportAuthorizationOperation,
        expectedAuthorizationContextId: String? = null,
    ): TransportAuthorizationDecision {
        // Mesh authorization is refused while the authorization monitor is unavailable.
        if (engine === mesh) {
            // The monitor flag is read under the lock, but the gate call below is made outside it.
            val monitorFailed = mutex.withLock { authorizationMonitorUnavailable }
            if (monitorFailed) return TransportAuthorizationDecision.deny(
                "TRANSPORT_AUTHORIZATION_MONITOR_FAILED",
            )
        }
        // Cancellation is rethrown, so a cancelled caller is not mistaken for a gate failure.
        val decision = runCatching {
            authorizationGate.evaluate(
                TransportAuthorizationRequest(
                    engine.transport, operation, expectedAuthorizationContextId,
                ),
            )
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            TransportAuthorizationDecision.deny("TRANSPORT_AUTHORIZATION_GATE_FAILED")
        }
        // An authorized mesh decision must carry a context id, and a supplied expected id must
        // match the decision's id exactly.
        return if (decision.authorized && engine === mesh && decision.authorizationContextId == null) {
            TransportAuthorizationDecision.deny("TRANSPORT_AUTHORIZATION_CONTEXT_CHANGED")
        } else if (decision.authorized && expectedAuthorizationContextId != null &&
            decision.authorizationContextId != expectedAuthorizationContextId
        ) {
            TransportAuthorizationDecision.deny("TRANSPORT_AUTHORIZATION_CONTEXT_CHANGED")
        } else {
            decision
        }
    }

    /**
     * Called by the quality observer when the source fails. Unless the engine is closed, it
     * latches the fault, drops the measurements, moves the epoch and then falls back to RF.
     */
    internal suspend fun qualitySourceFailed() {
        mutex.withLock {
            // Returning from inside withLock leaves the whole function, so a closed engine skips
            // the fallback as well.
            if (closed.get()) return
            qualitySourceFaulted = true
            measurements = emptyMap()
            selectionEpoch += 1L
            setDiagnosticLocked("HYBRID_QUALITY_SOURCE_FAILED")
        }
        failSafeToRfAfterQualityFailure("HYBRID_QUALITY_SOURCE_FAILED")
    }

    // Locks automatic selection to RF and switches to the RF engine; the diagnostic is recorded afterwards.
    private suspend fun failSafeToRfAfterQualityFailure(diagnosticCode: String) {
        val preparation = mutex.withLock {
            // Only automatic mode is forced back. A manual or RF-locked selection is left as it
            // is, and the code is returned as a failure.
            if (closed.get() || mode != HybridSelectionMode.AUTOMATIC) {
                return@withLock TransitionPreparation.Immediate(failure(diagnosticCode))
            }
            mode = HybridSelectionMode.RF_LOCKED
            automaticRefreshPending = false
            cancelMeasurementExpiryLocked()
            if (selectedEngine === cj1Rf) {
                publishSelectedLocked()
                return@withLock TransitionPreparation.Immediate(
                    failure(diagnosticCode)
                )
            }
            // RF may be entered even if it is not live, because returning to RF is itself the
            // fallback.
            prepareTransitionLocked(
                target = cj1Rf,
                allowUnavailableRf = true,
                requireFreshMeasurement = false,
            )
        }
        // The transition result is ignored; whatever it recorded, the quality code becomes the
        // final diagnostic.
        executeTransition(preparation)
        mutex.withLock { setDiagnosticLocked(diagnosticCode) }
    }

    /**
     * Decides under the lock whether a switch to the target can start, returning either an
     * immediate result or a new active transition. Checks run in this order: same target, another
     * transition in progress, any busy or unsafe state, missing fresh measurement. The epoch moves
     * only when all of them pass.
     */
    private fun prepareTransitionLocked(
        target: CommunicationEngine,
        allowUnavailableRf: Boolean,
        requireFreshMeasurement: Boolean,
        authorizationContextId: String? = null,
    ): TransitionPreparation {
        // Reselecting the current engine succeeds at once; for RF, the context is also dropped.
        if (target === selectedEngine) {
            if (target === cj1Rf) selectedAuthorizationContextId = null
            publishSelectedLocked()
            return TransitionPreparation.Immediate(Result.success(Unit))
        }
        if (activeTransition != null) {
            // In automatic mode a refused switch is remembered, so the refresh runs again once the
            // coordinator is idle.
            if (mode == HybridSelectionMode.AUTOMATIC) automaticRefreshPending = true
            setDiagnosticLocked("HYBRID_SWITCH_IN_PROGRESS")
            return TransitionPreparation.Immediate(failure("HYBRID_SWITCH_IN_PROGRESS"))
        }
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
            // Returns the code just stored, either HYBRID_FAULT_TEARDOWN_REQUIRED or
            // HYBRID_SWITCH_BUSY.
            return TransitionPreparation.Immediate(failure(lastDiagnosticCode!!))
        }
        // allowUnavailableRf is set only by callers targeting RF, so this check applies to add-ons
        // whenever the caller requires fresh measurements.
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
        // Incrementing here invalidates anything captured under the previous epoch, and the
        // transition keeps the new value as its token.
        val epoch = ++selectionEpoch
        // The previous engine, the channel to replay and the allowed context id are fixed now.
        // Only the context may be filled in later, from the CONNECT answer.
        val transition = Transition(
            epoch,
            selectedEngine,
            target,
            selectedChannelId,
            allowUnavailableRf,
            authorizationContextId,
        )
        activeTransition = transition
        updateCoordinatorLockLocked()
        return TransitionPreparation.Start(transition)
    }

    /**
     * Runs one prepared switch. Once the switch is committed, a failed disconnect of
     * the previous engine is reported as a teardown fault.
     */
    private suspend fun executeTransition(preparation: TransitionPreparation): Result<Unit> {
        if (preparation is TransitionPreparation.Immediate) return preparation.result
        val transition = (preparation as TransitionPreparation.Start).transition
        // Tells deletion quiescing that this transition will complete itself through the finally
        // block below.
        transition.executionStarted.set(true)
        var targetWasConnected = false
        var transitionCommitted = false
        try {
            // The steps are: authorize CONNECT, connect the target, replay the channel under an
            // ACTIVE_OPERATION check, authorize CONNECT again, commit under the lock, then
            // disconnect the previous engine. Each gate call is followed by a currency check,
            // since the transition may have been cancelled or replaced in the meantime.
            val connectAuthorization = authorize(
                transition.target,
                TransportAuthorizationOperation.CONNECT,
                transition.authorizationContextId,
            )
            // Before the target has been asked to connect, a stale transition is simply cleared
            // and no engine is touched.
            if (!transitionStillCurrent(transition)) return rejectStaleTransitionBeforeForwarding(transition, false)
            if (!connectAuthorization.authorized) {
                return abortTransition(
                    transition,
                    connectAuthorization.code,
                    TransportAuthorizationDeniedMarker(connectAuthorization.code),
                    false,
                )
            }
            // A transition with no preset context adopts the one the gate granted, and the later
            // checks must confirm it.
            if (transition.authorizationContextId == null) {
                transition.authorizationContextId = connectAuthorization.authorizationContextId
            }

            // Set before connect(), so a cancellation during that call still disconnects the
            // target.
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
                // From here on the target may be connected, so a stale transition disconnects it.
                if (!transitionStillCurrent(transition)) return rejectStaleTransitionBeforeForwarding(transition, true)
                if (!activeAuthorization.authorized) {
                    return abortTransition(
                        transition,
                        activeAuthorization.code,
                        TransportAuthorizationDeniedMarker(activeAuthorization.code),
                        true,
                    )
                }
                // The channel chosen on the previous engine is replayed, so the new engine starts
                // on the same channel.
                transition.target.selectChannel(channelId).onFailure { cause ->
                    return abortTransition(transition, "HYBRID_SWITCH_CHANNEL_FAILED", cause, true)
                }
            }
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
                // In automatic mode the commit also requires that bestTargetLocked would still
                // choose this target now. Measurements that changed during the connect can
                // therefore veto the switch.
                val mutationCurrent = mode != HybridSelectionMode.AUTOMATIC ||
                    bestTargetLocked(clock.instant()) === transition.target
                // RF entered as a fallback may commit while not live; every other target must be
                // live.
                val candidateIsStillEligible = (transition.target === cj1Rf && transition.allowUnavailableRf) ||
                    isLiveAvailable(transition.target)
                val active = activeTransition === transition && transition.cancelled.not()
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
                            // An add-on that connected but never became live has its current
                            // evidence marked failed, so automatic selection skips it until a new
                            // measurement arrives.
                            if (transition.target !== cj1Rf) markCurrentMeasurementFailedLocked(transition.target)
                            "HYBRID_ADD_ON_UNAVAILABLE"
                        },
                    )
                    updateCoordinatorLockLocked()
                    false
                }
            }
            if (!selected) {
                // The rejected target is disconnected even if the caller is cancelled.
                val teardown = withContext(NonCancellable) { transition.target.disconnect() }
                var code = "HYBRID_SWITCH_STALE"
                mutex.withLock {
                    if (activeTransition === transition) activeTransition = null
                    if (teardown.isFailure) {
                        faultTeardownEngine = transition.target
                        setDiagnosticLocked("HYBRID_SWITCH_TEARDOWN_FAILED")
                    }
                    // Returns the diagnostic set during the rejected commit, normally
                    // HYBRID_SWITCH_STALE or HYBRID_ADD_ON_UNAVAILABLE.
                    lastDiagnosticCode?.let { code = it }
                    updateCoordinatorLockLocked()
                    publishSelectedLocked()
                }
                if (teardown.isFailure) {
                    return failure("HYBRID_SWITCH_TEARDOWN_FAILED", teardown.exceptionOrNull())
                }
                return failure(code)
            }
            // From here on, a cancellation disconnects the previous engine instead of the target.
            transitionCommitted = true

            val previous = transition.previous
            // The new engine is already selected; this call only tears down the old one.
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
            // Cleanup runs only if this transition is still active, and under NonCancellable so
            // that its disconnect finishes.
            withContext(NonCancellable) { cancelTransitionIfOwned(transition, targetWasConnected, transitionCommitted) }
            throw cause
        } finally {
            // Completed on every path, whether the method returned or threw, so quiescing can
            // await it.
            transition.completion.complete(Unit)
        }
    }

    /** Returns whether [transition] is still the active, uncancelled transition of the current selection epoch. */
    private suspend fun transitionStillCurrent(transition: Transition): Boolean = mutex.withLock {
        !closed.get() && activeTransition === transition &&
            !transition.cancelled &&
            selectionEpoch == transition.token
    }

    /** Clears a stale [transition]; if its target had already connected, disconnects it before reporting the failure. */
    private suspend fun rejectStaleTransitionBeforeForwarding(
        transition: Transition,
        targetWasConnected: Boolean,
    ): Result<Unit> {
        // If the target was never connected, a stale transition is simply cleared. Otherwise the
        // target must be disconnected first, and the clearing happens afterwards.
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
        if (!canDisconnectTarget) return failure("HYBRID_SWITCH_STALE")

        // Runs under NonCancellable so that a cancelled caller cannot leave a connected stale
        // target behind.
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
        // The target is disconnected only when it was asked to connect; before that point,
        // aborting changes no engine.
        val targetDisconnect =
            if (disconnectTarget) transition.target.disconnect() else Result.success(Unit)
        mutex.withLock {
            if (activeTransition === transition) activeTransition = null
            if (targetDisconnect.isFailure) {
                faultTeardownEngine = transition.target
                setDiagnosticLocked("HYBRID_SWITCH_TEARDOWN_FAILED")
            } else {
                // Only failures whose code is in retryableAddOnFailureCodes mark the add-on's
                // current measurement as failed.
                if (
                    transition.target !== cj1Rf &&
                    code in retryableAddOnFailureCodes
                ) {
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

    /**
     * Chooses the automatic target. RF wins whenever it is live and idle. Otherwise, enabled,
     * non-excluded, idle add-ons with a fresh measurement are ranked by quality. Ties go to the
     * transport that comes first in CommunicationTransport's declaration order. For example, with
     * RF disconnected, cellular at 85 and mesh at 90, mesh is chosen; if mesh is then excluded,
     * cellular is chosen.
     */
    private fun bestTargetLocked(
        now: Instant,
        excludedAddOns: Set<CommunicationTransport> = emptySet(),
    ): CommunicationEngine {
        if (isLiveAvailable(cj1Rf) && safeCandidateBoundary(cj1Rf.state.value)) {
            return cj1Rf
        }
        // If no add-on qualifies, selection falls back to cj1Rf.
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
                    it.second.qualityPercent
                }.thenBy { it.first.transport },
            )
            .map { it.first }
            .firstOrNull()
            ?: cj1Rf
    }

    /** Returns a measurement only when its complete bounded freshness interval is still valid. */
    private fun freshMeasurement(
        transport: CommunicationTransport,
        now: Instant,
    ): HybridTransportMeasurement? {
        // Without a configuration no measurement is ever fresh, so automatic mode can never pick
        // an add-on.
        val configuredAge = configuration?.maximumMeasurementAge ?: return null
        val measurement = measurements[transport] ?: return null
        if (
            measurement.measurementEvidenceId.isBlank() ||
            measurement.measuredAt.isAfter(now) ||
            !measurement.validUntil.isAfter(now) ||
            measurement.validUntil.isBefore(measurement.measuredAt)
        ) {
            return null
        }
        val age = Duration.between(measurement.measuredAt, now)
        // Age is measured from measuredAt, separately from validUntil. With a 30-second maximum, a
        // measurement taken at t and valid until t+60s is still fresh at t+30s but not at t+31s.
        return measurement.takeIf { !age.isNegative && age <= configuredAge }
    }

    /**
     * Returns null for an acceptable snapshot, otherwise the rejection code. Every listed
     * measurement must belong to an enabled add-on, and each transport may appear only once.
     */
    private fun validateSnapshot(snapshot: HybridQualitySnapshot): String? {
        // Checks run in order: configuration and source identity first, then snapshot identity and
        // ordering, then each measurement's bounds.
        val currentConfiguration = configuration ?: return "HYBRID_AUTOMATIC_NOT_CONFIGURED"
        if (configuredGate.state != HybridAutomaticGateState.READY) return configuredGate.code
        if (snapshot.sourceId != currentConfiguration.qualitySourceId) {
            return "HYBRID_QUALITY_SOURCE_MISMATCH"
        }
        // Sequence numbers start at 1, and a snapshot may not claim to have been produced in the
        // future.
        if (
            snapshot.snapshotId.isBlank() ||
            snapshot.sequenceNumber < 1L ||
            snapshot.producedAt.isAfter(clock.instant())
        ) {
            return "HYBRID_QUALITY_SNAPSHOT_INVALID"
        }
        if (snapshot.sequenceNumber <= lastAcceptedSnapshotSequence) {
            return "HYBRID_QUALITY_SNAPSHOT_REPLAYED"
        }
        val enabled = currentConfiguration.enabledAddOnTransports
        val listedTransports =
            snapshot.measurements.map { it.transport }
        // Every transport appears once, and the snapshot itself is at most maximumMeasurementAge
        // old. Each measurement must be for an enabled add-on, have quality 0 to 100 and a
        // non-blank evidence id, and have validUntil after both measuredAt and now. It must also
        // have been taken no later than producedAt and be within the age limit itself. An empty
        // measurement list passes, leaving no add-on fresh.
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

    /**
     * Locking wrapper for callers outside the mutex.
     */
    private suspend fun scheduleAuthorizationRecheck() {
        mutex.withLock { requestAuthorizationRecheckLocked() }
    }

    /**
     * Sends a recheck at once when the coordinator is idle. While busy, it only sets
     * authorizationRecheckPending, which updateCoordinatorLockLocked turns into a signal when
     * activity ends. Does nothing after close.
     */
    private fun requestAuthorizationRecheckLocked() {
        if (closed.get()) return
        if (authorizationActivityInFlightLocked()) {
            authorizationRecheckPending = true
        } else {
            authorizationRecheckPending = false
            authorizationRecheckSignals.trySend(Unit)
        }
    }

    /**
     * Any preparation captured before this call now fails fencedOperationOwnedLocked, so it can no
     * longer finish or clean up the fence.
     */
    private fun invalidateFencedOperationLocked() {
        activeFencedOperationId = null
        activeFencedOperationKind = null
        fencedOperationGeneration += 1L
    }

    /**
     * Returns null while other authorization activity runs, leaving a pending recheck. Otherwise
     * it records a new reservation with a fresh id, which also locks the coordinator.
     */
    private fun reserveAuthorizationRevocationLocked(
        engine: CommunicationEngine,
    ): AuthorizationRevocationReservation? {
        if (authorizationActivityInFlightLocked()) {
            authorizationRecheckPending = true
            return null
        }
        nextAuthorizationRevocationId += 1L
        return AuthorizationRevocationReservation(nextAuthorizationRevocationId, engine).also {
            activeAuthorizationRevocation = it
            updateCoordinatorLockLocked()
        }
    }

    /**
     * A preparation without an operation id, kind or generation never owns the fence. Otherwise
     * all three must match the live fence, and an operation must be in flight.
     */
    private fun fencedOperationOwnedLocked(preparation: EnginePreparation.Ready): Boolean {
        val operationId = preparation.operationId ?: return false
        val operationKind = preparation.operationKind ?: return false
        val operationGeneration = preparation.operationGeneration ?: return false
        return operationInFlight &&
            activeFencedOperationId == operationId &&
            activeFencedOperationKind == operationKind &&
            fencedOperationGeneration == operationGeneration
    }

    /**
     * True only if nothing an authorization decision depended on has changed: engine, epoch,
     * context, activity generation, PTT owner and monitor state. In addition, no activity may be
     * in flight and the engine must be open.
     */
    private fun authorizationSelectionStillCurrentLocked(selection: AuthorizationSelection): Boolean =
        !closed.get() &&
            selectedEngine === selection.engine &&
            selectionEpoch == selection.epoch &&
            selectedAuthorizationContextId == selection.authorizationContextId &&
            !authorizationActivityInFlightLocked() &&
            authorizationActivityGeneration == selection.authorizationActivityGeneration &&
            pttOwner == selection.pttOwner &&
            authorizationMonitorUnavailable == selection.authorizationMonitorUnavailable

    /**
     * Takes the single fenced slot for an ACTIVE operation. It is refused whenever the coordinator
     * is locked, so fenced operations never overlap a transition, a PTT or a fault teardown.
     */
    private suspend fun beginFencedOperation(): EnginePreparation = mutex.withLock {
        ensureOpen()?.let { return@withLock EnginePreparation.Failure(it) }
        if (coordinatorLocked || operationInFlight) {
            return@withLock EnginePreparation.Failure("HYBRID_OPERATION_IN_PROGRESS")
        }
        operationInFlight = true
        val id = nextFencedOperationId + 1L
        nextFencedOperationId = id
        activeFencedOperationId = id
        activeFencedOperationKind = FencedOperationKind.ACTIVE
        fencedOperationGeneration += 1L
        updateCoordinatorLockLocked()
        EnginePreparation.Ready(
            selectedEngine,
            selectionEpoch,
            id,
            selectedAuthorizationContextId,
            FencedOperationKind.ACTIVE,
            fencedOperationGeneration,
        )
    }

    /**
     * Full check after each suspension point. The fence must still belong to this operation, no
     * transition or fault may have appeared, and the selection and context must be unchanged.
     */
    private suspend fun enginePreparationStillCurrent(preparation: EnginePreparation.Ready): Boolean =
        mutex.withLock {
            preparation.operationId != null &&
                !closed.get() &&
                operationInFlight &&
                activeFencedOperationId == preparation.operationId &&
                activeTransition == null &&
                activeFencedOperationKind == preparation.operationKind &&
                preparation.operationGeneration != null &&
                fencedOperationGeneration == preparation.operationGeneration &&
                faultTeardownEngine == null &&
                selectedEngine === preparation.engine &&
                selectionEpoch == preparation.token &&
                selectedAuthorizationContextId == preparation.authorizationContextId
        }

    /**
     * Releases a stale fence without touching the engine, schedules a recheck and records
     * HYBRID_SWITCH_STALE. Does nothing if the fence has already been taken over.
     */
    private suspend fun abandonFencedOperationIfOwned(preparation: EnginePreparation.Ready) {
        mutex.withLock {
            if (!fencedOperationOwnedLocked(preparation)) return@withLock
            invalidateFencedOperationLocked()
            operationInFlight = false
            requestAuthorizationRecheckLocked()
            setDiagnosticLocked("HYBRID_SWITCH_STALE")
            updateCoordinatorLockLocked()
            publishSelectedLocked()
        }
    }

    // Disconnects the teardown engine outside the lock, then releases the fenced
    // operation if it is still owned, recording a teardown failure if one occurred.
    private suspend fun cancelFencedOperationIfOwned(
        preparation: EnginePreparation.Ready,
        teardownEngine: CommunicationEngine? = null,
    ): Boolean {
        // Ownership is checked before the unlocked disconnect and again after it, since the fence
        // may be invalidated while the disconnect runs.
        if (!mutex.withLock { fencedOperationOwnedLocked(preparation) }) return false
        val teardownFailure = teardownEngine?.let {
            runCatching { it.disconnect().getOrThrow() }.exceptionOrNull()
        }
        return mutex.withLock {
            if (!fencedOperationOwnedLocked(preparation)) return@withLock false
            invalidateFencedOperationLocked()
            operationInFlight = false
            requestAuthorizationRecheckLocked()
            if (teardownFailure != null && teardownEngine != null) {
                faultTeardownEngine = teardownEngine
                setDiagnosticLocked("HYBRID_SWITCH_TEARDOWN_FAILED")
            } else {
                setDiagnosticLocked("HYBRID_SWITCH_STALE")
            }
            updateCoordinatorLockLocked()
            publishSelectedLocked()
            true
        }
    }

    /**
     * Returns true only if the attempt is still current and the decision is authorized. A stale
     * attempt frees the slot with HYBRID_PTT_REQUEST_STALE. A denial cancels the attempt and
     * records the gate's code.
     */
    private suspend fun acceptPttAuthorizationIfCurrent(attempt: PttAttempt, decision: TransportAuthorizationDecision): Boolean {
        var accepted = false
        mutex.withLock {
            if (pendingPtt !== attempt || attempt.cancelled || selectionEpoch != attempt.token ||
                selectedEngine !== attempt.engine ||
                selectedAuthorizationContextId != attempt.authorizationContextId ||
                activeTransition != null || faultTeardownEngine != null
            ) {
                if (pendingPtt === attempt) {
                    pendingPtt = null
                }
                setDiagnosticLocked("HYBRID_PTT_REQUEST_STALE")
                updateCoordinatorLockLocked()
                return@withLock
            }
            if (!decision.authorized) {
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

    /**
     * Used when requestPtt is cancelled. It marks the attempt cancelled and releases the source on
     * the engine only if the request had been forwarded. It then frees the slot, recording a fault
     * if the release failed.
     */
    private suspend fun cancelPttAttemptIfOwned(attempt: PttAttempt, releaseForwarded: Boolean) {
        val owned = mutex.withLock {
            if (pendingPtt !== attempt) return@withLock false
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

    /**
     * Used when executeTransition is cancelled. After the commit, the new engine stays selected
     * and the previous one is disconnected. Before the commit, a target that was asked to connect
     * is disconnected. Before that, nothing is disconnected.
     */
    private suspend fun cancelTransitionIfOwned(
        transition: Transition,
        targetWasConnected: Boolean,
        committed: Boolean,
    ) {
        val current = mutex.withLock { activeTransition === transition }
        if (!current) return
        val cleanupTarget = when {
            committed -> transition.previous
            targetWasConnected -> transition.target
            else -> null
        }
        val disconnectFailure = cleanupTarget?.let { engine ->
            runCatching { engine.disconnect().getOrThrow() }.exceptionOrNull()
        }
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

    /**
     * Ends a fenced operation. An owned fence is always released and a recheck requested. The
     * outcome is returned only if selection, epoch and context are unchanged; otherwise the result
     * is HYBRID_SWITCH_STALE. onValidSuccess runs under the lock only for a valid success, and
     * every failure becomes the diagnostic.
     */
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
        if (owned) {
            invalidateFencedOperationLocked()
            operationInFlight = false
            requestAuthorizationRecheckLocked()
        }
        val result = if (!valid) failure("HYBRID_SWITCH_STALE") else outcome
        if (valid && result.isSuccess) onValidSuccess()
        if (result.isFailure) setDiagnosticLocked(stableCode(result, "HYBRID_SWITCH_STALE"))
        updateCoordinatorLockLocked()
        publishSelectedLocked()
        result
    }

    /**
     * Built under the mutex so all fields reflect one consistent moment.
     */
    suspend fun localDataDeletionQuiescenceSnapshot(): HybridDeletionQuiescenceSnapshot =
        mutex.withLock {
            HybridDeletionQuiescenceSnapshot(
                mode = mode,
                selectedTransport = selectedEngine.transport,
                transitionInFlight = activeTransition != null,
                pttRequestInFlight = pendingPtt != null,
                pttOwnerTransport = pttOwner?.engine?.transport,
                operationInFlight = operationInFlight,
                releaseInFlight = releaseInFlight,
                engineStates = engines.associate { engine -> engine.transport to engine.state.value },
            )
        }

    // A faulted engine is torn down first; selection is then pinned to the RF engine.
    suspend fun lockToCj1Rf(): Result<Unit> {
        if (mutex.withLock { faultTeardownEngine } != null) {
            // A failed teardown stops here, before any mode or selection change.
            disconnect().onFailure { return Result.failure(it) }
        }
        val preparation = mutex.withLock {
            ensureOpen()?.let { reason ->
                return@withLock TransitionPreparation.Immediate(failure(reason))
            }
            // Automatic mode ends and measurements are dropped before the transition is even
            // attempted, so a busy coordinator still leaves the engine RF_LOCKED.
            selectionEpoch += 1
            mode = HybridSelectionMode.RF_LOCKED
            measurements = emptyMap()
            failedMeasurementEvidence = emptyMap()
            automaticRefreshPending = false
            cancelMeasurementExpiryLocked()
            prepareTransitionLocked(
                target = cj1Rf,
                allowUnavailableRf = true,
                requireFreshMeasurement = false,
            )
        }
        return executeTransition(preparation)
    }

    // Mirrors selectedEngine for callers that only need to observe which transport is active.
    fun getSelectedEngine(): CommunicationEngine = selectedEngine

    /**
     * Connects the selected engine through a CONNECT fence. The call is authorized before and
     * after the engine call, checked for currency after each suspension, and cleaned up on
     * cancellation.
     */
    override suspend fun connect(): Result<Unit> {
        val preparation = mutex.withLock {
            ensureOpen()?.let { return@withLock EnginePreparation.Failure(it) }
            if (coordinatorLocked || operationInFlight) {
                return@withLock EnginePreparation.Failure("HYBRID_OPERATION_IN_PROGRESS")
            }
            operationInFlight = true
            val operationId = ++nextFencedOperationId
            activeFencedOperationId = operationId
            activeFencedOperationKind = FencedOperationKind.CONNECT
            fencedOperationGeneration++
            updateCoordinatorLockLocked()
            EnginePreparation.Ready(
                engine = selectedEngine,
                token = selectionEpoch,
                operationId = operationId,
                authorizationContextId = selectedAuthorizationContextId,
                operationKind = FencedOperationKind.CONNECT,
                operationGeneration = fencedOperationGeneration,
            )
        }
        if (preparation is EnginePreparation.Failure) {
            return failure(preparation.code)
        }
        preparation as EnginePreparation.Ready
        var connectForwarded = false
        return try {
            val outerDecision = authorize(
                preparation.engine,
                TransportAuthorizationOperation.CONNECT,
                preparation.authorizationContextId,
            )
            if (!enginePreparationStillCurrent(preparation)) {
                abandonFencedOperationIfOwned(preparation)
                return failure("HYBRID_SWITCH_STALE")
            }
            if (!outerDecision.authorized) {
                return finishFencedOperation(preparation, authorizationFailure(outerDecision))
            }
            // Mark the attempt before handing control to the engine so a
            // cancellation landing after the connect side effect still closes it.
            connectForwarded = true
            val result = preparation.engine.connect()
            if (result.isFailure) {
                return finishFencedOperation(preparation, result)
            }
            // Authorize the connected engine again; the selection context may
            // have changed while connect() was in flight.
            val decision = authorize(
                preparation.engine,
                TransportAuthorizationOperation.CONNECT,
                preparation.authorizationContextId ?: outerDecision.authorizationContextId,
            )
            if (!enginePreparationStillCurrent(preparation)) {
                // Cleanup must run even if this suspend connect() was cancelled.
                abandonFencedOperationIfOwned(preparation)
                withContext(NonCancellable) {
                    connectStaleCleanup(preparation)
                }
                return failure("HYBRID_SWITCH_STALE")
            }
            if (!decision.authorized) {
                return finishFencedOperation(preparation, authorizationFailure(decision))
            }
            finishFencedOperation(preparation, Result.success(Unit)) {
                // The first successful add-on connect fixes the selection's context when none was
                // set; RF never stores one here.
                if (preparation.engine !== cj1Rf && selectedAuthorizationContextId == null) {
                    selectedAuthorizationContextId = decision.authorizationContextId
                }
            }
        } catch (cancelled: CancellationException) {
            // Release the fenced operation even under cancellation; once connect() was
            // forwarded, the engine is torn down as well.
            withContext(NonCancellable) {
                cancelFencedOperationIfOwned(
                    preparation,
                    teardownEngine = if (connectForwarded) preparation.engine else null,
                )
            }
            throw cancelled
        }
    }

    /**
     * Starts two loops. One drains recheck signals and enforces authorization of the selected
     * transport; the other turns gate change notifications into recheck requests.
     */
    private fun observeTransportAuthorization() {
        // Each recheck signal re-evaluates the currently selected transport.
        scope.launch {
            for (signal in authorizationRecheckSignals) {
                enforceCurrentTransportAuthorization()
            }
        }
        // Watches the gate; if the change stream ends or fails, the monitor is marked unavailable.
        scope.launch {
            try {
                authorizationGate.changes.collect {
                    scheduleAuthorizationRecheck()
                }
                // A change stream that completes normally is treated like a failure, since no
                // further gate changes would be seen.
                if (!closed.get()) authorizationMonitorFailed()
            } catch (error: CancellationException) {
                // Cancellation from close() is expected. Any other cancellation while the engine
                // is open marks the monitor failed before rethrowing.
                if (!closed.get()) {
                    withContext(NonCancellable) { authorizationMonitorFailed() }
                }
                throw error
            } catch (_: Throwable) {
                authorizationMonitorFailed()
            }
        }
    }

    /**
     * Does nothing once closed. Otherwise it sets the unavailable flag, which denies mesh from
     * then on, and asks for a recheck so that a selected mesh is evaluated and, being denied,
     * handled by the configured revocation policy.
     */
    internal suspend fun authorizationMonitorFailed() {
        mutex.withLock {
            if (closed.get()) return
            authorizationMonitorUnavailable = true
            setDiagnosticLocked("TRANSPORT_AUTHORIZATION_MONITOR_FAILED")
            requestAuthorizationRecheckLocked()
        }
    }

    /**
     * Re-authorizes the selected add-on against its captured context; RF is never checked. A
     * denial hands over to the revocation policy. An allowed answer is accepted only if the
     * selection is unchanged; otherwise another recheck is queued.
     */
    private suspend fun enforceCurrentTransportAuthorization() {
        val selection = mutex.withLock {
            if (closed.get()) return
            if (authorizationActivityInFlightLocked()) {
                authorizationRecheckPending = true
                return
            }
            authorizationRecheckPending = false
            AuthorizationSelection(
                selectedEngine,
                selectionEpoch,
                selectedAuthorizationContextId,
                authorizationActivityGeneration,
                pttOwner,
                authorizationMonitorUnavailable
            )
        }
        val engine = selection.engine
        if (engine === cj1Rf) return
        // A PTT held on the selected engine is checked as a PTT operation; otherwise the check is
        // for an active operation.
        val operation = if (selection.pttOwner?.engine === engine) {
            TransportAuthorizationOperation.PTT
        } else {
            TransportAuthorizationOperation.ACTIVE_OPERATION
        }
        val decision = if (selection.authorizationMonitorUnavailable && engine === mesh) {
            TransportAuthorizationDecision.deny("TRANSPORT_AUTHORIZATION_MONITOR_FAILED")
        } else {
            authorize(
                engine,
                operation,
                expectedAuthorizationContextId = selection.authorizationContextId
            )
        }
        if (!decision.authorized) {
            val revokeResult = revokeSelectedTransportAfterAuthorizationFailureOwned(
                decision.code,
                engine.transport,
                selection.epoch,
                selection
            )
            // A stale monitor snapshot means the selection moved on; check again later.
            if (
                revokeResult.isFailure &&
                stableCode(
                    revokeResult,
                    "HYBRID_SWITCH_STALE"
                ) == "HYBRID_AUTHORIZATION_MONITOR_SNAPSHOT_STALE"
            ) {
                scheduleAuthorizationRecheck()
            }
            return
        }
        // The selection may have moved while the gate was being asked; in that case the new
        // selection is checked on the next pass.
        val stillCurrent = mutex.withLock { authorizationSelectionStillCurrentLocked(selection) }
        if (!stillCurrent) scheduleAuthorizationRecheck()
    }

    // A connect that went stale leaves its add-on connected; it is disconnected unless it is RF
    // or selected again.
    private suspend fun connectStaleCleanup(preparation: EnginePreparation.Ready) {
        if (preparation.engine === cj1Rf) return
        if (mutex.withLock { selectedEngine === preparation.engine }) return
        runCatching { preparation.engine.disconnect() }
    }

    /**
     * Shared fenced path for scan and emergency commands. It takes the fence, authorizes
     * ACTIVE_OPERATION, forwards the block, authorizes again, then finishes. Each gate call is
     * followed by a currency check that abandons a stale fence.
     */
    private suspend fun runFencedOperation(
        block: suspend (CommunicationEngine) -> Result<Unit>,
    ): Result<Unit> {
        val preparation = beginFencedOperation()
        if (preparation is EnginePreparation.Failure) return failure(preparation.code)
        val ready = preparation as EnginePreparation.Ready
        var operationForwarded = false
        return try {
            val lease = authorize(
                ready.engine,
                TransportAuthorizationOperation.ACTIVE_OPERATION,
                ready.authorizationContextId,
            )
            if (!enginePreparationStillCurrent(ready)) {
                abandonFencedOperationIfOwned(ready)
                return failure("HYBRID_SWITCH_STALE")
            }
            if (!lease.authorized) {
                finishFencedOperation(ready, authorizationFailure(lease))
            } else {
                operationForwarded = true
                val result = block(ready.engine)
                if (result.isFailure) {
                    finishFencedOperation(ready, result)
                } else {
                    val acknowledgementLease = authorize(
                        ready.engine,
                        TransportAuthorizationOperation.ACTIVE_OPERATION,
                        ready.authorizationContextId ?: lease.authorizationContextId,
                    )
                    if (!enginePreparationStillCurrent(ready)) {
                        abandonFencedOperationIfOwned(ready)
                        return failure("HYBRID_SWITCH_STALE")
                    }
                    if (!acknowledgementLease.authorized) {
                        finishFencedOperation(ready, authorizationFailure(acknowledgementLease))
                    } else {
                        finishFencedOperation(ready, Result.success(Unit))
                    }
                }
            }
        } catch (e: CancellationException) {
            // Release the fence even though the caller was cancelled; the selected engine is only
            // cancelled when the operation reached it and it is not the RF engine.
            withContext(NonCancellable) {
                cancelFencedOperationIfOwned(
                    ready,
                    if (!operationForwarded || ready.engine === cj1Rf) null else ready.engine,
                )
            }
            throw e
        }
    }

    /**
     * Overrides only a READY configured gate with the quality-source fault; a gate that is already
     * not READY keeps its own code.
     */
    private fun currentGate(): HybridAutomaticGateStatus =
        if (qualitySourceFaulted && configuredGate.state == HybridAutomaticGateState.READY) {
            HybridAutomaticGateStatus(
                state = HybridAutomaticGateState.UNAVAILABLE,
                code = "HYBRID_QUALITY_SOURCE_FAILED",
                message = "Automatic mode is unavailable because its production quality source stopped.",
                unmetRequirements = setOf(HybridAutomaticGateRequirement.QUALITY_SOURCE),
                configurationId = configuredGate.configurationId,
            )
        } else {
            configuredGate
        }

    /**
     * Returns the closed code, or null while the engine is open; callers use it as the first check
     * in their locked entry steps.
     */
    private fun ensureOpen(): String? {
        if (closed.get()) {
            return "HYBRID_ENGINE_CLOSED"
        }
        return null
    }

    /**
     * Copies the selected engine's decorated state and its capabilities into the public flows, and
     * rebuilds the status.
     */
    private fun publishSelectedLocked() {
        stateFlow.value = decorateState(selectedEngine.state.value)
        capabilityFlow.value = selectedEngine.capabilities.value
        statusFlow.value = runtimeStatus()
    }

    /**
     * Every diagnostic change republishes the status, so observers see each code.
     */
    private fun setDiagnosticLocked(code: String?) {
        lastDiagnosticCode = code
        statusFlow.value = runtimeStatus()
    }

    /**
     * Requests a refresh only in automatic mode with a READY gate. The signal is sent now, or
     * later once the coordinator is idle.
     */
    internal fun requestAutomaticRefreshLocked() {
        if (!closed.get() && mode == HybridSelectionMode.AUTOMATIC &&
            currentGate().state == HybridAutomaticGateState.READY
        ) {
            automaticRefreshPending = true
            dispatchAutomaticRefreshLocked()
        }
    }

    /**
     * Called when an engine's observed state changes. A live engine has its failure mark lifted. A
     * selected add-on that stops being live in automatic mode has its current measurement marked
     * failed.
     */
    internal fun updateObservedAvailabilityLocked(engine: CommunicationEngine) {
        if (isLiveAvailable(engine)) {
            failedMeasurementEvidence = failedMeasurementEvidence - engine.transport
            return
        }
        if (engine === selectedEngine && engine !== cj1Rf && mode == HybridSelectionMode.AUTOMATIC) {
            markCurrentMeasurementFailedLocked(engine)
        }
    }

    /**
     * Marks only a fresh measurement; without one there is nothing for bestTargetLocked to compare
     * against.
     */
    private fun markCurrentMeasurementFailedLocked(engine: CommunicationEngine) {
        val measurement = freshMeasurement(engine.transport, clock.instant())
        if (measurement != null) {
            failedMeasurementEvidence =
                failedMeasurementEvidence + (engine.transport to measurement.measurementEvidenceId)
        }
    }

    // Signals the refresh loop only once no switch, operation or PTT could be disturbed.
    private fun dispatchAutomaticRefreshLocked() {
        if (automaticRefreshPending && !closed.get() && mode == HybridSelectionMode.AUTOMATIC &&
            activeTransition == null && !operationInFlight && !releaseInFlight && pendingPtt == null &&
            pttOwner == null && faultTeardownEngine == null &&
            safeSwitchBoundary(selectedEngine.state.value)
        ) {
            automaticRefreshPending = false
            automaticRefreshSignals.trySend(Unit)
        }
    }

    // Schedules a wake-up for the moment the earliest fresh measurement stops being usable.
    internal fun rescheduleMeasurementExpiryLocked(now: Instant) {
        cancelMeasurementExpiryLocked()
        if (closed.get() || mode != HybridSelectionMode.AUTOMATIC ||
            currentGate().state != HybridAutomaticGateState.READY
        ) {
            return
        }
        val maximumMeasurementAge = configuration?.maximumMeasurementAge ?: return
        val expiresAt = measurements.values.asSequence().mapNotNull { measurement ->
            if (freshMeasurement(measurement.transport, now) == null) {
                return@mapNotNull null
            }
            // freshMeasurement still accepts an age exactly equal to the maximum, so the first
            // stale instant is one millisecond later. With a 30-second maximum and validUntil 60
            // seconds after measuredAt, the timer fires 30.001 seconds after measuredAt.
            val ageLimit = measurement.measuredAt.plus(maximumMeasurementAge).plusMillis(1L)
            val validUntil = minOf(measurement.validUntil, ageLimit)
            if (validUntil.isAfter(now)) validUntil else null
        }.minOrNull() ?: return
        val epoch = measurementExpiryEpoch
        // At least one millisecond, so a timer is never scheduled with zero delay.
        val delayMillis = Duration.between(now, expiresAt).toMillis().coerceAtLeast(1L)
        measurementExpiryJob = scope.launch {
            delay(delayMillis)
            mutex.withLock {
                // A rescheduled or cancelled timer sees a different epoch and exits. Returning
                // from launch also skips the work below.
                if (closed.get() || measurementExpiryEpoch != epoch) return@launch
                measurementExpiryJob = null
                // The state is redecorated because pttLocked depends on whether the selected
                // add-on's measurement is still fresh.
                stateFlow.value = decorateState(selectedEngine.state.value)
                statusFlow.value = runtimeStatus()
                // Expiry may have left a selected add-on without a fresh measurement, and this
                // refresh lets automatic mode move away from it.
                requestAutomaticRefreshLocked()
                // Schedules the next expiry starting from the one just passed, so the remaining
                // measurements are watched in turn.
                rescheduleMeasurementExpiryLocked(expiresAt)
            }
        }
    }

    /**
     * Bumping the epoch first makes a timer that is already past its delay ignore itself.
     */
    private fun cancelMeasurementExpiryLocked() {
        measurementExpiryEpoch += 1L
        measurementExpiryJob?.cancel()
        measurementExpiryJob = null
    }

    /**
     * Work that must finish before an authorization decision can be acted on. Unlike
     * coordinatorLocked, a held PTT grant on its own is not counted, so rechecks still run while a
     * source is pressed. A running disconnect is counted.
     */
    private fun authorizationActivityInFlightLocked(): Boolean =
        activeTransition != null || pendingPtt != null || operationInFlight || releaseInFlight ||
            activeDisconnectOperationId != null || activeAuthorizationRevocation != null ||
            faultTeardownEngine != null

    /**
     * Recomputes the lock after any change to coordinator work and bumps the activity generation,
     * then republishes. It sends a deferred recheck when activity has just ended or one is
     * pending. Finally it lets a pending automatic refresh through if the coordinator is idle.
     */
    private fun updateCoordinatorLockLocked() {
        val activityInFlight = authorizationActivityInFlightLocked()
        val activityFinished = authorizationActivityWasInFlight && !activityInFlight
        authorizationActivityWasInFlight = activityInFlight
        authorizationActivityGeneration += 1L
        coordinatorLocked = activeTransition != null || pendingPtt != null || pttOwner != null ||
            operationInFlight || releaseInFlight || faultTeardownEngine != null ||
            activeAuthorizationRevocation != null
        publishSelectedLocked()
        if (activityFinished || (authorizationRecheckPending && !activityInFlight)) {
            requestAuthorizationRecheckLocked()
        }
        // Runs last, so a refresh is released only after the lock state above is current.
        dispatchAutomaticRefreshLocked()
    }

    // PTT is reported locked while the coordinator is busy or an automatic secondary has no fresh measurement.
    internal fun decorateState(value: CommunicationState): CommunicationState {
        val measurementMissing = mode == HybridSelectionMode.AUTOMATIC &&
            value.transport != CommunicationTransport.CJ1_RF &&
            freshMeasurement(value.transport, clock.instant()) == null
        return value.copy(pttLocked = value.pttLocked || coordinatorLocked || measurementMissing)
    }

    /**
     * Combines the gate, mode, selection, PTT owner and diagnostic into one value for
     * hybridStatus.
     */
    internal fun runtimeStatus(): HybridRuntimeStatus =
        HybridRuntimeStatus(
            gate = currentGate(),
            mode = mode,
            selectedTransport = selectedEngine.transport,
            selectedConnection = selectedEngine.state.value.connection,
            transitionInFlight = activeTransition != null,
            pttOwnerTransport = pttOwner?.engine?.transport,
            lastDiagnosticCode = lastDiagnosticCode,
        )

    /**
     * Live means the engine reports itself available and its connection is CONNECTED or DEGRADED.
     */
    private fun isLiveAvailable(engine: CommunicationEngine): Boolean =
        engine.capabilities.value.available && engine.state.value.connection in liveConnections

    /**
     * An engine may be switched away from only while idle and not in FAULT.
     */
    private fun safeSwitchBoundary(state: CommunicationState): Boolean =
        state.operation == CommunicationOperationState.IDLE &&
            state.connection != CommunicationConnectionState.FAULT

    /**
     * A target may be switched into only while idle and not in FAULT.
     */
    private fun safeCandidateBoundary(state: CommunicationState): Boolean =
        state.operation == CommunicationOperationState.IDLE &&
            state.connection != CommunicationConnectionState.FAULT

    /**
     * PTT needs a live connection, no engine-side PTT lock, and an engine that is idle or already
     * transmitting.
     */
    private fun isSafeForPtt(state: CommunicationState): Boolean =
        state.connection in liveConnections && !state.pttLocked &&
            (state.operation == CommunicationOperationState.IDLE ||
                state.operation == CommunicationOperationState.TRANSMITTING)

}

/**
 * Same text as the literal used elsewhere in this file, so stableCode comparisons match either
 * form.
 */
private const val AUTHORIZATION_MONITOR_SNAPSHOT_STALE = "HYBRID_AUTHORIZATION_MONITOR_SNAPSHOT_STALE"

/**
 * Add-on failure codes after which automatic selection marks the failed measurement and tries the
 * next add-on.
 */
private val retryableAddOnFailureCodes = setOf(
    "HYBRID_ADD_ON_UNAVAILABLE",
    "HYBRID_SWITCH_CONNECT_FAILED",
    "HYBRID_SWITCH_CHANNEL_FAILED",
)

/**
 * Connection states that count as live for selection and for PTT.
 */
private val liveConnections = setOf(
    CommunicationConnectionState.CONNECTED,
    CommunicationConnectionState.DEGRADED,
)

/**
 * Transports accepted for the mesh engine.
 */
private val meshTransports = setOf(
    CommunicationTransport.OFFLINE_DIRECT,
    CommunicationTransport.OFFLINE_MESH,
    CommunicationTransport.MESH_GATEWAY,
)

/**
 * Every coordinator failure carries a HybridEngineException with a stable code, which stableCode
 * reads back.
 */
private fun <T> failure(code: String, cause: Throwable? = null): Result<T> =
    Result.failure(HybridEngineException(code, cause))

/**
 * The marker cause lets isRetryableAddOnTransitionFailure treat any authorization denial as
 * retryable, whatever its code.
 */
private fun <T> authorizationFailure(
    decision: TransportAuthorizationDecision,
): Result<T> = failure(decision.code, TransportAuthorizationDeniedMarker(decision.code))

/**
 * A refused PTT is a successful Result holding Denied; failures are reserved for errors.
 */
private fun denied(reason: PttDenyReason, code: String): Result<PttGrant> =
    Result.success(PttGrant.Denied(reason = reason, code = code))

/**
 * Foreign exceptions have no code and fall back to the given default.
 */
private fun stableCode(result: Result<*>, fallback: String): String =
    (result.exceptionOrNull() as? HybridEngineException)?.code ?: fallback

/**
 * A failure is retryable if its cause is an authorization denial or its code is in the retryable
 * set. A failure whose exception is not a HybridEngineException counts as
 * HYBRID_ADD_ON_UNAVAILABLE and is therefore retryable.
 */
private fun isRetryableAddOnTransitionFailure(result: Result<*>): Boolean {
    val exception = result.exceptionOrNull() as? HybridEngineException
    return exception?.cause is TransportAuthorizationDeniedMarker ||
        stableCode(result, "HYBRID_ADD_ON_UNAVAILABLE") in retryableAddOnFailureCodes
}

/**
 * Builds the gate status once at construction. A missing configuration gives UNCONFIGURED.
 * Otherwise every problem is collected, not just the first, and any problem gives UNAVAILABLE
 * listing all unmet requirements.
 */
private fun validateConfiguration(
    configuration: HybridAutomaticConfiguration?,
    qualitySource: HybridQualitySource?,
    cellular: CommunicationEngine,
    mesh: CommunicationEngine,
): HybridAutomaticGateStatus {
    if (configuration == null) return HybridAutomaticGateStatus(
        HybridAutomaticGateState.UNCONFIGURED,
        "HYBRID_AUTOMATIC_NOT_CONFIGURED",
        "Automatic mode is unavailable until a production measurement policy is provided.",
        setOf(HybridAutomaticGateRequirement.AUTOMATIC_CONFIGURATION),
    )
    val invalid = linkedSetOf<HybridAutomaticGateRequirement>()
    if (configuration.configurationId.isBlank()) {
        invalid += HybridAutomaticGateRequirement.CONFIGURATION_ID
    }
    if (configuration.qualitySourceId.isBlank() ||
        qualitySource == null ||
        qualitySource.sourceId.isBlank() ||
        qualitySource.sourceId != configuration.qualitySourceId
    ) {
        invalid += HybridAutomaticGateRequirement.QUALITY_SOURCE
    }
    // Zero and negative maximum ages are both rejected.
    if (configuration.maximumMeasurementAge.isZero ||
        configuration.maximumMeasurementAge.isNegative
    ) {
        invalid += HybridAutomaticGateRequirement.MEASUREMENT_AGE_POLICY
    }
    // Every enabled transport must belong to an installed add-on, so enabling CJ1_RF or a mesh
    // variant other than the installed one fails.
    val installedAddOns = setOf(cellular.transport, mesh.transport)
    if (configuration.enabledAddOnTransports.isEmpty() ||
        configuration.enabledAddOnTransports.any { it !in installedAddOns }
    ) {
        invalid += HybridAutomaticGateRequirement.ADD_ON_TRANSPORT
    }
    // configurationId is reported only when it is non-blank.
    return if (invalid.isEmpty()) HybridAutomaticGateStatus(
        HybridAutomaticGateState.READY,
        "HYBRID_AUTOMATIC_READY",
        "Automatic mode may use only fresh measurements from the configured production source.",
        configurationId = configuration.configurationId,
    ) else HybridAutomaticGateStatus(
        HybridAutomaticGateState.UNAVAILABLE,
        "HYBRID_AUTOMATIC_CONFIGURATION_INVALID",
        "Automatic mode is installed but its production configuration is incomplete.",
        invalid,
        configuration.configurationId.ifBlank { null },
    )
}

/** Fixed ordering used to break ties between add-on transports. */
internal fun addOnTieBreak(transport: CommunicationTransport): Int = when (transport) {
    // Lower values rank first. The when has no else branch, so a new CommunicationTransport entry
    // fails compilation until it is mapped here.
    CommunicationTransport.CELLULAR -> 0
    CommunicationTransport.OFFLINE_DIRECT -> 1
    CommunicationTransport.OFFLINE_MESH -> 2
    CommunicationTransport.MESH_GATEWAY -> 3
    CommunicationTransport.CJ1_RF -> 4
}

/**
 * Result of the first locked step of quiescing: either what still needs releasing and awaiting, or
 * the closed code.
 */
private sealed interface DeletionQuiescePreparation {
    data class Ready(
        val releases: Map<CommunicationEngine, Set<PttInputSource>>,
        val transition: Transition?,
    ) : DeletionQuiescePreparation

    data class Failure(
        val code: String,
    ) : DeletionQuiescePreparation
}

/**
 * What close() collected under the lock: the sources to release per engine, and the distinct
 * engines to disconnect.
 */
private data class CloseSnapshot(
    val releases: Map<CommunicationEngine, Set<PttInputSource>>,
    val engines: List<CommunicationEngine>,
)
