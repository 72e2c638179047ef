package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEvent
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.PttInputSource
import java.time.Clock
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CellularPttEngine(
    private val backend: CellularBackendConfiguration?,
    private val adapters: CellularProductionAdapters?,
    private val routeResolver: CellularChannelRouteResolver,
    dispatcher: CoroutineDispatcher,
    private val clock: Clock = Clock.systemUTC(),
    private val execution: CellularExecutionContextV1 = CellularExecutionContextV1.Production
) : CommunicationEngine, AutoCloseable {
    private var acceptingPtt = false; private var identity: VerifiedCellularIdentity? = null; private var relay: CellularRelayMeasurement? = null
    private var selectedRoute: CellularChannelRoute? = null; private var floorSession: CellularFloorSession? = null
    private var pendingLease: CellularFloorLease? = null; private var pendingSource: PttInputSource? = null
    private var activeLease: CellularFloorLease? = null; private var activeReceive: CellularFloorEvent.ReceiveStarted? = null
    private var requestGeneration = 0L
    private var sessionGeneration = 0L
    private var activeHangCallId: String? = null
    private var lastCompletedCallId: String? = null
    private var transmitPermit: RevocableCellularTransmitPermit? = null
    private var ownerTestExecutionExpiryJob: Job? = null
    private var receiveLeaseExpiryJob: Job? = null
    private var floorLeaseExpiryJob: Job? = null
    private var identityFreshnessJob: Job? = null
    private var identityExpiryJob: Job? = null
    private var activeScanSession: CellularScanSession? = null
    private var safetyFaultLatched = false

    override val transport: CommunicationTransport = CommunicationTransport.CELLULAR
    /**
     * SupervisorJob keeps one failing child job from cancelling the scope and its sibling jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    internal val lifecycleMutex = Mutex(); private val pttMutex = Mutex(); private val closed = AtomicBoolean(false)
    private val stateFlow = MutableStateFlow(initialState())
    private val capabilityFlow = MutableStateFlow(unavailableCapabilities())
    /**
     * With no subscriber, emissions are dropped. With subscribers, up to 32 events buffer before
     * emit suspends and tryEmit fails.
     */
    private val eventFlow = MutableSharedFlow<CommunicationEvent>(extraBufferCapacity = 32)
    /**
     * Readiness is computed once here, from the possibly null backend and adapters and the clock's
     * instant at construction.
     */
    private val gateFlow = MutableStateFlow(
        CellularReadiness.report(backend, adapters, execution, clock.instant())
    )
    private val scanFlow = MutableStateFlow(disconnectedScanStatus())
    private val emergencyFlow = MutableStateFlow(disconnectedEmergencyStatus())
    private val sessionJobs = mutableListOf<Job>()
    /**
     * Linked sets keep insertion order and ignore duplicate ids or sources.
     */
    private val acknowledgedEmergencyIds = linkedSetOf<String>()
    private val activeSources = linkedSetOf<PttInputSource>()
    private val releaseRequiredSources = linkedSetOf<PttInputSource>()

    /**
     * Kept below every property initializer because Kotlin runs initializers and init blocks in
     * source order, so the watchdog already has the scope and flows; moved higher, it would read
     * them uninitialized.
     */
    init {
        startOwnerTestExecutionExpiryWatchdog()
    }

    override val state: StateFlow<CommunicationState> = stateFlow.asStateFlow()
    override val capabilities: StateFlow<CommunicationCapabilities> = capabilityFlow.asStateFlow()
    override val events: Flow<CommunicationEvent> = eventFlow.asSharedFlow()
    val gateStatus: StateFlow<CellularFeatureGateStatus> = gateFlow.asStateFlow()
    val scanStatus: StateFlow<CellularScanStatus> = scanFlow.asStateFlow()
    val emergencyStatus: StateFlow<CellularEmergencyStatus> = emergencyFlow.asStateFlow()

    /**
     * connect holds lifecycleMutex for its whole body, so it never overlaps other sections locked
     * on that mutex.
     */
    override suspend fun connect(): Result<Unit> = openOperation { lifecycleMutex.withLock { connectLocked() } }

}
