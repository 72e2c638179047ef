/*
 * The result of a mesh floor request: either a grant envelope or a deny reason.
 */
package com.selsatia.dmr.engine.mesh

sealed interface MeshFloorDecision {
    data class Granted(val grant: MeshFloorGrantEnvelope) : MeshFloorDecision
    data class Denied(val reason: MeshFloorDenyReason) : MeshFloorDecision
}
