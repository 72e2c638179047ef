/*
 * Connects one verified radio identity to a backend control session and an authorized relay
 * binding, then requests, releases and polls exclusive transmit leases on a selected call route.
 * Connection state lives in private fields guarded by `mutex`: the connection, the selected route,
 * the local lease id and the lease last seen held by another radio. Backend calls run under
 * `controlMutex` against an immutable `Snapshot`, and the state is rechecked with
 * `requireCurrentLocked` before changes are applied. Every state change bumps
 * `connectionRevision`, so stale snapshots fail. Callers must `connect`, then `selectRoute`,
 * before `requestFloor` or `releaseFloor`; `disconnect` or `forceClose` drops the local state. The
 * top-level helpers check routes, parse lease JSON with exact key sets and integer ranges, and
 * derive SHA-256 evidence ids.
 */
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
import com.selsatia.dmr.engine.cellular.CellularBackendConfiguration
import com.selsatia.dmr.engine.cellular.CellularFloorSession
import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement
import com.selsatia.dmr.engine.cellular.VerifiedCellularIdentity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import com.selsatia.dmr.engine.cellular.CellularFloorDecision
import com.selsatia.dmr.engine.cellular.CellularFloorRequest
import org.json.JSONObject
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.time.Instant
import com.selsatia.dmr.engine.api.CommunicationCallType
import com.selsatia.dmr.engine.cellular.CellularFloorDenyReason
import com.selsatia.dmr.engine.cellular.requireCurrent
import kotlin.text.Regex
import com.selsatia.dmr.engine.cellular.CellularFloorLease
import com.selsatia.dmr.engine.cellular.CellularMediaAddressV1
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray

