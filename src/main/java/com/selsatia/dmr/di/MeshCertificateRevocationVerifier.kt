/*
 * Supplies current revocation evidence for a certificate and reports failures through Result.
 */
package com.selsatia.dmr.di

interface MeshCertificateRevocationVerifier {
    suspend fun verifyCurrent(
        certificateId: String,
        revocationEpoch: Long,
        nowMs: Long,
    ): Result<MeshRevocationEvidence>
}
