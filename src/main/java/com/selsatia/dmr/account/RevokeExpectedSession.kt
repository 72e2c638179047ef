/*
 * Tears down a ready cellular session only if it is still the one a caller captured in a
 * ReadyContext. Under floorMutex it checks identity under sessionMutex, clears sources and ends
 * the floor, then rechecks and bumps the generation before detaching the session fields into a
 * ClosePlan and publishing a status. The plan is then carried out outside both locks: the events
 * job is cancelled, the room released and the authorization lease closed on the server.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.account.AccountCellularLiveKitRuntimeV1.ClosePlan
import com.selsatia.dmr.account.AccountCellularLiveKitRuntimeV1.ReadyContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.sync.withLock

internal suspend fun AccountCellularLiveKitRuntimeV1.revokeExpectedSession(
    scope: CoroutineScope,
    code: String,
    expectedSession: ReadyContext,
    preservedServerRevalidation: AccountCellularMediaStatus?,
) {
    val plan = floorMutex.withLock {
        val sameSession = sessionMutex.withLock {
            authorization === expectedSession.authorization &&
                grant != null &&
                grant?.authorizationLease?.id == expectedSession.grant.authorizationLease.id &&
                grant?.groupId == expectedSession.grant.groupId &&
                room === expectedSession.room &&
                generation.get() == expectedSession.generation
        }
        // A mismatch means another path already replaced or revoked this session, so nothing is
        // touched.
        if (!sameSession) return@withLock null
        clearAllSources()
        endFloorLocked(code)
        sessionMutex.withLock {
            // sessionMutex was released while sources were cleared and the floor ended, so the
            // session is checked again. The compareAndSet, for example from 4 to 5, also makes any
            // other holder of the same context fail here.
            if (authorization !== expectedSession.authorization ||
                grant == null ||
                grant?.authorizationLease?.id != expectedSession.grant.authorizationLease.id ||
                grant?.groupId != expectedSession.grant.groupId ||
                room !== expectedSession.room ||
                !generation.compareAndSet(expectedSession.generation, expectedSession.generation + 1)
            ) {
                return@withLock null
            }
            cancelSessionJobs()
            val closePlan = ClosePlan(authorization, grant, room, roomEventsJob)
            authorization = null
            grant = null
            room = null
            roomEventsJob = null
            activeFloorCycle = null
            activeFloorHoldEpoch = null
            activeFloor = null
            // The preserved status is kept only if it still permits server revalidation for the
            // account's current authorization at this moment. Otherwise a DISCONNECTED status
            // carrying the code is published.
            val preservedMediaResponse = preservedServerRevalidation?.takeIf {
                val currentAuthorization = account.cellularAuthorization.value
                currentAuthorization != null && it.permitsServerRevalidationFor(currentAuthorization, now())
            }
            // Keeps the first three fields of the preserved status and resets the following ones.
            mutableStatus.value = preservedMediaResponse?.let { preserved ->
                preserved.copy(
                    AccountCellularMediaConnection.FAULT,
                    preserved.component2(),
                    preserved.component3(),
                    preserved.component4(),
                    null,
                    null,
                    null,
                    null,
                    false,
                    false,
                    0,
                )
            } ?: AccountCellularMediaStatus(
                connection = AccountCellularMediaConnection.DISCONNECTED,
                failureCode = code,
            )
            closePlan
        }
    }
    plan ?: return
    // Skips the job of the given scope, so the call never waits on itself.
    if (plan.events !== scope.coroutineContext[Job]) plan.events?.cancelAndJoin()
    runCatching { plan.room?.release() }
    val authorization = plan.authorization ?: return
    val grant = plan.grant ?: return
    // Failures of the room release and the lease close are swallowed, and local state is already
    // cleared either way.
    runCatching {
        api.closeCellularAuthorizationLease(
            sessionToken = authorization.bearerToken,
            leaseId = grant.authorizationLease.id,
        )
    }
}
