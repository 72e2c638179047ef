/*
 * Transport kinds a Talkgroup can permit through its allowedTransports set.
 */
package com.selsatia.dmr.core.model

enum class TalkgroupTransport {
    CJ1_RF,
    CELLULAR_PTT,
    OFFLINE_DIRECT,
    OFFLINE_MESH,
    MESH_GATEWAY
}
