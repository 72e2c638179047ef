package com.selsatia.dmr.core.security

/**
 * Carries the fixed message LOCAL_AT_REST_ENVELOPE_INVALID, optionally wrapping a cause.
 */
class LocalAtRestEnvelopeInvalidException(cause: Throwable? = null) :
    IllegalArgumentException("LOCAL_AT_REST_ENVELOPE_INVALID", cause)
