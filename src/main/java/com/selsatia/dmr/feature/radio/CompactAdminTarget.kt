/*
 * Bundles the talkgroup, admin action type and user identity that together describe one admin
 * target.
 */
package com.selsatia.dmr.feature.radio

import com.selsatia.dmr.core.model.LinkdAdminActionType

internal data class CompactAdminTarget(
    val talkgroupId: String,
    val action: LinkdAdminActionType,
    val userId: String,
    val displayName: String,
    val linkdRadioId: Int,
    val bannedSubject: Boolean
)
