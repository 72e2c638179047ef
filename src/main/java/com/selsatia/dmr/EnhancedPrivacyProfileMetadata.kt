/*
 * Projects an ARC4_40 privacy profile into Enhanced Privacy metadata, combining the caller's
 * key-ready flag with a Key ID check; other algorithms yield null.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.PrivacyAlgorithm
import com.selsatia.dmr.core.model.PrivacyProfile

internal data class EnhancedPrivacyProfileMetadata(
    val id: String,
    val name: String,
    val keyId: Int?,
    val keyStored: Boolean,
    val usable: Boolean,
    val unavailableReason: String?,
)

/** Only ARC4-40 profiles are Enhanced Privacy keys; the field-verified store uses Key ID 1 only. */
internal fun PrivacyProfile.projectEnhancedPrivacyProfileMetadata(keyReady: Boolean): EnhancedPrivacyProfileMetadata? {
    if (algorithm != PrivacyAlgorithm.ARC4_40) return null
    val unavailableReason = when {
        // A null or non-1 Key ID sets the reason.
        keyId != 1 -> "This field-verified ARC4 store supports Key ID 1 only."
        else -> null
    }
    /**
     * Usable needs a stored key and no reason: keyReady true with Key ID 2 gives usable false.
     */
    return EnhancedPrivacyProfileMetadata(
        id = id,
        name = name,
        keyId = keyId,
        keyStored = keyReady,
        usable = keyReady && unavailableReason == null,
        unavailableReason = unavailableReason,
    )
}
