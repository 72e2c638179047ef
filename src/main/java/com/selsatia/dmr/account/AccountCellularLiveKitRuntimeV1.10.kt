package com.selsatia.dmr.account

import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountCellularLiveKitRuntimeV1(
    private val api: AccountApiClient,
    private val scope: CoroutineScope,
    private val now: () -> Instant,
) : AccountCellularMediaRuntime {
    private val sessionMutex = Mutex()
    private val mutableStatus = MutableStateFlow<AccountCellularMediaStatus>(AccountCellularMediaStatus())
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
    private var floorRenewalJob: Job? = null
    private var floorExpiryJob: Job? = null

    private companion object

    private enum class LocalCaptureStop { MUTED, ROOM_CLOSED }

    // Ends the floor held by this device: stops local capture, clears the floor state and,
    // if requested, releases the floor on the server in the background.
    private suspend fun endFloorLocked(
        code: String,
        releaseServerInBackground: Boolean = true,
    ): FloorReleasePlan? {
        floorRenewalJob?.cancel()
        floorRenewalJob = null
        val floor = activeFloor
        // Kotlin's Mutex is not reentrant, so callers must not already hold sessionMutex here or
        // these reads will suspend forever.
        val credentials = sessionMutex.withLock { authorization }
        val grant = sessionMutex.withLock { this.grant }
        val activeRoom = sessionMutex.withLock { room }
        val localCaptureStop = activeRoom?.let { stopLocalCapture(it) } ?: LocalCaptureStop.MUTED
        floorExpiryJob?.cancel()
        floorExpiryJob = null
        activeFloorCycle = null
        activeFloorHoldEpoch = null
        activeFloor = null
        // With no room this counts as MUTED. When capture stopped because the room closed, the
        // status is left as it is.
        if (localCaptureStop == LocalCaptureStop.MUTED) {
            // Ordinary release and grant renewal are not reported as an outcome, so
            // lastOutcomeCode becomes null for them.
            val outcome = code.takeUnless {
                it in setOf(
                    "ACCOUNT_CELLULAR_PTT_RELEASED",
                    "ACCOUNT_CELLULAR_GRANT_RENEWING",
                )
            }
            mutableStatus.value = mutableStatus.value.copy(
                floorStatus = null,
                floorExpiresAt = null,
                localTransmitting = false,
                lastOutcomeCode = outcome,
            )
        }
        // Without a floor, credentials and grant, no server release is possible and null is
        // returned.
        val plan = if (floor == null || credentials == null || grant == null) {
            null
        } else {
            FloorReleasePlan(credentials, grant, floor)
        }
        if (releaseServerInBackground && plan != null) {
            scope.launch {
                // A failed server release is ignored; the local floor is already cleared.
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
            val remaining = until(floorExpiresAt) - 100
            if (remaining <= 0) return false
            val enabled = withTimeoutOrNull(minOf(1_000L, remaining)) {
                runCatching { activeRoom.awaitMicrophoneEnabled() }.getOrDefault(false)
            }
            // Rechecks the deadline, since the wait may end just before expiry.
            if (enabled == true && floorExpiresAt.isAfter(now().plusMillis(100))) return true
            // Pauses (attempt + 1) × 100 ms, capped by until's result, and returns false unless
            // the pause exceeds 100 ms.
            delay(minOf((attempt + 1) * 100L, until(floorExpiresAt)).takeIf { it > 100 } ?: return false)
        }
        return false
    }
}
