/*
 * Deprecated alias, so references by this name resolve to EnhancedPrivacyForegroundLease.
 */
package com.selsatia.dmr

@Deprecated("Use EnhancedPrivacyForegroundLease.")
internal typealias OwnerTestArc4ForegroundLease = EnhancedPrivacyForegroundLease
