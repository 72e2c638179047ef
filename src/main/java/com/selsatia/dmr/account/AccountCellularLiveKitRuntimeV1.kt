/*
 * Runs one account-scoped push-to-talk voice session over a LiveKit room. Connect gets a grant
 * from the account API, validates it, opens and connects a room, and starts lease refresh and
 * expiry jobs. Floor requests track the held PTT sources in one packed atomic, then acquire, renew
 * and release a server floor lease while switching the microphone on and off. A generation counter
 * fences stale work: connect, disconnect and teardown bump it, and asynchronous steps compare it
 * with the current room and authorization before acting. Where both locks are taken, floorMutex
 * comes before sessionMutex. Status is published through a StateFlow, and if local capture can be
 * neither muted nor released in time, the process is killed.
 */
package com.selsatia.dmr.account

import android.content.Context
import android.os.Process
import com.selsatia.dmr.engine.api.PttInputSource
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import livekit.org.webrtc.AudioTrackSink
import org.json.JSONObject

/**
 * Gives each PTT source its own bit in the three-bit pressed mask, so several sources can be held
 * together; for example, TOUCH plus BLUETOOTH is 0b101.
 */
private fun PttInputSource.bit(): Int =
    when (this) {
        PttInputSource.TOUCH -> 0x0000_0001
        PttInputSource.PHYSICAL -> 0x0000_0002
        PttInputSource.BLUETOOTH -> 0x0000_0004
    }

/**
 * context may be null only when a roomFactory is passed in, because the default factory calls
 * requireNotNull on it.
 */
