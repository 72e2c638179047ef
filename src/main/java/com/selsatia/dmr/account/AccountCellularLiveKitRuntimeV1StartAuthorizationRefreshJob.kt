/*
 * Keeps one ready session's cellular authorization lease alive. Each pass sleeps for the lease's
 * refresh interval, asks the api to refresh it by id, and ends once the session loses ownership. A
 * failed refresh, or a returned lease that is inactive, has another id or has already expired,
 * calls failClosed and ends the job. Otherwise, under sessionMutex, it stores the new lease in the
 * grant, updates the status expiry and reschedules the expiry timer, but only while generation,
 * authorization, room and the grant's lease id still match.
 */
package com.selsatia.dmr.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun AccountCellularLiveKitRuntimeV1.startAuthorizationRefreshJob(
    expectedGeneration: Long,
    authorization: AccountCellularAuthorization,
    initialGrant: AccountCellularLiveKitGrant,
    expectedRoom: AccountCellularRoom,
) {
    // Snapshot handed to sessionStillOwned and failClosed, so each check compares against this
    // session's generation, authorization, grant and room.
    val expectedContext = AccountCellularLiveKitRuntimeV1.ReadyContext(
        generation = expectedGeneration,
        authorization = authorization,
        grant = initialGrant,
        room = expectedRoom,
    )
    var currentLease = initialGrant.authorizationLease
    // Periodically renew the lease while this session still owns the runtime.
    while (sessionStillOwned(expectedContext)) {
        delay(currentLease.refreshIntervalMillis)
        val outcome = runCatching {
            api.refreshCellularAuthorizationLease(
                sessionToken = authorization.bearerToken,
                leaseId = currentLease.id,
            )
        }
        outcome.onFailure { error ->
            if (error is CancellationException) {
                // runCatching also catches cancellation, so it is rethrown to let the job stop
                // rather than fail the session.
                throw error
            }
            val transient = error.isTransientCellularAuthorityFailure()
            val reason = if (transient) {
                "ACCOUNT_CELLULAR_SERVER_REVALIDATION_REQUIRED"
            } else {
                "ACCOUNT_CELLULAR_AUTHORIZATION_REVOKED"
            }
            failClosed(reason, expectedContext, transient)
            return
        }
        val lease = outcome.getOrThrow()
        // The session may have changed during the suspending refresh call.
        if (!sessionStillOwned(expectedContext)) {
            return
        }
        if (!lease.active || lease.id != currentLease.id || !lease.expiresAt.isAfter(now())) {
            failClosed(
                code = "ACCOUNT_CELLULAR_AUTHORIZATION_REVOKED",
                expectedSession = expectedContext,
            )
            return
        }
        currentLease = lease
        sessionMutex.withLock {
            val currentGrant = grant
            // The lease id check skips the write if the grant was replaced meanwhile.
            if (generation.get() == expectedGeneration &&
                account.cellularAuthorization.value === authorization &&
                this.authorization === authorization &&
                room === expectedRoom &&
                currentGrant != null &&
                currentGrant.authorizationLease.id == lease.id
            ) {
                val refreshedGrant = currentGrant.copy(authorizationLease = lease)
                grant = refreshedGrant
                mutableStatus.value = mutableStatus.value.copy(authorizationExpiresAt = lease.expiresAt)
                scheduleAuthorizationExpiry(
                    authorization = authorization,
                    grant = refreshedGrant,
                    expectedGeneration = expectedGeneration,
                    expectedRoom = expectedRoom,
                )
            }
        }
    }
}
