/*
 * Keeps the newest route epoch seen per source node and rejects epochs older than it, under a
 * lock.
 */
package com.selsatia.dmr.engine.mesh

class LiveMeshRouteEpochGuard {
    private val newest = HashMap<String, Long>()

    @Synchronized
    fun accept(sourceNodeId: String, routeEpoch: Long): Boolean {
        val current = newest[sourceNodeId]
        if (current != null && routeEpoch < current) return false
        // An equal epoch is accepted but not stored again; with 5 stored, 4 is rejected, 5 passes
        // and 6 replaces it.
        if (current == null || routeEpoch > current) newest[sourceNodeId] = routeEpoch
        return true
    }
}
