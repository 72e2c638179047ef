/*
 * Carries one recipient's wrapped call key with the sender identity, recipient route and signature
 * material; closing it zeroes all six byte arrays in place.
 */
package com.selsatia.dmr.engine.cellular

data class CellularMediaKeyEnvelopeV1(
    val context: CellularMediaCallContextV1,
    val senderAuthenticationContextId: String,
    val senderCertificateId: String,
    val senderDeviceIdentitySpkiDer: ByteArray,
    val senderDeviceIdentityFingerprintSha256: String,
    val recipientSessionId: String,
    val recipientRadioId: Int,
    val recipientRouteEpoch: Long,
    val keyId: String,
    val keyEpoch: Int,
    val expiresAtMs: Long,
    val senderEphemeralSpkiDer: ByteArray,
    val wrapNonce: ByteArray,
    val wrappedCallKey: ByteArray,
    val authenticationTag: ByteArray,
    val contextSignatureDer: ByteArray,
) : AutoCloseable {
    /**
     * The data class holds array references, so copy() shares them and closing either instance
     * wipes both; String and number fields stay unchanged.
     */
    override fun close() {
        senderDeviceIdentitySpkiDer.fill(0)
        senderEphemeralSpkiDer.fill(0)
        wrapNonce.fill(0)
        wrappedCallKey.fill(0)
        authenticationTag.fill(0)
        contextSignatureDer.fill(0)
    }
}
