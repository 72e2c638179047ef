/*
 * File-private holder of a talkgroup, admin action type, target user and radio ID; bannedSubject
 * defaults to false.
 */
package com.selsatia.dmr.feature.cellular

import com.selsatia.dmr.core.model.LinkdAdminActionType

private data class PendingAdminConfirmation(
    val talkgroupId: String,
    val action: LinkdAdminActionType,
    val userId: String,
    val displayName: String,
    val linkdRadioId: Int,
    val bannedSubject: Boolean = false,
)
