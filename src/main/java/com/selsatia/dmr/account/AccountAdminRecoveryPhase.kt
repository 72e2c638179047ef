/*
 * Lists the phases an AccountAdminRecoveryState can report.
 */
package com.selsatia.dmr.account

enum class AccountAdminRecoveryPhase {
    RECONCILING,
    RETRY_REQUIRED,
    CHECK_LATER,
    UNREADABLE,
}
