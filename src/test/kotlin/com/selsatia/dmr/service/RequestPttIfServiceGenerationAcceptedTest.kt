/*
 * Checks that requestPttIfServiceGenerationAccepted runs the PTT request only for the receipt of
 * the running service.
 */
package com.selsatia.dmr.service

import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RequestPttIfServiceGenerationAcceptedTest {

    @Test
    fun requestRunsOnlyForTheRunningServiceGeneration() = runBlocking {
        val status = RadioServiceStatus()
        var requested = false
        val request: suspend () -> Result<PttGrant> = { requested = true; Result.success(PttGrant.Granted) }

        // With no receipt the answer is a NOT_CONNECTED denial, and the request never runs.
        val noService = requestPttIfServiceGenerationAccepted(status, null, request).getOrThrow()
        assertFalse(requested)
        assertEquals(PttDenyReason.NOT_CONNECTED, (noService as PttGrant.Denied).reason)

        val receipt = status.serviceStarted()
        // A receipt one past the current generation counts as stale and is denied without running
        // the request.
        val stale = requestPttIfServiceGenerationAccepted(status, receipt + 1, request).getOrThrow()
        assertFalse(requested)
        assertTrue(stale is PttGrant.Denied)

        // Only the matching receipt runs the request and passes its Granted result through.
        val granted = requestPttIfServiceGenerationAccepted(status, receipt, request).getOrThrow()
        assertTrue(requested)
        assertEquals(PttGrant.Granted, granted)
    }
}
