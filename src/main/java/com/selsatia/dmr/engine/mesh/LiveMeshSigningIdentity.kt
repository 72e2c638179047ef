/*
 * A node's signing identity, whose wire signing suspends and reports failure through Result.
 */
package com.selsatia.dmr.engine.mesh

interface LiveMeshSigningIdentity {
    val nodeId: String
    val credentialFingerprint: String
    suspend fun signWire(bytes: ByteArray): Result<ByteArray>
}
