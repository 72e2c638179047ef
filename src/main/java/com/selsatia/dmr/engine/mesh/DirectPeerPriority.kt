/*
 * Priority levels, each with a rank from 0 (ROUTINE) up to 3 (EMERGENCY).
 */
package com.selsatia.dmr.engine.mesh

enum class DirectPeerPriority(val rank: Int) {
    ROUTINE(0),
    IMPORTANT(1),
    URGENT(2),
    EMERGENCY(3),
}
