package com.selsatia.dmr.engine.mesh

/** Coordinator authority is scoped per network and TalkGroup. */
data class MeshControllerScope(val networkId: String, val talkgroupId: Int) {
    /**
     * Invalid identifiers throw here, so any scope that exists has passed both checks.
     */
    init {
        require(validNetworkId(networkId)) { "MESH_CONTROLLER_NETWORK_INVALID" }
        require(validRadioAddress(talkgroupId)) { "MESH_CONTROLLER_TALKGROUP_INVALID" }
    }
}
