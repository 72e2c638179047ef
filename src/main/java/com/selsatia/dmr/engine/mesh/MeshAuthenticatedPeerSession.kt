package com.selsatia.dmr.engine.mesh

/** Session with a verified peer and the cipher for its link. */
data class MeshAuthenticatedPeerSession(
    val peer: VerifiedMeshPeerCredential,
    val localNodeId: String,
    val establishedAtMs: Long,
    val linkCipher: MemoryOnlyMeshLinkCipher
)
