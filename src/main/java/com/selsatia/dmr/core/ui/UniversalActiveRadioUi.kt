/*
 * Immutable record for one active radio: its identity, display labels, talking and call-alert
 * flags, and permitted admin actions.
 */
package com.selsatia.dmr.core.ui

import com.selsatia.dmr.core.model.LinkdAdminActionType

data class UniversalActiveRadioUi(
    val identity: UniversalRadioIdentityUi,
    val roleLabel: String,
    val presenceLabel: String,
    val talking: Boolean,
    val canSendCallAlert: Boolean,
    val allowedAdminActions: List<LinkdAdminActionType>,
)
