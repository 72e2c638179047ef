/*
 * Lists the five states a mesh floor can be in.
 */
package com.selsatia.dmr.engine.mesh

enum class MeshFloorState {
    IDLE,
    REQUESTING,
    HELD_LOCAL,
    HELD_REMOTE,
    BLOCKED,
}
