/*
 * Keeps pending signed-configuration receipts in memory, keyed by envelopeId and guarded by one
 * lock. Saving is idempotent, lookup is per organization and device, and deletion only removes an
 * entry equal to the stored one.
 */
package com.selsatia.dmr.core.identity

import java.util.LinkedHashMap

class InMemorySignedConfigurationReceiptStore : SignedConfigurationReceiptStore {
    private val lock = Any()
    private val receipts =
        LinkedHashMap<String, PendingSignedConfigurationReceipt>()

    override suspend fun save(
        receipt: PendingSignedConfigurationReceipt,
    ): Unit = synchronized(lock) {
        val existing = receipts[receipt.envelopeId]
        // Saving an equal receipt again does nothing. A different receipt with the same envelopeId
        // throws IllegalStateException with SIGNED_CONFIG_RECEIPT_CONFLICT.
        check(existing == null || existing == receipt) {
            "SIGNED_CONFIG_RECEIPT_CONFLICT"
        }
        receipts.putIfAbsent(receipt.envelopeId, receipt)
    }

    override suspend fun pendingForScope(
        organizationId: String,
        deviceId: String,
    ): List<PendingSignedConfigurationReceipt> {
        // The IDs are validated before the lock is taken, so bad input fails without touching the
        // store.
        organizationId.requireCanonicalUuid("SIGNED_CONFIG_RECEIPT_ORGANIZATION_ID_INVALID")
        deviceId.requireCanonicalUuid("SIGNED_CONFIG_RECEIPT_DEVICE_ID_INVALID")
        return synchronized(lock) {
            receipts.values
                .filter {
                    it.organizationId == organizationId &&
                        it.deviceId == deviceId
                }
                .sortedWith(
                    compareBy(
                        PendingSignedConfigurationReceipt::createdAtMs,
                        PendingSignedConfigurationReceipt::envelopeId,
                    ),
                )
        }
    }

    override suspend fun deleteExact(
        receipt: PendingSignedConfigurationReceipt,
    ): Boolean = synchronized(lock) {
        // A stale or different copy returns false and leaves the stored receipt in place.
        if (receipts[receipt.envelopeId] != receipt) return@synchronized false
        receipts.remove(receipt.envelopeId)
        true
    }
}
