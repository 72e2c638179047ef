/*
 * Carries a signed discovery beacon's fields, keeping a private copy of the signature bytes.
 */
package com.selsatia.dmr.engine.mesh

class SignedMeshDiscoveryBeacon(
    val protocolVersion: Int,
    val networkId: String,
    val nodeId: String,
    val radioId: Int,
    val nodeRole: MeshNodeRole,
    val credentialFingerprint: String,
    val expiresAtMs: Long,
    signatureDer: ByteArray,
) {
    val signatureDer: ByteArray = signatureDer.copyOf()
}
