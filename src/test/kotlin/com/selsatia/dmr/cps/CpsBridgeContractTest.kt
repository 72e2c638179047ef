/*
 * Pins two rules of the CPS bridge: which calling UIDs CpsBridgeCallerPolicy admits, and how
 * CpsBridgeContract maps path segments to a route.
 */
package com.selsatia.dmr.cps

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CpsBridgeContractTest {
    @Test
    fun onlyRootShellAndTheAppItselfMayCall() {
        // UIDs 0 and 2000 pass whatever the app's own UID is. The app's own UID passes, and the
        // UID one above it is refused.
        assertTrue(CpsBridgeCallerPolicy.isAllowedUid(callingUid = 0, ownUid = 10_123))
        assertTrue(CpsBridgeCallerPolicy.isAllowedUid(callingUid = 2000, ownUid = 10_123))
        assertTrue(CpsBridgeCallerPolicy.isAllowedUid(callingUid = 10_123, ownUid = 10_123))
        assertFalse(CpsBridgeCallerPolicy.isAllowedUid(callingUid = 10_124, ownUid = 10_123))
    }

    @Test
    fun routesOnlyWholePaths() {
        // Only the exact two-segment path matches. An extra segment or a segment containing ..
        // falls through to Unsupported.
        assertEquals(CpsBridgeRoute.Codeplug, CpsBridgeContract.route(listOf("v1", "codeplug")))
        assertEquals(CpsBridgeRoute.Unsupported, CpsBridgeContract.route(listOf("v1", "codeplug", "x")))
        assertEquals(CpsBridgeRoute.Unsupported, CpsBridgeContract.route(listOf("v1", "import", "../etc")))
    }
}
