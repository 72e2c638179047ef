package com.selsatia.dmr

/**
 * Holds only a key id and stored flag, no key material.
 */
internal data class EnhancedPrivacyProfileMetadata(
    val id: String,
    val name: String,
    val keyId: Int?,
    val keyStored: Boolean,
    val usable: Boolean,
    val unavailableReason: String?,
)
