/*
 * Pairs a rollback token with baseline and expected-committed codeplugs, plus creation and expiry
 * times in epoch milliseconds.
 */
package com.selsatia.dmr.cps

import com.selsatia.dmr.core.model.Codeplug

internal data class CpsRollbackRecord(
    val token: String,
    val baseline: Codeplug,
    val expectedCommitted: Codeplug,
    val createdAtEpochMs: Long,
    val expiresAtEpochMs: Long
)
