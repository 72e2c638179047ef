/*
 * Checks the factory functions of PrivacyCapabilityEvidenceUi. Verified evidence is marked
 * verified yet doesn't allow production encrypted transmit. Reverification keeps the recorded
 * targets but drops the verified flag. Malformed codes, blank values and empty target lists throw
 * IllegalArgumentException.
 */
package com.selsatia.dmr.feature.privacy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PrivacyCapabilityEvidenceUiTest {
    @Test
    fun verifiedEvidenceNeverAllowsProductionTransmit() {
        val verified = PrivacyCapabilityEvidenceUi.verifiedCapability("rec-1", listOf("CJ_1UV"))
        assertTrue(verified.capabilityVerified)
        assertFalse(verified.productionEncryptedTransmitAllowed)
    }

    @Test
    fun reverificationKeepsTargetsButIsNotVerified() {
        val evidence = PrivacyCapabilityEvidenceUi.requiresReverification("FIRMWARE_CHANGED", "rec-1", listOf("CJ_1UV"))
        assertEquals(listOf("CJ_1UV"), evidence.verifiedTargets)
        assertFalse(evidence.capabilityVerified)
    }

    @Test
    fun invalidEvidenceIsRejected() {
        // Rejected in turn: a code with a space and lowercase letters, a blank second argument,
        // and verified evidence with no targets.
        assertThrows(IllegalArgumentException::class.java) { PrivacyCapabilityEvidenceUi.blocked("bad code") }
        assertThrows(IllegalArgumentException::class.java) { PrivacyCapabilityEvidenceUi.blocked("BLOCKED", " ") }
        assertThrows(IllegalArgumentException::class.java) { PrivacyCapabilityEvidenceUi.verifiedCapability("rec-1", emptyList()) }
    }
}