/**
 * Adapter whose public operations return a `Result` instead of throwing: failures become
 * `CellularFloorControlExceptionV1` with a code from `floorCode`, while cancellation is rethrown.
 * The private constructor takes the three exchanges directly; the public one builds all three from
 * a single HTTPS client.
 */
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
    /**
     * Checked at construction, so an adapter with an out-of-range lease never exists. For example,
     * the default 60 s gives 60000 ms, which is accepted as the upper bound, while 500 ms fails
     * with CELLULAR_FLOOR_REQUESTED_LEASE_INVALID.
     */
    init {
        val lease = requestedLease.toMillis()
        require(lease in MINIMUM_LEASE_MS..MAXIMUM_LEASE_MS) {
            "CELLULAR_FLOOR_REQUESTED_LEASE_INVALID"
        }
    }

    /**
     * Defaults: a fresh lease context store, a 60 s lease (the largest allowed), the UTC system
     * clock, a new SecureRandom and the IO dispatcher for polling.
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
        exchange = FloorControlDeviceExchange(client),
        requestExchange = FloorControlRequestExchange(client),
        releaseExchange = FloorControlReleaseExchange(client),
        requestedLease = requestedLease,
        execution = execution,
        clock = clock,
        random = random,
        dispatcher = dispatcher,
    )

    companion object {
        const val MAXIMUM_SAFE_INTEGER: Long = 9_007_199_254_740_991L
        const val DEFAULT_PRIORITY = 0
        // Numerically the same bound as the 0x00FF_FCDF used by `validateRoute`, so routes and
        // parsed leases accept the same id range.
        const val MAXIMUM_DMR_ID = 16_776_415
        const val MINIMUM_LEASE_MS: Long = 1_000L
        const val MAXIMUM_LEASE_MS: Long = 60_000L
        // Upper bound for the `hangTimeMs` field of a parsed lease.
        const val MAXIMUM_HANG_TIME_MS: Long = 60_000L
        // Tolerance in both directions between backend `issuedAt` and the local clock.
        // `parseBackendLease` rejects issuedAt later than now + 5 s, and `parseDecision` rejects
        // issuedAt earlier than requestedAt − 5 s.
        private val ALLOWED_CLOCK_SKEW: Duration = Duration.ofSeconds(5)
        // A lease's callDeadlineAt may be at most 15 minutes after its callStartedAt.
        private val MAXIMUM_CALL_DURATION: Duration = Duration.ofMinutes(15)
        // Matches lease ids, call ids and authentication context ids: 16–128 characters from the
        // URL-safe base64 alphabet. A call id from `newCallId` is "call_" plus 32 characters, 37
        // in all, so it passes.
        private val OPAQUE_ID = Regex("[A-Za-z0-9_-]{16,128}")
        // Network ids may also contain dots and need only 8 characters.
        private val NETWORK_ID = Regex("[A-Za-z0-9._-]{8,128}")
        // A group lease object must have exactly these keys. A missing or extra key fails in
        // `parseBackendLease` with CELLULAR_FLOOR_LEASE_INVALID.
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
        // Same key set for private leases, with destinationRadioId in place of
        // destinationTalkgroupId.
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
     * SupervisorJob keeps a failed poll coroutine from cancelling the scope or other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Guards `connection`, `connectionRevision`, `selectedRoute`, `localLeaseId`,
     * `observedRemoteLease`, `pollJob` and `nextSessionEpoch`. It is held only for short in-memory
     * steps, never across a backend exchange.
     */
    private val mutex = Mutex()
    /**
     * Serializes `selectRoute`, `requestFloor`, `releaseFloor` and `pollOnce`, so at most one of
     * them talks to the backend at a time. Wherever both locks are held, this one is taken first
     * and `mutex` inside it.
     */
    private val controlMutex = Mutex()
    /**
     * No replay: events emitted with no subscriber are not kept. With subscribers, emit suspends
     * once 64 events wait undelivered.
     */
    private val eventFlow = MutableSharedFlow<CellularFloorEvent>(extraBufferCapacity = 64)
    override val events: Flow<CellularFloorEvent> = eventFlow.asSharedFlow()
    /**
     * Null while disconnected; `snapshot` then fails with CELLULAR_FLOOR_NOT_CONNECTED.
     */
    private var connection: Connection? = null
    /**
     * Incremented on connect, route change, relay change, teardown and fault, so a snapshot taken
     * before any of these no longer matches in `requireCurrentLocked`.
     */
    private var connectionRevision = 0L
    /**
     * The lease another radio held at the last applied poll; it drives the ReceiveStarted and
     * ReceiveEnded events.
     */
    private var observedRemoteLease: CellularBackendFloorLeaseV1? = null
    private var pollJob: Job? = null
    /**
     * Lease id granted to this radio and not yet released or ended; at most one exists at a time.
     */
    private var localLeaseId: String? = null
    private var selectedRoute: CellularChannelRoute? = null
    /**
     * Never reset, so each connect gets a higher epoch than any earlier one, and poll jobs or
     * requests carrying an old epoch cannot match a new session.
     */
    private var nextSessionEpoch = 0L

    // Checks the backend, resolves the current control session and relay binding, activates the
    // binding, and records the new connection under the mutex. Failures other than cancellation
    // are reported as a failed result carrying the floor code.
    override suspend fun connect(
        backend: CellularBackendConfiguration,
        relay: CellularRelayMeasurement,
        identity: VerifiedCellularIdentity,
    ): Result<CellularFloorSession> = try {
        // Fails the call at once when the execution context does not accept the configured backend
        // at the current time.
        requireExecutionCurrent()
        // Only the backend this adapter was configured with may be connected; any unequal
        // configuration is rejected.
        require(backend == runtime.backend) { "CELLULAR_BACKEND_CONFIGURATION_MISMATCH" }
        val now = clock.instant()
        // The session, identity and relay checks all use this single `now`.
        val session = stateStore.currentSession(now)
            ?: floorFailure("CELLULAR_CONTROL_SESSION_NOT_CURRENT")
        // Every identity field must equal the stored session's copy, so an identity verified
        // against another session is rejected.
        validateIdentity(session, identity, now)
        // The binding is looked up by the measured relay's id and must be current at `now`.
        val binding = stateStore.binding(relay.relayId, now)
            ?: floorFailure("CELLULAR_RELAY_BINDING_NOT_CURRENT")
        validateRelay(backend, session, binding, relay, now)
        // Activation must hand back the same binding, and the store's active binding must then be
        // it; if another binding ended up active, the connect fails before any local state
        // changes.
        require(stateStore.activate(relay.relayId, now) == binding &&
            stateStore.activeBinding.value == binding) {
            "CELLULAR_RELAY_BINDING_ACTIVATION_FAILED"
        }
        // Checked again because the store calls above may have taken time.
        requireExecutionCurrent()

        Result.success(
            mutex.withLock {
                // A second connect without disconnect fails here and leaves the existing
                // connection, route and lease fields as they were.
                require(connection == null) { "CELLULAR_FLOOR_ALREADY_CONNECTED" }
                // addExact throws ArithmeticException on overflow instead of wrapping; `floorCode`
                // maps that to CELLULAR_FLOOR_OPERATION_FAILED.
                nextSessionEpoch = Math.addExact(nextSessionEpoch, 1L)
                connectionRevision = Math.addExact(connectionRevision, 1L)
                // The floor session pairs the backend session id and authentication context with
                // the new local epoch and the connect time.
                val floor = CellularFloorSession(
                    session.sessionId,
                    nextSessionEpoch,
                    session.authenticationContextId,
                    now,
                )
                connection = Connection(connectionRevision, backend, session, binding, floor)
                // Route and lease fields start empty for the new connection, so `selectRoute` must
                // run before `requestFloor`.
                selectedRoute = null
                observedRemoteLease = null
                localLeaseId = null
                // Polling starts under the mutex with the new session's epoch, so teardown sees the job.
                startPolling(floor.sessionEpoch)
                floor
            }.also {
                // Runs after the mutex is released.
                leaseContexts.clear()
            }
        )
    } catch (e: CancellationException) {
        // On the JVM this is the same type as the coroutine CancellationException, so cancellation
        // propagates instead of becoming a failed Result.
        throw e
    } catch (e: Throwable) {
        // For example, a failed `require` with message "CELLULAR_FLOOR_ALREADY_CONNECTED" yields a
        // failure carrying exactly that code.
        Result.failure(CellularFloorControlExceptionV1(floorCode(e)))
    }

    // Switches to a new route only while no floor lease is held locally, observed remotely,
    // or reported by the backend as belonging to this radio.
    override suspend fun selectRoute(route: CellularChannelRoute): Result<Unit> = try {
        controlMutex.withLock {
            // Checks the route's shape before any lock or backend work.
            validateRoute(route)
            // No route is required yet; building the snapshot may also move the connection onto a
            // newer active relay binding.
            val snapshot = snapshot(requireRoute = false)
            // The session must allow the destination: a talkgroup in its effective set, or a
            // private call to another radio.
            if (!routeAuthorized(route, snapshot.session)) {
                throw IllegalArgumentException("CELLULAR_FLOOR_ROUTE_NOT_AUTHORIZED")
            }
            // Cheap busy check before spending a backend round trip.
            mutex.withLock {
                if (localLeaseId != null || observedRemoteLease != null) {
                    throw IllegalArgumentException("CELLULAR_FLOOR_ROUTE_CHANGE_BUSY")
                }
            }
            validateExternalContext(snapshot)
            // Reads the floor on the new destination; a null result means no lease is held there.
            val floor = exchange.post(
                "FLOOR_READ",
                route.toDestinationJson(),
                snapshot.session,
                snapshot.binding.transportBindingToken
            ).getOrThrow()
            validateExternalContext(snapshot)
            // A lease held by this radio on the new destination blocks the switch, while one held
            // by another radio does not. A malformed or out-of-scope lease throws from
            // `parseBackendLease`.
            if (floor != null && parseBackendLease(floor, snapshot, route, clock.instant()).sourceRadioId == snapshot.session.radioId) {
                throw IllegalArgumentException("CELLULAR_FLOOR_UNEXPECTED_LOCAL_LEASE")
            }
            // Repeats the busy check because `mutex` was released during the backend read.
            mutex.withLock {
                requireCurrentLocked(snapshot)
                if (localLeaseId != null || observedRemoteLease != null) {
                    throw IllegalArgumentException("CELLULAR_FLOOR_ROUTE_CHANGE_BUSY")
                }
                selectedRoute = route
                // Bumping the revision makes any snapshot taken before the route change stale.
                connectionRevision = Math.addExact(connectionRevision, 1L)
                // Non-null because `requireCurrentLocked` just confirmed a matching connection.
                connection = connection!!.copy(revision = connectionRevision)
            }
        }
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(CellularFloorControlExceptionV1(floorCode(e)))
    }

    override suspend fun requestFloor(request: CellularFloorRequest): Result<CellularFloorDecision> = try {
        val decision: CellularFloorDecision = controlMutex.withLock {
            // `requireRoute = true` makes the `!!` on the next line hold.
            val snapshot = snapshot(requireRoute = true)
            val route = snapshot.route!!
            // The request must carry the current epoch, this radio as source and the selected
            // route, and the route must allow sending and still be authorized. A request built
            // with epoch 2 after a reconnect moved to epoch 3 fails with CONTEXT_MISMATCH.
            require(
                request.sessionEpoch == snapshot.floorSession.sessionEpoch &&
                    request.sourceRadioId == snapshot.session.radioId &&
                    request.route == route &&
                    !route.receiveOnly &&
                    routeAuthorized(route, snapshot.session)
            ) { "CELLULAR_FLOOR_REQUEST_CONTEXT_MISMATCH" }
            mutex.withLock {
                // Only one local lease may be outstanding; a second request before release fails
                // here.
                require(localLeaseId == null) { "CELLULAR_FLOOR_REQUEST_ALREADY_ACTIVE" }
            }

            // Revalidate right before the request is posted.
            validateExternalContext(snapshot)
            // Fresh per request; `parseDecision` rejects a grant whose callId differs.
            val callId = newCallId()
            // The request always asks for priority 0 and no emergency, and `parseDecision`
            // requires the granted lease to carry exactly those values.
            val destination = route.toDestinationJson()
                .put("callId", callId)
                .put("requestedPriority", 0)
                .put("emergency", false)
                .put("requestedLeaseMs", requestedLease.toMillis())
            // Lower bound, minus the clock skew, for the granted lease's issuedAt.
            val requestedAt = clock.instant()
            // Anything other than a JSON object, null included, fails as
            // CELLULAR_FLOOR_DECISION_INVALID.
            val response = requestExchange.post(
                destination,
                snapshot.session,
                snapshot.binding.transportBindingToken,
            ).getOrThrow() as? JSONObject ?: floorFailure("CELLULAR_FLOOR_DECISION_INVALID")
            // The time the lease context is stored with, and the `now` used for lease validation.
            val receivedAt = clock.instant()
            val parsed = parseDecision(
                response,
                snapshot,
                route,
                callId,
                requestedAt,
                receivedAt,
            )
            // Revalidate after the response; a granted lease is released again if the context went stale.
            val validationFailure = runCatching { validateExternalContext(snapshot) }.exceptionOrNull()
            // A grant received on a stale context is released on the backend before the validation
            // failure is rethrown. If that release fails, its IllegalStateException is thrown
            // instead and maps to CELLULAR_FLOOR_OPERATION_FAILED.
            if (validationFailure != null) {
                (parsed as? ParsedDecision.Granted)?.let {
                    compensateGrantedFloor(it.context, snapshot, validationFailure)
                }
                throw validationFailure
            }
            if (parsed is ParsedDecision.Granted) {
                mutex.withLock {
                    // If the connection, binding or route changed since the snapshot, this throws
                    // CELLULAR_FLOOR_CONTEXT_CHANGED and the grant is not recorded.
                    requireCurrentLocked(snapshot)
                    require(selectedRoute == route && localLeaseId == null) {
                        "CELLULAR_FLOOR_REQUEST_CONTEXT_CHANGED"
                    }
                    // The stored context is what `applyReadLocked` and `releaseFloor` later check
                    // the backend lease against; it is stored before `localLeaseId` is set.
                    leaseContexts.put(parsed.context, receivedAt)
                    localLeaseId = parsed.context.publicLease.leaseId
                }
                CellularFloorDecision.Granted(parsed.context.publicLease)
            } else {
                // A denial is reported only if the context is still current; otherwise the caller
                // gets CONTEXT_CHANGED.
                requireCurrent(snapshot)
                (parsed as ParsedDecision.Denied).decision
            }
        }
        Result.success(decision)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (throwable: Throwable) {
        Result.failure(CellularFloorControlExceptionV1(floorCode(throwable)))
    }

    /**
     * runCatching also catches cancellation; the `fold` below rethrows it.
     */
    override suspend fun releaseFloor(leaseId: String): Result<Unit> = runCatching {
        controlMutex.withLock {
            // Checks the id's format before it is used as a store key.
            require(OPAQUE_ID.matches(leaseId)) { "CELLULAR_FLOOR_LEASE_ID_INVALID" }
            val now = clock.instant()
            // The stored context is looked up at `now`; a missing context fails without a backend
            // call.
            val context = leaseContexts.context(leaseId, now) ?: floorFailure("CELLULAR_FLOOR_LEASE_CONTEXT_MISSING")
            // The teardown snapshot skips the execution check and binding synchronization. The
            // stored context must still match the current route, session, epoch, relay binding and
            // radio.
            val current = snapshotForTeardown(requireRoute = true).also { requireExactStoredContext(context, it) }
            // When a poll has already seen the server end this lease, nothing is sent and only
            // local state is cleared.
            if (leaseContexts.serverEnded(leaseId, now)) {
                leaseContexts.remove(leaseId)
                mutex.withLock {
                    if (localLeaseId == leaseId) localLeaseId = null
                }
            } else {
                // Sends destination, leaseId, callId and term from the stored backend lease, using
                // the current session and transport token.
                val response = releaseExchange.post(context.backendLease.toReleaseJson(), current.session, current.binding.transportBindingToken)
                    .getOrThrow() as? JSONObject ?: floorFailure("CELLULAR_FLOOR_RELEASE_INVALID")
                // Only exactly {"released": true} confirms. {"released": false} fails as
                // NOT_CONFIRMED, and {"released": "true"} fails inside strictBoolean as
                // CELLULAR_FLOOR_RESPONSE_INVALID.
                if (!response.exactKeys("released") || !response.strictBoolean("released")) throw IllegalArgumentException("CELLULAR_FLOOR_RELEASE_NOT_CONFIRMED")
                mutex.withLock {
                    requireCurrentLocked(current)
                    // A poll may already have cleared `localLeaseId`; a different non-null id
                    // means another lease now occupies it.
                    require(localLeaseId == null || localLeaseId == leaseId) { "CELLULAR_FLOOR_RELEASE_CONTEXT_CHANGED" }
                    if (localLeaseId == leaseId) localLeaseId = null
                    leaseContexts.remove(leaseId)
                }
            }
        }
    }.fold(onSuccess = { Result.success(Unit) }, onFailure = { cause ->
        // Cancellation is propagated, every other failure is mapped to a floor code.
        if (cause is CancellationException) throw cause
        Result.failure(CellularFloorControlExceptionV1(floorCode(cause)))
    })

  override suspend fun disconnect(): Result<Unit> =
      try {
        // Drops local state only; no release is sent to the backend for a held lease.
        closeLocalState()
        Result.success(Unit)
      } catch (cause: CancellationException) {
        throw cause
      } catch (cause: Throwable) {
        Result.failure(CellularFloorControlExceptionV1(floorCode(cause)))
      }

  override suspend fun forceClose(): Result<Unit> =
      try {
        // Runs the same local teardown as `disconnect`.
        closeLocalState()
        Result.success(Unit)
      } catch (cause: CancellationException) {
        throw cause
      } catch (cause: Throwable) {
        Result.failure(CellularFloorControlExceptionV1(floorCode(cause)))
      }

  private suspend fun closeLocalState() {
    val oldPoll =
        mutex.withLock {
          // Bumping the revision makes every snapshot still held by an in-flight operation fail
          // its next `requireCurrentLocked`.
          connectionRevision = Math.addExact(connectionRevision, 1L)
          connection = null
          selectedRoute = null
          localLeaseId = null
          observedRemoteLease = null
          // Hand the running poll job out of the lock so it is cancelled after unlocking.
          pollJob.also { pollJob = null }
        }
    // Cancelling outside the lock keeps the poll job's teardown from waiting on `mutex` while it
    // is held here.
    oldPoll?.cancel()
    // After this, `releaseFloor` for any earlier lease fails with
    // CELLULAR_FLOOR_LEASE_CONTEXT_MISSING.
    leaseContexts.clear()
  }

  // Polls once per configured interval; the first poll failure faults the session and ends the loop.
  private fun startPolling(epoch: Long) {
    // Called under `mutex` from `connect`; any earlier job is cancelled so only one poll loop
    // runs.
    pollJob?.cancel()
    pollJob =
        scope.launch {
          while (isActive) {
            // Waits before each poll, so the first read comes one interval after connect, and
            // reads are spaced by the interval plus each poll's own duration.
            delay(runtime.floorPollInterval.toMillis())
            try {
              pollOnce(epoch)
            } catch (cause: CancellationException) {
              throw cause
            } catch (cause: Throwable) {
              // Any failure, such as a mismatching lease or a changed session, ends the connection
              // for this epoch and emits SessionFault.
              faultPollingSession(epoch, floorCode(cause))
              // Ends the loop; the faulted connection gets no more polls.
              return@launch
            }
          }
        }
  }

    // Takes the control lock, reads the floor state from the exchange, validates it,
    // applies it under the state lock and emits the resulting events.
    // Does nothing when the session epoch has moved on or there is no route.
    private suspend fun pollOnce(expectedEpoch: Long) {
        controlMutex.withLock {
            // A poll job left from an older connection finds a different epoch and returns without
            // doing anything.
            val before = snapshot(requireRoute = false).takeIf {
                it.floorSession.sessionEpoch == expectedEpoch
            } ?: return
            // Nothing is read until a route has been selected.
            val route = before.route ?: return
            // The context is checked before and after the backend read, so a read that spanned a
            // session or binding change is rejected.
            validateExternalContext(before)
            val response = exchange.post(
                "FLOOR_READ",
                route.toDestinationJson(),
                before.session,
                before.binding.transportBindingToken,
            ).getOrThrow()
            validateExternalContext(before)
            val observedAt = clock.instant()
            // A null response means the backend holds no lease on this destination.
            val response_ = response
                ?.let { parseBackendLease(it, before, route, observedAt) }
            // The read is applied only if the connection, route and binding still match the
            // pre-read snapshot.
            val events = mutex.withLock {
                requireCurrentLocked(before)
                applyReadLocked(before, response_, observedAt)
            }
            // Events go out after `mutex` is released but while `controlMutex` is still held, so
            // they stay in poll order.
            events.forEach { eventFlow.emit(it) }
        }
    }

    private suspend fun applyReadLocked(
        snapshot: Snapshot,
        backendLease: CellularBackendFloorLeaseV1?,
        now: Instant
    ): List<CellularFloorEvent> {
        // Compares the polled lease with the previous local and remote state, updates that state,
        // and returns the events to emit; it must be called with `mutex` held.
        val events = mutableListOf<CellularFloorEvent>()
        val previousRemote = observedRemoteLease
        val previousLocal = localLeaseId
        // The server holds no lease: end whatever local or remote lease was known.
        if (backendLease == null) {
            // The local lease's stored context must exist. It is marked server-ended so a later
            // `releaseFloor` skips the backend call.
            if (previousLocal != null) {
                val context = leaseContexts.context(previousLocal, now)
                    ?: floorFailure("CELLULAR_FLOOR_LEASE_CONTEXT_MISSING")
                leaseContexts.markServerEnded(previousLocal, now)
                localLeaseId = null
                events += context.revokedEvent("CELLULAR_FLOOR_SERVER_RELEASED")
            }
            if (previousRemote != null) {
                // The remote lease ends with a ReceiveEnded event whose duration is measured from
                // its callStartedAt.
                leaseContexts.markServerEnded(previousRemote.leaseId, now)
                observedRemoteLease = null
                events += previousRemote.receiveEndedEvent(snapshot, now)
            }
            return events
        }
        // The server lease belongs to this radio: it must match the held local lease.
        if (backendLease.sourceRadioId == snapshot.session.radioId) {
            // The backend may report this radio's lease only when it is exactly the lease held
            // locally and no remote lease is recorded. A report of lease "B" while "A" is held
            // fails, and the poll loop turns that into a session fault.
            require(previousRemote == null && previousLocal == backendLease.leaseId) {
                "CELLULAR_FLOOR_UNEXPECTED_LOCAL_LEASE"
            }
            val context = leaseContexts.context(backendLease.leaseId, now)
                ?: floorFailure("CELLULAR_FLOOR_LEASE_CONTEXT_MISSING")
            // The polled lease must equal the one stored at grant time. This branch emits no
            // events.
            require(context.backendLease == backendLease) {
                "CELLULAR_FLOOR_LOCAL_LEASE_MISMATCH"
            }
            // A lease already marked server-ended must not reappear.
            require(!leaseContexts.serverEnded(backendLease.leaseId, now)) {
                "CELLULAR_FLOOR_LOCAL_LEASE_MISMATCH"
            }
        } else {
            // Another radio holds the floor: any local lease has been preempted.
            if (previousLocal != null) {
                // Another radio's lease replacing the local one revokes it with code
                // CELLULAR_FLOOR_PREEMPTED.
                val context = leaseContexts.context(previousLocal, now)
                    ?: floorFailure("CELLULAR_FLOOR_LEASE_CONTEXT_MISSING")
                leaseContexts.markServerEnded(previousLocal, now)
                localLeaseId = null
                events += context.revokedEvent("CELLULAR_FLOOR_PREEMPTED")
            }
            // A repeated identical remote lease yields no events. For example, polls seeing R1,
            // R1, R2 emit ReceiveStarted(R1), nothing, then ReceiveEnded(R1) and
            // ReceiveStarted(R2).
            if (previousRemote != backendLease) {
                if (previousRemote != null) {
                    leaseContexts.markServerEnded(previousRemote.leaseId, now)
                    events += previousRemote.receiveEndedEvent(snapshot, now)
                }
                // Safe because `pollOnce` returns early without a route.
                val route = snapshot.route!!
                val context = backendLease.toContext(snapshot, route)
                // Remote leases are stored too, so `synchronizeActiveBinding`, which checks
                // `leaseContexts.hasEntries`, refuses relay changes while another radio transmits.
                leaseContexts.put(context, now)
                observedRemoteLease = backendLease
                events += backendLease.receiveStartedEvent(
                    snapshot,
                    context.publicLease.authenticatedGrantEvidenceId
                )
            }
        }
        return events
    }

    // Drops the connection only if it still belongs to the faulted session epoch, then reports the fault.
    private suspend fun faultPollingSession(sessionEpoch: Long, code: String) {
        val faulted = mutex.withLock {
            // Nothing to fault once the connection is gone.
            val current = connection ?: return@withLock false
            // A newer connect owns the state when the epoch differs, so it is left alone.
            if (current.floorSession?.sessionEpoch != sessionEpoch) return@withLock false
            connectionRevision = Math.addExact(connectionRevision, 1L)
            connection = null
            selectedRoute = null
            localLeaseId = null
            observedRemoteLease = null
            // The job is cleared without being cancelled because this code runs inside it, and the
            // loop returns right after.
            pollJob = null
            true
        }
        if (!faulted) return
        // Clearing and emitting happen outside the lock because emit may suspend when the
        // buffer is full.
        leaseContexts.clear()
        // The SessionFault event carries the epoch and the code that stopped polling.
        eventFlow.emit(CellularFloorEvent.SessionFault(sessionEpoch, code))
    }

    /**
     * Takes an immutable view of the connection for work that spans suspensions;
     * `requireCurrentLocked` later checks that it is still current.
     */
    private suspend fun snapshot(requireRoute: Boolean): Snapshot {
        requireExecutionCurrent()
        // Done first so the snapshot reflects a relay binding change made in the store.
        synchronizeActiveBinding()
        mutex.withLock {
            val current = connection ?: floorFailure("CELLULAR_FLOOR_NOT_CONNECTED")
            val route = selectedRoute
            // With `requireRoute` false, a null route is allowed and copied as is.
            if (requireRoute && route == null) {
                floorFailure("CELLULAR_FLOOR_ROUTE_NOT_SELECTED")
            }
            return Snapshot(
                current.revision,
                current.backend,
                current.session,
                current.binding,
                current.floorSession,
                route
            )
        }
    }

    /**
     * Same view as `snapshot`, but with no execution check and no binding synchronization, so
     * lease release is not blocked by either.
     */
    private suspend fun snapshotForTeardown(requireRoute: Boolean): Snapshot =
        mutex.withLock {
            val current = connection ?: floorFailure("CELLULAR_FLOOR_NOT_CONNECTED")
            val route = selectedRoute
            if (requireRoute && route == null) {
                floorFailure("CELLULAR_FLOOR_ROUTE_NOT_SELECTED")
            }
            Snapshot(
                current.revision,
                current.backend,
                current.session,
                current.binding,
                current.floorSession,
                route
            )
        }

    // Moves the connection onto the store's active relay binding (or the best available
    // replacement) and announces the change, refusing while any lease is in progress.
    private suspend fun synchronizeActiveBinding() {
        requireExecutionCurrent()
        // With no connection there is nothing to synchronize; the caller's own not-connected check
        // then fails.
        val before = mutex.withLock { connection } ?: return
        val now = clock.instant()
        // The control session itself must not have changed; only the relay binding may switch
        // here.
        val currentSession = stateStore.currentSession(now)
            ?: floorFailure("CELLULAR_CONTROL_SESSION_NOT_CURRENT")
        if (currentSession != before.session) {
            throw IllegalArgumentException("CELLULAR_FLOOR_SESSION_OR_BINDING_CHANGED")
        }
        // The store's active binding counts only if a lookup by its relay id at `now` returns that
        // same binding; otherwise `current` is null.
        val activeProposal = stateStore.activeBinding.value
        val current = activeProposal?.let { stateStore.binding(it.relayId, now) }
            ?.takeIf { it == activeProposal }
        // The usual case: the binding is unchanged and nothing happens.
        if (current == before.binding) return
        // Any stored lease context, local or remote, blocks a relay switch.
        if (leaseContexts.hasEntries(now)) {
            throw IllegalArgumentException("CELLULAR_RELAY_CHANGED_DURING_LEASE")
        }
        // With no valid active binding, the best available binding is activated, with the old
        // relay id passed along. Both a missing candidate and a failed activation give
        // CELLULAR_RELAY_BINDING_NOT_CURRENT.
        val next = current ?: stateStore.activate(
            stateStore.bestAvailable(now, before.binding.relayId)?.relayId
                ?: floorFailure("CELLULAR_RELAY_BINDING_NOT_CURRENT"),
            now
        ) ?: floorFailure("CELLULAR_RELAY_BINDING_NOT_CURRENT")
        // The replacement must belong to the same session, network and configuration, use an
        // allowed trust policy and a secure origin, and stay unexpired within the session.
        validateBindingCandidate(next, currentSession, before.backend, now)
        val event = mutex.withLock {
            val latest = connection
            // Rechecked under the lock because the store calls suspended; any change of revision,
            // session or binding, or a lease taken meanwhile, aborts the switch.
            if (latest == null || latest.revision != before.revision || latest.session != before.session ||
                latest.binding != before.binding || localLeaseId != null || observedRemoteLease != null
            ) {
                throw IllegalArgumentException("CELLULAR_RELAY_CHANGED_DURING_LEASE")
            }
            connectionRevision = Math.addExact(connectionRevision, 1L)
            // The new binding comes with a new revision, so snapshots taken on the old binding
            // fail.
            connection = latest.copy(revision = connectionRevision, binding = next)
            CellularFloorEvent.RelayChanged(
                latest.floorSession.sessionEpoch,
                next.relayId,
                next.regionId
            )
        }
        // RelayChanged is emitted after the lock is released, so a full event buffer does not
        // block state access.
        eventFlow.emit(event)
        // Checked again because the emit may have suspended.
        requireExecutionCurrent()
    }

    private suspend fun requireCurrent(snapshot: Snapshot) {
        mutex.withLock { requireCurrentLocked(snapshot) }
    }

    /**
     * Must be called with `mutex` held. It compares every part of the snapshot, not only the
     * revision, against the live fields.
     */
    private fun requireCurrentLocked(snapshot: Snapshot) {
        val latest = connection
        if (latest == null || latest.revision != snapshot.revision ||
            latest.session != snapshot.session || latest.binding != snapshot.binding ||
            latest.floorSession != snapshot.floorSession || selectedRoute != snapshot.route
        ) {
            throw IllegalArgumentException("CELLULAR_FLOOR_CONTEXT_CHANGED")
        }
    }

    /**
     * Checks the store and local state at one `now`: the session is unchanged, the binding is
     * still the stored and active one, and neither has expired. A binding that expires at exactly
     * `now` already fails, because isBefore is strict.
     */
    private suspend fun validateExternalContext(snapshot: Snapshot) {
        requireExecutionCurrent()
        val now = clock.instant()
        val currentSession = stateStore.currentSession(now)
        if (currentSession != snapshot.session) {
            throw IllegalArgumentException("CELLULAR_FLOOR_SESSION_OR_BINDING_CHANGED")
        }
        val currentBinding = stateStore.binding(snapshot.binding.relayId, now)
        if (currentBinding != snapshot.binding ||
            stateStore.activeBinding.value != snapshot.binding ||
            !now.isBefore(snapshot.session.expiresAt) ||
            !now.isBefore(snapshot.binding.expiresAt)
        ) {
            throw IllegalArgumentException("CELLULAR_FLOOR_SESSION_OR_BINDING_CHANGED")
        }
        requireCurrent(snapshot)
        requireExecutionCurrent()
    }

    /**
     * Runs the execution context check for the configured backend at the current clock time;
     * callers use it before and after suspensions.
     */
    private fun requireExecutionCurrent() {
        execution.requireCurrent(
            runtime.backend,
            clock.instant(),
        )
    }

    // Releases a granted floor again; a failed release carries the original failure as suppressed.
    private suspend fun compensateGrantedFloor(
        lease: CellularFloorLeaseContextV1,
        snapshot: Snapshot,
        originalFailure: Throwable,
    ) {
        // Releases a grant whose context went stale after it was received, and expects the same
        // strict {"released": true} reply as `releaseFloor`.
        try {
            val response = releaseExchange.post(
                lease.backendLease.toReleaseJson(),
                snapshot.session,
                snapshot.binding.transportBindingToken,
            ).getOrThrow() as? JSONObject ?: error("CELLULAR_FLOOR_RELEASE_INVALID")
            require(
                response.exactKeys("released") &&
                    response.strictBoolean("released")
            ) { "CELLULAR_FLOOR_RELEASE_NOT_CONFIRMED" }
        } catch (compensationFailure: Throwable) {
            // The wrapper's cause is the release failure and the validation failure is attached as
            // suppressed, so both stay visible.
            throw IllegalStateException(
                "CELLULAR_FLOOR_COMPENSATING_RELEASE_FAILED",
                compensationFailure,
            ).apply {
                addSuppressed(originalFailure)
            }
        }
    }

    private fun parseDecision(
        document: JSONObject,
        snapshot: Snapshot,
        route: CellularChannelRoute,
        callId: String,
        requestedAt: Instant,
        observedAt: Instant,
    ): ParsedDecision {
        // Only a JSON boolean counts; "granted": "true" fails as CELLULAR_FLOOR_DECISION_INVALID.
        val granted = document.opt("granted") as? Boolean
            ?: throw IllegalArgumentException(
                "CELLULAR_FLOOR_DECISION_INVALID"
            )

        if (!granted) {
            // A denial must contain exactly granted and code, nothing more.
            require(document.exactKeys("granted", "code")) {
                "CELLULAR_FLOOR_DECISION_INVALID"
            }

            val code = document.getString("code")

            // Backend codes map to three reasons: "FLOOR_HANG_TIME" becomes BUSY and
            // "FLOOR_TIMEOUT" becomes SAFETY_BLOCKED. An unknown code is a failure, not a denial.
            val reason =
                when (code) {

                    "FLOOR_NOT_AUTHORIZED" ->
                        CellularFloorDenyReason.NOT_AUTHORIZED

                    "FLOOR_BUSY",
                    "FLOOR_HANG_TIME",
                        ->
                        CellularFloorDenyReason.BUSY

                    "FLOOR_SCOPE_MISMATCH",
                    "FLOOR_TIMEOUT",
                    "FLOOR_REQUEST_INVALID",
                        ->
                        CellularFloorDenyReason.SAFETY_BLOCKED

                    else ->
                        floorFailure(
                            "CELLULAR_FLOOR_DENIAL_INVALID"
                        )
                }

            // The backend's code string is kept as the denial's diagnostic.
            return ParsedDecision.Denied(
                CellularFloorDecision.Denied(
                    reason,
                    code,
                )
            )
        }

        // A grant must contain exactly granted and lease.
        require(document.exactKeys("granted", "lease")) {
            "CELLULAR_FLOOR_DECISION_INVALID"
        }

        val backendLease =
            parseBackendLease(
                raw = document.get("lease"),
                snapshot = snapshot,
                route = route,
                now = observedAt,
            )

        // The grant must belong to this radio, call id and authentication context, with priority
        // 0, no emergency, and issuedAt no earlier than requestedAt − 5 s. It must start a new
        // call (callStartedAt equal to issuedAt) and last no longer than requested: with a 60 s
        // lease issued at 10:00:00, an expiresAt after 10:01:00 fails.
        require(
            backendLease.sourceRadioId ==
                snapshot.session.radioId &&
                backendLease.callId == callId &&
                backendLease.authenticationContextId ==
                snapshot.session.authenticationContextId &&
                backendLease.priority == 0 &&
                !backendLease.emergency &&
                !backendLease.issuedAt.isBefore(
                    requestedAt.minus(
                        ALLOWED_CLOCK_SKEW
                    )
                ) &&
                backendLease.callStartedAt ==
                backendLease.issuedAt &&
                !backendLease.expiresAt.isAfter(
                    backendLease.issuedAt
                        .plus(requestedLease)
                )
        ) {
            "CELLULAR_FLOOR_GRANT_CONTEXT_MISMATCH"
        }

        return ParsedDecision.Granted(
            backendLease.toContext(
                snapshot,
                route,
            )
        )
    }

    private fun parseBackendLease(
        raw: Any,
        snapshot: Snapshot,
        route: CellularChannelRoute,
        now: Instant,
    ): CellularBackendFloorLeaseV1 {
        // A lease that is not a JSON object is rejected before any field is read.
        val document =
            raw as? JSONObject
                ?: floorFailure("CELLULAR_FLOOR_LEASE_INVALID")

        val callType =
            document.getString("callType")

        // The key set is picked from the raw string; an unknown call type is checked against the
        // private keys here and then rejected by the `when` below.
        val expectedKeys =
            if (callType == "GROUP") {
                GROUP_LEASE_KEYS
            } else {
                PRIVATE_LEASE_KEYS
            }

        // Set equality: no missing keys and no extra ones.
        require(
            document.keys()
                .asSequence()
                .toSet() == expectedKeys
        ) {
            "CELLULAR_FLOOR_LEASE_INVALID"
        }

        val parsedType =
            when (callType) {

                "GROUP" ->
                    CommunicationCallType.GROUP

                "PRIVATE" ->
                    CommunicationCallType.PRIVATE

                else ->
                    floorFailure(
                        "CELLULAR_FLOOR_LEASE_INVALID"
                    )
            }

        // Every numeric field must be an integral JSON number within its range, so sourceRadioId 0
        // or 1.5 fails, and only the destination matching the call type is read.
        val backendLease =
            CellularBackendFloorLeaseV1(
                sourceRadioId =
                    document.safeInt(
                        "sourceRadioId",
                        1,
                        MAXIMUM_DMR_ID,
                    ),

                callType =
                    parsedType,

                destinationTalkgroupId =
                    if (
                        parsedType ==
                        CommunicationCallType.GROUP
                    ) {
                        document.safeInt(
                            "destinationTalkgroupId",
                            1,
                            MAXIMUM_DMR_ID,
                        )
                    } else {
                        null
                    },

                destinationRadioId =
                    if (
                        parsedType ==
                        CommunicationCallType.PRIVATE
                    ) {
                        document.safeInt(
                            "destinationRadioId",
                            1,
                            MAXIMUM_DMR_ID,
                        )
                    } else {
                        null
                    },

                networkId =
                    document.identifier(
                        "networkId",
                        NETWORK_ID,
                    ),

                leaseId =
                    document.identifier(
                        "leaseId",
                        OPAQUE_ID,
                    ),

                callId =
                    document.identifier(
                        "callId",
                        OPAQUE_ID,
                    ),

                priority =
                    document.safeInt(
                        "priority",
                        0,
                        100,
                    ),

                emergency =
                    document.strictBoolean(
                        "emergency"
                    ),

                term =
                    document.safeLong(
                        "term",
                        1L,
                        MAXIMUM_SAFE_INTEGER,
                    ),

                issuedAt =
                    Instant.ofEpochMilli(
                        document.safeLong(
                            "issuedAtMs",
                            0L,
                            MAXIMUM_SAFE_INTEGER,
                        )
                    ),

                expiresAt =
                    Instant.ofEpochMilli(
                        document.safeLong(
                            "expiresAtMs",
                            1L,
                            MAXIMUM_SAFE_INTEGER,
                        )
                    ),

                callStartedAt =
                    Instant.ofEpochMilli(
                        document.safeLong(
                            "callStartedAtMs",
                            0L,
                            MAXIMUM_SAFE_INTEGER,
                        )
                    ),

                callDeadlineAt =
                    Instant.ofEpochMilli(
                        document.safeLong(
                            "callDeadlineAtMs",
                            1L,
                            MAXIMUM_SAFE_INTEGER,
                        )
                    ),

                hangTimeMs =
                    document.safeLong(
                        "hangTimeMs",
                        0L,
                        MAXIMUM_HANG_TIME_MS,
                    ),

                authenticationContextId =
                    document.identifier(
                        "authenticationContextId",
                        OPAQUE_ID,
                    ),
            )

        // Scope checks: same network and call type as the route, the route matches in either
        // private direction, no private call to oneself, and issuedAt ≤ now + 5 s. The times must
        // also keep callStartedAt ≤ issuedAt < expiresAt ≤ callDeadlineAt ≤ callStartedAt + 15
        // min, with now < expiresAt and expiresAt within both the session and the binding. For
        // example, a call started at 10:00 with a deadline of 10:16 fails.
        require(
            backendLease.networkId ==
                snapshot.session.networkId &&
                backendLease.callType ==
                route.callType &&
                routeMatchesLease(
                    route,
                    backendLease,
                    snapshot.session.radioId,
                ) &&
                backendLease.destinationRadioId
                    ?.let { destination ->
                        destination !=
                            backendLease
                                .sourceRadioId
                    } != false &&

                !backendLease.issuedAt
                    .isAfter(
                        now.plus(
                            ALLOWED_CLOCK_SKEW
                        )
                    ) &&
                !backendLease.issuedAt
                    .isBefore(
                        backendLease
                            .callStartedAt
                    ) &&
                backendLease.expiresAt
                    .isAfter(
                        backendLease
                            .issuedAt
                    ) &&
                now.isBefore(
                    backendLease
                        .expiresAt
                ) &&
                backendLease.callDeadlineAt
                    .isAfter(
                        backendLease
                            .callStartedAt
                    ) &&
                !backendLease.expiresAt
                    .isAfter(
                        backendLease
                            .callDeadlineAt
                    ) &&
                !backendLease.callDeadlineAt
                    .isAfter(
                        backendLease
                            .callStartedAt
                            .plus(
                                MAXIMUM_CALL_DURATION
                            )
                    ) &&
                !backendLease.expiresAt
                    .isAfter(
                        snapshot.session
                            .expiresAt
                    ) &&
                !backendLease.expiresAt
                    .isAfter(
                        snapshot.binding
                            .expiresAt
                    )
        ) {
            "CELLULAR_FLOOR_LEASE_SCOPE_INVALID"
        }

        return backendLease
    }

    private fun CellularBackendFloorLeaseV1.toContext(
        snapshot: Snapshot,
        route: CellularChannelRoute
    ): CellularFloorLeaseContextV1 {
        // The grant evidence id is a hash over the lease, this snapshot and the route.
        val evidence = leaseEvidence(this, snapshot, route)
        // validUntil is the earliest of the lease expiry, call deadline, session expiry and
        // binding expiry; with those at 10:01, 10:15, 11:00 and 10:30 it is 10:01.
        return CellularFloorLeaseContextV1(
            publicLease = CellularFloorLease(
                leaseId,
                callId,
                snapshot.floorSession.sessionEpoch,
                evidence,
                expiresAt
            ),
            backendLease = this,
            route = route,
            floorSessionId = snapshot.floorSession.sessionId,
            sessionEpoch = snapshot.floorSession.sessionEpoch,
            relayBinding = snapshot.binding,
            validUntil = minOf(expiresAt, callDeadlineAt, snapshot.session.expiresAt, snapshot.binding.expiresAt)
        )
    }

    private fun requireExactStoredContext(
        context: CellularFloorLeaseContextV1,
        snapshot: Snapshot
    ) {
        // The stored lease context must match the current route, floor session, epoch and relay
        // binding exactly. It must also belong to this radio, network and authentication context.
        require(
            context.route == snapshot.route &&
                context.floorSessionId == snapshot.floorSession.sessionId &&
                context.sessionEpoch == snapshot.floorSession.sessionEpoch &&
                context.relayBinding == snapshot.binding &&
                context.backendLease.sourceRadioId == snapshot.session.radioId &&
                context.backendLease.networkId == snapshot.session.networkId &&
                context.backendLease.authenticationContextId == snapshot.session.authenticationContextId &&
                routeMatchesLease(context.route, context.backendLease, snapshot.session.radioId)
        ) { "CELLULAR_FLOOR_LEASE_CONTEXT_MISMATCH" }
    }

    private fun validateIdentity(
        session: CellularControlSessionV1,
        identity: VerifiedCellularIdentity,
        now: Instant
    ) {
        // All fields must match exactly, including the full talkgroup set and the expiry instant,
        // and the identity must be unrevoked and unexpired at `now`.
        require(
            !identity.revoked &&
                identity.radioId == session.radioId &&
                identity.signedAlias == session.signedAlias &&
                identity.certificateId == session.certificateId &&
                identity.publicKeyFingerprintSha256 == session.devicePublicKeySpkiSha256 &&
                identity.allowedTalkgroupIds == session.effectiveTalkgroupIds &&
                identity.privateCallsAllowed == session.privateCallsAllowed &&
                identity.expiresAt == session.expiresAt &&
                identity.signatureVerifiedAt == session.issuedAt &&
                identity.revocationCheckedAt == session.revocationCheckedAt &&
                identity.verificationEvidenceId == session.authenticationContextId &&
                now.isBefore(identity.expiresAt)
        ) { "CELLULAR_FLOOR_IDENTITY_MISMATCH" }
    }

    private fun validateRelay(
        backend: CellularBackendConfiguration,
        session: CellularControlSessionV1,
        binding: CellularAuthorizedRelayBindingV1,
        relay: CellularRelayMeasurement,
        now: Instant
    ) {
        // Age of the relay measurement; a measurement stamped in the future gives a negative
        // duration and is rejected.
        val freshness = Duration.between(relay.measuredAt, now)
        // The binding must belong to this session, network and configuration and describe the
        // measured relay and its region. The relay must be available, measured at most the
        // backend's maximum age ago (for example 3 s old against a 5 s limit passes), and the
        // binding unexpired within the session.
        require(
            binding.sessionId == session.sessionId &&
                binding.networkId == session.networkId &&
                binding.configurationId == backend.configurationId &&
                binding.relayId == relay.relayId &&
                binding.regionId == relay.regionId &&
                binding.directoryDigestSha256 == relay.authenticatedDirectoryEvidenceId &&
                relay.available &&
                !freshness.isNegative &&
                freshness <= backend.maximumRelayMeasurementAge &&
                now.isBefore(binding.expiresAt) &&
                !binding.expiresAt.isAfter(session.expiresAt)
        ) { "CELLULAR_FLOOR_RELAY_CONTEXT_MISMATCH" }
    }

    private fun validateBindingCandidate(
        binding: CellularAuthorizedRelayBindingV1,
        session: CellularControlSessionV1,
        backend: CellularBackendConfiguration,
        now: Instant
    ) {
        // Unlike `validateRelay`, this checks the trust policy and origin and needs no relay
        // measurement.
        require(
            binding.sessionId == session.sessionId &&
                binding.networkId == session.networkId &&
                binding.configurationId == backend.configurationId &&
                binding.tlsTrustPolicyId in runtime.relayTlsTrustPolicies &&
                binding.origin.isSecureFloorOrigin() &&
                now.isBefore(binding.expiresAt) &&
                !binding.expiresAt.isAfter(session.expiresAt)
        ) { "CELLULAR_RELAY_BINDING_SCOPE_INVALID" }
    }

    /**
     * Produces "call_" followed by 32 random URL-safe characters.
     */
    private fun newCallId(): String = newSecureId(random, "call_")

    /**
     * Immutable copy of the connection plus the selected route, taken under `mutex`. It is public
     * so that the top-level event and evidence helpers can read it.
     */
    data class Snapshot(
        val revision: Long,
        val backend: CellularBackendConfiguration,
        val session: CellularControlSessionV1,
        val binding: CellularAuthorizedRelayBindingV1,
        val floorSession: CellularFloorSession,
        val route: CellularChannelRoute?
    )

    /**
     * The live connection; it is replaced with `copy` on route or relay changes and never changed
     * in place.
     */
    private data class Connection(
        val revision: Long,
        val backend: CellularBackendConfiguration,
        val session: CellularControlSessionV1,
        val binding: CellularAuthorizedRelayBindingV1,
        val floorSession: CellularFloorSession
    )

    /**
     * Result of parsing a floor response: a grant carries the lease context to store, and a denial
     * carries the decision returned as is.
     */
    private sealed interface ParsedDecision {

        data class Granted(
            val context: CellularFloorLeaseContextV1
        ) : ParsedDecision

        data class Denied(
            val decision: CellularFloorDecision.Denied
        ) : ParsedDecision
    }
}

