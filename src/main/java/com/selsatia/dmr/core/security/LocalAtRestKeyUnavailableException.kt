package com.selsatia.dmr.core.security

/**
 * Carries the fixed message LOCAL_AT_REST_KEY_UNAVAILABLE and has no cause.
 */
class LocalAtRestKeyUnavailableException : IllegalStateException("LOCAL_AT_REST_KEY_UNAVAILABLE")
