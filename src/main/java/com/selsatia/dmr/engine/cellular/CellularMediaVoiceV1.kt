/*
 * Carries one encrypted voice frame in wire form with its call context, timing, hop limit, key id
 * and profile. Closing zeroes the salt, payload and tag arrays in place.
 */
package com.selsatia.dmr.engine.cellular

data class CellularMediaVoiceV1(
    val context: CellularMediaCallContextV1,
    val sequence: Long,
    val timestampMs: Long,
    val expiresAtMs: Long,
    val hopLimit: Int,
    val keyId: String,
    val profile: NarrowbandOpusProfile,
    val callSalt: ByteArray,
    val encryptedPayload: ByteArray,
    val authenticationTag: ByteArray,
) : AutoCloseable {
    override fun close() {
        callSalt.fill(0)
        encryptedPayload.fill(0)
        authenticationTag.fill(0)
    }
}
