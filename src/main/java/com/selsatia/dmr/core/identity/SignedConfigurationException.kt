/*
 * Security exception whose message and code both carry the failure code.
 */
package com.selsatia.dmr.core.identity

class SignedConfigurationException(
    val code: String,
    cause: Throwable? = null,
) : SecurityException(code, cause)
