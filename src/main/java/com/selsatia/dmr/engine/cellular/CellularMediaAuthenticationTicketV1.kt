/*
 * Holds the identifiers, validity window and nonce of an issued ticket, plus a DER public key;
 * close() zero-fills those key bytes in place.
 */
package com.selsatia.dmr.engine.cellular

data class CellularMediaAuthenticationTicketV1(
    val sessionId: String,
    val certificateId: String,
    val networkId: String,
    val radioId: Int,
    val relayId: String,
    val issuedAtMs: Long,
    val expiresAtMs: Long,
    val nonce: String,
    val e2eAgreementSpkiDer: ByteArray,
) : AutoCloseable {
    override fun close() = e2eAgreementSpkiDer.fill(0)
}
