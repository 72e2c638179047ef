/*
 * Tears down one generation of a cellular media session in two locked phases, then runs the slow
 * cleanup outside both locks. Each locked phase first checks the generation, so a call from an
 * older generation changes nothing. Under the session lock, the live handles are moved into a
 * ClosePlan and the runtime fields are cleared, so later callers see no session. Cancelling the
 * events job, releasing the room and closing the lease then happen without holding either mutex.
 */
package com.selsatia.dmr.account

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.withLock

/**
 * Ends the floor and closes the session of [expectedGeneration]. The status becomes a fault when
 * [preservedServerRevalidation] still permits server revalidation, otherwise a disconnect. The room
 * is then released and the authorization lease closed, ignoring failures of either step.
 */
@Suppress(
    "KotlinConstantConditions",
    "UNREACHABLE_CODE",
    "UNUSED_PARAMETER",
    "UNUSED_VARIABLE",
)
internal suspend fun CoroutineScope.revokeAndDisconnectInternalBlock(
    runtime: AccountCellularLiveKitRuntimeV1,
    expectedGeneration: Long,
    code: String,
    preservedServerRevalidation: AccountCellularMediaStatus?,
) {
    // The floor lock is released before the session lock is taken, so the two locks are never held
    // together here.
    runtime.floorMutex.withLock { if (runtime.generation.get() == expectedGeneration) runtime.endFloorLocked(code) }
    val closePlan = runtime.sessionMutex.withLock {
        // A null result reaches the elvis return after the block and skips all of the cleanup.
        if (runtime.generation.get() != expectedGeneration) return@withLock null
        runtime.cancelSessionJobs()
        val authorization = runtime.authorization
        val grant = runtime.grant
        val room = runtime.room
        val roomEventsJob = runtime.roomEventsJob
        runtime.authorization = null
        runtime.grant = null
        runtime.room = null
        runtime.roomEventsJob = null
        runtime.activeFloorCycle = null
        runtime.activeFloorHoldEpoch = null
        runtime.activeFloor = null
        // The preserved status is kept only when the latest authorization exists and still allows
        // revalidation at now(). Otherwise the status falls back to DISCONNECTED.
        val current = preservedServerRevalidation?.takeIf { status ->
            val latest = runtime.account.cellularAuthorization.value
            latest != null && status.permitsServerRevalidationFor(latest, runtime.now())
        }
        runtime.mutableStatus.value = current?.copy(
            connection = AccountCellularMediaConnection.FAULT,
            floorLeaseId = null,
            floorExpiresAt = null,
            transmitting = false,
            remoteSpeaking = false,
            participantCount = 0,
        ) ?: AccountCellularMediaStatus(
            connection = AccountCellularMediaConnection.DISCONNECTED,
            failureCode = code.takeUnless {
                // These two codes leave failureCode null. Any other code, such as "X", is stored
                // as failureCode "X".
                it in setOf("ACCOUNT_CELLULAR_USER_DISCONNECT", "ACCOUNT_CELLULAR_SESSION_REPLACED")
            },
        )
        AccountCellularLiveKitRuntimeV1.ClosePlan(authorization, grant, room, roomEventsJob)
    } ?: return
    // Skips this step when the caller is itself the room events job, so the teardown never cancels
    // and waits on its own job.
    if (closePlan.events !== currentCoroutineContext()[Job]) closePlan.events?.cancelAndJoin()
    runCatching { closePlan.room?.release() }
    val authorization = closePlan.authorization
    val grant = closePlan.grant
    if (authorization != null && grant != null) {
        runCatching {
            runtime.api.closeCellularAuthorizationLease(authorization.bearerToken, grant.authorizationLease.id)
        }
    }
}
