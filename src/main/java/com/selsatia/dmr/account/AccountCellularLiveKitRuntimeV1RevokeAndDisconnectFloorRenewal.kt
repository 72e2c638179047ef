/*
 * Tears down the cellular media session after a failed floor renewal, on a coroutine launched in
 * the given scope. Under floorMutex it checks that the renewal is still current, then clears
 * sources and ends the floor. Under a nested sessionMutex it confirms that the session still
 * matches the context, moves the session state into a ClosePlan and publishes the new status. Once
 * both locks are released, it stops the event job, releases the room and closes the server lease.
 * Locks are always taken floorMutex first, then sessionMutex.
 */
package com.selsatia.dmr.account

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal fun AccountCellularLiveKitRuntimeV1.disconnectFloorRenewal(
    scope: CoroutineScope,
    context: AccountCellularLiveKitRuntimeV1.ReadyContext,
    lease: AccountCellularFloorLease,
    floorCycle: Long,
    holdEpoch: Long,
    code: String,
    permitServerRevalidation: Boolean,
) {
    scope.launch {
        val closePlan = floorMutex.withLock {
            // A stale renewal yields null, so the launch exits without changing anything.
            if (!floorRenewalStillCurrent(context, lease, floorCycle, holdEpoch)) {
                return@withLock null
            }
            clearAllSources()
            endFloorLocked(
                code = code,
            )
            sessionMutex.withLock {
                val activeGrant = grant
                // If the session was replaced or cleared after the context was captured, the floor
                // stays ended but the session is left alone.
                if (
                    authorization !== context.authorization ||
                    activeGrant == null ||
                    activeGrant.authorizationLease.id != context.grant.authorizationLease.id ||
                    activeGrant.groupId != context.grant.groupId ||
                    room !== context.room
                ) {
                    return@withLock null
                }
                // Only one teardown can claim a generation: with generation 5, the first caller
                // moves it to 6 and any later caller holding 5 gets null.
                if (!generation.compareAndSet(context.generation, context.generation + 1)) {
                    return@withLock null
                }
                cancelSessionJobs()
                val plan = AccountCellularLiveKitRuntimeV1.ClosePlan(
                    authorization = context.authorization,
                    grant = activeGrant,
                    room = context.room,
                    events = roomEventsJob,
                )
                // The plan now holds these references, so later callers see no active session.
                authorization = null
                grant = null
                room = null
                roomEventsJob = null
                activeFloorCycle = null
                activeFloorHoldEpoch = null
                activeFloor = null
                // A FAULT status with a 60-second revalidation window is published only when
                // revalidation is permitted and the account still holds this same authorization;
                // otherwise the status is DISCONNECTED.
                val nextAuthorization =
                    plan.authorization.takeIf {
                        permitServerRevalidation &&
                            account.cellularAuthorization.value === it
                    }
                mutableStatus.value = nextAuthorization?.let {
                    AccountCellularMediaStatus(
                        connection = AccountCellularMediaConnection.FAULT,
                        accountContextId = it.contextId,
                        talkgroupId = it.talkgroupId,
                        talkgroupName = it.talkgroupName,
                        failureCode = code,
                        serverRevalidationExpiresAt = now().plusMillis(60_000),
                    )
                } ?: AccountCellularMediaStatus(
                    connection = AccountCellularMediaConnection.DISCONNECTED,
                    failureCode = code,
                )
                plan
            }
        } ?: return@launch
        // If this coroutine is itself the room-events job, cancelling it would abort the teardown
        // before the room and lease are closed.
        if (closePlan.events !== coroutineContext[Job]) {
            closePlan.events?.cancelAndJoin()
        }
        runCatching { closePlan.room?.release() }
        if (
            closePlan.authorization != null &&
            closePlan.grant != null
        ) {
            // Failures here are ignored, so the local teardown stands even if the server call
            // throws.
            runCatching {
                api.closeCellularAuthorizationLease(
                    closePlan.authorization.bearerToken,
                    closePlan.grant.authorizationLease.id,
                )
            }
        }
    }
}
