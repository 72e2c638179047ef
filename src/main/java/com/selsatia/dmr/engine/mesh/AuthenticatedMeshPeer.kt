/*
 * Pairs a peer advertisement with the identifier of its verification evidence.
 */
package com.selsatia.dmr.engine.mesh

class AuthenticatedMeshPeer(
    val advertisement: MeshPeerAdvertisement,
    val verificationEvidenceId: String
)
