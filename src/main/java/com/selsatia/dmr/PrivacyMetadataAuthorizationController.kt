/*
 * Gates privacy metadata access with a time-limited unlock. beginAuthentication issues a token and
 * moves the state to AUTHENTICATING, and completeAuthentication with that same token then either
 * locks or authorizes until the clock plus the validity. Expiry is applied only when isAuthorized
 * or expireIfNeeded runs, not by a timer. Every state-changing method is synchronized on the
 * instance, and callers observe the state through a read-only flow.
 */
package com.selsatia.dmr

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The default clock derives milliseconds from System.nanoTime, so the window ignores wall-clock
 * changes; tests can inject their own clock.
 */
class PrivacyMetadataAuthorizationController(
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val validityMs: Long = PRIVACY_METADATA_AUTHORIZATION_VALIDITY_MS
) {
    init {
        require(validityMs > 0L) { "Authorization validity must be positive." }
    }

    private val mutableState = MutableStateFlow(PrivacyMetadataAuthorizationState.LOCKED)
    val state: StateFlow<PrivacyMetadataAuthorizationState> = mutableState.asStateFlow()

    private var authorizedUntilMs: Long? = null
    private var nextRequestToken: Long = 0L
    private var pendingRequestToken: Long? = null

    @Synchronized
    fun beginAuthentication(): Long {
        // Each call supersedes any earlier pending request, so a late result for an older token is
        // rejected.
        nextRequestToken += 1L
        pendingRequestToken = nextRequestToken
        authorizedUntilMs = null
        mutableState.value = PrivacyMetadataAuthorizationState.AUTHENTICATING
        return nextRequestToken
    }

    @Synchronized
    fun completeAuthentication(
        requestToken: Long,
        authenticated: Boolean
    ): Boolean {
        // Results for a request other than the pending one are ignored.
        if (pendingRequestToken != requestToken) return false

        pendingRequestToken = null
        if (!authenticated) {
            authorizedUntilMs = null
            mutableState.value = PrivacyMetadataAuthorizationState.LOCKED
            return false
        }

        // Example: a clock of 5,000 with a validity of 60,000 stays authorized until the clock
        // reaches 65,000.
        authorizedUntilMs = clockMs() + validityMs
        mutableState.value = PrivacyMetadataAuthorizationState.AUTHORIZED
        return true
    }

    @Synchronized
    fun isAuthorized(): Boolean {
        expireIfNeeded()
        return mutableState.value == PrivacyMetadataAuthorizationState.AUTHORIZED
    }

    @Synchronized
    fun expireIfNeeded(): Boolean {
        val expiresAt = authorizedUntilMs ?: return false
        if (clockMs() < expiresAt) return false

        authorizedUntilMs = null
        mutableState.value = PrivacyMetadataAuthorizationState.LOCKED
        return true
    }

    @Synchronized
    fun revoke(): Boolean {
        val wasActive = mutableState.value != PrivacyMetadataAuthorizationState.LOCKED
        pendingRequestToken = null
        authorizedUntilMs = null
        mutableState.value = PrivacyMetadataAuthorizationState.LOCKED
        return wasActive
    }

    @Synchronized
    fun onHostStopped(): Boolean {
        // A host stop during an in-flight authentication leaves it pending, so its result can
        // still complete.
        if (mutableState.value == PrivacyMetadataAuthorizationState.AUTHENTICATING) {
            return false
        }
        return revoke()
    }
}
