/*
 * Protocol failure whose code is also the exception message.
 */
package com.selsatia.dmr.account

class AccountProtocolException(
    val code: String,
    cause: Throwable? = null,
) : IllegalArgumentException(code, cause)
