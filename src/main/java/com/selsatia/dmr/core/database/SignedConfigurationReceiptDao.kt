/*
 * Keeps pending receipts for signed configuration envelopes, lists those of one organization and
 * device oldest first, and removes a receipt only when every stored column still matches.
 * saveExact runs the ignoring insert and a read-back in one transaction, so saving the same
 * envelope twice passes only when both receipts are equal.
 */
package com.selsatia.dmr.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface SignedConfigurationReceiptDao {
    /**
     * On a conflicting row nothing is written and the returned row id is -1, which saveExact
     * tests.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(receipt: PendingSignedConfigurationReceiptEntity): Long

    @Query("SELECT * FROM pending_signed_configuration_receipts WHERE envelopeId = :envelopeId")
    suspend fun byEnvelopeId(envelopeId: String): PendingSignedConfigurationReceiptEntity?

    @Query(
        "SELECT * FROM pending_signed_configuration_receipts " +
            "WHERE organizationId = :organizationId AND deviceId = :deviceId " +
            "ORDER BY createdAtMs ASC, envelopeId ASC"
    )
    /**
     * Receipts with equal createdAtMs are ordered by envelopeId, so the list order is stable.
     */
    suspend fun pendingForScope(
        organizationId: String,
        deviceId: String
    ): List<PendingSignedConfigurationReceiptEntity>

    /**
     * SQL equality never matches NULL, so the IS NULL branch is needed for a null
     * appliedConfigVersion; the returned count is 0 if the stored row differs.
     */
    @Query(
        "DELETE FROM pending_signed_configuration_receipts " +
            "WHERE envelopeId = :envelopeId AND organizationId = :organizationId " +
            "AND deviceId = :deviceId AND outcome = :outcome AND createdAtMs = :createdAtMs " +
            "AND ((appliedConfigVersion IS NULL AND :appliedConfigVersion IS NULL) OR appliedConfigVersion = :appliedConfigVersion)"
    )
    suspend fun deleteExact(
        envelopeId: String,
        organizationId: String,
        deviceId: String,
        outcome: String,
        appliedConfigVersion: String?,
        createdAtMs: Long
    ): Int

    // An ignored insert is only accepted when the stored receipt is identical.
    @Transaction
    suspend fun saveExact(receipt: PendingSignedConfigurationReceiptEntity) {
        val inserted = insert(receipt) != -1L
        if (!inserted && byEnvelopeId(receipt.envelopeId) != receipt) {
            error("SIGNED_CONFIG_RECEIPT_CONFLICT")
        }
    }
}
