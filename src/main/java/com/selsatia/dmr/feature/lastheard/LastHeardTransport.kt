/*
 * Lists the ways a last-heard entry can arrive, each with a label for display.
 */
package com.selsatia.dmr.feature.lastheard

enum class LastHeardTransport(val displayName: String) {
    CJ1_RF("CJ-1 RF"),
    CELLULAR("Cellular"),
    OFFLINE_DIRECT("Offline direct"),
    OFFLINE_MESH("Offline mesh"),
    MESH_GATEWAY("Mesh gateway"),
}
