/*
 * Inside one transaction, this rolls the stored codeplug back to baseline only if the stored state
 * still equals expectedCommitted. It then reads the rows back to confirm the restore.
 */
package com.selsatia.dmr.data

import androidx.room.withTransaction
import com.selsatia.dmr.core.model.Codeplug

internal suspend fun LocalRadioRepository.restoreCpsRollbackBody(
    baseline: Codeplug,
    expectedCommitted: Codeplug,
) {
    // Both inputs are checked before the database is touched. Any privacy profile metadata throws
    // IllegalStateException.
    check(baseline.privacyProfileMetadata.isEmpty()) { "ROLLBACK_PROTECTED_DATA_REJECTED" }
    check(expectedCommitted.privacyProfileMetadata.isEmpty()) { "ROLLBACK_PROTECTED_DATA_REJECTED" }
    database.withTransaction {
        val current = codeplugSnapshotInsideTransaction() ?: throw IllegalArgumentException("ROLLBACK_STATE_CHANGED")
        // Already rolled back: nothing to do.
        if (CodeplugPersistedRows.same(current, baseline)) return@withTransaction
        // If the current state matches neither baseline nor expectedCommitted, something else
        // changed it, and nothing is written.
        if (!CodeplugPersistedRows.same(current, expectedCommitted)) {
            throw IllegalStateException("ROLLBACK_STATE_CHANGED")
        }
        importNonSecretCodeplug(baseline)
        // The codeplug is read back within the same transaction, so a mismatch aborts the import.
        val restored = codeplugSnapshotInsideTransaction()
        if (!CodeplugPersistedRows.same(baseline, restored)) {
            throw IllegalStateException("ROLLBACK_VERIFY_FAILED")
        }
    }
}