/**
 * The channel id must be non-blank and at most 128 characters. A group route needs a talkgroup in
 * range and no radio id, and a private route the opposite; a null id fails the range check.
 * All-call routes are always rejected.
 */
internal fun validateRoute(route: CellularChannelRoute) {
    require(route.channelId.isNotBlank() && route.channelId.length <= 128) { "CELLULAR_FLOOR_ROUTE_INVALID" }
    when (route.callType) {
        CommunicationCallType.GROUP -> require(
            route.destinationTalkgroupId in 1..0x00FF_FCDF &&
                route.destinationRadioId == null,
        ) { "CELLULAR_FLOOR_ROUTE_INVALID" }
        CommunicationCallType.PRIVATE -> require(
            route.destinationRadioId in 1..0x00FF_FCDF &&
                route.destinationTalkgroupId == null,
        ) { "CELLULAR_FLOOR_ROUTE_INVALID" }
        CommunicationCallType.ALL_CALL -> floorFailure("CELLULAR_FLOOR_ROUTE_INVALID")
    }
}

/**
 * Group routes need the talkgroup in the session's effective set; private routes need private
 * calls allowed and a destination other than this radio. All-call is never authorized.
 */
internal fun routeAuthorized(
    route: CellularChannelRoute,
    session: CellularControlSessionV1,
): Boolean = when (route.callType) {
    CommunicationCallType.GROUP ->
        route.destinationTalkgroupId?.let { it in session.effectiveTalkgroupIds } ?: false
    CommunicationCallType.PRIVATE ->
        session.privateCallsAllowed &&
            route.destinationRadioId != null &&
            route.destinationRadioId != session.radioId
    CommunicationCallType.ALL_CALL -> false
}

