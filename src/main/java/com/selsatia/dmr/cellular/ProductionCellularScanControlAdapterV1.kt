/*
 * Runs a timed scan over routes that a backend resolves. `start` checks acceptance, backend,
 * session context and request fields, posts a resolve call, and records one active scan under a
 * mutex before launching a pump coroutine. The pump wakes once per dwell interval, re-checks
 * acceptance and expiry, and emits a `RouteCandidate` for the next route in round-robin order. A
 * generation counter is bumped whenever the active scan changes, so `stop`, `forceClose` and the
 * pump's own finish paths can retire a running pump without racing. Events go through a shared
 * flow with no replay.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularAdapterAcceptance
import com.selsatia.dmr.engine.cellular.CellularBackendConfiguration
import com.selsatia.dmr.engine.cellular.CellularExecutionContextV1
import com.selsatia.dmr.engine.cellular.CellularFloorSession
import com.selsatia.dmr.engine.cellular.CellularScanAdapterSupport
import com.selsatia.dmr.engine.cellular.CellularScanControlAdapter
import com.selsatia.dmr.engine.cellular.CellularScanEvent
import com.selsatia.dmr.engine.cellular.CellularScanRequest
import com.selsatia.dmr.engine.cellular.CellularScanSession
import com.selsatia.dmr.engine.cellular.VerifiedCellularIdentity
import com.selsatia.dmr.engine.cellular.isAcceptedForExecutionV1
import com.selsatia.dmr.engine.cellular.requireCurrent

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * Production scan state machine over the authenticated auxiliary-control
 * boundary. The phone dwells on each authorized route candidate in turn.
 */
