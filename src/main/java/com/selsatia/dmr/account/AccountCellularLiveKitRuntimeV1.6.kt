package com.selsatia.dmr.account

import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class AccountCellularLiveKitRuntimeV1(
    internal val api: AccountApiClient,
    internal val account: AccountCellularAuthorizationSource,
    private val roomFactory: AccountCellularRoomFactory,
    internal val now: () -> Instant
) : AccountCellularMediaRuntime {
    @Volatile
    internal var authorization: AccountCellularAuthorization? = null
    @Volatile
    internal var grant: AccountCellularLiveKitGrant? = null
    @Volatile
    internal var room: AccountCellularRoom? = null
    internal var roomEventsJob: Job? = null
    /**
     * With SupervisorJob, one failing child job does not cancel the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val sessionMutex = Mutex()
    internal val generation = AtomicLong()
    internal val mutableStatus = MutableStateFlow(AccountCellularMediaStatus())

    private companion object

    private suspend fun openRoom(
        authorization: AccountCellularAuthorization,
        grant: AccountCellularLiveKitGrant,
        expectedGeneration: Long
    ) {
        var activeGrant = grant
        val scopedRoom = roomFactory.create()
        val events = scope.launch { roomEvents(scopedRoom, expectedGeneration) }
        try {
        sessionMutex.withLock {
            // Both checks run under the lock: the source must still hold this exact authorization
            // object and no newer generation may have started, or a newer session has superseded
            // this open.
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
        val lease = api.refreshCellularAuthorizationLease(
            authorization.bearerToken,
            grant.authorizationLease.id
        )
        val instant = now()
        // The refreshed lease must be active, keep the same id and expire more than 1 s and at
        // most 5 s from now. With now at 12:00:00, an expiry of 12:00:03 passes, while 12:00:01 or
        // 12:00:06 fails.
        require(
            lease.active &&
                lease.id == grant.authorizationLease.id &&
                lease.expiresAt.isAfter(instant.plusSeconds(1)) &&
                lease.expiresAt <= instant.plusSeconds(5)
        ) { "ACCOUNT_CELLULAR_AUTHORIZATION_REFRESH_INVALID" }
        activeGrant = grant.copy(authorizationLease = lease)
        sessionMutex.withLock {
            // The lock was released during the network call, so the room and generation are
            // checked again before the refreshed grant is stored.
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
        val connected = withTimeoutOrNull(15_000) {
            awaitRoomConnected(scopedRoom, activeGrant)
        }
        // withTimeoutOrNull returns null on timeout, so both a timeout and a false result fail
        // here.
        require(connected == true) { "ACCOUNT_CELLULAR_ROOM_CONNECT_TIMEOUT" }
        sessionMutex.withLock {
            require(
                account.cellularAuthorization.value === authorization &&
                    generation.get() == expectedGeneration &&
                    room === scopedRoom
            ) { "ACCOUNT_CELLULAR_ROOM_SUPERSEDED" }
            val currentGrant = checkNotNull(this.grant)
            mutableStatus.value = AccountCellularMediaStatus(
                connection = AccountCellularMediaConnection.READY,
                contextId = authorization.contextId,
                talkgroupId = authorization.talkgroupId,
                groupName = currentGrant.groupName,
                authorizationLeaseId = currentGrant.authorizationLease.id,
                authorizationExpiresAt = currentGrant.authorizationLease.expiresAt,
                participants = scopedRoom.participantCount
            )
        }
        } catch (e: Throwable) {
            cancelAuthorizationJobs(expectedGeneration)
            events.cancel()
            // runCatching keeps a failing release from hiding the original error.
            runCatching { scopedRoom.release() }
            sessionMutex.withLock {
                // State is cleared only while this room is still published, so a newer session's
                // room is left alone.
                if (room === scopedRoom) {
                    room = null
                    roomEventsJob = null
                    this.authorization = null
                    this.grant = null
                    // Keeps the first four status fields and clears the lease and the four after it.
                    val current = mutableStatus.value
                    mutableStatus.value = current.copy(
                        current.connection,
                        current.contextId,
                        current.talkgroupId,
                        current.groupName,
                        null,
                        null,
                        null,
                        null,
                        false
                    )
                }
            }
            // Rethrows every error, cancellation included, so callers still see it.
            throw e
        }
    }
}