internal class AccountCellularLiveKitRuntimeV1(
    context: Context?,
    internal val api: AccountApiClient,
    internal val account: AccountCellularAuthorizationSource,
    private val roomFactory: AccountCellularRoomFactory =
        LiveKitAccountCellularRoomFactory(requireNotNull(context).applicationContext),
    runtimeScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    internal val now: () -> Instant = { Instant.now() },
    // Kills the whole process; exits with LOCAL_CAPTURE_FATAL_EXIT_CODE if that does not end it.
    private val terminateProcess: () -> Unit = {
        try {
            Process.killProcess(Process.myPid())
        } catch (_: Throwable) {
            exitProcess(LOCAL_CAPTURE_FATAL_EXIT_CODE)
        }
        exitProcess(LOCAL_CAPTURE_FATAL_EXIT_CODE)
    },
    private val localCaptureCloseTimeoutMillis: Long = LOCAL_CAPTURE_CLOSE_TIMEOUT_MS,
    private val startDaemonThread: (String, () -> Unit) -> Thread =
        { name, task -> thread(name = name, isDaemon = true, start = true, block = task) },
    internal val afterFinalSourceRelease: suspend () -> Unit = {},
    private val incomingArchiveSinkFactory: AccountIncomingArchiveSinkFactory =
        DisabledAccountIncomingArchiveSinkFactory()
) : AccountCellularMediaRuntime {
    // All background jobs run here, so cancelling this scope stops the renewal, expiry, hint and
    // close work.
    private val scope = runtimeScope
    // Guards authorization, grant, room, roomEventsJob and session status transitions. Code that
    // also needs floorMutex takes that one first.
    internal val sessionMutex = Mutex()
    // Serializes floor acquisition, floor ending, reconnect handling and remote-hint updates, so
    // only one of them changes activeFloor or the microphone at a time.
    internal val floorMutex = Mutex()
    // A plain monitor for the authorization refresh and expiry jobs and their owners, so they can
    // be installed and cancelled from non-suspending code.
    private val sessionJobsLock = Any()
    // Session fence: each connect start, disconnect, teardown and room detach increments it, and
    // stale work sees a mismatch and stops.
    internal val generation = AtomicLong(0L)
    // Numbers connect attempts. An attempt that is no longer the latest fails with SUPERSEDED, and
    // its failure does not set FAULT.
    private val connectAttemptEpoch = AtomicLong(0L)
    // Numbers each granted floor, so expiry or renewal work from an earlier grant can recognise
    // itself as stale.
    private val floorCycleCounter = AtomicLong(0L)
    // Bumped for each accepted remote hint and in cancelSessionJobs. A hint's expiry job clears
    // remoteSpeaking only while this still equals the value it was given.
    private val remoteHintEpoch = AtomicLong(0L)
    // Bumped on every source release, so requestFloor notices a release during its network calls
    // even if the same source is pressed again.
    private val pressEpoch = AtomicLong(0L)
    // Packed pressed mask and hold epoch, changed only through compare-and-set in
    // updatePressedState.
    private val pressedState = AtomicLong(0L)
    internal val mutableStatus = MutableStateFlow(AccountCellularMediaStatus())
    override val status: StateFlow<AccountCellularMediaStatus> = mutableStatus.asStateFlow()
    // Archive sinks by remote track. Access is synchronized on the map itself because attach and
    // detach run on room-event coroutines.
    private val incomingArchiveSinks = LinkedHashMap<AccountCellularRemoteAudioTrack, AudioTrackSink>()

    // Set by the authorization collector on every update and by openRoom for a session. Volatile
    // because sessionStillOwned reads it without a lock.
    @Volatile
    internal var authorization: AccountCellularAuthorization? = null

    @Volatile
    internal var room: AccountCellularRoom? = null

    @Volatile
    internal var grant: AccountCellularLiveKitGrant? = null

    // The floor lease this device holds while transmitting. Cleared together with activeFloorCycle
    // and activeFloorHoldEpoch.
    @Volatile
    internal var activeFloor: AccountCellularFloorLease? = null

    @Volatile
    internal var activeFloorCycle: Long? = null

    // The hold epoch under which the floor was granted. A second source pressed during the same
    // hold is answered Granted without a new request.
    @Volatile
    internal var activeFloorHoldEpoch: Long? = null

    internal var roomEventsJob: Job? = null
    internal var floorRenewalJob: Job? = null
    internal var floorExpiryJob: Job? = null
    private var authorizationRefreshJob: Job? = null
    private var authorizationExpiryJob: Job? = null
    private var remoteHintExpiryJob: Job? = null
    // Generation that installed the refresh job, so cancelAuthorizationJobs(owner) from a failed
    // openRoom leaves a newer session's jobs alone.
    private var authorizationRefreshOwner: Long? = null
    private var authorizationExpiryOwner: Long? = null

    // For the runtime's lifetime, applies each authorization change: it may end the session,
    // resets status to Idle or Unavailable, and schedules the idle expiry check.
    init {
        scope.launch {
            account.cellularAuthorization.collect { newAuthorization ->
                try {
                    // NonCancellable so that, once an update starts, teardown and status finish
                    // together even if the scope is cancelled midway.
                    withContext(NonCancellable) {
                        floorMutex.withLock { sessionMutex.withLock {
                            // The lock order is floorMutex first, then sessionMutex, as on every
                            // other path that takes both.
                            val sessionActive = hasActiveSessionLocked()
                            // True only when the old authorization could connect and the new one
                            // cannot; for example, a current authorization replaced by null or an
                            // expired one ends an open session.
                            val changedToUnavailable =
                                authorization?.canConnectCellular == true &&
                                    newAuthorization?.canConnectCellular != true
                            if (sessionActive && changedToUnavailable) terminateLocked()
                            // Any pending idle expiry job belongs to the old authorization, so it
                            // is cancelled before the new one is stored.
                            cancelAuthorizationLifecycleLocked()
                            authorization = newAuthorization
                            mutableStatus.value =
                                mutableStatus.value.copy(
                                    phase =
                                        if (newAuthorization?.canConnectCellular == true) {
                                            AccountCellularMediaPhase.Idle
                                        } else {
                                            AccountCellularMediaPhase.Unavailable
                                        },
                                    cellularAvailable = newAuthorization?.canConnectCellular == true,
                                    localMicrophoneEnabled = false,
                                    localMicrophoneMuted = null,
                                    remotePlaying = false,
                                    publicStatus = AccountLiveFloorStatus.Unknown
                                )
                            // With a session open, the session's own lease jobs handle expiry, so
                            // the idle lifecycle job is scheduled only when there is no session.
                            if (
                                newAuthorization?.canConnectCellular == true &&
                                !hasActiveSessionLocked()
                            ) {
                                scheduleAuthorizationLifecycleLocked(newAuthorization)
                            }
                        } }
                    }
                } catch (cause: ArithmeticException) {
                    withContext(NonCancellable) {
                        sessionMutex.withLock {
                            terminateLocked()
                            // Also fails any connect in flight, because its attempt number is no
                            // longer the latest.
                            sealSession()
                            mutableStatus.value =
                                AccountCellularMediaStatus(
                                    phase = AccountCellularMediaPhase.Unavailable,
                                    cellularAvailable = false,
                                    localMicrophoneEnabled = false,
                                    localMicrophoneMuted = null,
                                    remotePlaying = false,
                                    publicStatus = AccountLiveFloorStatus.Unknown
                                )
                        }
                    }
                }
            }
        }
    }
    private companion object {
        /**
         * A floor lease must have more than this many milliseconds left for the microphone to be
         * opened or kept.
         */
        const val FLOOR_ENABLE_MARGIN_MS = 100L
        const val FLOOR_HINT_TOPIC = "linkd.floor.v1"
        const val FLOOR_RENEW_INTERVAL_MS = 750L
        const val LOCAL_CAPTURE_CLOSE_TIMEOUT_MS = 1000L
        const val LOCAL_CAPTURE_FATAL_EXIT_CODE = 70
        const val MICROPHONE_CONTROL_TIMEOUT_MS = 1000L
        /**
         * The pressed state uses the low three bits. PRESSED_MASK 7 is 0b111, which matches
         * PRESSED_MASK_BITS = 3.
         */
        const val PRESSED_MASK = 7
        const val PRESSED_MASK_BITS = 3
        const val ROOM_CONNECT_TIMEOUT_MS = 15000L
        /**
         * How long failClosed keeps a FAULT status that still permits server revalidation.
         */
        const val SERVER_REVALIDATION_WINDOW_MS = 60000L
        /**
         * Only data packets on this topic are parsed as floor hints.
         */
        const val ADVISORY_TOPIC = "linkd.floor.v1"
    }

    // The cycle is read before the source is cleared so releaseFloorEnding knows which floor this
    // release ends. Only the last source going up ends it; for example, with mask 0b101, releasing
    // TOUCH leaves 0b100 and returns success at once.
    override suspend fun releaseFloor(source: PttInputSource): Result<Unit> {
        val endingCycle = activeFloorCycle
        val update = clearSource(source)
        if (!update.becameZero) return Result.success(Unit)
        return localRevocationOperation {
            // Runs to completion even if the caller is cancelled, so the microphone and status are
            // never left half torn down.
            withContext(NonCancellable) {
                releaseFloorEnding(scope, endingCycle)
            }
        }
    }

    // Clearing every source first makes a concurrent requestFloor fail its pressStillCurrent
    // checks, so it cannot reopen the microphone.
    override suspend fun revokeLocalCapture(code: String): Result<Unit> =
        localRevocationOperation {
            clearAllSources()
            withContext(NonCancellable) {
                revokeLocalCaptureBlock(code)
            }
        }

    override suspend fun revokeAndDisconnect(code: String): Result<Unit> =
        revokeAndDisconnectInternal(
            code = code,
            preservedServerRevalidation = null,
        )

    // Claims a new generation under sessionMutex before teardown, so in-flight work of the old
    // session fails its fence. onGenerationClaimed lets connect adopt that number as its own
    // failure fence.
    private suspend fun revokeAndDisconnectInternal(
        code: String,
        preservedServerRevalidation: AccountCellularMediaStatus?,
        onGenerationClaimed: (Long) -> Unit = { _ -> },
    ): Result<Unit> =
        localRevocationOperation {
            clearAllSources()
            val operationGeneration = sessionMutex.withLock {
                generation.incrementAndGet().also(onGenerationClaimed)
            }
            withContext(NonCancellable) {
                coroutineScope {
                    revokeAndDisconnectInternalBlock(
                        runtime = this@AccountCellularLiveKitRuntimeV1,
                        expectedGeneration = operationGeneration,
                        code = code,
                        preservedServerRevalidation = preservedServerRevalidation,
                    )
                }
            }
        }

    // Stricter than the interface default: the authorization must also be the exact instance the
    // source holds now.
    override fun canAttemptServerRevalidation(
        authorization: AccountCellularAuthorization,
        now: Instant,
    ): Boolean =
        account.cellularAuthorization.value === authorization &&
            mutableStatus.value.permitsServerRevalidationFor(authorization, now)

    // Ends any prior session, starts a new generation, gets and validates a grant, then opens the
    // room. Each suspension point is followed by checks that this attempt and authorization are
    // still current.
    override suspend fun connect(authorization: AccountCellularAuthorization): Result<Unit> {
        val connectAttempt = connectAttemptEpoch.incrementAndGet()
        // The failure fence used by operation. It is moved to the generation this attempt claimed,
        // so a failure sets FAULT only if nothing newer has started and this attempt is still the
        // latest.
        var operationGeneration = generation.get()
        return operation({ operationGeneration }, { connectAttemptEpoch.get() == connectAttempt }) {
            // Non-null only when the authorization is the source's current instance and the status
            // still grants a revalidation window. This lets an authorization that is no longer
            // current reconnect inside that window.
            val continuableStatus = mutableStatus.value
                .takeIf { account.cellularAuthorization.value === authorization }
                ?.takeIf {
                    it.permitsServerRevalidationFor(authorization, now())
                }
            // Connect must be an authority-consistent request, never merely a
            // signed-but-expired envelope plus an optional continuation marker.
            if (account.cellularAuthorization.value !== authorization ||
                (!authorization.isCurrent(now()) && continuableStatus == null)
            ) {
                throw IllegalArgumentException("ACCOUNT_CELLULAR_BOOTSTRAP_NOT_CURRENT")
            }
            // Commit the replacement boundary before requesting a backend grant.
            revokeAndDisconnectInternal(
                "ACCOUNT_CELLULAR_SESSION_REPLACED",
                continuableStatus,
            ) { operationGeneration = it }.getOrThrow()
            if (connectAttemptEpoch.get() != connectAttempt) {
                throw IllegalArgumentException("ACCOUNT_CELLULAR_CONNECT_SUPERSEDED")
            }
            // A replacement may arrive while the epoch fence is serialized.
            if (account.cellularAuthorization.value !== authorization) {
                throw IllegalArgumentException("ACCOUNT_CELLULAR_AUTHORIZATION_REPLACED")
            }
            // Second bump: this generation marks the new session. Status is reset to CONNECTING
            // and keeps only the failure code and window carried over from the continuation.
            val startedGeneration = sessionMutex.withLock {
                val started = generation.incrementAndGet()
                operationGeneration = started
                mutableStatus.value = AccountCellularMediaStatus(
                    connection = AccountCellularMediaConnection.CONNECTING,
                    accountContextId = authorization.contextId,
                    talkgroupId = authorization.talkgroupId,
                    talkgroupName = authorization.talkgroupName,
                    failureCode = continuableStatus?.failureCode,
                    serverRevalidationExpiresAt = continuableStatus?.serverRevalidationExpiresAt,
                )
                started
            }
            val createdGrant = try {
                val created = api.createCellularLiveKitGrant(
                    sessionToken = authorization.bearerToken,
                    deviceId = authorization.deviceId,
                    talkgroupId = authorization.talkgroupId,
                )
                validateGrant(authorization, created, now())
                created
            } catch (error: Throwable) {
                // A definite failure of the current attempt ends any server revalidation window.
                if (generation.get() == startedGeneration &&
                    !error.isTransientCellularAuthorityFailure()
                ) clearServerRevalidationWindow()
                throw error
            }
            // The grant request suspended, so the authorization or generation may have moved on
            // and the grant is dropped.
            if (account.cellularAuthorization.value !== authorization ||
                generation.get() != startedGeneration
            ) {
                throw IllegalArgumentException("ACCOUNT_CELLULAR_GRANT_SUPERSEDED")
            }
            openRoom(authorization, createdGrant, startedGeneration)
        }
    }

    // The source's bit is set first. Denials are successful results and leave the bit set, so that
    // source must be released before it can arm again.
    override suspend fun requestFloor(source: PttInputSource): Result<AccountCellularFloorDecision> {
        // An unchanged mask means this source was already held, so the answer comes from status
        // without a network call. Granted while transmitting, otherwise RELEASE_TO_ARM.
        val pressed = updatePressedState { it or source.bit() }
        if (!pressed.changed) {
            return Result.success(
                if (mutableStatus.value.transmitting)
                    AccountCellularFloorDecision.Granted
                else
                    AccountCellularFloorDecision.Denied("ACCOUNT_CELLULAR_RELEASE_TO_ARM")
            )
        }
        // Taken before the lock; any release after this point makes pressStillCurrent false.
        val pressGeneration = pressEpoch.get()
        return operation {
            floorMutex.withLock {
                // Within the same hold, such as PHYSICAL pressed while TOUCH is still held, the
                // existing floor stands. A floor left from an earlier hold is ended and released
                // on the server before a new request.
                if (activeFloor != null && mutableStatus.value.transmitting) {
                    if (activeFloorHoldEpoch == pressed.holdEpoch) {
                        return@withLock AccountCellularFloorDecision.Granted
                    }
                    endFloorLocked("ACCOUNT_CELLULAR_PTT_RELEASED", releaseServerInBackground = false)
                        ?.let { releaseFloorBestEffort(it) }
                }
                val context = currentReadyContext()
                    ?: return@withLock AccountCellularFloorDecision.Denied(
                        "ACCOUNT_CELLULAR_LIVE_GRANT_REQUIRED"
                    )
                if (!pressStillCurrent(source, pressGeneration, pressed.holdEpoch)) {
                    return@withLock AccountCellularFloorDecision.Denied(
                        "ACCOUNT_CELLULAR_PTT_RELEASED"
                    )
                }
                // A fresh request id per attempt; validateFloorGrant requires the lease to echo
                // it.
                val idempotencyKey = UUID.randomUUID().toString()
                val floor = try {
                    api.requestCellularFloor(
                        sessionToken = context.authorization.bearerToken,
                        leaseId = context.grant.authorizationLease.id,
                        requestId = idempotencyKey,
                    )
                } catch (exception: AccountApiException) {
                    // A busy floor is a normal denial with busy set, not an operation failure that
                    // would set FAULT.
                    if (exception.code == "FLOOR_BUSY") {
                        return@withLock AccountCellularFloorDecision.Denied(
                            "ACCOUNT_CELLULAR_FLOOR_BUSY",
                            busy = true,
                        )
                    }
                    throw exception
                }
                validateFloorGrant(floor, idempotencyKey, context.grant.floor, now())
                // The floor request suspended. If PTT was released or the session replaced
                // meanwhile, the lease is handed back instead of being used.
                if (!contextStillCurrent(context) ||
                    !pressStillCurrent(source, pressGeneration, pressed.holdEpoch)
                ) {
                    releaseFloorBestEffort(context, floor)
                    return@withLock AccountCellularFloorDecision.Denied(
                        "ACCOUNT_CELLULAR_PTT_RELEASED"
                    )
                }
                // The lease must still have at least 100 ms left before the microphone is opened.
                if (!floor.expiresAt.isAfter(now().plusMillis(FLOOR_ENABLE_MARGIN_MS))) {
                    releaseFloorBestEffort(context, floor)
                    return@withLock AccountCellularFloorDecision.Denied("ACCOUNT_CELLULAR_FLOOR_EXPIRED")
                }
                // Enabling the microphone can take up to several seconds, so session, press and
                // lease margin are all checked again afterwards.
                val enabled = enableMicrophoneAfterFloor(context.room, floor.expiresAt)
                if (!enabled ||
                    !contextStillCurrent(context) ||
                    !pressStillCurrent(source, pressGeneration, pressed.holdEpoch) ||
                    !floor.expiresAt.isAfter(now().plusMillis(FLOOR_ENABLE_MARGIN_MS))
                ) {
                    // Turns off whatever capture may have started; if muting fails, the room is
                    // closed and possibly the process killed.
                    stopLocalCapture(context.room)
                    releaseFloorBestEffort(context, floor)
                    return@withLock AccountCellularFloorDecision.Denied(
                        if (!enabled) {
                            "ACCOUNT_CELLULAR_MICROPHONE_ENABLE_FAILED"
                        } else {
                            "ACCOUNT_CELLULAR_PTT_RELEASED"
                        }
                    )
                }
                // Records the floor under floorMutex, then starts its expiry and renewal jobs,
                // which compare this cycle and hold epoch to detect staleness.
                val cycle = floorCycleCounter.incrementAndGet()
                activeFloor = floor
                activeFloorCycle = cycle
                activeFloorHoldEpoch = pressed.holdEpoch
                val current = mutableStatus.value
                mutableStatus.value = current.copy(
                    floorLeaseId = floor.id,
                    floorExpiresAt = floor.expiresAt,
                    transmitting = true,
                    failureCode = null,
                )
                scheduleFloorExpiry(context, floor, cycle, pressed.holdEpoch)
                startFloorRenewal(context, floor, cycle, pressed.holdEpoch)
                AccountCellularFloorDecision.Granted
            }
        }.recoverCatching { exception ->
            clearSource(source)
            throw exception
        }
    }

    // Publishes the room, refreshes the authorization lease, starts the lease jobs and connects.
    // On any failure, it undoes only what still belongs to this room.
    private suspend fun openRoom(
        authorization: AccountCellularAuthorization,
        grant: AccountCellularLiveKitGrant,
        expectedGeneration: Long
    ) {
        var activeGrant = grant
        val scopedRoom = roomFactory.create()
        // Events start before the room is published. currentContext ignores them until room is
        // this one, so early events are dropped.
        val events = scope.launch { roomEvents(scopedRoom, expectedGeneration) }
        try {
        sessionMutex.withLock {
            require(
                account.cellularAuthorization.value === authorization &&
                    generation.get() == expectedGeneration
            ) { "ACCOUNT_CELLULAR_ROOM_SUPERSEDED" }
            this.authorization = authorization
            this.grant = grant
            room = scopedRoom
            roomEventsJob = events
            mutableStatus.value = mutableStatus.value.copy(
                authorizationLeaseId = grant.authorizationLease.id,
                authorizationExpiresAt = grant.authorizationLease.expiresAt
            )
        }
        // The lease is refreshed at once. It must be active, keep its id, and expire more than 1 s
        // and at most 5 s ahead; at 12:00:00, an expiry in (12:00:01, 12:00:05] is accepted.
        val lease = api.refreshCellularAuthorizationLease(
            authorization.bearerToken,
            grant.authorizationLease.id
        )
        val instant = now()
        require(
            lease.active &&
                lease.id == grant.authorizationLease.id &&
                lease.expiresAt.isAfter(instant.plusSeconds(1)) &&
                lease.expiresAt <= instant.plusSeconds(5)
        ) { "ACCOUNT_CELLULAR_AUTHORIZATION_REFRESH_INVALID" }
        // The grant copy keeps every other field; sessionStillOwned compares lease ids, not grant
        // identity, so earlier contexts still match it.
        activeGrant = grant.copy(authorizationLease = lease)
        sessionMutex.withLock {
            require(
                room === scopedRoom && generation.get() == expectedGeneration
            ) { "ACCOUNT_CELLULAR_ROOM_SUPERSEDED" }
            this.grant = activeGrant
            mutableStatus.value = mutableStatus.value.copy(
                authorizationLeaseId = lease.id,
                authorizationExpiresAt = lease.expiresAt
            )
        }
        scheduleAuthorizationExpiry(
            authorization,
            activeGrant,
            expectedGeneration,
            scopedRoom
        )
        startAuthorizationRefresh(
            authorization,
            activeGrant,
            expectedGeneration,
            scopedRoom
        )
        // The room gets 15 s to connect.
        val connected = withTimeoutOrNull(ROOM_CONNECT_TIMEOUT_MS) {
            awaitRoomConnected(scopedRoom, activeGrant)
        }
        require(connected == true) { "ACCOUNT_CELLULAR_ROOM_CONNECT_TIMEOUT" }
        // Replaces the whole status with READY, dropping earlier failure codes and revalidation
        // windows.
        sessionMutex.withLock {
            require(
                account.cellularAuthorization.value === authorization &&
                    generation.get() == expectedGeneration &&
                    room === scopedRoom
            ) { "ACCOUNT_CELLULAR_ROOM_SUPERSEDED" }
            val currentGrant = checkNotNull(this.grant)
            mutableStatus.value = AccountCellularMediaStatus(
                connection = AccountCellularMediaConnection.READY,
                accountContextId = authorization.contextId,
                talkgroupId = authorization.talkgroupId,
                talkgroupName = currentGrant.groupName,
                authorizationLeaseId = currentGrant.authorizationLease.id,
                authorizationExpiresAt = currentGrant.authorizationLease.expiresAt,
                participantCount = scopedRoom.participantCount,
                mediaServerHost = currentGrant.serverUrl.host,
            )
        }
        } catch (e: Throwable) {
            // Only this generation's lease jobs are cancelled, and fields are cleared only while
            // room is still this one, so a newer session is never touched.
            cancelAuthorizationJobs(expectedGeneration)
            events.cancel()
            runCatching { scopedRoom.release() }
            sessionMutex.withLock {
                if (room === scopedRoom) {
                    room = null
                    roomEventsJob = null
                    this.authorization = null
                    this.grant = null
                    // Keeps the first four status fields and clears the lease and the four after it.
                    val current = mutableStatus.value
                    mutableStatus.value = current.copy(
                        current.connection,
                        current.accountContextId,
                        current.talkgroupId,
                        current.talkgroupName,
                        null,
                        null,
                        null,
                        null,
                        false
                    )
                }
            }
            throw e
        }
    }

    // Events from a room or generation that is no longer current are ignored.
    private suspend fun handleRoomEvent(
        activeRoom: AccountCellularRoom,
        expectedGeneration: Long,
        event: AccountCellularRoomEvent,
    ) {
        // A null context means the room, generation or authorization has changed and the event is
        // stale.
        val context = currentContext(activeRoom, expectedGeneration) ?: return
        when (event) {
            // All sources are cleared, so a held PTT must be pressed again after reconnecting. The
            // floor ends with a background server release.
            AccountCellularRoomEvent.Reconnecting -> floorMutex.withLock {
                if (!sessionStillOwned(context)) return@withLock
                clearAllSources()
                endFloorLocked("ACCOUNT_CELLULAR_ROOM_RECONNECTING")
                // endFloorLocked suspends and may detach the room, so ownership is checked again
                // before writing status.
                if (sessionStillOwned(context)) {
                    mutableStatus.value = mutableStatus.value.copy(
                        connection = AccountCellularMediaConnection.RECONNECTING,
                        transmitting = false,
                        remoteSpeaking = false,
                    )
                }
            }
            AccountCellularRoomEvent.Reconnected -> {
                // A reconnect after the lease has lapsed fails closed while still permitting
                // server revalidation.
                if (!authorizationLeaseCurrent(context.grant)) {
                    failClosed("ACCOUNT_CELLULAR_RECONNECT_AUTHORIZATION_EXPIRED", context, true)
                    return
                }
                floorMutex.withLock {
                    if (!sessionStillOwned(context)) return@withLock
                    clearAllSources()
                    endFloorLocked("ACCOUNT_CELLULAR_ROOM_RECONNECTED")
                    if (sessionStillOwned(context)) {
                        mutableStatus.value = mutableStatus.value.copy(
                            connection = AccountCellularMediaConnection.READY,
                            transmitting = false,
                            failureCode = null,
                        )
                    }
                }
            }
            AccountCellularRoomEvent.Disconnected ->
                failClosed("ACCOUNT_CELLULAR_ROOM_DISCONNECTED", context, true)
            AccountCellularRoomEvent.ParticipantsChanged -> {
                if (sessionStillOwned(context)) {
                    mutableStatus.value = mutableStatus.value.copy(participantCount = activeRoom.participantCount)
                }
            }
            is AccountCellularRoomEvent.DataReceived -> handleAdvisoryFloorHint(context, event)
            is AccountCellularRoomEvent.IncomingAudioSubscribed -> attachIncomingArchiveSink(context, event.track)
            is AccountCellularRoomEvent.IncomingAudioUnsubscribed -> detachIncomingArchiveSink(event.track)
        }
    }

    // Archives remote audio only; the local participant's own track is skipped.
    private fun attachIncomingArchiveSink(context: ReadyContext, track: AccountCellularRemoteAudioTrack) {
        // Does nothing unless the grant enables archiving.
        if (!context.grant.incomingArchive.enabled || track.participantIdentity == context.grant.identity) return
        val sink = incomingArchiveSinkFactory.create(
            context.authorization.bearerToken,
            context.grant.authorizationLease.id,
            context.grant.groupId,
            context.grant.boundDeviceId,
            track.participantIdentity,
            context.grant.incomingArchive,
        )
        // addSink may throw. On success the sink is stored, and any sink already stored for the
        // same track is closed. On failure the new sink is closed.
        runCatching { track.addSink(sink) }
            .onSuccess {
                synchronized(incomingArchiveSinks) {
                    incomingArchiveSinks.put(track, sink)?.let { closeIncomingArchiveSink(it) }
                }
            }
            .onFailure { closeIncomingArchiveSink(sink) }
    }

    private fun detachIncomingArchiveSink(track: AccountCellularRemoteAudioTrack) {
        val sink = synchronized(incomingArchiveSinks) { incomingArchiveSinks.remove(track) } ?: return
        runCatching { track.removeSink(sink) }
        closeIncomingArchiveSink(sink)
    }

    // The map is copied and cleared under its lock, and sinks are removed and closed outside it.
    private fun detachAllIncomingArchiveSinks() {
        val entries = synchronized(incomingArchiveSinks) {
            incomingArchiveSinks.entries.toList().also { incomingArchiveSinks.clear() }
        }
        for ((track, sink) in entries) {
            runCatching { track.removeSink(sink) }
            closeIncomingArchiveSink(sink)
        }
    }

    // Only sinks that implement AutoCloseable are closed, and close errors are ignored.
    private fun closeIncomingArchiveSink(sink: AudioTrackSink) {
        (sink as? AutoCloseable)?.let { closeable -> runCatching { closeable.close() } }
    }

    // Parses an advisory floor hint and sets remoteSpeaking. A granted hint also clears that flag
    // when its expiry passes, unless a newer hint or a local floor came first.
    private suspend fun handleAdvisoryFloorHint(
        expected: ReadyContext,
        event: AccountCellularRoomEvent.DataReceived
    ) {
        if (event.topic != ADVISORY_TOPIC) return
        // Any malformed packet yields null and is ignored. It needs exactly these five keys,
        // version 1, type floor.hint, state granted or released, an ISO instant, and a lease id in
        // canonical UUID form; an uppercase id fails the round-trip comparison.
        val hint = runCatching {
            val bytes = event.data
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            require(root.keys().asSequence().toSet() == setOf("v", "type", "leaseId", "state", "expiresAt"))
            require(root.optInt("v") == 1 && root.optString("type") == "floor.hint")
            val leaseId = UUID.fromString(root.getString("leaseId")).toString()
            require(leaseId == root.getString("leaseId"))
            val state = root.getString("state")
            require(state == "granted" || state == "released")
            Triple(leaseId, state, Instant.parse(root.getString("expiresAt")))
        }.getOrNull() ?: return
        val grantedActive = hint.second == "granted" && hint.third.isAfter(now())
        var expectedEpoch = 0L
        // Created lazily so it cannot run before expectedEpoch is assigned under the locks below.
        val expiryJob = if (grantedActive) {
            scope.launch(start = CoroutineStart.LAZY) {
                delay(until(hint.third))
                floorMutex.withLock {
                    sessionMutex.withLock {
                        // Clears remoteSpeaking only if no newer hint arrived, the session is
                        // unchanged and this device holds no floor.
                        if (
                            remoteHintEpoch.get() == expectedEpoch &&
                            sessionStillOwned(expected) &&
                            mutableStatus.value.remoteSpeaking &&
                            activeFloor == null
                        ) {
                            mutableStatus.value = mutableStatus.value.copy(remoteSpeaking = false)
                        }
                    }
                }
            }
        } else {
            null
        }
        var previous: Job? = null
        floorMutex.withLock {
            sessionMutex.withLock {
                if (!sessionStillOwned(expected)) {
                    return@withLock
                }
                expectedEpoch = remoteHintEpoch.incrementAndGet()
                previous = remoteHintExpiryJob
                remoteHintExpiryJob = expiryJob
                mutableStatus.value = mutableStatus.value.copy(
                    remoteSpeaking = grantedActive && hint.first != activeFloor?.id
                )
            }
        }
        previous?.cancel()
        // The epoch counter starts at 0 and is incremented before use, so 0 means the session was
        // no longer owned and the new job is discarded.
        if (expectedEpoch == 0L) {
            expiryJob?.cancel()
            return
        }
        expiryJob?.start()
        return
    }

    // Lazy, so the job cannot run unless installAuthorizationRefreshJob accepts it for the current
    // generation.
    private fun startAuthorizationRefresh(
        initial: AccountCellularAuthorization,
        grant: AccountCellularLiveKitGrant,
        owner: Long,
        room: AccountCellularRoom,
    ) {
        val job = scope.launch(start = CoroutineStart.LAZY) {
            startAuthorizationRefreshJob(owner, initial, grant, room)
        }
        if (!installAuthorizationRefreshJob(owner, job)) job.cancel()
        else job.start()
        return
    }

  // At lease expiry, fails the session closed, with revalidation permitted. It does nothing if the
  // session changed or a refresh published a different expiry.
  internal fun scheduleAuthorizationExpiry(
    authorization: AccountCellularAuthorization,
    grant: AccountCellularLiveKitGrant,
    expectedGeneration: Long,
    expectedRoom: AccountCellularRoom,
  ) {
    // Started only once the job has been installed for this generation.
    val job = scope.launch(start = CoroutineStart.LAZY) {
      delay(until(grant.authorizationLease.expiresAt))
      val context = ReadyContext(expectedGeneration, authorization, grant, expectedRoom)
      val expired = sessionStillOwned(context) &&
        mutableStatus.value.authorizationExpiresAt == grant.authorizationLease.expiresAt
      if (expired) {
        failClosed("ACCOUNT_CELLULAR_AUTHORIZATION_EXPIRED", context, true)
      }
    }
    if (installAuthorizationExpiryJob(expectedGeneration, job)) {
      job.start()
      return
    }
    job.cancel()
  }

  // Replaces any previous renewal job; staleness is left to floorRenewalStillCurrent.
  private fun startFloorRenewal(
    context: ReadyContext,
    initial: AccountCellularFloorLease,
    floorCycle: Long,
    holdEpoch: Long,
  ) {
    floorRenewalJob?.cancel()
    this.floorRenewalJob = scope.launch {
      floorRenewalLoop(initial, context, floorCycle, holdEpoch)
    }
  }

  // True only while the same lease, floor cycle and hold epoch are still active and pressed.
  internal fun floorRenewalStillCurrent(
    context: ReadyContext,
    renewing: AccountCellularFloorLease,
    floorCycle: Long,
    holdEpoch: Long,
  ): Boolean {
    val activeFloor = this.activeFloor
    val snapshot = pressedStateSnapshot()
    return activeFloorCycle == floorCycle && activeFloor != null &&
      activeFloorHoldEpoch == holdEpoch &&
      activeFloor.id == renewing.id &&
      activeFloor.requestId == renewing.requestId &&
      activeFloor.hardExpiresAt == renewing.hardExpiresAt &&
      mutableStatus.value.transmitting && snapshot.mask != 0 &&
      snapshot.holdEpoch == holdEpoch && contextStillCurrent(context)
  }

  internal suspend fun failClosedFloorRenewal(
    context: ReadyContext,
    floor: AccountCellularFloorLease,
    floorCycle: Long,
    holdEpoch: Long,
    code: String,
    permitServerRevalidation: Boolean = false,
  ) {
    revokeAndDisconnectFloorRenewal(context, floor, floorCycle, holdEpoch, code, permitServerRevalidation)
  }

  private suspend fun revokeAndDisconnectFloorRenewal(
    context: ReadyContext,
    floor: AccountCellularFloorLease,
    floorCycle: Long,
    holdEpoch: Long,
    code: String,
    permitServerRevalidation: Boolean,
  ): Result<Unit> = localRevocationOperation {
    // Revocation must finish even if the caller is cancelled.
    withContext(NonCancellable) {
      disconnectFloorRenewal(scope, context, floor, floorCycle, holdEpoch, code, permitServerRevalidation)
    }
  }

  // Fires at expiresAt and fails closed only if the published floor expiry is still this lease's
  // and the floor is current; a renewal that moved the expiry makes it a no-op.
  internal fun scheduleFloorExpiry(
    context: ReadyContext,
    floor: AccountCellularFloorLease,
    floorCycle: Long,
    holdEpoch: Long,
  ) {
    floorExpiryJob?.cancel()
    this.floorExpiryJob = scope.launch {
      delay(until(floor.expiresAt))
      val expired = mutableStatus.value.floorExpiresAt == floor.expiresAt &&
        floorRenewalStillCurrent(context, floor, floorCycle, holdEpoch)
      if (expired) {
        failClosedFloorRenewal(context, floor, floorCycle, holdEpoch, "ACCOUNT_CELLULAR_FLOOR_EXPIRED")
      }
    }
  }

    // Ends the floor held by this device: stops local capture, clears the floor state and,
    // if requested, releases the floor on the server in the background.
    internal suspend fun endFloorLocked(
        code: String,
        releaseServerInBackground: Boolean = true,
    ): FloorReleasePlan? {
        floorRenewalJob?.cancel()
        floorRenewalJob = null
        val floor = activeFloor
        val credentials = sessionMutex.withLock { authorization }
        val grant = sessionMutex.withLock { this.grant }
        val activeRoom = sessionMutex.withLock { room }
        // With no room there is no capture, so this counts as muted.
        val localCaptureStop = activeRoom?.let { stopLocalCapture(it) } ?: LocalCaptureStop.MUTED
        floorExpiryJob?.cancel()
        floorExpiryJob = null
        activeFloorCycle = null
        activeFloorHoldEpoch = null
        activeFloor = null
        // Floor fields are cleared only after a mute. A closed room has already been detached by
        // detachReleasedRoom, which replaced status.
        if (localCaptureStop == LocalCaptureStop.MUTED) {
            // Ordinary release and grant renewal are not reported as an outcome, so
            // failureCode becomes null for them.
            val outcome = code.takeUnless {
                it in setOf(
                    "ACCOUNT_CELLULAR_PTT_RELEASED",
                    "ACCOUNT_CELLULAR_GRANT_RENEWING",
                )
            }
            mutableStatus.value = mutableStatus.value.copy(
                floorLeaseId = null,
                floorExpiresAt = null,
                transmitting = false,
                failureCode = outcome,
            )
        }
        // The plan is null when there is no floor or session to release against.
        val plan = if (floor == null || credentials == null || grant == null) {
            null
        } else {
            FloorReleasePlan(credentials, grant, floor)
        }
        // requestFloor passes false so it can release the old floor itself before asking for a new
        // one.
        if (releaseServerInBackground && plan != null) {
            scope.launch {
                runCatching {
                    api.releaseCellularFloor(
                        plan.authorization.bearerToken,
                        plan.grant.authorizationLease.id,
                        plan.floor.id,
                    )
                }
            }
        }
        return plan
    }

    // Tries up to four times to enable the microphone while the floor is still valid,
    // backing off between attempts.
    private suspend fun enableMicrophoneAfterFloor(activeRoom: AccountCellularRoom, floorExpiresAt: Instant): Boolean {
        repeat(4) { attempt ->
            val remaining = until(floorExpiresAt) - FLOOR_ENABLE_MARGIN_MS
            if (remaining <= 0) return false
            val enabled = withTimeoutOrNull(minOf(MICROPHONE_CONTROL_TIMEOUT_MS, remaining)) {
                runCatching { activeRoom.setMicrophoneEnabled(true) }.getOrDefault(false)
            }
            if (enabled == true && floorExpiresAt.isAfter(now().plusMillis(FLOOR_ENABLE_MARGIN_MS))) return true
            // Pauses (attempt + 1) × 100 ms, capped by until's result, and returns false when
            // the pause would be under 100 ms.
            delay(minOf((attempt + 1) * 100L, until(floorExpiresAt)).takeIf { it >= 100 } ?: return false)
        }
        return false
    }

    // Mutes the microphone if it can. Otherwise it releases the whole room on a daemon thread,
    // detaches the session, and returns ROOM_CLOSED.
    internal suspend fun stopLocalCapture(activeRoom: AccountCellularRoom): LocalCaptureStop =
        withContext(NonCancellable) {
            // A mute that takes longer than 1000 ms yields null and counts as not muted, so the
            // room is released.
            if (withTimeoutOrNull(MICROPHONE_CONTROL_TIMEOUT_MS) { activeRoom.setMicrophoneEnabled(false) } == true) {
                return@withContext LocalCaptureStop.MUTED
            }
            // The close thread and the watchdog race. CompletableDeferred keeps only the first
            // completion, so a late release result after TIMED_OUT is ignored.
            val closeCompletion = CompletableDeferred<LocalCaptureClose>()
            var watchdog: Thread? = null
            try {
                // Completes with TIMED_OUT if the room release does not finish in time.
                watchdog = startDaemonThread(
                    "account-cellular-room-close-watchdog",
                ) {
                    try {
                        Thread.sleep(localCaptureCloseTimeoutMillis.coerceAtLeast(1))
                        closeCompletion.complete(LocalCaptureClose.TIMED_OUT)
                    } catch (error: InterruptedException) {
                    }
                }
                startDaemonThread("account-cellular-room-close") {
                    val close = try {
                        activeRoom.release()
                        LocalCaptureClose.CLOSED
                    } catch (error: Throwable) {
                        LocalCaptureClose.FAILED
                    }
                    closeCompletion.complete(close)
                }
            } catch (error: Throwable) {
                watchdog?.interrupt()
                terminateForCaptureFailure()
            }
            val close = closeCompletion.await()
            watchdog?.interrupt()
            // A failed or timed-out release kills the process; only a confirmed close goes on to
            // detach the session.
            if (close != LocalCaptureClose.CLOSED) terminateForCaptureFailure()
            detachReleasedRoom(activeRoom)
            LocalCaptureStop.ROOM_CLOSED
        }

    // The throw runs only if terminateProcess returns, as an injected one may.
    private fun terminateForCaptureFailure(): Nothing {
        terminateProcess()
        throw IllegalStateException("ACCOUNT_CELLULAR_LOCAL_CAPTURE_REVOKE_FAILED")
    }

    // Acts only if the released room is still current. It bumps the generation, wipes the session,
    // and closes the rest without revoking the server lease.
    private suspend fun detachReleasedRoom(releasedRoom: AccountCellularRoom) {
        val plan = sessionMutex.withLock {
            if (room !== releasedRoom) {
                null
            } else {
                generation.incrementAndGet()
                cancelSessionJobs()
                val currentAuthorization = authorization
                val currentGrant = grant
                val currentRoomEvents = roomEventsJob
                authorization = null
                grant = null
                room = null
                roomEventsJob = null
                activeFloorCycle = null
                activeFloorHoldEpoch = null
                activeFloor = null
                mutableStatus.value = AccountCellularMediaStatus(
                    connection = AccountCellularMediaConnection.DISCONNECTED,
                    failureCode = "ACCOUNT_CELLULAR_LOCAL_CAPTURE_ROOM_CLOSED",
                )
                // room is null because it has already been released.
                ClosePlan(
                    authorization = currentAuthorization,
                    grant = currentGrant,
                    room = null,
                    events = currentRoomEvents,
                )
            }
        } ?: return
        scope.launch { closeRoomPlan(plan, revokeServerLease = false) }
    }

    // Errors are ignored; the lease ends on the server by expiry anyway.
    private suspend fun releaseFloorBestEffort(
        context: ReadyContext,
        floor: AccountCellularFloorLease,
    ) {
        runCatching {
            api.releaseCellularFloor(
                sessionToken = context.authorization.bearerToken,
                leaseId = context.grant.authorizationLease.id,
                floorLeaseId = floor.id,
            )
        }
    }

    private suspend fun releaseFloorBestEffort(release: FloorReleasePlan) {
        runCatching {
            api.releaseCellularFloor(
                sessionToken = release.authorization.bearerToken,
                leaseId = release.grant.authorizationLease.id,
                floorLeaseId = release.floor.id,
            )
        }
    }

    // With now T, the authorization lease must expire in (T, T+5 s] and the grant in (T+30 s, T+65
    // s], and renewAfter must be exactly 15 s before expiry; a grant expiring at T+60 s needs
    // renewAfter at T+45 s. The floor policy and any enabled archive limits must equal fixed
    // values.
    private fun validateGrant(
        authorization: AccountCellularAuthorization,
        grant: AccountCellularLiveKitGrant,
        now: Instant,
    ) {
        if (grant.groupId != authorization.talkgroupId ||
            grant.boundDeviceId != authorization.deviceId ||
            grant.groupName != authorization.talkgroupName ||
            !grant.authorizationLease.active ||
            !grant.authorizationLease.expiresAt.isAfter(now) ||
            grant.authorizationLease.expiresAt > now.plusSeconds(5) ||
            !grant.expiresAt.isAfter(now.plusSeconds(30)) ||
            grant.expiresAt > now.plusSeconds(65) ||
            grant.renewAfter != grant.expiresAt.minusSeconds(15) ||
            !grant.renewAfter.isAfter(now) ||
            grant.floor.leaseDurationMillis != 3_000L ||
            grant.floor.maximumHoldMillis != 180_000L ||
            (
                grant.incomingArchive.enabled &&
                    (
                        grant.incomingArchive.maximumDurationMillis != 60_000L ||
                            grant.incomingArchive.maximumPcmBytes != 11_520_000
                    )
                )
        ) {
            throw IllegalArgumentException("ACCOUNT_CELLULAR_GRANT_INVALID")
        }
    }

    // Example: acquiredAt T with expiresAt T+3.2 s spans 3200 ms, over a 3000 ms policy, and is
    // rejected. acquiredAt may lie at most 5 s in the future.
    private fun validateFloorGrant(
        floor: AccountCellularFloorLease,
        requestId: String,
        policy: AccountCellularFloorPolicy,
        now: Instant,
    ) {
        if (floor.requestId != requestId ||
            floor.acquiredAt > now.plusSeconds(5) ||
            !floor.expiresAt.isAfter(now) ||
            Duration.between(floor.acquiredAt, floor.expiresAt).toMillis() >
            policy.leaseDurationMillis ||
            (
                java.time.Duration.between(floor.acquiredAt, floor.hardExpiresAt).toMillis() >
                    policy.maximumHoldMillis
                )
        ) {
            throw IllegalArgumentException("ACCOUNT_CELLULAR_FLOOR_INVALID")
        }
    }

    // A context for new floor work: the session must be READY, use the source's current
    // authorization and have a live lease.
    private suspend fun currentReadyContext(): ReadyContext? =
        sessionMutex.withLock {
            val authorization = authorization ?: return@withLock null
            val grant = grant ?: return@withLock null
            val room = room ?: return@withLock null
            if (account.cellularAuthorization.value === authorization &&
                mutableStatus.value.connection == AccountCellularMediaConnection.READY &&
                authorizationLeaseCurrent(grant)
            ) {
                ReadyContext(generation.get(), authorization, grant, room)
            } else {
                null
            }
        }

    // Snapshots whatever session fields are set, with no READY, authorization or lease checks.
    private suspend fun currentSessionToken(): ReadyContext? =
        sessionMutex.withLock {
            val authorization = authorization ?: return@withLock null
            val grant = grant ?: return@withLock null
            val room = room ?: return@withLock null
            ReadyContext(generation.get(), authorization, grant, room)
        }

    // Unlike currentReadyContext, this does not require READY, so events during connecting or
    // reconnecting are still handled.
    private suspend fun currentContext(expectedRoom: AccountCellularRoom, expectedGeneration: Long): ReadyContext? =
        sessionMutex.withLock {
            val authorization = authorization ?: return@withLock null
            val grant = grant
            if (grant != null &&
                room === expectedRoom &&
                generation.get() == expectedGeneration &&
                account.cellularAuthorization.value === authorization
            ) {
                ReadyContext(expectedGeneration, authorization, grant, expectedRoom)
            } else {
                null
            }
        }

    private fun contextStillCurrent(context: ReadyContext): Boolean {
        if (sessionStillOwned(context)) {
            val grant = grant
            if (grant != null && authorizationLeaseCurrent(grant)) {
                return true
            }
        }
        return false
    }

    // Reads volatile fields without a lock. It compares lease id and group rather than the grant
    // object, so a refreshed grant copy still counts as the same session.
    internal fun sessionStillOwned(context: ReadyContext): Boolean {
        val grant = grant
        return generation.get() == context.generation &&
            account.cellularAuthorization.value === context.authorization &&
            authorization === context.authorization &&
            grant != null &&
            grant.authorizationLease.id == context.grant.authorizationLease.id &&
            grant.groupId == context.grant.groupId &&
            room === context.room
    }

    private fun authorizationLeaseCurrent(grant: AccountCellularLiveKitGrant): Boolean =
        grant.authorizationLease.active && grant.authorizationLease.expiresAt.isAfter(now())

    private suspend fun roomIsCurrent(expected: AccountCellularRoom, expectedGeneration: Long): Boolean =
        sessionMutex.withLock {
            room === expected && generation.get() == expectedGeneration
        }

    // Example: a context from epoch 4 fails once any release bumps the epoch to 5, even if the
    // source is pressed again.
    private fun pressStillCurrent(source: PttInputSource, expectedEpoch: Long, expectedHoldEpoch: Long): Boolean {
        val snapshot = pressedStateSnapshot()
        return pressEpoch.get() == expectedEpoch &&
            snapshot.holdEpoch == expectedHoldEpoch &&
            (source.bit() and snapshot.mask) != 0
    }

    // pressEpoch is bumped even when the bit was already clear, so any release request invalidates
    // pending presses.
    private fun clearSource(source: PttInputSource): PressedStateUpdate {
        val update = updatePressedState { it and source.bit().inv() }
        pressEpoch.incrementAndGet()
        return update
    }

    internal fun clearAllSources() {
        updatePressedState { 0 }
        pressEpoch.incrementAndGet()
    }

    // Compare-and-set loop. Example: mask 0b001 with hold epoch 5 (encoded 41) loses TOUCH, giving
    // mask 0 and hold epoch 6, encoded 48.
    private fun updatePressedState(transform: (Int) -> Int): PressedStateUpdate {
        while (true) {
            val current = pressedState.get()
            val snapshot = decodePressedState(current)
            // Only the three low bits carry source flags.
            val mask = transform(snapshot.mask) and PRESSED_MASK
            // Nothing changed, so nothing is written; requestFloor reads this as a repeat press.
            if (mask == snapshot.mask) {
                return PressedStateUpdate(false, false, snapshot.mask, snapshot.holdEpoch)
            }
            // A hold ends when the last source is released.
            val released = snapshot.mask != 0 && mask == 0
            val holdEpoch = snapshot.holdEpoch + if (released) 1L else 0L
            if (pressedState.compareAndSet(current, encodePressedState(mask, holdEpoch))) {
                return PressedStateUpdate(true, released, mask, holdEpoch)
            }
        }
    }

    private fun pressedStateSnapshot(): PressedStateSnapshot = decodePressedState(pressedState.get())

    private fun decodePressedState(encoded: Long): PressedStateSnapshot =
        PressedStateSnapshot((encoded and PRESSED_MASK.toLong()).toInt(), encoded ushr PRESSED_MASK_BITS)

    // Stops every session-scoped job and detaches archive sinks; the hint epoch bump also voids an
    // expiry job that has already started.
    internal fun cancelSessionJobs() {
        detachAllIncomingArchiveSinks()
        cancelAuthorizationJobs()
        floorRenewalJob?.cancel()
        floorRenewalJob = null
        floorExpiryJob?.cancel()
        floorExpiryJob = null
        remoteHintExpiryJob?.cancel()
        remoteHintExpiryJob = null
        remoteHintEpoch.incrementAndGet()
    }

    // Refuses the job if the generation has already moved on. Otherwise it replaces and cancels
    // any earlier refresh job.
    private fun installAuthorizationRefreshJob(owner: Long, job: Job): Boolean =
        synchronized(sessionJobsLock) {
            if (generation.get() != owner) {
                false
            } else {
                authorizationRefreshJob?.cancel()
                authorizationRefreshJob = job
                authorizationRefreshOwner = owner
                true
            }
        }

    private fun installAuthorizationExpiryJob(owner: Long, job: Job): Boolean =
        synchronized(sessionJobsLock) {
            if (generation.get() != owner) {
                false
            } else {
                authorizationExpiryJob?.cancel()
                authorizationExpiryJob = job
                authorizationExpiryOwner = owner
                true
            }
        }

    // With an owner, only the jobs installed by that generation are cancelled.
    private fun cancelAuthorizationJobs(owner: Long? = null) {
        synchronized(sessionJobsLock) {
            if (owner == null || authorizationRefreshOwner == owner) {
                authorizationRefreshJob?.cancel()
                authorizationRefreshJob = null
                authorizationRefreshOwner = null
            }
            if (owner == null || authorizationExpiryOwner == owner) {
                authorizationExpiryJob?.cancel()
                authorizationExpiryJob = null
                authorizationExpiryOwner = null
            }
        }
    }

    // With permitServerRevalidation and the same authorization still in force, teardown leaves a
    // FAULT status carrying a window of SERVER_REVALIDATION_WINDOW_MS in which connect may retry.
    internal suspend fun failClosed(
        code: String,
        expectedSession: ReadyContext,
        permitServerRevalidation: Boolean = false,
    ) {
        // Keep a fault status for a minute when the same authorization is still active.
        val preservedServerRevalidation = expectedSession.authorization
            .takeIf { permitServerRevalidation && account.cellularAuthorization.value === it }
            ?.let {
                AccountCellularMediaStatus(
                    connection = AccountCellularMediaConnection.FAULT,
                    accountContextId = it.contextId,
                    talkgroupId = it.talkgroupId,
                    talkgroupName = it.talkgroupName,
                    failureCode = code,
                    serverRevalidationExpiresAt = now().plusMillis(SERVER_REVALIDATION_WINDOW_MS),
                )
            }
        revokeAndDisconnectExpectedSession(expectedSession, code, preservedServerRevalidation)
    }

    /**
     * Revokes local capture for [expectedSession] and disconnects it. The work runs
     * non-cancellable so a cancelled caller cannot leave capture half revoked.
     */
    private suspend fun revokeAndDisconnectExpectedSession(
        expectedSession: ReadyContext,
        code: String,
        preservedServerRevalidation: AccountCellularMediaStatus?,
    ): Result<Unit> = localRevocationOperation {
        withContext(NonCancellable) {
            revokeExpectedSession(scope, code, expectedSession, preservedServerRevalidation)
        }
    }

    /** Drops the server revalidation window and keeps every other status field. */
    private fun clearServerRevalidationWindow() {
        mutableStatus.value = mutableStatus.value.copy(
            serverRevalidationExpiresAt = null,
        )
    }

    /** True for account API failures reported as network, rate-limit or availability outages. */
    internal fun Throwable.isTransientCellularAuthorityFailure(): Boolean {
        val code = (this as? AccountApiException)?.code
        val status = (this as? AccountApiException)?.httpStatus
        return code in setOf(
            "ACCOUNT_NETWORK_UNAVAILABLE",
            "RATE_LIMITED",
            "CELLULAR_UNAVAILABLE",
            "LIVEKIT_ADMIN_UNAVAILABLE",
        ) || status in setOf(429, 503)
    }

    // Milliseconds from now to instant, never negative; an instant in the past gives 0.
    private fun until(instant: Instant): Long = Duration.between(now(), instant).toMillis().coerceAtLeast(0)

    // Wraps a call into a Result. Cancellation is rethrown. Other failures get a code and may set
    // FAULT if still owned.
    private suspend fun <T> operation(
        failureGeneration: () -> Long? = { null },
        failureStillOwned: () -> Boolean = { true },
        block: suspend () -> T,
    ): Result<T> = try {
        Result.success(block())
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Throwable) {
        // The API code is used first, then a message made only of 3 to 96 upper-case letters,
        // digits or underscores; for example, ACCOUNT_CELLULAR_GRANT_INVALID is kept, while a
        // free-text message becomes ACCOUNT_CELLULAR_OPERATION_FAILED.
        val code = (cause as? AccountApiException)?.code
            ?: cause.message?.takeIf { Regex("[A-Z0-9_]{3,96}").matches(it) }
            ?: "ACCOUNT_CELLULAR_OPERATION_FAILED"
        val fenceGeneration = failureGeneration()
        // Without a fence, FAULT is written at once if still owned. With a fence, it is written
        // under sessionMutex only while the generation is unchanged.
        if (fenceGeneration == null && failureStillOwned()) {
            mutableStatus.value = mutableStatus.value.copy(
                connection = AccountCellularMediaConnection.FAULT,
                failureCode = code,
            )
        } else {
            sessionMutex.withLock {
                if (fenceGeneration != null && generation.get() == fenceGeneration && failureStillOwned()) {
                    mutableStatus.value = mutableStatus.value.copy(
                        connection = AccountCellularMediaConnection.FAULT,
                        failureCode = code,
                    )
                }
            }
        }
        Result.failure(AccountCellularOperationException(code, cause))
    }

    // Records only the failure code and never sets FAULT, so a failed revoke does not change the
    // connection state.
    private suspend fun localRevocationOperation(block: suspend () -> Unit): Result<Unit> = try {
        block()
        Result.success(Unit)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Throwable) {
        val diagnosticCode = cause.message
            ?.takeIf(Regex("[A-Z0-9_]{3,96}")::matches)
            ?: "ACCOUNT_CELLULAR_LOCAL_CAPTURE_REVOKE_FAILED"
        mutableStatus.value = mutableStatus.value.copy(failureCode = diagnosticCode)
        Result.failure(AccountCellularOperationException(diagnosticCode, cause))
    }

    // Holds the two values that encodePressedState packs into one Long, e.g. mask 1 and holdEpoch
    // 5 pack to 41 (5 shl 3 = 40, or 1). Mask bits above the lowest three are dropped.
    private data class PressedStateSnapshot(val mask: Int, val holdEpoch: Long)

    // changed is false for a no-op update; becameZero is true when the last held source was
    // released.
    private data class PressedStateUpdate(
        val changed: Boolean,
        val becameZero: Boolean,
        val mask: Int,
        val holdEpoch: Long,
    )

    // MUTED means the microphone is off and the room kept. ROOM_CLOSED means the room was released
    // and the session detached.
    internal enum class LocalCaptureStop { MUTED, ROOM_CLOSED }
    private enum class LocalCaptureClose { CLOSED, FAILED, TIMED_OUT }

    // A snapshot of session identity used as a fence token. Work proceeds only while
    // sessionStillOwned still matches it.
    internal data class ReadyContext(
        val generation: Long,
        val authorization: AccountCellularAuthorization,
        val grant: AccountCellularLiveKitGrant,
        val room: AccountCellularRoom,
    )

    // What to close outside the locks; null fields are skipped by closeRoomPlan.
    internal data class ClosePlan(
        val authorization: AccountCellularAuthorization?,
        val grant: AccountCellularLiveKitGrant?,
        val room: AccountCellularRoom?,
        val events: Job?,
    )

    internal data class FloorReleasePlan(
        val authorization: AccountCellularAuthorization,
        val grant: AccountCellularLiveKitGrant,
        val floor: AccountCellularFloorLease,
    )



    // Touched from the authorization collector under sessionMutex.
    private var authorizationLifecycleJob: Job? = null

    // Evaluated at each read, so the same authorization object can become unable to connect as
    // time passes.
    private val AccountCellularAuthorization.canConnectCellular: Boolean
        get() = isCurrent(now())

    // Called with sessionMutex held.
    private fun hasActiveSessionLocked(): Boolean = room != null || activeFloor != null

    /**
     * Ends the current session while sessionMutex is held: the generation moves on, jobs stop and
     * the room and lease are closed outside the lock.
     */
    private fun terminateLocked() {
        generation.incrementAndGet()
        clearAllSources()
        cancelSessionJobs()
        // Captured before the fields are cleared, so the background close still has the
        // credentials to revoke the server lease.
        val plan = ClosePlan(authorization, grant, room, roomEventsJob)
        authorization = null
        grant = null
        room = null
        roomEventsJob = null
        activeFloorCycle = null
        activeFloorHoldEpoch = null
        activeFloor = null
        mutableStatus.value = mutableStatus.value.copy(
            connection = AccountCellularMediaConnection.DISCONNECTED,
            floorLeaseId = null,
            floorExpiresAt = null,
            transmitting = false,
            remoteSpeaking = false,
            participantCount = 0,
        )
        scope.launch { closeRoomPlan(plan, revokeServerLease = true) }
    }

    // A connect still in flight is superseded.
    private fun sealSession() {
        connectAttemptEpoch.incrementAndGet()
        cancelAuthorizationLifecycleLocked()
    }

    private fun cancelAuthorizationLifecycleLocked() {
        authorizationLifecycleJob?.cancel()
        authorizationLifecycleJob = null
    }

    // Marks cellular unavailable when the authorization runs out while no session is open.
    private fun scheduleAuthorizationLifecycleLocked(scheduled: AccountCellularAuthorization) {
        // The wait is fixed when the job is scheduled; the job is cancelled and rescheduled on
        // every authorization change.
        val wait = until(scheduled.expiresAt)
        authorizationLifecycleJob = scope.launch {
            delay(wait)
            sessionMutex.withLock {
                // Only if the same authorization is still stored and no room was opened meanwhile.
                if (authorization === scheduled && room == null) {
                    mutableStatus.value = mutableStatus.value.copy(
                        phase = AccountCellularMediaPhase.Unavailable,
                        cellularAvailable = false,
                    )
                }
            }
        }
    }

    private suspend fun roomEvents(activeRoom: AccountCellularRoom, expectedGeneration: Long) {
        activeRoom.collectEvents { event -> handleRoomEvent(activeRoom, expectedGeneration, event) }
    }

    // A normal return from connect counts as connected. A throw reaches openRoom's catch, which
    // tears the room down.
    private suspend fun awaitRoomConnected(
        activeRoom: AccountCellularRoom,
        activeGrant: AccountCellularLiveKitGrant,
    ): Boolean {
        activeRoom.connect(activeGrant.serverUrl.toString(), activeGrant.token)
        return true
    }

    // Runs outside the locks; failures of either step are ignored.
    private suspend fun closeRoomPlan(plan: ClosePlan, revokeServerLease: Boolean) {
        // Never cancels and waits on the coroutine running this close.
        if (plan.events !== currentCoroutineContext()[Job]) plan.events?.cancelAndJoin()
        runCatching { plan.room?.release() }
        val closing = plan.authorization ?: return
        val closingGrant = plan.grant ?: return
        // Detaching a released room passes false and so leaves the server lease alone;
        // terminateLocked passes true.
        if (revokeServerLease) {
            runCatching { api.closeCellularAuthorizationLease(closing.bearerToken, closingGrant.authorizationLease.id) }
        }
    }

    // Packs the hold epoch into the upper bits and the three-bit pressed mask into the lowest bits.
    private fun encodePressedState(mask: Int, holdEpoch: Long): Long =
        (holdEpoch shl PRESSED_MASK_BITS) or (mask and PRESSED_MASK).toLong()
}
