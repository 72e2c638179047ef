/*
 * Checks the fence that decides whether the CJ-1 RF primary or an add-on transport (cellular,
 * mesh) may hold PTT. One test shows an add-on refused while the primary holds a lease. Another
 * shows a granted add-on preempted through its registered revoker. A third shows a denial latched
 * once a revoker fails to confirm teardown. Each test builds its own fence, so no state carries
 * between them.
 */
package com.selsatia.dmr.ptt

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TransportPttOwnershipFenceTest {

    @Test
    fun addOnIsRefusedWhileCj1RfHoldsPtt() = runBlocking {
        val fence = TransportPttOwnershipFence()
        // The cast throws ClassCastException if the fence denies, which fails the test before any
        // assertion runs.
        val primary = fence.acquirePrimary() as TransportPttAcquireResult.Granted

        assertEquals(
            TransportPttAcquireResult.Denied("PTT_FENCE_CJ1_RF_PRIMARY_ACTIVE"),
            fence.acquireAddOn(TransportPttOwner.CELLULAR_ADD_ON),
        )
        // release returns true for the current lease, and after it the add-on request that was
        // just denied is granted, so that denial came only from the held primary.
        assertTrue(fence.release(primary.lease))
        assertTrue(fence.acquireAddOn(TransportPttOwner.CELLULAR_ADD_ON) is TransportPttAcquireResult.Granted)
    }

    @Test
    fun cj1RfPreemptsTheAddOnOnceItsTeardownIsConfirmed() = runBlocking {
        val fence = TransportPttOwnershipFence()
        val revoked = mutableListOf<TransportPttOwner>()
        // The revoker records the owner named on the preemption ticket and confirms teardown by
        // returning true.
        fence.registerAddOnRevoker(TransportPttOwner.CELLULAR_ADD_ON, object : TransportPttAddOnRevoker {
            override suspend fun revokeForPrimary(ticket: TransportPttPreemptionTicket): Boolean {
                revoked += ticket.owner
                return true
            }
        })
        val addOn = fence.acquireAddOn(TransportPttOwner.CELLULAR_ADD_ON) as TransportPttAcquireResult.Granted

        val primary = fence.acquirePrimary()

        assertTrue(primary is TransportPttAcquireResult.Granted)
        assertEquals(listOf(TransportPttOwner.CELLULAR_ADD_ON), revoked)
        // After preemption the add-on's old lease no longer counts as current.
        assertFalse(fence.isCurrent(addOn.lease))
        assertEquals(TransportPttOwner.CJ1_RF_PRIMARY, fence.state.value.owner)
    }

    @Test
    fun unconfirmedAddOnTeardownLatchesASafetyFault() = runBlocking {
        val fence = TransportPttOwnershipFence()
        fence.registerAddOnRevoker(TransportPttOwner.MESH_ADD_ON, object : TransportPttAddOnRevoker {
            override suspend fun revokeForPrimary(ticket: TransportPttPreemptionTicket): Boolean = false
        })
        fence.acquireAddOn(TransportPttOwner.MESH_ADD_ON)

        // The same code answers a later primary request and a different add-on, so the fault is
        // not tied to the owner that caused it.
        val fault = TransportPttAcquireResult.Denied("PTT_FENCE_ADD_ON_TEARDOWN_UNCONFIRMED")
        assertEquals(fault, fence.acquirePrimary())
        assertEquals(fault, fence.acquireAddOn(TransportPttOwner.CELLULAR_ADD_ON))
    }
}
