package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularAdapterAcceptance
import com.selsatia.dmr.engine.cellular.CellularChannelRoute
import com.selsatia.dmr.engine.cellular.CellularExecutionContextV1
import com.selsatia.dmr.engine.cellular.CellularFloorControlAdapter
import com.selsatia.dmr.engine.cellular.CellularFloorEvent
import com.selsatia.dmr.engine.cellular.FloorControlAdapterSupport
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex

class ProductionCellularFloorControlAdapterV1 private constructor(
    acceptance: CellularAdapterAcceptance,
    private val runtime: OwnerCellularRuntimeConfiguration.Configured,
    private val stateStore: CellularRuntimeStateStoreV1,
    internal val leaseContexts: CellularFloorLeaseContextStoreV1,
    private val exchange: CellularFloorControlExchangeV1,
    private val requestExchange: CellularFloorRequestExchangeV1,
    private val releaseExchange: CellularFloorReleaseExchangeV1,
    private val requestedLease: Duration,
    private val execution: CellularExecutionContextV1,
    private val clock: Clock,
    private val random: SecureRandom,
    dispatcher: CoroutineDispatcher,
) : CellularFloorControlAdapter {
    init {
        val lease = requestedLease.toMillis()
        // Leases must be 1 to 60 seconds in milliseconds; zero and negative durations fail, and a
        // duration too large for a long of milliseconds makes toMillis throw before the check.
        require(lease in MINIMUM_LEASE_MS..MAXIMUM_LEASE_MS) {
            "CELLULAR_FLOOR_REQUESTED_LEASE_INVALID"
        }
    }

    /**
     * The default 60-second lease sits exactly at MAXIMUM_LEASE_MS, so it passes the range check.
     */
    constructor(
        acceptance: CellularAdapterAcceptance,
        runtime: OwnerCellularRuntimeConfiguration.Configured,
        client: CellularHttpsControlClientV1,
        stateStore: CellularRuntimeStateStoreV1,
        leaseContexts: CellularFloorLeaseContextStoreV1 = CellularFloorLeaseContextStoreV1(),
        requestedLease: Duration = Duration.ofSeconds(60),
        execution: CellularExecutionContextV1 = CellularExecutionContextV1.Production,
        clock: Clock = Clock.systemUTC(),
        random: SecureRandom = SecureRandom(),
        dispatcher: CoroutineDispatcher = Dispatchers.IO,
    ) : this(
        acceptance = acceptance,
        runtime = runtime,
        stateStore = stateStore,
        leaseContexts = leaseContexts,
        // Each exchange delegates to the matching call of the HTTPS control client.
        exchange = CellularFloorControlExchangeV1(client::floorControl),
        requestExchange = CellularFloorRequestExchangeV1(client::requestFloor),
        releaseExchange = CellularFloorReleaseExchangeV1(client::releaseFloor),
        requestedLease = requestedLease,
        execution = execution,
        clock = clock,
        random = random,
        dispatcher = dispatcher,
    )

    companion object {
        // This is 2^53 - 1, the largest integer a double holds exactly; above it, adjacent
        // integers can no longer be told apart.
        const val MAXIMUM_SAFE_INTEGER: Long = 9_007_199_254_740_991L
        const val DEFAULT_PRIORITY = 0
        const val MAXIMUM_DMR_ID = 16_776_415
        const val MINIMUM_LEASE_MS: Long = 1_000L
        const val MAXIMUM_LEASE_MS: Long = 60_000L
        const val MAXIMUM_HANG_TIME_MS: Long = 60_000L
        private val ALLOWED_CLOCK_SKEW: Duration = Duration.ofSeconds(5)
        private val MAXIMUM_CALL_DURATION: Duration = Duration.ofMinutes(15)
        // Identifiers are 16 to 128 letters, digits, underscores or hyphens; network IDs also
        // allow dots and may be as short as 8.
        private val OPAQUE_ID = Regex("[A-Za-z0-9_-]{16,128}")
        private val NETWORK_ID = Regex("[A-Za-z0-9._-]{8,128}")
        private val GROUP_LEASE_KEYS =
            setOf(
                "networkId",
                "callType",
                "destinationTalkgroupId",
                "leaseId",
                "callId",
                "sourceRadioId",
                "priority",
                "emergency",
                "term",
                "issuedAtMs",
                "expiresAtMs",
                "callStartedAtMs",
                "callDeadlineAtMs",
                "hangTimeMs",
                "authenticationContextId",
            )
        // This holds the same 15 keys as a group lease, with destinationTalkgroupId swapped for
        // destinationRadioId.
        private val PRIVATE_LEASE_KEYS =
            (GROUP_LEASE_KEYS - "destinationTalkgroupId") + "destinationRadioId"
    }

    override val support: FloorControlAdapterSupport =
        FloorControlAdapterSupport(
            acceptance,
            true,
            true,
            true,
            true,
        )
    /**
     * A supervisor job keeps one failed child coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val mutex = Mutex()
    private val controlMutex = Mutex()
    /**
     * There is no replay, so events emitted while nobody collects are lost; up to 64 events can
     * wait for slow collectors before emit suspends.
     */
    private val eventFlow = MutableSharedFlow<CellularFloorEvent>(extraBufferCapacity = 64)
    override val events: Flow<CellularFloorEvent> = eventFlow.asSharedFlow()
    private var connection: Connection? = null
    private var connectionRevision = 0L
    private var observedRemoteLease: CellularBackendFloorLeaseV1? = null
    private var pollJob: Job? = null
    private var localLeaseId: String? = null
    private var selectedRoute: CellularChannelRoute? = null
    private var nextSessionEpoch = 0L
}
