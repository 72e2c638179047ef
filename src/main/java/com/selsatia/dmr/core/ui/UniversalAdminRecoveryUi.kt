/*
 * Recovery status for an admin action, where the group, action and target labels may each be null.
 */
package com.selsatia.dmr.core.ui

data class UniversalAdminRecoveryUi(
    val phase: UniversalAdminRecoveryPhase,
    val groupLabel: String?,
    val actionLabel: String?,
    val targetLabel: String?,
    val message: String,
    val retryAvailable: Boolean,
)
