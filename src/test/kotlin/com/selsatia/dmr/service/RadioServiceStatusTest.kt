/*
 * Checks the generation receipts of RadioServiceStatus. A PTT request runs only under the current
 * running generation and only while no start fence is open. CPS programming leases and service
 * runs must never overlap.
 */
package com.selsatia.dmr.service

import com.selsatia.dmr.engine.api.PttGrant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RadioServiceStatusTest {

    @Test
    fun pttStartsOnlyUnderTheCurrentGenerationAndNoOpenFence() = runBlocking {
        val status = RadioServiceStatus()
        val receipt = status.serviceStarted()
        var requests = 0
        // Counts how often the request lambda actually runs, to show that denials happen before it
        // is called.
        val request = suspend {
            requests += 1
            Result.success<PttGrant>(PttGrant.Granted)
        }

        assertEquals(PttGrant.Granted, requestPttIfServiceGenerationAccepted(status, receipt, request).getOrThrow())

        // While this fence is open the request is denied without running; closing the fence allows
        // PTT again.
        val fence = status.acquirePttStartFenceOrNull(receipt)!!
        assertTrue(requestPttIfServiceGenerationAccepted(status, receipt, request).getOrThrow() is PttGrant.Denied)
        fence.close()
        assertEquals(PttGrant.Granted, requestPttIfServiceGenerationAccepted(status, receipt, request).getOrThrow())

        status.serviceStopping(receipt)
        // After serviceStopping both the old receipt and a null receipt are denied, so only the
        // two granted calls ran the request.
        assertTrue(requestPttIfServiceGenerationAccepted(status, receipt, request).getOrThrow() is PttGrant.Denied)
        assertTrue(requestPttIfServiceGenerationAccepted(status, null, request).getOrThrow() is PttGrant.Denied)
        assertEquals(2, requests)
    }

    @Test
    fun cpsProgrammingAndTheServiceNeverOverlap() {
        val status = RadioServiceStatus()
        val receipt = status.serviceStarted()
        assertNull(status.acquireCpsProgrammingLeaseOrNull())

        status.serviceStopping(receipt)
        // The stopping run still owns the radio until its close is confirmed.
        assertNull(status.acquireCpsProgrammingLeaseOrNull())
        status.serviceStopped(receipt)

        // The CPS lease becomes available only after serviceStopped.
        val lease = status.acquireCpsProgrammingLeaseOrNull()
        assertNotNull(lease)
        // While the lease is held, serviceStarted returns 0 instead of a new generation.
        assertEquals(0L, status.serviceStarted())
        lease!!.close()
        // Once the lease is closed, a new start gets a generation above the first receipt.
        assertTrue(status.serviceStarted() > receipt)
    }
}
