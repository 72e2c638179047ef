/*
 * Suspending check of a session hello at time nowMs; a rejection comes back as a failed Result.
 */
package com.selsatia.dmr.engine.mesh

public interface MeshPeerCredentialVerifier {
    public suspend fun verify(
        hello: MeshSessionHello,
        nowMs: Long,
    ): Result<VerifiedMeshPeerCredential>
}
