/*
 * Possible outcomes of checking a mesh signature and its credential binding.
 */
package com.selsatia.dmr.engine.mesh

enum class MeshSignatureTrustDecision {
    VERIFIED, SIGNATURE_INVALID, CREDENTIAL_BINDING_INVALID, CHECK_FAILED
}
