/*
 * The reasons a MeshFloorDecision.Denied can carry when a floor request is refused.
 */
package com.selsatia.dmr.engine.mesh

enum class MeshFloorDenyReason {
    BUSY,
    NO_ROUTE,
    NOT_MEMBER,
    POLICY,
    UNAVAILABLE,
}
