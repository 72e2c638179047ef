/*
 * Extends the basic mesh device identity with network membership, role, talkgroup and private-call
 * rights, revocation validity, and the signed certificate and public key bytes.
 */
package com.selsatia.dmr.engine.mesh

interface ProductionMeshDeviceIdentity : MeshDeviceIdentity {
    val networkId: String
    val nodeId: String
    val nodeRole: MeshNodeRole
    val allowedTalkgroupIds: Set<Int>
    val privateCallsAllowed: Boolean
    val revocationValidUntilMs: Long
    val canonicalSignedCertificate: ByteArray
    val publicKeySpkiDer: ByteArray
}
