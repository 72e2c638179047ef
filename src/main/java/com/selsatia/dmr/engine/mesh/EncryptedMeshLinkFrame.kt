package com.selsatia.dmr.engine.mesh

/**
 * One encrypted link frame. The byte arrays are copied on construction.
 */
class EncryptedMeshLinkFrame(
    val sequence: Long,
    nonce: ByteArray,
    ciphertextAndTag: ByteArray,
) {
    /**
     * The copies keep the caller's later writes to its arrays out of this frame.
     */
    val nonce: ByteArray = nonce.copyOf()
    val ciphertextAndTag: ByteArray = ciphertextAndTag.copyOf()
}
