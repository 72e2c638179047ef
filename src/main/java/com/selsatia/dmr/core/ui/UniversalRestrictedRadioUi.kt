/*
 * Pairs a radio's identity with role and restriction labels, a membership-restore flag and its
 * allowed admin actions.
 */
package com.selsatia.dmr.core.ui

import com.selsatia.dmr.core.model.LinkdAdminActionType

data class UniversalRestrictedRadioUi(
    val identity: UniversalRadioIdentityUi,
    val roleLabel: String,
    val restrictionLabel: String,
    val membershipRestore: Boolean,
    val allowedAdminActions: List<LinkdAdminActionType>,
)