/**
 * Private leases match in either direction. With local radio 100 and route destination 200, leases
 * 100→200 and 200→100 match, but 300→100 does not.
 */
internal fun routeMatchesLease(
    route: CellularChannelRoute,
    lease: CellularBackendFloorLeaseV1,
    localRadioId: Int,
): Boolean = when (route.callType) {
    CommunicationCallType.GROUP ->
        lease.callType == CommunicationCallType.GROUP &&
            lease.destinationTalkgroupId == route.destinationTalkgroupId &&
            lease.destinationRadioId == null
    CommunicationCallType.PRIVATE ->
        lease.callType == CommunicationCallType.PRIVATE &&
            lease.destinationTalkgroupId == null &&
            lease.destinationRadioId != null &&
            route.destinationRadioId != null &&
            (
                lease.sourceRadioId == localRadioId &&
                    lease.destinationRadioId == route.destinationRadioId ||
                    lease.sourceRadioId == route.destinationRadioId &&
                    lease.destinationRadioId == localRadioId
                )
    CommunicationCallType.ALL_CALL -> false
}

/**
 * The media address kind must match the lease's call type, and its id must equal the lease
 * destination.
 */
internal fun mediaAddressMatchesFloor(
    address: CellularMediaAddressV1,
    lease: CellularBackendFloorLeaseV1,
): Boolean = when (address) {
    is CellularMediaAddressV1.Group ->
        lease.callType == CommunicationCallType.GROUP &&
            address.talkgroupId == lease.destinationTalkgroupId
    is CellularMediaAddressV1.Private ->
        lease.callType == CommunicationCallType.PRIVATE &&
            address.radioId == lease.destinationRadioId
}