class ProductionCellularScanControlAdapterV1(
    acceptance: CellularAdapterAcceptance,
    private val configuredBackend: CellularBackendConfiguration,
    private val sessions: CellularControlSessionProviderV1,
    private val client: CellularAuxiliaryControlClientV1,
    private val execution: CellularExecutionContextV1 = CellularExecutionContextV1.Production,
    private val clock: Clock = Clock.systemUTC(),
    private val dwellInterval: Duration = Duration.ofMillis(500),
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : CellularScanControlAdapter {

    /**
     * The acceptance passed in is kept here, and `requireAccepted` reads it on every check.
     */
    override val support = CellularScanAdapterSupport(
        acceptance,
        true,
        true,
        true,
        true,
    )

    /**
     * `SupervisorJob` keeps one pump's failure from cancelling the scope, so later starts can
     * still launch pumps.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Guards `active` and `generation`; the network call in `start` runs outside it.
     */
    private val mutex = Mutex()
    /**
     * With no replay, collectors only see events emitted after they subscribe. With `DROP_OLDEST`
     * and 16 buffered slots, `emit` never suspends; a slow collector loses the oldest events
     * instead.
     */
    private val mutableEvents = MutableSharedFlow<CellularScanEvent>(
        replay = 0,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val events: Flow<CellularScanEvent> = mutableEvents.asSharedFlow()

    /**
     * Snapshot of the running scan; `job` stays null between recording the scan and attaching the
     * launched pump.
     */
    private data class ActiveScan(
        val generation: Long,
        val session: CellularScanSession,
        val routes: List<AuthenticatedScanRoute>,
        val expiresAt: Instant,
        val job: Job?,
    )

    /**
     * At most one scan at a time; null means idle.
     */
    private var active: ActiveScan? = null

    // Bumped on every state change so a stale pump stops on its next check.
    private var generation = 0L

    init {
        // The dwell interval must be 100 ms to 10 s inclusive: the default 500 ms passes, while 50
        // ms throws at construction.
        val dwellMillis = dwellInterval.toMillis()
        require(dwellMillis in 100..10_000) { "CELLULAR_SCAN_DWELL_INTERVAL_INVALID" }
    }

    override suspend fun start(
        backend: CellularBackendConfiguration,
        identity: VerifiedCellularIdentity,
        floorSession: CellularFloorSession,
        request: CellularScanRequest,
    ): Result<CellularScanSession> = runCatching {
        // The time is read once for the first checks; later checks read the clock again because
        // the network call takes time.
        val now = clock.instant()
        requireAccepted(now)
        require(backend == configuredBackend) { "CELLULAR_SCAN_BACKEND_MISMATCH" }
        // At least one of the scan list id or the channel id must be given.
        require(request.requestedScanListId != null || request.selectedChannelId != null) {
            "CELLULAR_SCAN_LIST_REQUIRED"
        }
        // A provider failure is thrown here, and `runCatching` returns it as a failed `Result`.
        val credential = sessions.current().getOrThrow()
        validateContext(
            session = credential,
            identity = identity,
            floorSession = floorSession,
            requestedEpoch = request.sessionEpoch,
            now = now,
        )
        // Missing ids are sent as JSON null; any response that is not a `JSONObject` fails the
        // start.
        val response = client.postDevice(
            "CELLULAR_SCAN_LIST_RESOLVE",
            JSONObject()
                .put("requestedScanListId", request.requestedScanListId ?: JSONObject.NULL)
                .put("selectedChannelId", request.selectedChannelId ?: JSONObject.NULL),
            credential,
        ).getOrThrow() as? JSONObject ?: error("CELLULAR_SCAN_RESPONSE_INVALID")
        // Checked again after the round trip, so acceptance that lapsed during the call fails the
        // start.
        requireAccepted(clock.instant())
        val parsed = parseScanResponse(
            json = response,
            request = request,
            identity = identity,
            now = clock.instant(),
        )
        // Each start gets a fresh random scan id, and its start time comes from the resolved
        // response.
        val scanSession = CellularScanSession(
            scanSessionId = "scan-${UUID.randomUUID()}",
            sessionEpoch = request.sessionEpoch,
            requestedScanListId = request.requestedScanListId,
            effectiveScanListId = parsed.effectiveScanListId,
            authenticatedSessionEvidenceId = parsed.authenticatedSessionEvidenceId,
            startedAt = parsed.resolvedAt,
        )
        // The idle check happens under the lock after the network call, so when two starts
        // overlap, the later one fails with `ALREADY_ACTIVE`. `addExact` throws rather than
        // wrapping on overflow.
        val next = mutex.withLock {
            require(active == null) { "CELLULAR_SCAN_ALREADY_ACTIVE" }
            generation = Math.addExact(generation, 1L)
            ActiveScan(
                generation = generation,
                session = scanSession,
                routes = parsed.routes,
                expiresAt = parsed.expiresAt,
                job = null,
            ).also { active = it }
        }
        // The pump launches outside the lock and is attached afterwards. If `stop` or `forceClose`
        // ran in between, the generation no longer matches and the new job is cancelled.
        val job = scope.launch { pump(next.generation) }
        mutex.withLock {
            val current = active
            if (current != null && current.generation == next.generation) {
                current.copy(job = job).also { active = it }
            } else {
                job.cancel()
            }
        }
        scanSession
    }.onFailure { if (it is CancellationException) throw it }

    /**
     * With no active scan, this returns success without emitting anything. A wrong id fails and
     * leaves the scan running.
     */
    override suspend fun stop(scanSessionId: String): Result<Unit> = runCatching {
        val current = mutex.withLock {
            active?.also {
                require(it.session.scanSessionId == scanSessionId) { "CELLULAR_SCAN_SESSION_MISMATCH" }
                active = null
                generation = Math.addExact(generation, 1L)
            }
        } ?: return@runCatching
        // The pump is joined before `Stopped` is emitted, so no route candidate can follow the
        // stop event.
        current.job?.cancelAndJoin()
        mutableEvents.emit(
            CellularScanEvent.Stopped(
                current.session.scanSessionId,
                current.session.sessionEpoch,
                current.session.authenticatedSessionEvidenceId,
                "CELLULAR_SCAN_STOPPED",
            )
        )
    }.onFailure { if (it is CancellationException) throw it }

    /**
     * Clears any scan without checking its id and emits no event; the generation is bumped even
     * when idle.
     */
    override suspend fun forceClose(): Result<Unit> = runCatching {
        val current = mutex.withLock {
            generation = Math.addExact(generation, 1L)
            active.also { active = null }
        }
        current?.job?.cancelAndJoin()
        Unit
    }.onFailure { if (it is CancellationException) throw it }

    /**
     * The first candidate appears one dwell interval after start.
     */
    private suspend fun pump(expectedGeneration: Long) {
        delay(dwellInterval.toMillis())
        var index = 0
        while (true) {
            // Each pass re-reads state under the lock and exits quietly once the generation has
            // moved on.
            val current = mutex.withLock { active?.takeIf { it.generation == expectedGeneration } } ?: return
            val now = clock.instant()
            // A lapsed acceptance ends the scan as a fault, while reaching the scan's own expiry
            // ends it as a normal stop. The scan expiry is checked before the route's.
            runCatching { requireAccepted(now) }.onFailure {
                finishWithFault(current, "CELLULAR_SCAN_EXECUTION_EXPIRED")
                return
            }
            if (!now.isBefore(current.expiresAt)) {
                finishStopped(current, "CELLULAR_SCAN_AUTHORIZATION_EXPIRED")
                return
            }
            // With 3 routes, `index` cycles 0, 1, 2, 0, emitting one route per dwell interval.
            val route = current.routes[index % current.routes.size]
            if (!now.isBefore(route.authorizationExpiresAt)) {
                finishWithFault(current, "CELLULAR_SCAN_ROUTE_AUTHORIZATION_EXPIRED")
                return
            }
            mutableEvents.emit(
                CellularScanEvent.RouteCandidate(
                    current.session.scanSessionId,
                    current.session.sessionEpoch,
                    route.authorizationEvidenceId,
                    route.route,
                )
            )
            // Kept reduced modulo the size so it never grows without bound.
            index = (index + 1) % current.routes.size
            delay(dwellInterval.toMillis())
        }
    }

    private suspend fun finishWithFault(snapshot: ActiveScan, code: String) {
        // Null here means `stop`, `forceClose` or another finish already cleared this scan, so no
        // second end event is sent.
        clearIfCurrent(snapshot.generation) ?: return
        mutableEvents.emit(
            CellularScanEvent.Fault(
                snapshot.session.scanSessionId,
                snapshot.session.sessionEpoch,
                code,
            )
        )
    }

    private suspend fun finishStopped(snapshot: ActiveScan, code: String) {
        clearIfCurrent(snapshot.generation) ?: return
        mutableEvents.emit(
            CellularScanEvent.Stopped(
                snapshot.session.scanSessionId,
                snapshot.session.sessionEpoch,
                snapshot.session.authenticatedSessionEvidenceId,
                code,
            )
        )
    }

    /**
     * Clears only the scan with the expected generation, bumping the counter so that pump stops.
     */
    private suspend fun clearIfCurrent(expectedGeneration: Long): ActiveScan? = mutex.withLock {
        val current = active
        if (current?.generation != expectedGeneration) return@withLock null
        active = null
        generation = Math.addExact(generation, 1L)
        current
    }

    /**
     * Both checks use the configured backend, which `start` has already required to equal the
     * backend it was given.
     */
    private fun requireAccepted(now: Instant) {
        require(
            support.acceptance.isAcceptedForExecutionV1(
                execution = execution,
                backend = configuredBackend,
                now = now,
            )
        ) { "CELLULAR_SCAN_ADAPTER_UNVERIFIED" }
        execution.requireCurrent(configuredBackend, now)
    }
}
