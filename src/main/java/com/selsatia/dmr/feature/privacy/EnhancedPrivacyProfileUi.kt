/*
 * Immutable display row for one privacy profile; keyId may be null.
 */
package com.selsatia.dmr.feature.privacy

data class EnhancedPrivacyProfileUi(
    val id: String,
    val name: String,
    val keyId: Int?,
    val keyStored: Boolean,
    val usable: Boolean,
    val unavailableReason: String? = null,
)
