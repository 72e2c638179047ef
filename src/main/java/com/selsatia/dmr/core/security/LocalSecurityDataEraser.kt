package com.selsatia.dmr.core.security

/**
 * verifyErased checks that eraseAll left no local security data behind.
 */
interface LocalSecurityDataEraser {
    /**
     * Erases all local security data.
     */
    fun eraseAll()

    /**
     * Throws if any local security data remains.
     */
    fun verifyErased()
}
