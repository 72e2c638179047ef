package com.selsatia.dmr.core.identity

/**
 * Private at top level, so only code in this file can create or read it.
 */
private data class ValidityTimes(
    val expiresAtMs: Long
)
