/*
 * Possible results of a credential check, stored in MeshCredentialVerification.status.
 */
package com.selsatia.dmr.engine.mesh

enum class MeshCredentialVerificationStatus {
    VERIFIED,
    SIGNATURE_INVALID,
    UNTRUSTED,
    REVOKED,
}