/**
 * Request body naming the destination; `requestFloor` adds call fields to it and `selectRoute` and
 * `pollOnce` send it as is.
 */
internal fun CellularChannelRoute.toDestinationJson(): JSONObject = when (callType) {
    CommunicationCallType.GROUP ->
        JSONObject()
            .put("callType", "GROUP")
            .put("destinationTalkgroupId", destinationTalkgroupId)
    CommunicationCallType.PRIVATE ->
        JSONObject()
            .put("callType", "PRIVATE")
            .put("destinationRadioId", destinationRadioId)
    CommunicationCallType.ALL_CALL -> floorFailure("CELLULAR_FLOOR_ROUTE_INVALID")
}

/**
 * Any call type other than GROUP is written as PRIVATE; `parseBackendLease` only produces GROUP or
 * PRIVATE leases.
 */
internal fun CellularBackendFloorLeaseV1.toReleaseJson(): JSONObject {
    val json = JSONObject()
        .put("callType", if (callType == CommunicationCallType.GROUP) "GROUP" else "PRIVATE")
    if (callType == CommunicationCallType.GROUP) {
        json.put("destinationTalkgroupId", destinationTalkgroupId)
    } else {
        json.put("destinationRadioId", destinationRadioId)
    }
    return json
        .put("leaseId", leaseId)
        .put("callId", callId)
        .put("term", term)
}

