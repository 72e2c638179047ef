package com.selsatia.dmr.core.identity

/**
 * Receipts of applied signed configurations waiting to be posted, per organization and device.
 */
interface SignedConfigurationReceiptStore {
    suspend fun save(receipt: PendingSignedConfigurationReceipt)

    suspend fun pendingForScope(organizationId: String, deviceId: String): List<PendingSignedConfigurationReceipt>

    /** Deletes the receipt only if the stored one equals it in every field. */
    suspend fun deleteExact(receipt: PendingSignedConfigurationReceipt): Boolean
}
