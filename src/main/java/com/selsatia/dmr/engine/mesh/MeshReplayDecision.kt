/*
 * Outcomes of MeshReplayCache.accept: key stored, live duplicate, or capacity reached.
 */
package com.selsatia.dmr.engine.mesh

enum class MeshReplayDecision {
    ACCEPTED,
    REPLAYED,
    FULL
}
