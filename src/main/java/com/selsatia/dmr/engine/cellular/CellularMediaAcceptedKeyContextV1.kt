/*
 * Pairs a media call context with the accepted key's id, epoch and expiry.
 */
package com.selsatia.dmr.engine.cellular

class CellularMediaAcceptedKeyContextV1(
    val context: CellularMediaCallContextV1,
    val keyId: String,
    val keyEpoch: Int,
    val keyExpiresAtMs: Long
)