/**
 * Callers pass only snapshots that have a route, which the `!!` relies on.
 */
private fun CellularBackendFloorLeaseV1.receiveStartedEvent(
    snapshot: ProductionCellularFloorControlAdapterV1.Snapshot,
    evidence: String,
): CellularFloorEvent.ReceiveStarted = CellularFloorEvent.ReceiveStarted(
    sessionEpoch = snapshot.floorSession.sessionEpoch,
    callId = callId,
    authenticatedEventEvidenceId = evidence,
    leaseExpiresAt = expiresAt,
    channelId = snapshot.route!!.channelId,
    sourceRadioId = sourceRadioId,
    callType = callType,
    destinationTalkgroupId = destinationTalkgroupId,
    destinationRadioId = destinationRadioId,
)

/**
 * The duration is clamped at 0, so a callStartedAt later than the local `now` (clock skew) reports
 * 0 ms.
 */
private fun CellularBackendFloorLeaseV1.receiveEndedEvent(
    snapshot: ProductionCellularFloorControlAdapterV1.Snapshot,
    now: Instant,
): CellularFloorEvent.ReceiveEnded = CellularFloorEvent.ReceiveEnded(
    sessionEpoch = snapshot.floorSession.sessionEpoch,
    callId = callId,
    authenticatedEventEvidenceId = transitionEvidence("RECEIVE_ENDED", this, snapshot),
    durationMs = Duration.between(callStartedAt, now).toMillis().coerceAtLeast(0L),
)

