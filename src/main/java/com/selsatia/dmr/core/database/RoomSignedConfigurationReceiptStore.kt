/*
 * Stores pending signed-configuration receipts in Room by passing each
 * SignedConfigurationReceiptStore call to the receipt DAO. Receipts are turned into entities on
 * the way in and back into models on the way out.
 */
package com.selsatia.dmr.core.database

import com.selsatia.dmr.core.identity.PendingSignedConfigurationReceipt
import com.selsatia.dmr.core.identity.SignedConfigurationReceiptStore

class RoomSignedConfigurationReceiptStore(
    private val database: LinkdDatabase,
) : SignedConfigurationReceiptStore {
    override suspend fun save(receipt: PendingSignedConfigurationReceipt) {
        database.signedConfigurationReceiptDao().saveExact(receipt.toEntity())
    }

    override suspend fun pendingForScope(
        organizationId: String,
        deviceId: String,
    ): List<PendingSignedConfigurationReceipt> =
        database.signedConfigurationReceiptDao().pendingForScope(organizationId, deviceId).map(
            PendingSignedConfigurationReceiptEntity::toModel,
        )

    /**
     * The delete matches on all six fields, so a stored receipt that differs in any of them stays
     * stored. The result is true only when exactly one row was removed; zero matches, or several,
     * give false.
     */
    override suspend fun deleteExact(receipt: PendingSignedConfigurationReceipt): Boolean =
        database.signedConfigurationReceiptDao().deleteExact(
            envelopeId = receipt.envelopeId,
            organizationId = receipt.organizationId,
            deviceId = receipt.deviceId,
            outcome = receipt.outcome.name,
            appliedConfigVersion = receipt.appliedConfigVersion,
            createdAtMs = receipt.createdAtMs,
        ) == 1
}
