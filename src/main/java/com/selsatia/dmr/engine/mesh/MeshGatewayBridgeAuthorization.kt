/*
 * Rejects the bridge at construction, with IllegalArgumentException, unless both network IDs pass
 * validNetworkId and differ from each other.
 */
package com.selsatia.dmr.engine.mesh

data class MeshGatewayBridgeAuthorization(
    val ingressNetworkId: String,
    val egressNetworkId: String,
) {
    init {
        require(validNetworkId(ingressNetworkId)) { "MESH_GATEWAY_INGRESS_NETWORK_INVALID" }
        require(validNetworkId(egressNetworkId) && egressNetworkId != ingressNetworkId) {
            "MESH_GATEWAY_EGRESS_NETWORK_INVALID"
        }
    }
}
