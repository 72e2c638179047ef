/*
 * Says whether a bearer fault concerns a single peer or ends the whole session.
 */
package com.selsatia.dmr.engine.mesh

enum class RealMeshBearerFaultScope {
    PEER_LOCAL,
    TERMINAL_SESSION,
}
