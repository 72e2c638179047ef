/*
 * Keeps a held cellular floor lease alive by renewing it with the server every 750 ms until the
 * floor stops being current for its cycle and hold epoch. Currency is checked before and after
 * each request, so a floor that moved on mid-flight is dropped quietly. A failed or inconsistent
 * renewal fails the floor closed and ends the loop, while a valid one is published under
 * floorMutex.
 */
package com.selsatia.dmr.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun AccountCellularLiveKitRuntimeV1.floorRenewalLoop(
    initial: AccountCellularFloorLease,
    context: AccountCellularLiveKitRuntimeV1.ReadyContext,
    floorCycle: Long,
    holdEpoch: Long,
) {
    var current = initial
    while (true) {
        // The delay comes first, so the initial lease is not renewed at once, and cancelling the
        // coroutine surfaces here.
        delay(750)
        if (
            !floorRenewalStillCurrent(
                context = context,
                renewing = current,
                floorCycle = floorCycle,
                holdEpoch = holdEpoch,
            )
        ) {
            return
        }

        val result =
            runCatching {
                api.renewCellularFloor(
                    sessionToken = context.authorization.bearerToken,
                    leaseId = context.grant.authorizationLease.id,
                    floorLeaseId = current.id,
                )
            }
        // The floor may have moved on while the renewal request was in flight.
        if (
            !floorRenewalStillCurrent(
                context = context,
                renewing = current,
                floorCycle = floorCycle,
                holdEpoch = holdEpoch,
            )
        ) {
            return
        }
        val failure = result.exceptionOrNull()
        if (failure != null) {
            // Cancellation is rethrown instead of being handled as a renewal failure, so stopping
            // the coroutine does not fail the floor closed.
            if (failure is CancellationException) {
                throw failure
            }
            // Transient failures still fail closed, but with permitServerRevalidation set instead
            // of a hard renew failure.
            val transient =
                failure.isTransientCellularAuthorityFailure()
            val status =
                if (transient) {
                    "ACCOUNT_CELLULAR_SERVER_REVALIDATION_REQUIRED"
                } else {
                    "ACCOUNT_CELLULAR_FLOOR_RENEW_FAILED"
                }
            failClosedFloorRenewal(
                context = context,
                floor = current,
                floorCycle = floorCycle,
                holdEpoch = holdEpoch,
                code = status,
                permitServerRevalidation = transient,
            )
            return
        }

        val renewed = result.getOrThrow()
        // The reply must keep the same lease, request and hard cap, with expiresAt after now and
        // not past hardExpiresAt; for example, a hard cap at 30 s with expiresAt at 31 s is
        // rejected.
        if (
            renewed.id != current.id ||
            renewed.requestId != current.requestId ||
            renewed.hardExpiresAt != current.hardExpiresAt ||
            !renewed.expiresAt.isAfter(now()) ||
            renewed.expiresAt.isAfter(renewed.hardExpiresAt)
        ) {
            failClosedFloorRenewal(
                context = context,
                floor = current,
                floorCycle = floorCycle,
                holdEpoch = holdEpoch,
                code = "ACCOUNT_CELLULAR_FLOOR_RENEW_INVALID",
            )
            return
        }

        current = renewed
        // The check is repeated under floorMutex so that activeFloor, the status and the expiry
        // timer change together; if the floor moved on, the renewal is discarded and the next pass
        // exits.
        floorMutex.withLock {
            if (
                floorRenewalStillCurrent(
                    context = context,
                    renewing = current,
                    floorCycle = floorCycle,
                    holdEpoch = holdEpoch,
                )
            ) {
                activeFloor = renewed
                mutableStatus.value = mutableStatus.value.copy(floorExpiresAt = renewed.expiresAt)
                scheduleFloorExpiry(
                    context = context,
                    floor = renewed,
                    floorCycle = floorCycle,
                    holdEpoch = holdEpoch,
                )
            }
        }
    }
}
