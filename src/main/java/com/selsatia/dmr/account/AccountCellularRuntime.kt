/*
 * Holds shared helpers for capped retry delays and for failed Results carrying an operation code.
 */
package com.selsatia.dmr.account

import java.time.Duration

private const val ACCOUNT_CELLULAR_TALKER_EXPIRY_RECHECK_MILLIS = 1_000L

/**
 * Rounds up to whole milliseconds, capped at 1000: zero or negative gives 1, 2.3 ms gives 3, 5 s
 * gives 1000, and a toMillis overflow also gives 1000.
 */
internal fun ceilingDelayMillis(remaining: Duration): Long {
    if (remaining.isNegative || remaining.isZero) return 1L
    val millis = try {
        remaining.toMillis()
    } catch (_: ArithmeticException) {
        return ACCOUNT_CELLULAR_TALKER_EXPIRY_RECHECK_MILLIS
    }
    if (millis >= ACCOUNT_CELLULAR_TALKER_EXPIRY_RECHECK_MILLIS) {
        return ACCOUNT_CELLULAR_TALKER_EXPIRY_RECHECK_MILLIS
    }
    val hasSubMillisecond = !remaining.minusMillis(millis).isZero
    return (if (hasSubMillisecond) millis + 1L else millis).coerceAtLeast(1L)
}

internal fun <T> failure(code: String): Result<T> =
    Result.failure(AccountCellularOperationException(code))
