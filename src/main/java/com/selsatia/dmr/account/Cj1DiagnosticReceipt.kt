/*
 * Immutable record of an accepted diagnostic submission: its identifier and acceptance time.
 */
package com.selsatia.dmr.account

import java.time.Instant

data class Cj1DiagnosticReceipt(
    val id: String,
    val acceptedAt: Instant,
)
