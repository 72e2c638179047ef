/*
 * Carries two independent visibility flags, one for account and one for business.
 */
package com.selsatia.dmr

data class AccountNavigationAvailability(
    val accountVisible: Boolean,
    val businessVisible: Boolean,
)