/**
 * The event's evidence id is a hash of the code and the stored context, so each revocation reason
 * gives a different id for the same lease.
 */
private fun CellularFloorLeaseContextV1.revokedEvent(
    code: String,
): CellularFloorEvent.LeaseRevoked =
    CellularFloorEvent.LeaseRevoked(
        sessionEpoch = sessionEpoch,
        callId = publicLease.callId,
        leaseId = publicLease.leaseId,
        authenticatedEventEvidenceId =
            contextTransitionEvidence(code, this),
        diagnosticCode = code,
    )

private fun contextTransitionEvidence(
    kind: String,
    context: CellularFloorLeaseContextV1,
): String {
    // The field order is part of the value: moving any field changes every evidence id. The
    // transport token appears only as its SHA-256 hex.
    val fields = JSONArray()
        .put("Linkd-DMR-cellular-floor-context-event-v1")
        .put(kind)
        .put(context.publicLease.authenticatedGrantEvidenceId)
        .put(context.floorSessionId)
        .put(context.sessionEpoch)
        .put(context.route.channelId)
        .put(context.relayBinding.relayId)
        .put(context.relayBinding.directoryDigestSha256)
        .put(sha256Text(context.relayBinding.transportBindingToken))
    // The serialized bytes are zeroed once hashed.
    val bytes = fields.toString().toByteArray(Charsets.UTF_8)
    return try {
        sha256Bytes(bytes)
    } finally {
        bytes.fill(0)
    }
}

