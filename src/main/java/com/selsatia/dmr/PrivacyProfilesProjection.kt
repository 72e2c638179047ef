/*
 * Pairs sanitized privacy profiles with enhanced profile metadata; both default to empty lists.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.PrivacyProfile

internal data class PrivacyProfilesProjection(
    val sanitizedProfiles: List<PrivacyProfile> = emptyList(),
    val enhancedProfiles: List<EnhancedPrivacyProfileMetadata> = emptyList(),
)
