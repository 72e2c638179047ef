/*
 * The contract for a cellular voice runtime: an observable status, connect, floor request and
 * release, local capture revocation, and full disconnect, each returning a Result.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.engine.api.PttInputSource

import java.time.Instant

import kotlinx.coroutines.flow.StateFlow

interface AccountCellularMediaRuntime {
    val status: StateFlow<AccountCellularMediaStatus>

    suspend fun connect(authorization: AccountCellularAuthorization): Result<Unit>

    suspend fun requestFloor(source: PttInputSource): Result<AccountCellularFloorDecision>

    suspend fun releaseFloor(source: PttInputSource): Result<Unit>

    suspend fun revokeLocalCapture(code: String): Result<Unit>

    suspend fun revokeAndDisconnect(code: String): Result<Unit>

    /**
     * By default this depends only on the published status; implementations may add checks.
     */
    fun canAttemptServerRevalidation(
        authorization: AccountCellularAuthorization,
        now: Instant,
    ): Boolean =
        status.value.permitsServerRevalidationFor(authorization, now)
}
