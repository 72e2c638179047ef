/*
 * Failure carrying a string code, which is also the message, plus an optional cause.
 */
package com.selsatia.dmr.cellular

internal class CellularControlTransportException(
    val code: String,
    cause: Throwable? = null,
) : IllegalStateException(code, cause)
