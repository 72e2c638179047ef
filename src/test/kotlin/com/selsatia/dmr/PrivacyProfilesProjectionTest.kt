/*
 * Checks how the view model's privacy-profile flows project stored profiles. The sanitized flow
 * drops every encrypted key blob and wipes the source array. The enhanced flow keeps only the ARC4
 * profiles and marks as usable just the one on key id 1.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.InteropStatus
import com.selsatia.dmr.core.model.PrivacyAlgorithm
import com.selsatia.dmr.core.model.PrivacyProfile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PrivacyProfilesProjectionTest {

    /**
     * Builds a profile with no key slot and unknown interop status, so only the algorithm, key id
     * and blob differ between cases.
     */
    private fun profile(id: String, algorithm: PrivacyAlgorithm, keyId: Int?, blob: ByteArray?) = PrivacyProfile(
        id = id,
        name = id,
        algorithm = algorithm,
        keyId = keyId,
        keySlot = null,
        encryptedKeyBlob = blob,
        interopStatus = InteropStatus.UNKNOWN,
    )

    @Test
    fun keyMaterialNeverLeavesTheProjectionAndOnlyArc4KeyOneIsUsable() = runBlocking {
        val blob = byteArrayOf(1, 2, 3)
        val source = listOf(
            profile("arc4", PrivacyAlgorithm.ARC4_40, 1, blob),
            profile("arc4-key2", PrivacyAlgorithm.ARC4_40, 2, byteArrayOf(9)),
            profile("basic", PrivacyAlgorithm.BASIC_PRIVACY, 1, null),
        )
        val projection = AppViewModelProjectionFlow(flowOf(source))

        val sanitized = AppViewModelSanitizedFlow(projection).first()
        val enhanced = AppViewModelEnhancedFlow(projection).first()

        assertTrue(sanitized.all { it.encryptedKeyBlob == null })
        // The source blob is zeroed in place after projection, not just left out of the output.
        // This assertion checks the caller's own array.
        assertArrayEquals(byteArrayOf(0, 0, 0), blob)
        // The basic-privacy profile is missing from the enhanced list, so that list holds only
        // ARC4 profiles, in source order.
        assertEquals(listOf("arc4", "arc4-key2"), enhanced.map { it.id })
        assertTrue(enhanced[0].usable)
        assertNull(enhanced[0].unavailableReason)
        // This profile has the same algorithm but key id 2, so usability here turns on the key id
        // alone.
        assertFalse(enhanced[1].usable)
    }
}
