/*
 * Enumerates the kinds of message a mesh origin envelope can carry.
 */
package com.selsatia.dmr.engine.mesh

enum class MeshMessageKind {
    LIVE_VOICE,
    EMERGENCY,
    TEXT,
    GPS_POSITION,
    CHECK_IN,
    VEHICLE_MARKER,
    LOST_PERSON_MARKER,
    DELIVERY_ACKNOWLEDGEMENT,
    ROUTE_REQUEST
}
