package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

class HybridAutoEngine(
    private val cj1Rf: CommunicationEngine,
    private val secondaryEngine: CommunicationEngine,
    private val qualitySource: HybridCommunicationQualitySource,
    configuration: HybridAutomaticConfiguration?,
    clock: Clock = Clock.systemUTC(),
    initialTransport: CommunicationTransport = CommunicationTransport.CJ1_RF,
) : CommunicationEngine, AutoCloseable {
    private val clock: Clock = clock
    /**
     * The gate is checked once, against the clock at construction. If it is not READY, the
     * configuration is dropped to null, so quality sampling never starts and measurement expiry is
     * never scheduled.
     */
    private val configuredGate = HybridAutomaticGate.validate(configuration, this.clock.instant())
    private val configuration = if (configuredGate.state == HybridAutomaticGateState.READY) configuration else null
    private val closed = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failing child (coordinator, refresh loop, sampler or expiry timer)
     * from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("hybrid-engine"))
    private val lifecycle = Channel<HybridLifecycleWork>(Channel.UNLIMITED)
    private val pttRequests = Channel<HybridPttWork>(Channel.UNLIMITED)
    private val automaticRefreshSignals = Channel<Unit>(Channel.CONFLATED)
    /**
     * Only the 16 newest samples are kept. A slow consumer loses the oldest ones, never the
     * newest.
     */
    private val samples = Channel<HybridCommunicationQualitySample>(
        capacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    private val stateFlow = MutableStateFlow(disconnectedState(initialTransport))
    private val capabilityFlow = MutableStateFlow(CommunicationCapabilities(transport = initialTransport))
    private val statusFlow = MutableStateFlow(
        HybridRuntimeStatus(
            gate = configuredGate,
            mode = HybridSelectionMode.MANUAL,
            selectedTransport = initialTransport,
            connectionState = CommunicationConnectionState.DISCONNECTED,
            switching = false,
            pttOwnerTransport = null,
            lastDiagnosticCode = configuredGate.failureCode,
        ),
    )

    /**
     * Read by the transport getter from any thread, outside the coordinator loop.
     */
    @Volatile
    private var selectedEngine: CommunicationEngine = cj1Rf
    private var mode = HybridSelectionMode.MANUAL
    private var pttOwner: PttOwner? = null
    private var measurements = emptyMap<CommunicationTransport, HybridTransportMeasurement>()
    private var failedMeasurementEvidence = emptyMap<CommunicationTransport, String>()
    private var lastDiagnosticCode = configuredGate.failureCode
    private var activeTransition: Transition? = null
    private var pendingPtt: PttAttempt? = null
    private var operationInFlight = false
    private var releaseInFlight = false
    private var activeDisconnectOperationId: Long? = null
    private var activeAuthorizationRevocation: AuthorizationRevocationReservation? = null
    /**
     * Volatile because decorateState can be reached from the expiry timer as well as from
     * coordinator work.
     */
    @Volatile
    private var coordinatorLocked = false
    private var automaticRefreshPending = false
    private var qualitySourceFaulted = false
    private var faultTeardownEngine: CommunicationEngine? = null
    private var measurementExpiryJob: Job? = null
    private var measurementExpiryEpoch = 0L
    private var authorizationActivityGeneration = 0L
    private var authorizationActivityWasInFlight = false
    private var authorizationRecheckPending = false

    /**
     * Only a READY configured gate is downgraded when the quality source stopped; any other gate
     * state is reported unchanged.
     */
    private fun currentGate(): HybridAutomaticGateStatus =
        if (qualitySourceFaulted && configuredGate.state == HybridAutomaticGateState.READY) {
            HybridAutomaticGateStatus(
                state = HybridAutomaticGateState.UNAVAILABLE,
                failureCode = "HYBRID_QUALITY_SOURCE_FAILED",
                message = "Automatic mode is unavailable because its production quality source stopped.",
                requirements = setOf(HybridAutomaticGateRequirement.QUALITY_SOURCE),
                configurationId = configuredGate.configurationId,
            )
        } else {
            configuredGate
        }

    init {
        // Both engines and the quality source are constructor invariants. The secondary must be
        // the one non-RF transport that quality samples describe, and it can never be the initial
        // manual transport.
        require(cj1Rf.transport == CommunicationTransport.CJ1_RF) {
            "The hybrid RF engine must use CJ1_RF."
        }
        require(secondaryEngine.transport != CommunicationTransport.CJ1_RF) {
            "The hybrid secondary engine must not use CJ1_RF."
        }
        require(qualitySource.transport == secondaryEngine.transport) {
            "Quality and secondary engine transports must match."
        }
        require(secondaryEngine.transport != initialTransport) {
            "Manual transport must not be the configured automatic secondary."
        }

        // Single coordinator loop: lifecycle and PTT work are taken one item at a time, so the
        // *Locked state below is changed by only one piece of queued work at a time.
        scope.launch {
            while (true) {
                select<Unit> {
                    lifecycle.onReceive { work ->
                        process(work)
                        // After each lifecycle item, signal that a lifecycle slot is free again;
                        // PTT items do not send this signal.
                        lifecycleSlotAvailable.trySend(Unit)
                    }
                    pttRequests.onReceive(::process)
                }
            }
        }
        // Because the signal channel is conflated, several refresh requests raised before this
        // loop wakes collapse into one publish.
        scope.launch {
            for (ignored in automaticRefreshSignals) {
                publish(SELECTION_TRIGGER_REFRESH)
            }
        }
        scope.launch {
            // Quality samples are collected only when a configuration survived the gate; otherwise
            // automatic mode never receives measurements.
            if (
                configuration != null &&
                configuredGate.state == HybridAutomaticGateState.READY
            ) {
                collectQualitySamples()
            }
        }
    }

    override val transport: CommunicationTransport
        get() = selectedEngine.transport
    override val capabilities: StateFlow<CommunicationCapabilities> = capabilityFlow
    override val state: StateFlow<CommunicationState> = stateFlow
    override val status: StateFlow<HybridRuntimeStatus> = statusFlow

    override fun connect(session: CommunicationSession): CommunicationCommand =
        enqueueLifecycle { key ->
            if (faultTeardownEngine != null) {
                return@enqueueLifecycle completed(
                    key = key,
                    failureCode = HYBRID_FAULT_RECOVERY_IN_PROGRESS,
                )
            }
            if (activeAuthorizationRevocation != null) {
                return@enqueueLifecycle completed(
                    key = key,
                    failureCode = HybridAuthorizationRevocation.MANUAL_LIFECYCLE_FAILURE_CODE,
                )
            }
            // Manual connect is refused in automatic mode, where the coordinator picks the
            // transport.
            if (mode == HybridSelectionMode.AUTOMATIC) {
                return@enqueueLifecycle completed(
                    key = key,
                    failureCode = RuntimeDisconnectPolicy.MANUAL_CONNECT_REJECTED_CODE,
                )
            }
            // Checks run in this order, so a transport mismatch is reported before an active PTT,
            // and both before a closed engine.
            val immediateFailure = when {
                session.transport != selectedEngine.transport ->
                    HybridTransportRejectionReason.MANUAL_TARGET_MISMATCH.code
                pttOwner != null || activeTransition != null || pendingPtt != null ->
                    HybridTransportRejectionReason.ACTIVE_PTT.code
                ensureOpen() != null -> HYBRID_ENGINE_CLOSED
                else -> null
            }
            if (immediateFailure != null) {
                return@enqueueLifecycle completed(key, immediateFailure)
            }
            // Status is published before the backend connect starts, so observers see the manual
            // selection first.
            publish(SELECTION_TRIGGER_MANUAL)
            val cancellation = CommunicationCancellationScope()
            val completion = cancellation.register(
                selectedEngine.connect(session),
                { key },
            )
            completed(key, null, completion, cancellation)
        }

    override fun disconnect(): CommunicationCommand =
        enqueueLifecycle { key ->
            val authorizationRevocation = activeAuthorizationRevocation
            if (authorizationRevocation != null) {
                // While an authorization revocation runs, the caller gets that revocation's
                // disconnect command instead of a second teardown.
                return@enqueueLifecycle openSyntheticDisconnect(authorizationRevocation.command)
            }
            val preparation = prepareBackendTeardownLocked(closing = true)
            when (preparation) {
                is BackendTeardownPreparation.Wait -> {
                    // A Wait preparation after close reports closed rather than touching the
                    // backend again.
                    if (ensureOpen() != null) {
                        completed(key, HYBRID_ENGINE_CLOSED)
                    } else {
                        val engine = selectedEngine
                        val cancellation = CommunicationCancellationScope()
                        val completion = cancellation.register(
                            engine.disconnect(),
                            RuntimeDisconnectPolicy::mapHybridContinuation,
                        )
                        completed(key, null, completion, cancellation)
                    }
                }
                is BackendTeardownPreparation.Command -> preparation.command
                is BackendTeardownPreparation.AlreadyClosed ->
                    alreadyClosedSyntheticDisconnect(key = key)
            }
        }

    override fun beginPtt(request: CommunicationPttRequest): CommunicationCommand =
        enqueuePtt { key ->
            val rejection = when {
                // PTT is refused whenever the gate is not READY, in manual mode as well as
                // automatic.
                qualitySourceFaulted ||
                    currentGate().state != HybridAutomaticGateState.READY ->
                    HybridTransportRejectionReason.PTT_OWNER_RECOVERY.code
                // In automatic mode, the selected transport needs a fresh measurement before PTT
                // can start.
                mode == HybridSelectionMode.AUTOMATIC &&
                    freshMeasurement(selectedEngine.transport, clock.instant()) == null ->
                    HybridTransportRejectionReason.STALE_MEASUREMENT.code
                request.transport != selectedEngine.transport ->
                    HybridTransportRejectionReason.PTT_TRANSPORT_MISMATCH.code
                request.route != null -> CommunicationFailureCode.ROUTING_UNSUPPORTED
                activeTransition != null || pendingPtt != null || operationInFlight || releaseInFlight ->
                    HybridTransportRejectionReason.ACTIVE_PTT.code
                pttOwner != null -> HybridTransportRejectionReason.PTT_OWNER_RECOVERY.code
                ensureOpen() != null -> HYBRID_ENGINE_CLOSED
                !isSafeForPtt(selectedEngine.state.value) ->
                    HybridTransportRejectionReason.UNAVAILABLE.code
                else -> null
            }
            if (rejection != null) return@enqueuePtt completed(key, rejection)

            // The owner is recorded and the lock raised before the backend beginPtt is issued, so
            // no switch or refresh can run in between.
            val owner = PttOwner(selectedEngine, request)
            pttOwner = owner
            updateCoordinatorLockLocked()
            val cancellation = CommunicationCancellationScope()
            val completion = cancellation.register(owner.engine.beginPtt(request), { key })
            val attempt = PttAttempt(key, request.transport, cancellation, completion)
            pendingPtt = attempt
            completed(key, null, completion, cancellation)
        }

    override fun releasePtt(request: CommunicationPttRequest): CommunicationCommand =
        enqueuePtt { key ->
            val owner = pttOwner
            if (owner != null) {
                releaseInFlight = true
                updateCoordinatorLockLocked()
                // Ownership is cleared only if it is still this owner, so a later owner recorded
                // before this release completes is left in place.
                return@enqueuePtt completed(key, null, owner.engine.releasePtt(request)) {
                    releaseInFlight = false
                    if (pttOwner === owner) pttOwner = null
                    updateCoordinatorLockLocked()
                    setDiagnosticLocked(null)
                }
            }
            // With no recorded owner, a transition whose old operation may still hold PTT cannot
            // be released yet.
            if (activeTransition?.oldOperationMayStillOwnPtt == true) {
                return@enqueuePtt completed(
                    key,
                    HybridTransportRejectionReason.TRANSITION_IN_PROGRESS.code,
                )
            }
            // A pending attempt without a recorded owner is reported as owner recovery rather than
            // treated as released.
            if (pendingPtt != null) {
                return@enqueuePtt completed(
                    key,
                    HybridTransportRejectionReason.PTT_OWNER_RECOVERY.code,
                )
            }
            // Nothing owns or is starting PTT, so the release completes as a no-op.
            completed(key, null)
        }

    override fun send(payload: ByteArray): CommunicationCommand =
        enqueueLifecycle { key ->
            val rejections = listOfNotNull(
                if (ensureOpen() != null) HYBRID_ENGINE_CLOSED else null,
                if (activeTransition != null) {
                    HybridTransportRejectionReason.TRANSITION_IN_PROGRESS.code
                } else {
                    null
                },
                if (operationInFlight || releaseInFlight) {
                    HybridTransportRejectionReason.OPERATION_IN_PROGRESS.code
                } else {
                    null
                },
                if (pttOwner != null) {
                    HybridTransportRejectionReason.PTT_OWNER_RECOVERY.code
                } else if (pendingPtt == null) {
                    null
                } else {
                    HybridTransportRejectionReason.PTT_REQUEST_IN_PROGRESS.code
                },
                if (selectedEngine.state.value.connection ==
                    CommunicationConnectionState.CONNECTED
                ) {
                    null
                } else {
                    HybridTransportRejectionReason.BACKEND_NOT_CONNECTED.code
                },
            )
            when {
                rejections.isNotEmpty() ->
                    completed(key, rejections.joinToString(separator = ","))
                else -> {
                    val owner = selectedEngine
                    // operationInFlight holds the coordinator lock until the send completes,
                    // blocking PTT, refresh and switches.
                    operationInFlight = true
                    updateCoordinatorLockLocked()
                    val cancellation = CommunicationCancellationScope()
                    val completion = cancellation.register(owner.send(payload), { key })
                    completed(key, null, completion, cancellation) {
                        operationInFlight = false
                        updateCoordinatorLockLocked()
                    }
                }
            }
        }

    override fun close() {
        enqueueLifecycle { key ->
            if (closed.compareAndSet(false, true)) {
                cancelMeasurementExpiryLocked()
            }
            val authorizationRevocation = activeAuthorizationRevocation
            when {
                authorizationRevocation != null -> {
                    openSyntheticDisconnect(authorizationRevocation.command)
                }
                else -> {
                    val preparation = prepareBackendTeardownLocked(closing = true)
                    when (preparation) {
                        is BackendTeardownPreparation.Wait -> {
                            val engine = selectedEngine
                            val cancellation = CommunicationCancellationScope()
                            val completion = cancellation.register(
                                engine.close(),
                                RuntimeDisconnectPolicy::mapHybridContinuation,
                            )
                            completed(key, null, completion, cancellation)
                        }
                        is BackendTeardownPreparation.Command -> preparation.command
                        is BackendTeardownPreparation.AlreadyClosed ->
                            alreadyClosedSyntheticDisconnect(key = key)
                    }
                }
            }
        }
    }

    private fun ensureOpen(): String? {
        if (closed.get()) {
            return "HYBRID_ENGINE_CLOSED"
        }
        return null
    }

    private fun publishSelectedLocked() {
        stateFlow.value = decorateState(selectedEngine.state.value)
        capabilityFlow.value = selectedEngine.capabilities.value
        statusFlow.value = runtimeStatus()
    }

    private fun setDiagnosticLocked(code: String?) {
        lastDiagnosticCode = code
        statusFlow.value = runtimeStatus()
    }

    /**
     * A refresh is only marked pending here; dispatchAutomaticRefreshLocked decides whether it may
     * be signalled yet.
     */
    private fun requestAutomaticRefreshLocked() {
        if (!closed.get() && mode == HybridSelectionMode.AUTOMATIC &&
            currentGate().state == HybridAutomaticGateState.READY
        ) {
            automaticRefreshPending = true
            dispatchAutomaticRefreshLocked()
        }
    }

    /**
     * A live engine clears its failure evidence. A non-RF selected engine that is not live in
     * automatic mode has its current fresh measurement marked as failed.
     */
    private fun updateObservedAvailabilityLocked(engine: CommunicationEngine) {
        if (isLiveAvailable(engine)) {
            failedMeasurementEvidence = failedMeasurementEvidence - engine.transport
            return
        }
        if (engine === selectedEngine && engine !== cj1Rf && mode == HybridSelectionMode.AUTOMATIC) {
            markCurrentMeasurementFailedLocked(engine)
        }
    }

    private fun markCurrentMeasurementFailedLocked(engine: CommunicationEngine) {
        val measurement = freshMeasurement(engine.transport, clock.instant())
        // Without a fresh measurement, no evidence id is recorded.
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
    private fun rescheduleMeasurementExpiryLocked(now: Instant) {
        cancelMeasurementExpiryLocked()
        if (closed.get() || mode != HybridSelectionMode.AUTOMATIC ||
            currentGate().state != HybridAutomaticGateState.READY
        ) {
            return
        }
        // Without a configuration there is no age limit and nothing to schedule.
        val maximumMeasurementAge = configuration?.maximumMeasurementAge ?: return
        val expiresAt = measurements.values.asSequence().mapNotNull { measurement ->
            if (freshMeasurement(measurement.transport, now) == null) {
                return@mapNotNull null
            }
            // The age limit is pushed 1 ms past measuredAt + maximum age, so the wake-up lands
            // after the measurement stops being fresh rather than exactly on the limit. For
            // example, measured at t=0 with a 5 s maximum age and validUntil t=6 s, the wake-up is
            // at t=5.001 s.
            val ageLimit = measurement.measuredAt.plus(maximumMeasurementAge).plusMillis(1L)
            val validUntil = minOf(measurement.validUntil, ageLimit)
            if (validUntil.isAfter(now)) validUntil else null
        }.minOrNull() ?: return
        val epoch = measurementExpiryEpoch
        // The delay is at least 1 ms, so an expiry that rounds to zero still waits before firing.
        val delayMillis = Duration.between(now, expiresAt).toMillis().coerceAtLeast(1L)
        measurementExpiryJob = scope.launch {
            delay(delayMillis)
            // A cancel between scheduling and wake-up bumps the epoch, so a timer that already
            // passed its delay does nothing.
            if (closed.get() || measurementExpiryEpoch != epoch) return@launch
            measurementExpiryJob = null
            stateFlow.value = decorateState(selectedEngine.state.value)
            statusFlow.value = runtimeStatus()
            requestAutomaticRefreshLocked()
            // The next expiry is computed from this timer's own deadline rather than from a fresh
            // clock read.
            rescheduleMeasurementExpiryLocked(expiresAt)
        }
    }

    private fun cancelMeasurementExpiryLocked() {
        // Bumping the epoch invalidates a timer that is running even if cancel() arrives too late
        // to stop it.
        measurementExpiryEpoch += 1L
        measurementExpiryJob?.cancel()
        measurementExpiryJob = null
    }

    /**
     * This differs from coordinatorLocked: a settled PTT owner does not count as authorization
     * activity, while disconnects in progress do.
     */
    private fun authorizationActivityInFlightLocked(): Boolean =
        activeTransition != null || pendingPtt != null || operationInFlight || releaseInFlight ||
            activeDisconnectOperationId != null || activeAuthorizationRevocation != null ||
            faultTeardownEngine != null

    private fun updateCoordinatorLockLocked() {
        val activityInFlight = authorizationActivityInFlightLocked()
        // An authorization recheck is requested on the busy-to-idle edge, or when one was deferred
        // and nothing is in flight now.
        val activityFinished = authorizationActivityWasInFlight && !activityInFlight
        authorizationActivityWasInFlight = activityInFlight
        // The generation is bumped on every lock update, whether or not activity changed.
        authorizationActivityGeneration += 1L
        coordinatorLocked = activeTransition != null || pendingPtt != null || pttOwner != null ||
            operationInFlight || releaseInFlight || faultTeardownEngine != null ||
            activeAuthorizationRevocation != null
        publishSelectedLocked()
        if (activityFinished || (authorizationRecheckPending && !activityInFlight)) {
            requestAuthorizationRecheckLocked()
        }
        dispatchAutomaticRefreshLocked()
    }

    // PTT is reported locked while the coordinator is busy or an automatic secondary has no fresh measurement.
    private fun decorateState(value: CommunicationState): CommunicationState {
        val measurementMissing = mode == HybridSelectionMode.AUTOMATIC &&
            value.transport != CommunicationTransport.CJ1_RF &&
            freshMeasurement(value.transport, clock.instant()) == null
        // pttLocked is only ever added here, never cleared: a backend lock always shows through.
        // An RF engine is never locked for a missing measurement.
        return value.copy(pttLocked = value.pttLocked || coordinatorLocked || measurementMissing)
    }

    private fun runtimeStatus(): HybridRuntimeStatus =
        HybridRuntimeStatus(
            gate = currentGate(),
            mode = mode,
            selectedTransport = selectedEngine.transport,
            connectionState = selectedEngine.state.value.connection,
            switching = activeTransition != null,
            pttOwnerTransport = pttOwner?.engine?.transport,
            lastDiagnosticCode = lastDiagnosticCode,
        )

    private fun isLiveAvailable(engine: CommunicationEngine): Boolean =
        engine.capabilities.value.available && engine.state.value.connection in liveConnections

    private fun safeSwitchBoundary(state: CommunicationState): Boolean =
        state.operation == CommunicationOperationState.IDLE &&
            state.connection != CommunicationConnectionState.FAULT

    private fun safeCandidateBoundary(state: CommunicationState): Boolean =
        state.operation == CommunicationOperationState.IDLE &&
            state.connection != CommunicationConnectionState.FAULT

    /**
     * An engine that is already transmitting still counts as safe, as long as it is live and not
     * locked.
     */
    private fun isSafeForPtt(state: CommunicationState): Boolean =
        state.connection in liveConnections && !state.pttLocked &&
            (state.operation == CommunicationOperationState.IDLE ||
                state.operation == CommunicationOperationState.TRANSMITTING)

}

private data class PttOwner(
    val engine: CommunicationEngine,
    val request: CommunicationPttRequest,
)

private data class PttAttempt(
    val key: ExecutionKey,
    val transport: CommunicationTransport,
    val cancellation: CommunicationCancellationScope,
    val completion: CommunicationCompletion,
)

private data class HybridPttWork(
    val issue: (ExecutionKey) -> CommunicationCommand,
)
