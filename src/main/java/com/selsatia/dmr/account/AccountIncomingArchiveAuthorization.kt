/*
 * Archive policy that is off by default, with zero duration and PCM-byte caps.
 */
package com.selsatia.dmr.account

data class AccountIncomingArchiveAuthorization(
    val enabled: Boolean = false,
    val maximumDurationMillis: Long = 0,
    val maximumPcmBytes: Int = 0,
)
