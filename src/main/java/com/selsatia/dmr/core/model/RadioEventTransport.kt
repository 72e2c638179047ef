/*
 * The transports a RadioEvent can arrive over; RadioEvent defaults to CJ1_RF.
 */
package com.selsatia.dmr.core.model

enum class RadioEventTransport {
    CJ1_RF,
    CELLULAR,
    OFFLINE_DIRECT,
    OFFLINE_MESH,
    MESH_GATEWAY
}
