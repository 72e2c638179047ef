/*
 * Declares suspend operations, each taking an expected control session and returning a Result, for
 * refreshing talkgroup membership entitlements and checking or committing against the current
 * session.
 */
package com.selsatia.dmr.cellular

interface CellularTalkgroupSessionProviderV1 : CellularControlSessionProviderV1 {
    suspend fun refreshMembershipEntitlements(
        expectedTalkgroupId: Int,
        expectedCurrentSession: CellularControlSessionV1
    ): Result<CellularControlSessionV1>

    suspend fun requireExactCurrent(expected: CellularControlSessionV1): Result<Unit>

    suspend fun commitIfExactCurrent(
        expected: CellularControlSessionV1,
        commit: () -> Unit
    ): Result<Unit>
}
