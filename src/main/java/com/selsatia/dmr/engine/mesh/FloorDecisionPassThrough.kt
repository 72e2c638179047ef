/*
 * Returns the given floor decision unchanged when invoked as a suspending call.
 */
package com.selsatia.dmr.engine.mesh

internal class FloorDecisionPassThrough {
    suspend operator fun invoke(decision: MeshFloorDecision): MeshFloorDecision = decision
}
