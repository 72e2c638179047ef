/*
 * Exception whose message is its failure code, optionally wrapping a cause.
 */
package com.selsatia.dmr.account

internal class AccountCellularOperationException(
    val code: String,
    cause: Throwable? = null,
) : IllegalStateException(code, cause)
