/*
 * Kinds of mesh frame; the type sets allowed origin lifetime.
 */
package com.selsatia.dmr.engine.mesh

enum class LiveMeshWireType {
    IDENTITY_ANNOUNCE,
    FLOOR_REQUEST,
    FLOOR_GRANT,
    FLOOR_DENY,
    FLOOR_RELEASE,
    VOICE_START,
    VOICE_PACKET,
    VOICE_END,
    EMERGENCY,
}
