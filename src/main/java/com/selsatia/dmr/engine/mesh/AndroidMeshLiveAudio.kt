package com.selsatia.dmr.engine.mesh

/**
 * True when a failed mesh audio read is an expected shutdown: capture is no
 * longer active, the local live-audio endpoint is closed, or the live-operation
 * permit is no longer active.
 */
fun isExpectedMeshAudioReadShutdown(
    captureActive: Boolean,
    endpointClosed: Boolean,
    permitActive: Boolean,
): Boolean = !captureActive || endpointClosed || !permitActive
