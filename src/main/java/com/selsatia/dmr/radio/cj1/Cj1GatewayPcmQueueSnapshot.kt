/*
 * Holds a queue depth and counts of offered and dropped frames.
 */
package com.selsatia.dmr.radio.cj1

data class Cj1GatewayPcmQueueSnapshot(
    val depth: Int,
    val offeredFrames: Long,
    val droppedFrames: Long,
)
