/*
 * Four phases of admin-action recovery; declaration order fixes their ordinals.
 */
package com.selsatia.dmr.core.ui

enum class UniversalAdminRecoveryPhase {
    RECONCILING,
    RETRY_REQUIRED,
    CHECK_LATER,
    UNREADABLE,
}
