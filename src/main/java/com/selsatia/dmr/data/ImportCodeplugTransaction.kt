package com.selsatia.dmr.data

import androidx.room.withTransaction
import com.selsatia.dmr.core.model.Codeplug

/**
 * CPS import envelope:
 * - Enter Room transaction.
 * - Capture baseline inside the transaction.
 * - Compare/merge the sanitized incoming snapshot against that baseline.
 * - Write only non-secret rows.
 * - Verify by re-reading the snapshot inside the transaction and checking persisted rows,
 *   applied modeled fields and preserved unmodeled fields.
 */
internal suspend fun LocalRadioRepository.importCodeplugTransaction(
    preserveExistingLocalPrivacyAssignments: Boolean,
    incoming: Codeplug,
    prepareRollback: (baseline: Codeplug, merged: Codeplug) -> Unit,
): CpsCodeplugImportReceipt {
    // Rejected before any transaction opens, so a false flag leaves the database unchanged.
    if (!preserveExistingLocalPrivacyAssignments) {
        throw IllegalArgumentException("LOCAL_PRIVACY_PRESERVATION_REQUIRED")
    }
    // Sanitized once, outside the transaction; modeled-field verification later checks against
    // this same value.
    val sanitized = CodeplugCpsMergePolicy.canonicalizeIncoming(CodeplugImportPolicy.sanitize(incoming))
    return database.withTransaction {
        val baseline = codeplugSnapshotInsideTransaction()
            ?: throw IllegalArgumentException("CPS_BASELINE_UNAVAILABLE")

        val merged = CodeplugCpsMergePolicy.mergeOrReject(baseline, sanitized)
        // Runs after merging and before any write, so it receives both snapshots.
        prepareRollback(baseline, merged)
        importNonSecretCodeplug(merged)
        val verified = codeplugSnapshotInsideTransaction()
        if (
            !CodeplugDiffer.samePersistedConfiguration(merged, verified) ||
            !CodeplugPersistedRows.same(merged, verified) ||
            !CodeplugCpsMergePolicy.modeledFieldsApplied(sanitized, verified) ||
            !CodeplugCpsMergePolicy.unmodeledFieldsPreserved(baseline, verified)
        ) {
            // Throwing here rolls back every write made in this transaction.
            throw IllegalStateException("IMPORT_VERIFY_FAILED")
        }
        CpsCodeplugImportReceipt(baseline, merged)
    }
}
