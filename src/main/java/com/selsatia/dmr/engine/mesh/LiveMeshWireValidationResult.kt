/*
 * Validation outcome: the authenticated frame wrapper, or the reject code of the first failed
 * check.
 */
package com.selsatia.dmr.engine.mesh

sealed interface LiveMeshWireValidationResult {
    data class Accepted(val authenticated: AuthenticatedLiveMeshWireFrame) : LiveMeshWireValidationResult
    data class Rejected(val code: LiveMeshWireRejectCode) : LiveMeshWireValidationResult
}
