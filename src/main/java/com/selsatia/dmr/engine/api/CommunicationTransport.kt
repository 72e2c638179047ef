/*
 * Lists the transports a CommunicationState can report; each state names exactly one.
 */
package com.selsatia.dmr.engine.api

enum class CommunicationTransport {
    CJ1_RF, CELLULAR, OFFLINE_DIRECT, OFFLINE_MESH, MESH_GATEWAY
}
