/*
 * Holds the session hello fields. Each byte-array argument is copied into a field the hello owns,
 * so callers can wipe their own arrays independently. clearCopies zero-fills only those owned
 * copies, leaving the hello's byte fields as zeros of the same lengths.
 */
package com.selsatia.dmr.engine.mesh

class MeshSessionHello internal constructor(
    val protocolVersion: Int,
    val networkId: String,
    val nodeId: String,
    val radioId: Int,
    val nodeRole: MeshNodeRole,
    val credentialFingerprint: String,
    val expiresAtMs: Long,
    nonce: ByteArray,
    ephemeralPublicKeySpkiDer: ByteArray,
    devicePublicKeySpkiDer: ByteArray,
    canonicalSignedCertificate: ByteArray,
    signatureDer: ByteArray,
) {
    val nonce = nonce.copyOf()
    val ephemeralPublicKeySpkiDer = ephemeralPublicKeySpkiDer.copyOf()
    val devicePublicKeySpkiDer = devicePublicKeySpkiDer.copyOf()
    val canonicalSignedCertificate = canonicalSignedCertificate.copyOf()
    val signatureDer = signatureDer.copyOf()

    internal fun clearCopies() {
        nonce.fill(0)
        ephemeralPublicKeySpkiDer.fill(0)
        devicePublicKeySpkiDer.fill(0)
        canonicalSignedCertificate.fill(0)
        signatureDer.fill(0)
    }
}
