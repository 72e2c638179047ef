/*
 * Implements AccountCellularMediaRuntime so that it reports a FAULT status and never connects or
 * grants the floor. connect returns a failed Result, and requestFloor returns a successful Result
 * that holds a Denied decision; both use the same code as the status. Release and revoke calls
 * succeed without doing anything, so callers that tear down a session still complete normally.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.engine.api.PttInputSource
import kotlinx.coroutines.flow.MutableStateFlow

internal class UnavailableAccountCellularMediaRuntime : AccountCellularMediaRuntime {
    /**
     * No method in this class changes this flow, so collectors only see this initial FAULT value.
     */
    override val status = MutableStateFlow(
        AccountCellularMediaStatus(
            AccountCellularMediaConnection.FAULT,
            failureCode = "ACCOUNT_CELLULAR_RUNTIME_UNAVAILABLE",
        ),
    )

    override suspend fun connect(authorization: AccountCellularAuthorization): Result<Unit> =
        Result.failure(AccountCellularOperationException("ACCOUNT_CELLULAR_RUNTIME_UNAVAILABLE"))

    override suspend fun requestFloor(source: PttInputSource): Result<AccountCellularFloorDecision> =
        Result.success(AccountCellularFloorDecision.Denied("ACCOUNT_CELLULAR_RUNTIME_UNAVAILABLE"))

    override suspend fun releaseFloor(source: PttInputSource): Result<Unit> = Result.success(Unit)

    override suspend fun revokeLocalCapture(code: String): Result<Unit> = Result.success(Unit)

    override suspend fun revokeAndDisconnect(code: String): Result<Unit> = Result.success(Unit)
}
