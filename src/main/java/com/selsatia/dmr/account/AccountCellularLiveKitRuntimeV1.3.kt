package com.selsatia.dmr.account

import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountCellularLiveKitRuntimeV1 : AccountCellularMediaRuntime {
    @Volatile
    var grant: AccountCellularLiveKitGrant? = null
        internal set

    private lateinit var api: AccountApiClient
    private lateinit var account: AccountCellularAuthorizationSource
    private lateinit var now: () -> Instant
    private lateinit var sessionMutex: Mutex
    private lateinit var generation: AtomicLong
    private lateinit var connectAttemptEpoch: AtomicLong
    private lateinit var mutableStatus: MutableStateFlow<AccountCellularMediaStatus>
    override val status: StateFlow<AccountCellularMediaStatus>
        get() = mutableStatus

    override suspend fun connect(authorization: AccountCellularAuthorization): Result<Unit> {
        // Each call claims a new attempt number; once a newer connect starts, the check passed to
        // operation fails for this one.
        val connectAttempt = connectAttemptEpoch.incrementAndGet()
        // Read through the lambda, so the tracked generation follows the revoke callback and then
        // the generation started below.
        var operationGeneration = generation.get()
        return operation({ operationGeneration }, { connectAttemptEpoch.get() == connectAttempt }) {
            // Identity, not equality: a re-issued authorization with equal fields counts as
            // replaced, and the prior status is not carried on.
            val continuableStatus = mutableStatus.value
                .takeIf { account.cellularAuthorization.value === authorization }
                ?.takeIf {
                    it.permitsServerRevalidationFor(authorization, now())
                }
            // Connect must be an authority-consistent request, never merely a
            // signed-but-expired envelope plus an optional continuation marker.
            if (account.cellularAuthorization.value !== authorization ||
                (!authorization.isCurrent(now()) && continuableStatus == null)
            ) {
                throw IllegalArgumentException("ACCOUNT_CELLULAR_BOOTSTRAP_NOT_CURRENT")
            }
            // Commit the replacement boundary before requesting a backend grant.
            revokeAndDisconnectInternal(
                "ACCOUNT_CELLULAR_SESSION_REPLACED",
                continuableStatus,
            ) { operationGeneration = it }.getOrThrow()
            // The revoke can suspend, so a newer connect may have started meanwhile; this one
            // stops before claiming a generation.
            if (connectAttemptEpoch.get() != connectAttempt) {
                throw IllegalArgumentException("ACCOUNT_CELLULAR_CONNECT_SUPERSEDED")
            }
            // A replacement may arrive while the epoch fence is serialized.
            if (account.cellularAuthorization.value !== authorization) {
                throw IllegalArgumentException("ACCOUNT_CELLULAR_AUTHORIZATION_REPLACED")
            }
            val startedGeneration = sessionMutex.withLock {
                // Incremented under the lock so each connect owns a distinct generation; a later
                // revoke or connect changes it, which the checks below detect.
                val started = generation.incrementAndGet()
                operationGeneration = started
                // The failure code and revalidation expiry carry over only for a continued
                // session; otherwise both start null.
                mutableStatus.value = AccountCellularMediaStatus(
                    connection = AccountCellularMediaConnection.CONNECTING,
                    accountContextId = authorization.contextId,
                    talkgroupId = authorization.talkgroupId,
                    talkgroupName = authorization.talkgroupName,
                    failureCode = continuableStatus?.failureCode,
                    serverRevalidationExpiresAt = continuableStatus?.serverRevalidationExpiresAt,
                )
                started
            }
            val createdGrant = try {
                val created = api.createCellularLiveKitGrant(
                    bearerToken = authorization.bearerToken,
                    deviceId = authorization.deviceId,
                    talkgroupId = authorization.talkgroupId,
                )
                validateGrant(authorization, created, now())
                created
            } catch (error: Throwable) {
                // A definite failure of the current attempt ends any server revalidation window.
                if (generation.get() == startedGeneration &&
                    !isTransientCellularAuthorityFailure(error)
                ) clearServerRevalidationWindow()
                throw error
            }
            // The grant request can suspend; a grant for a replaced authorization or an older
            // generation is dropped, never opened.
            if (account.cellularAuthorization.value !== authorization ||
                generation.get() != startedGeneration
            ) {
                throw IllegalArgumentException("ACCOUNT_CELLULAR_GRANT_SUPERSEDED")
            }
            openRoom(authorization, createdGrant, startedGeneration)
        }
    }
}
