/*
 * Fixed reason codes that the cellular authorization gate attaches to its allow and deny
 * decisions. Each value starts with ACCOUNT_CELLULAR.
 */
package com.selsatia.dmr.di

object AccountCellularAuthorizationCodes {
    const val AUTHORIZATION_CONTEXT_CHANGED = "ACCOUNT_CELLULAR_AUTHORIZATION_CONTEXT_CHANGED"
    const val EXACT_AUTHORIZATION_CURRENT = "ACCOUNT_CELLULAR_EXACT_AUTHORIZATION_CURRENT"
    const val CURRENT_MEMBERSHIP_REQUIRED = "ACCOUNT_CELLULAR_CURRENT_MEMBERSHIP_REQUIRED"
    const val LIVE_GRANT_REQUIRED = "ACCOUNT_CELLULAR_LIVE_GRANT_REQUIRED"
    const val SESSION_EXPIRED = "ACCOUNT_CELLULAR_SESSION_EXPIRED"
}
