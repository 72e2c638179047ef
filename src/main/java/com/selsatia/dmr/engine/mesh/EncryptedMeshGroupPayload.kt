package com.selsatia.dmr.engine.mesh

/**
 * One encrypted group traffic frame. The byte arrays are copied on construction.
 */
class EncryptedMeshGroupPayload(
    val keyId: String,
    val sequence: Long,
    nonce: ByteArray,
    ciphertextAndTag: ByteArray,
) {
    /**
     * The copies keep the caller's later writes to its arrays out of this payload.
     */
    val nonce: ByteArray = nonce.copyOf()
    val ciphertextAndTag: ByteArray = ciphertextAndTag.copyOf()
}
