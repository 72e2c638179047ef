package com.selsatia.dmr.account

import com.selsatia.dmr.engine.api.PttInputSource
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Suppress("TooManyFunctions")
class AccountCellularLiveKitRuntimeV1(
    private val account: AccountCellularAuthorizationSource,
    private val now: () -> Instant,
) : AccountCellularMediaRuntime {
    private val sessionMutex = Mutex()
    private val sessionJobsLock = Any()
    @Volatile private var authorization: AccountCellularAuthorization? = null
    @Volatile private var grant: AccountCellularLiveKitGrant? = null
    @Volatile private var room: AccountCellularRoom? = null
    private var authorizationRefreshJob: Job? = null
    private var authorizationExpiryJob: Job? = null
    private var floorRenewalJob: Job? = null
    private var floorExpiryJob: Job? = null
    private var remoteHintExpiryJob: Job? = null
    private var authorizationRefreshOwner: Long? = null
    private var authorizationExpiryOwner: Long? = null
    private val generation = AtomicLong()
    private val remoteHintEpoch = AtomicLong()
    private val pressEpoch = AtomicLong()
    private val pressedState = AtomicLong()
    private val mutableStatus =
        MutableStateFlow(
            AccountCellularMediaStatus(
                connection = AccountCellularMediaConnection.UNAVAILABLE,
                contextId = null,
                talkgroupId = null,
                talkgroupName = null,
            ),
        )
    override val status: StateFlow<AccountCellularMediaStatus> = mutableStatus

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

    /**
     * Unlike currentReadyContext, this needs neither READY status nor a live lease, only all three
     * fields set.
     */
    private suspend fun currentSessionToken(): ReadyContext? =
        sessionMutex.withLock {
            val authorization = authorization ?: return@withLock null
            val grant = grant ?: return@withLock null
            val room = room ?: return@withLock null
            ReadyContext(generation.get(), authorization, grant, room)
        }

    private suspend fun currentContext(expectedRoom: AccountCellularRoom, expectedGeneration: Long): ReadyContext? =
        sessionMutex.withLock {
            val authorization = authorization ?: return@withLock null
            val grant = grant
            // Checks neither status nor lease expiry.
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
            // Checks the lease of the grant stored now, not the one captured in the context.
            if (grant != null && authorizationLeaseCurrent(grant)) {
                return true
            }
        }
        return false
    }

    /**
     * Runs without the mutex and reads the volatile fields. Authorization and room must be the
     * same instances, while the grant matches by lease id and group, so a replacement grant for
     * the same lease still counts as owned.
     */
    private fun sessionStillOwned(context: ReadyContext): Boolean {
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

    /**
     * Current only if no clear happened since, the same hold continues, and this source's bit is
     * still set.
     */
    private fun pressStillCurrent(source: PttInputSource, expectedEpoch: Long, expectedHoldEpoch: Long): Boolean {
        val snapshot = pressedStateSnapshot()
        return pressEpoch.get() == expectedEpoch &&
            snapshot.holdEpoch == expectedHoldEpoch &&
            (bit(source) and snapshot.mask) != 0
    }

    private fun clearSource(source: PttInputSource): PressedStateUpdate {
        val update = updatePressedState { it and bit(source).inv() }
        // Bumped after the mask update, even when another source still holds, so pending checks
        // for the old press fail.
        pressEpoch.incrementAndGet()
        return update
    }

    private fun clearAllSources() {
        updatePressedState { 0 }
        pressEpoch.incrementAndGet()
    }

    /**
     * Lock-free retry loop: a failed compareAndSet means another thread changed the state, so the
     * transform is reapplied to the fresh value.
     */
    private fun updatePressedState(transform: (Int) -> Int): PressedStateUpdate {
        while (true) {
            val current = pressedState.get()
            val snapshot = decodePressedState(current)
            // Only the two low bits carry source flags.
            val mask = transform(snapshot.mask) and 3
            // No write when the mask is unchanged, so repeating a press or a release never moves
            // the hold epoch.
            if (mask == snapshot.mask) {
                return PressedStateUpdate(false, false, snapshot.mask, snapshot.holdEpoch)
            }
            // A hold ends when the last source is released.
            val released = snapshot.mask != 0 && mask == 0
            // The hold epoch grows only on the final release, so a release followed by a new press
            // between two checks still shows up as a different hold.
            val holdEpoch = snapshot.holdEpoch + if (released) 1L else 0L
            if (pressedState.compareAndSet(current, encodePressedState(mask, holdEpoch))) {
                return PressedStateUpdate(true, released, mask, holdEpoch)
            }
        }
    }

    private fun pressedStateSnapshot(): PressedStateSnapshot = decodePressedState(pressedState.get())

    private fun decodePressedState(encoded: Long): PressedStateSnapshot =
        PressedStateSnapshot((encoded and 3L).toInt(), encoded ushr 2)

    private fun cancelSessionJobs() {
        detachAllIncomingArchiveSinks()
        cancelAuthorizationJobs()
        floorRenewalJob?.cancel()
        floorRenewalJob = null
        floorExpiryJob?.cancel()
        floorExpiryJob = null
        remoteHintExpiryJob?.cancel()
        remoteHintExpiryJob = null
        // Bumping the epoch invalidates remote hints captured before this point.
        remoteHintEpoch.incrementAndGet()
    }

    private fun installAuthorizationRefreshJob(owner: Long, job: Job): Boolean =
        synchronized(sessionJobsLock) {
            // A job from an outdated generation is refused; on false the caller keeps the job, and
            // this does not cancel it.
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

    private suspend fun failClosed(
        code: String,
        expectedSession: ReadyContext,
        permitServerRevalidation: Boolean = false,
    ) {
        // Keep a fault status for a minute when the same authorization is still active.
        val preservedServerRevalidation = expectedSession.authorization
            .takeIf { permitServerRevalidation && account.cellularAuthorization.value === it }
            ?.let {
                // Fault status that names the authorization's talkgroup and asks for revalidation
                // 60,000 ms from now; otherwise null is passed on.
                AccountCellularMediaStatus(
                    connection = AccountCellularMediaConnection.FAULT,
                    contextId = it.contextId,
                    talkgroupId = it.talkgroupId,
                    talkgroupName = it.talkgroupName,
                    error = code,
                    revalidateAt = now().plusMillis(60_000L),
                )
            }
        revokeAndDisconnectExpectedSession(expectedSession, code, preservedServerRevalidation)
    }
}
