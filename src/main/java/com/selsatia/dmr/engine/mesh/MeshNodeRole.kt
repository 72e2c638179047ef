/*
 * Lists the three roles a mesh node can take.
 */
package com.selsatia.dmr.engine.mesh

enum class MeshNodeRole {
    USER,
    FIELD_RELAY,
    GATEWAY
}
