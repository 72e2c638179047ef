/*
 * Detects replayed signed configurations by claiming each nonce in Room. A failed insert is
 * followed by a lookup that tells an identical retry from a conflicting reuse of the nonce.
 * Running both in one transaction keeps them together, so the lookup sees the row that blocked the
 * insert.
 */
package com.selsatia.dmr.core.database

import androidx.room.withTransaction

import com.selsatia.dmr.core.identity.SignedConfigurationReplayClaim
import com.selsatia.dmr.core.identity.SignedConfigurationReplayClaimResult
import com.selsatia.dmr.core.identity.SignedConfigurationReplayStore

class RoomSignedConfigurationReplayStore(
    private val database: LinkdDatabase,
) : SignedConfigurationReplayStore {
    override suspend fun claim(claim: SignedConfigurationReplayClaim): SignedConfigurationReplayClaimResult =
        database.withTransaction {
            val dao = database.signedConfigurationNonceDao()
            val entity = claim.toEntity()
            // The insert is ignored (-1) when the nonce is already stored.
            if (dao.claim(entity) != -1L) {
                SignedConfigurationReplayClaimResult.CLAIMED
            } else if (dao.byNonce(claim.nonce) == entity) {
                SignedConfigurationReplayClaimResult.EXACT_RETRY
            } else {
                SignedConfigurationReplayClaimResult.CONFLICT
            }
        }

    /**
     * Once a nonce is pruned, it can be claimed again as new.
     */
    suspend fun pruneExpired(nowMs: Long): Int =
        database.signedConfigurationNonceDao().pruneExpired(nowMs)
}
