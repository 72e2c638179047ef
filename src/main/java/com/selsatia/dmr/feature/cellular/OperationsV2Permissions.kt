/*
 * Two flags gating assignment and management of one's own check-ins.
 */
package com.selsatia.dmr.feature.cellular

data class OperationsV2Permissions(
    val canAssign: Boolean,
    val canManageOwnCheckIns: Boolean,
)
