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
     * SupervisorJob keeps one failed observer or refresh coroutine from cancelling the others in
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    internal val mutex = Mutex()

    internal val closed = AtomicBoolean(false)
    private val engines = listOf(cj1Rf, cellular, mesh)
    private val configuration = automaticConfiguration
    /**
     * This is computed once at construction, so the automatic gate's state and code reflect only
     * the configuration, quality source and engines supplied here.
     */
    private val configuredGate = validateConfiguration(
        configuration,
        qualitySource,
        cellular,
        mesh,
    )

    /**
     * Selection always starts on CJ1 RF in RF_LOCKED mode, which is why the initial state and
     * capabilities are taken from cj1Rf.
     */
    @Volatile
    internal var selectedEngine: CommunicationEngine = cj1Rf
    private var mode = HybridSelectionMode.RF_LOCKED
    private var selectionEpoch = 0L
    private var lastAcceptedSnapshotSequence = 0L
    private var authorizationActivityGeneration = 0L
    private var authorizationActivityWasInFlight = false
    private var operationInFlight = false
    private var releaseInFlight = false
    private var pendingPtt: PttAttempt? = null
    private var activeTransition: Transition? = null
    private var pttOwner: PttOwner? = null
    private var measurements: Map<CommunicationTransport, HybridTransportMeasurement> = emptyMap()
    private var failedMeasurementEvidence: Map<CommunicationTransport, String> = emptyMap()
    internal var measurementExpiryEpoch = 0L
    internal var measurementExpiryJob: Job? = null

    private var automaticRefreshPending = false
    private var authorizationRecheckPending = false
    private var authorizationMonitorUnavailable = false
    private var activeAuthorizationRevocation: AuthorizationRevocationReservation? = null
    private var nextAuthorizationRevocationId = 0L
    private var nextDisconnectOperationId = 0L
    private var activeDisconnectOperationId: Long? = null
    private var nextFencedOperationId = 0L
    private var selectedAuthorizationContextId: String? = null
    private var activeFencedOperationId: Long? = null
    private var activeFencedOperationKind: FencedOperationKind? = null
    private var fencedOperationGeneration = 0L
    @Volatile
    private var coordinatorLocked = false
    private var qualitySourceFaulted = false
    /**
     * This holds a diagnostic code only when the configured gate is not READY.
     */
    private var lastDiagnosticCode: String? =
        configuredGate.code.takeUnless { configuredGate.state == HybridAutomaticGateState.READY }
    private var faultTeardownEngine: CommunicationEngine? = null

    internal val stateFlow = MutableStateFlow(decorateState(cj1Rf.state.value))
    internal val capabilityFlow = MutableStateFlow(cj1Rf.capabilities.value)
    /**
     * With no replay, events are not kept for later subscribers, and emit suspends only once a
     * subscriber falls more than 64 events behind.
     */
    internal val eventFlow = MutableSharedFlow<CommunicationEvent>(extraBufferCapacity = 64)
    internal val statusFlow = MutableStateFlow(runtimeStatus())
    /**
     * Conflated, so a burst of signals leaves at most one pending refresh.
     */
    private val automaticRefreshSignals = Channel<Unit>(Channel.CONFLATED)
    internal val authorizationRecheckSignals = Channel<Unit>(Channel.CONFLATED)

    init {
        require(cj1Rf.transport == CommunicationTransport.CJ1_RF) { "cj1Rf must expose the CJ1_RF transport" }
        require(cellular.transport == CommunicationTransport.CELLULAR) {
            "cellular must expose the CELLULAR transport"
        }
        require(mesh.transport in meshTransports) { "mesh must expose an offline mesh transport" }
        // Measurements and failure evidence are keyed by transport, so two engines sharing one
        // would overwrite each other.
        require(engines.map { it.transport }.distinct().size == engines.size) {
            "hybrid engine transports must be unique"
        }
        // Re-evaluates the automatic selection once per queued refresh signal.
        scope.launch {
            for (signal in automaticRefreshSignals) {
                refreshAutomaticSelection()
            }
        }
        if (qualitySource != null) {
            observeQualitySource(qualitySource)
        }
        for (engine in engines) {
            observeEngine(engine)
        }
        observeTransportAuthorization()
    }

    /**
     * This reads the volatile selection without the mutex, so successive reads may report
     * different transports.
     */
    override val transport: CommunicationTransport
        get() = selectedEngine.transport

    override val state: StateFlow<CommunicationState> = stateFlow.asStateFlow()
    override val events: Flow<CommunicationEvent> = eventFlow.asSharedFlow()
    override val capabilities: StateFlow<CommunicationCapabilities> = capabilityFlow.asStateFlow()
    val hybridStatus: StateFlow<HybridRuntimeStatus> = statusFlow.asStateFlow()

    /**
     * Taken under the mutex so the transport, epoch, context id and generation all come from the
     * same selection.
     */
    suspend fun authorizationSelectionSnapshot(): HybridAuthorizationSelectionSnapshot =
        mutex.withLock {
            HybridAuthorizationSelectionSnapshot(
                selectedTransport = selectedEngine.transport,
                selectionEpoch = selectionEpoch,
                selectedContextId = selectedAuthorizationContextId,
                activityGeneration = authorizationActivityGeneration,
            )
        }

}
