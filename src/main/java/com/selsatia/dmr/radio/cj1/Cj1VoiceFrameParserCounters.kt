/*
 * Holds an immutable snapshot of the frame parser's six counters, as returned by drainCounters.
 * hasActivity is true when any counter is nonzero, which lets logFramingCounters skip idle
 * intervals.
 */
package com.selsatia.dmr.radio.cj1

internal data class Cj1VoiceFrameParserCounters(
    val validatedRecords: Long,
    val rejectedBoundaries: Long,
    val resynchronizations: Long,
    val resyncDiscardedBytes: Long,
    val tailWithheldRecords: Long,
    val tailDroppedBytes: Long,
) {
    val hasActivity: Boolean
        get() =
            validatedRecords != 0L ||
                rejectedBoundaries != 0L ||
                resynchronizations != 0L ||
                resyncDiscardedBytes != 0L ||
                tailWithheldRecords != 0L ||
                tailDroppedBytes != 0L
}
