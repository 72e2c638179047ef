/*
 * Holds a frame's origin, payload, origin signature and hop list, copying the arrays and the list
 * at construction.
 */
package com.selsatia.dmr.engine.mesh

import java.util.Collections

/** Signed transport frame. */
class LiveMeshWireFrame(
    val origin: LiveMeshWireOrigin,
    payload: ByteArray,
    originSignatureDer: ByteArray,
    hops: List<LiveMeshTransitHop>
) {
    val payload: ByteArray = payload.copyOf()
    val originSignatureDer: ByteArray = originSignatureDer.copyOf()
    val hops: List<LiveMeshTransitHop> = Collections.unmodifiableList(ArrayList(hops))
    /**
     * Reads the last hop; an empty hop list throws here.
     */
    val remainingHopLimit: Int get() = hops.last().remainingHopLimit
    val path: List<String> get() = hops.last().path
}
