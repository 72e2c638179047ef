/*
 * Returns a denied floor decision unchanged, widened to the general decision type.
 */
package com.selsatia.dmr.engine.mesh

internal class FloorDeniedPassThrough {
    suspend operator fun invoke(denied: MeshFloorDecision.Denied): MeshFloorDecision = denied
}
