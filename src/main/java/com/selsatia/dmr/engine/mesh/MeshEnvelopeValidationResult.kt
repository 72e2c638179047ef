/*
 * The outcome of validating a mesh envelope: either the authenticated envelope or a rejection
 * code.
 */
package com.selsatia.dmr.engine.mesh

sealed interface MeshEnvelopeValidationResult {
    data class Accepted(val authenticated: AuthenticatedMeshEnvelope) : MeshEnvelopeValidationResult
    data class Rejected(val code: MeshEnvelopeValidationCode) : MeshEnvelopeValidationResult
}
