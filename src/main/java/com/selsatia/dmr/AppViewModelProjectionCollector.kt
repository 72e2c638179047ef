/*
 * Splits each upstream list of PrivacyProfile into copies with encryptedKeyBlob cleared and a list
 * of enhanced metadata, then emits both together as one PrivacyProfilesProjection.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.PrivacyProfile
import kotlinx.coroutines.flow.FlowCollector

internal class AppViewModelProjectionCollector(
    private val collector: FlowCollector<PrivacyProfilesProjection>,
) : FlowCollector<List<PrivacyProfile>> {
    override suspend fun emit(value: List<PrivacyProfile>) {
        val sanitized = ArrayList<PrivacyProfile>(value.size)
        val enhanced = ArrayList<EnhancedPrivacyProfileMetadata>(value.size)
        value.forEach { profile ->
            val keyBlob = profile.encryptedKeyBlob
            // A null or zero-length blob counts as not ready.
            val isReady = keyBlob?.isNotEmpty() == true
            // Key material never leaves this projection; the source blob is wiped afterwards.
            try {
                sanitized.add(profile.copy(encryptedKeyBlob = null))
                // A null result is dropped, so three profiles can yield three sanitized entries
                // but only two enhanced ones.
                profile.projectEnhancedPrivacyProfileMetadata(isReady)
                    ?.let(enhanced::add)
            } finally {
                // This runs even when copy or projection throws.
                keyBlob?.fill(0)
            }
        }
        collector.emit(PrivacyProfilesProjection(sanitized, enhanced))
    }
}
