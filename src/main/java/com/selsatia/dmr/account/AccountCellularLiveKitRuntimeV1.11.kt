package com.selsatia.dmr.account

import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountCellularLiveKitRuntimeV1 internal constructor(
    private val scope: CoroutineScope,
    private val api: AccountApiClient,
    private val appForegroundInterlock: AccountCellularAppForegroundInterlock,
    private val terminateProcess: () -> Unit,
    private val openRoom: suspend (AccountCellularLiveKitGrant, AccountCellularRuntimeSink) -> AccountCellularRoom,
    private val localCaptureCloseTimeoutMillis: Long,
    nowProvider: () -> Instant,
    private val startDaemonThread: (String, () -> Unit) -> Thread,
    private val mediaClient: AccountCellularLiveKitMediaClient?,
) : AccountCellularMediaRuntime {
    private val sessionMutex = Mutex()
    private val transmitMutex = Mutex()
    private val now = nowProvider
    private val generation = AtomicLong()
    private val mutableStatus = MutableStateFlow(disconnectedStatus())

    @Volatile
    private var authorization: AccountCellularAuthorization? = null
    @Volatile
    private var grant: AccountCellularLiveKitGrant? = null
    @Volatile
    private var room: AccountCellularRoom? = null
    @Volatile
    private var activeFloor: AccountCellularFloorLease? = null
    @Volatile
    private var activeFloorCycle: Long? = null
    @Volatile
    private var activeFloorHoldEpoch: Long? = null
    private var connectJob: Job? = null
    private var renewalJob: Job? = null
    private var roomEventsJob: Job? = null

    /**
     * Runs NonCancellable so that, once started, capture always ends up either confirmed stopped
     * or the process terminated, even if the caller is cancelled.
     */
    private suspend fun stopLocalCapture(activeRoom: AccountCellularRoom): LocalCaptureStop =
        withContext(NonCancellable) {
            // A mute check that takes longer than 1000 ms yields null and counts as not muted, so
            // the room is released.
            if (withTimeoutOrNull(1000) { activeRoom.isMuted } == true) {
                return@withContext LocalCaptureStop.MUTED
            }
            // The release thread and the watchdog race to complete this; the first completion
            // decides the outcome and later ones are ignored.
            val closeCompletion = CompletableDeferred<LocalCaptureClose>()
            var watchdog: Thread? = null
            try {
                // Completes with TIMED_OUT if the room release does not finish in time.
                watchdog = startDaemonThread(
                    "account-cellular-room-close-watchdog",
                ) {
                    try {
                        // Clamped to at least 1 ms because a negative value would make
                        // Thread.sleep throw, and the watchdog would then never complete.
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
                // If either thread cannot start, nothing is sure to complete the await, so the
                // process is terminated instead.
                watchdog?.interrupt()
                terminateForCaptureFailure()
            }
            val close = closeCompletion.await()
            // Ends the watchdog's sleep once an outcome is known.
            watchdog?.interrupt()
            // FAILED and TIMED_OUT both end the process; only a confirmed release continues.
            if (close != LocalCaptureClose.CLOSED) terminateForCaptureFailure()
            detachReleasedRoom(activeRoom)
            LocalCaptureStop.ROOM_CLOSED
        }

    /**
     * Returns Nothing: the throw stops the caller even if terminateProcess returns.
     */
    private fun terminateForCaptureFailure(): Nothing {
        terminateProcess()
        throw IllegalStateException("ACCOUNT_CELLULAR_LOCAL_CAPTURE_REVOKE_FAILED")
    }

    private suspend fun detachReleasedRoom(releasedRoom: AccountCellularRoom) {
        val plan = sessionMutex.withLock {
            // If the session has moved to another room, this room is stale and session state is
            // left untouched.
            if (room !== releasedRoom) {
                null
            } else {
                // The generation bump and all field resets happen under the same lock, so no
                // holder sees a half-cleared session.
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
                    diagnostic = "ACCOUNT_CELLULAR_LOCAL_CAPTURE_ROOM_CLOSED",
                )
                // room is null because it has already been released.
                ClosePlan(
                    authorization = currentAuthorization,
                    grant = currentGrant,
                    room = null,
                    roomEventsJob = currentRoomEvents,
                )
            }
        } ?: return
        // Cleanup runs in a new coroutine, outside the mutex, and does not revoke the server
        // lease.
        scope.launch { closeRoomPlan(plan, revokeServerLease = false) }
    }

    private suspend fun releaseFloorBestEffort(
        context: ReadyContext,
        floor: AccountCellularFloorLease,
    ) {
        // Any failure, including cancellation, is swallowed so a failed release never reaches the
        // caller.
        runCatching {
            api.releaseCellularFloor(
                bearerToken = context.authorization.bearerToken,
                leaseId = context.grant.authorizationLease.id,
                floorId = floor.id,
            )
        }
    }

    private suspend fun releaseFloorBestEffort(release: FloorReleasePlan) {
        runCatching {
            api.releaseCellularFloor(
                bearerToken = release.authorization.bearerToken,
                leaseId = release.grant.authorizationLease.id,
                floorId = release.floor.id,
            )
        }
    }

    /**
     * Worked bounds: the authorization lease must expire within (now, now+5s] and the grant within
     * (now+30s, now+65s]. renewAfter must be exactly 15 s before expiry, which puts it in
     * (now+15s, now+50s]. Floor policy values and, only when the archive is enabled, archive
     * limits must match exactly.
     */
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

    private fun validateFloorGrant(
        floor: AccountCellularFloorLease,
        requestId: String,
        policy: AccountCellularFloorPolicy,
        now: Instant,
    ) {
        // acquiredAt may be up to 5 s ahead of now. With a 3000 ms lease and a 180000 ms hold,
        // acquiredAt T allows expiresAt up to T+3s and hardExpiresAt up to T+180s.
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

    private companion object

    private enum class LocalCaptureClose {
        CLOSED,
        FAILED,
        TIMED_OUT,
    }

    private enum class LocalCaptureStop {
        MUTED,
        ROOM_CLOSED,
    }
}
