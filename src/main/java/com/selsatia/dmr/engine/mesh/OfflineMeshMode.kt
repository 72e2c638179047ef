/*
 * Names the three offline mesh operating modes and maps each one to the communication transport it
 * is reported under.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationTransport

enum class OfflineMeshMode {
    DIRECT,
    MULTI_HOP,
    GATEWAY;

    val transport: CommunicationTransport
        get() = when (this) {
            DIRECT -> CommunicationTransport.OFFLINE_DIRECT
            MULTI_HOP -> CommunicationTransport.OFFLINE_MESH
            GATEWAY -> CommunicationTransport.MESH_GATEWAY
        }
}
