package com.selsatia.dmr.account

import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// This file shows part 7 of the class AccountCellularLiveKitRuntimeV1. This part handles
// advisory floor hints received over the room and starts the authorization refresh job.
// Members declared in other parts that this part uses:
//   fun sessionStillOwned(context: ReadyContext): Boolean
//   private fun installAuthorizationRefreshJob(owner: Long, authorizationRefreshJob: Job): Boolean
//   private fun until(value: Instant): Long
//   class ReadyContext
internal class AccountCellularLiveKitRuntimeV1(
    factory: AccountCellularLiveKitRoomFactoryV1,
    localIdentity: String,
    private val now: () -> Instant = { Instant.now() },
) : AccountCellularMediaRuntime {
    @Volatile
    internal var activeFloor: AccountCellularFloorLease? = null
    private var remoteHintExpiryJob: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val sessionMutex = Mutex()
    internal val floorMutex = Mutex()
    private val remoteHintEpoch = AtomicLong()
    internal val mutableStatus = MutableStateFlow(AccountCellularMediaStatus())

    private suspend fun handleAdvisoryFloorHint(
        expected: ReadyContext,
        event: AccountCellularRoomEvent.DataReceived
    ) {
        if (event.topic != ADVISORY_TOPIC) return
        // Any parse or validation failure drops the hint silently.
        val hint = runCatching {
            val bytes = event.data
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            // Exactly these five keys are accepted; a missing or extra key rejects the hint.
            require(root.keys().asSequence().toSet() == setOf("v", "type", "leaseId", "state", "expiresAt"))
            require(root.optInt("v") == 1 && root.optString("type") == "floor.hint")
            val leaseId = UUID.fromString(root.getString("leaseId")).toString()
            // Rejects any leaseId that is not in the lowercase hyphenated form UUID.toString
            // produces.
            require(leaseId == root.getString("leaseId"))
            val state = root.getString("state")
            require(state == "granted" || state == "released")
            Triple(leaseId, state, Instant.parse(root.getString("expiresAt")))
        }.getOrNull() ?: return
        // A granted hint that has already expired counts as released.
        val grantedActive = hint.second == "granted" && hint.third.isAfter(now())
        var expectedEpoch = 0L
        val expiryJob = if (grantedActive) {
            // Started lazily so it cannot run before expectedEpoch is assigned under the locks;
            // the closure reads that var when it runs, not when it is created.
            scope.launch(start = CoroutineStart.LAZY) {
                delay(until(hint.third))
                floorMutex.withLock {
                    sessionMutex.withLock {
                        // A newer hint bumps the epoch, so only the latest granted hint may clear
                        // remoteSpeaking.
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
        // Locks are taken floor first, then session, the same order the expiry job uses.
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
        // The epoch stays 0 only when the session was no longer owned, so the unstarted expiry job
        // is dropped.
        if (expectedEpoch == 0L) {
            expiryJob?.cancel()
            return
        }
        expiryJob?.start()
        return
    }

    private fun startAuthorizationRefresh(
        initial: AccountCellularAuthorization,
        grant: AccountCellularLiveKitGrant,
        owner: Long,
        room: AccountCellularRoom,
    ) {
        // Lazy, so the job runs only if it was installed for this owner.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            runAuthorizationRefresh(owner, initial, grant, room)
        }
        if (!installAuthorizationRefreshJob(owner, job)) job.cancel()
        else job.start()
        return
    }

    private companion object {
        const val ADVISORY_TOPIC = "linkd.floor.v1"
    }
}
