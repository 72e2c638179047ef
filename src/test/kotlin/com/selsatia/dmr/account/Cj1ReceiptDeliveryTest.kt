/*
 * Runs deliverCj1ConfigurationReceipt against an in-memory receipt store with two stub lambdas: a
 * gate that returns a Boolean, and a post that returns the server's receipt. The receipt leaves
 * the store only when the server's reply matches the pending id, outcome and version. A
 * mismatching reply, or a gate that returns false, leaves it stored. The post lambda is not called
 * when the gate is false.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.identity.InMemorySignedConfigurationReceiptStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class Cj1ReceiptDeliveryTest {
    private val pending = Cj1PendingConfigurationReceipt(
        envelopeId = "0b1c2d3e-0000-4000-8000-000000000011",
        organizationId = "0b1c2d3e-0000-4000-8000-000000000012",
        deviceId = "0b1c2d3e-0000-4000-8000-000000000013",
        outcome = Cj1ConfigurationReceiptOutcome.APPLIED,
        appliedConfigVersion = "2.4.1",
        createdAtMs = 1_000L,
    )

    /**
     * Reads the receipts still pending for the fixture's organization and device.
     */
    private suspend fun stored(store: InMemorySignedConfigurationReceiptStore) =
        store.pendingForScope(pending.organizationId, pending.deviceId)

    @Test
    fun acknowledgedReceiptCompletesAndIsDeleted() = runBlocking {
        val store = InMemorySignedConfigurationReceiptStore()
        // Echoing the id, outcome and version back unchanged completes delivery and empties the
        // store.
        val result = deliverCj1ConfigurationReceipt(pending, store, { true }) { id, outcome, version ->
            Result.success(Cj1ConfigurationReceipt(id, outcome, version))
        }
        assertTrue(result.completed)
        assertEquals(emptyList<Any>(), stored(store))
    }

    @Test
    fun mismatchedOrUnpostedReceiptStaysDurable() = runBlocking {
        val store = InMemorySignedConfigurationReceiptStore()
        // The reply says REJECTED with no version while the pending receipt is APPLIED with a
        // version. Delivery stops at VALIDATE and the stored receipt, converted back, equals the
        // pending one.
        val mismatch = deliverCj1ConfigurationReceipt(pending, store, { true }) { id, _, _ ->
            Result.success(Cj1ConfigurationReceipt(id, Cj1ConfigurationReceiptOutcome.REJECTED, null))
        }
        assertEquals(Cj1ReceiptDeliveryStage.VALIDATE, mismatch.stage)
        assertEquals(listOf(pending), stored(store).map { it.toAccountPendingReceipt() })

        var posted = false
        // The store from the mismatch case is reused, so the receipt is already stored. With the
        // gate returning false, the stage is POST, durableSaved is true and posted stays false.
        val scopeChanged = deliverCj1ConfigurationReceipt(pending, store, { false }) { _, _, _ ->
            posted = true
            Result.failure(IllegalStateException())
        }
        assertEquals(Cj1ReceiptDeliveryStage.POST, scopeChanged.stage)
        assertTrue(scopeChanged.durableSaved)
        assertFalse(posted)
    }
}
