/*
 * Models a gateway validation outcome as either an authenticated envelope or a rejection code.
 */
package com.selsatia.dmr.engine.mesh

sealed interface MeshGatewayValidationResult {
    data class Accepted(
        val authenticated: AuthenticatedMeshGatewayEnvelope
    ) : MeshGatewayValidationResult

    /**
     * nestedCode can carry the inner envelope's own validation code and defaults to null.
     */
    data class Rejected(
        val code: MeshGatewayValidationCode,
        val nestedCode: MeshEnvelopeValidationCode? = null
    ) : MeshGatewayValidationResult
}
