/*
 * Display data for one radio user; rfDmrId may be null, and deviceBadgeVerified defaults to false.
 */
package com.selsatia.dmr.core.ui

import com.selsatia.dmr.core.model.LinkdDeviceBadge

data class UniversalRadioIdentityUi(
    val userId: String,
    val displayName: String,
    val linkdRadioId: Int,
    val rfDmrId: Int?,
    val deviceBadge: LinkdDeviceBadge,
    val deviceBadgeVerified: Boolean = false,
)
