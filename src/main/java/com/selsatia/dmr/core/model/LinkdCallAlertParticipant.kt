/*
 * Describes a call-alert participant; badge verification defaults to false.
 */
package com.selsatia.dmr.core.model

data class LinkdCallAlertParticipant(
    val userId: String,
    val displayName: String,
    val linkdRadioId: Int,
    val deviceBadge: LinkdDeviceBadge,
    val deviceBadgeVerified: Boolean = false,
) {
    init {
        // Out-of-range radio IDs make construction throw IllegalArgumentException.
        require(linkdRadioId in LinkdRadioIdentity.LINKD_RADIO_ID_RANGE) { "LINKD_RADIO_ID_INVALID" }
    }
}
