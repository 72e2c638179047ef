/*
 * Pairs a route id with a route epoch as one comparable value.
 */
package com.selsatia.dmr.engine.mesh

data class MeshAuthorizedRouteBinding(
    val routeId: String,
    val routeEpoch: Long
)
