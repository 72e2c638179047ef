/*
 * Holds a user's display name and radio ids, and construction fails with an
 * IllegalArgumentException when an id is out of range.
 */
package com.selsatia.dmr.core.model

data class LinkdRadioIdentity(
    val userId: String,
    val displayName: String,
    val linkdRadioId: Int,
    val rfDmrId: Int?
) {
    init {
        require(linkdRadioId in LINKD_RADIO_ID_RANGE) { "LINKD_RADIO_ID_INVALID" }
        // A null rfDmrId skips this check, so only the linkd id is always required.
        rfDmrId?.let { require(it in RF_DMR_ID_RANGE) { "RF_DMR_ID_INVALID" } }
    }

    companion object {
        val LINKD_RADIO_ID_RANGE: IntRange = 100_000_001..999_999_999
        val RF_DMR_ID_RANGE: IntRange = 1..16_777_215
    }
}
