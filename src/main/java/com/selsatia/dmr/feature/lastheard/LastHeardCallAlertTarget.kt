/*
 * Immutable value pairing a user's identity and self-set RF DMR profile ID with a linked radio ID
 * and a device badge plus its verified flag.
 */
package com.selsatia.dmr.feature.lastheard

import com.selsatia.dmr.core.model.LinkdDeviceBadge

data class LastHeardCallAlertTarget(
    val rfDmrProfileId: Int,
    val userId: String,
    val displayName: String,
    val linkdRadioId: Int,
    val deviceBadge: LinkdDeviceBadge,
    val deviceBadgeVerified: Boolean,
)