/**
 * Evidence for a grant, with the route passed explicitly instead of taken from the snapshot.
 */
internal fun leaseEvidence(
    lease: CellularBackendFloorLeaseV1,
    snapshot: ProductionCellularFloorControlAdapterV1.Snapshot?,
    route: CellularChannelRoute?,
): String =
    transitionEvidence("FLOOR_GRANT", lease, snapshot, route)

// SHA-256 over a JSON array of the lease, session and relay binding fields.
private fun transitionEvidence(
    kind: String,
    lease: CellularBackendFloorLeaseV1,
    snapshot: ProductionCellularFloorControlAdapterV1.Snapshot?,
    route: CellularChannelRoute? = snapshot?.route,
): String {
    // Without a snapshot, the session and binding fields are written as empty strings or 0.
    val tokenHash = snapshot?.binding?.transportBindingToken
        ?.let(::sha256Text)
        ?: ""
    // Null destinations are written as JSON null, so group and private leases keep the same array
    // positions.
    val fields = JSONArray()
        .put("Linkd-DMR-cellular-floor-evidence-v1")
        .put(kind)
        .put(lease.networkId)
        .put(lease.leaseId)
        .put(lease.callId)
        .put(lease.sourceRadioId)
        .put(lease.callType.name)
        .put(lease.destinationTalkgroupId ?: JSONObject.NULL)
        .put(lease.destinationRadioId ?: JSONObject.NULL)
        .put(lease.priority)
        .put(lease.emergency)
        .put(lease.term)
        .put(lease.issuedAt.toEpochMilli())
        .put(lease.expiresAt.toEpochMilli())
        .put(lease.callStartedAt.toEpochMilli())
        .put(lease.callDeadlineAt.toEpochMilli())
        .put(lease.hangTimeMs)
        .put(lease.authenticationContextId)
        .put(snapshot?.floorSession?.sessionId ?: "")
        .put(snapshot?.floorSession?.sessionEpoch ?: 0L)
        .put(snapshot?.binding?.relayId ?: "")
        .put(snapshot?.binding?.directoryDigestSha256 ?: "")
        .put(tokenHash)
        .put(route?.channelId ?: "")
    val bytes = fields.toString().toByteArray(Charsets.UTF_8)
    return try {
        sha256Bytes(bytes)
    } finally {
        bytes.fill(0)
    }
}

/**
 * Hashes the UTF-8 bytes and zeroes the copy afterwards.
 */
private fun sha256Text(value: String): String {
    val bytes = value.toByteArray(Charsets.UTF_8)
    return try {
        sha256Bytes(bytes)
    } finally {
        bytes.fill(0)
    }
}

/**
 * Returns 64 lowercase hex characters and zeroes the raw digest.
 */
private fun sha256Bytes(value: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value)
    return try {
        // Masking with 0xFF prints bytes as unsigned, so byte −1 becomes "ff" instead of a
        // negative number.
        digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }
    } finally {
        digest.fill(0)
    }
}

internal fun newSecureId(
    random: SecureRandom,
    prefix: String,
): String {
    // 24 random bytes encode to exactly 32 base64url characters with no padding.
    val bytes = ByteArray(24)
    return try {
        random.nextBytes(bytes)
        prefix + Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(bytes)
    } finally {
        bytes.fill(0)
    }
}

/**
 * Order-insensitive set equality; an object with any missing or extra key fails.
 */
internal fun JSONObject.exactKeys(vararg expected: String): Boolean =
    keys().asSequence().toSet() == expected.toSet()

/**
 * Reads a string field and requires it to match the whole pattern, failing as
 * CELLULAR_FLOOR_LEASE_INVALID.
 */
internal fun JSONObject.identifier(
    name: String,
    pattern: Regex,
): String = getString(name).also {
    require(pattern.matches(it)) { "CELLULAR_FLOOR_LEASE_INVALID" }
}

/**
 * Rejects strings such as "true" that a plain getBoolean read could otherwise accept.
 */
private fun JSONObject.strictBoolean(name: String): Boolean {
    require(opt(name) is Boolean) { "CELLULAR_FLOOR_RESPONSE_INVALID" }
    return getBoolean(name)
}

internal fun JSONObject.safeInt(
    name: String,
    minimum: Int,
    maximum: Int,
): Int {
    // Strings are rejected even when numeric. 3.0 is accepted as 3; 3.5, NaN and values outside
    // the range are rejected.
    val value = opt(name)
    require(value is Number) { "CELLULAR_FLOOR_RESPONSE_INVALID" }
    val decimal = value.toDouble()
    val integer = value.toLong()
    require(
        decimal.isFinite() &&
            decimal == integer.toDouble() &&
            integer in minimum.toLong()..maximum.toLong(),
    ) { "CELLULAR_FLOOR_RESPONSE_INVALID" }
    return integer.toInt()
}

internal fun JSONObject.safeLong(
    name: String,
    minimum: Long,
    maximum: Long,
): Long {
    // Same checks as `safeInt` with Long bounds; the ranges used here stay within 2^53 − 1, where
    // the double comparison is exact.
    val value = opt(name)
    require(value is Number) { "CELLULAR_FLOOR_RESPONSE_INVALID" }
    val decimal = value.toDouble()
    val integer = value.toLong()
    require(
        decimal.isFinite() &&
            decimal == integer.toDouble() &&
            integer in minimum..maximum,
    ) { "CELLULAR_FLOOR_RESPONSE_INVALID" }
    return integer
}

/**
 * Accepts only https with a host, no user info, query or fragment, an empty or "/" path, and the
 * default or 443 port; a URI with port 8443 or a path fails.
 */
private fun URI.isSecureFloorOrigin(): Boolean =
    scheme.equals("https", ignoreCase = true) &&
        !host.isNullOrBlank() &&
        userInfo == null &&
        query == null &&
        fragment == null &&
        (path.isNullOrEmpty() || path == "/") &&
        port in setOf(-1, 443)

/**
 * Throws the floor exception whose code `floorCode` passes through unchanged.
 */
internal fun floorFailure(code: String): Nothing =
    throw CellularFloorControlExceptionV1(code)

/**
 * An IllegalArgumentException keeps its message only if it looks like a code: an upper-case letter
 * then 2–95 upper-case letters, digits or underscores. Other messages become
 * CELLULAR_FLOOR_RESPONSE_INVALID, and any other throwable, such as the ArithmeticException from
 * addExact, becomes CELLULAR_FLOOR_OPERATION_FAILED.
 */
internal fun floorCode(error: Throwable): String =
    when (error) {
        is CellularFloorControlExceptionV1 -> error.code
        is CellularControlTransportException -> error.code
        is IllegalArgumentException ->
            error.message
                ?.takeIf { it.matches(Regex("[A-Z][A-Z0-9_]{2,95}")) }
                ?: "CELLULAR_FLOOR_RESPONSE_INVALID"
        else -> "CELLULAR_FLOOR_OPERATION_FAILED"
    }

/**
 * Wraps a block in the same Result pattern as the public methods: cancellation is rethrown and
 * other failures are mapped through `floorCode`.
 */
private suspend inline fun <T> floorResult(
    block: suspend () -> T,
): Result<T> = try {
    Result.success(block())
} catch (error: CancellationException) {
    throw error
} catch (error: Throwable) {
    Result.failure(
        CellularFloorControlExceptionV1(
            floorCode(error),
        ),
    )
}
