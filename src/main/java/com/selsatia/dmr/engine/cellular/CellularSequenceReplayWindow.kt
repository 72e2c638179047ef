/*
 * Records which non-negative sequence numbers were accepted, keeping one slot per sequence modulo
 * the window size plus the highest committed sequence. preflight classifies a number without
 * changing state. commit repeats that check and stores only FRESH numbers.
 */
package com.selsatia.dmr.engine.cellular

/** Sliding-window replay defense for out-of-order cellular voice transport. */
class CellularSequenceReplayWindow(private val windowSize: Int = 256) {
    /**
     * -1 marks an unused slot; it never matches, because negative sequences are rejected first.
     */
    private val slots = LongArray(windowSize) { EMPTY_SEQUENCE }
    private var highestSequence = -1L

    init {
        require(windowSize in 32..4096)
    }

    @Synchronized
    fun preflight(sequence: Long): CellularReplayWindowDecision {
        if (sequence < 0L) return CellularReplayWindowDecision.INVALID
        val highest = highestSequence
        // With window 256 and highest 1000, sequence 744 (gap 256) is TOO_OLD, while 745 goes on
        // to the slot check.
        if (highest >= 0L && sequence < highest && highest - sequence >= windowSize) {
            return CellularReplayWindowDecision.TOO_OLD
        }
        // A slot holds the last sequence committed at that index, so a later sequence sharing the
        // index overwrites it.
        if (slots[index(sequence)] == sequence) return CellularReplayWindowDecision.DUPLICATE
        return CellularReplayWindowDecision.FRESH
    }

    @Synchronized
    fun commit(sequence: Long): CellularReplayWindowDecision {
        val decision = preflight(sequence)
        if (decision != CellularReplayWindowDecision.FRESH) return decision
        slots[index(sequence)] = sequence
        if (sequence > highestSequence) highestSequence = sequence
        return CellularReplayWindowDecision.FRESH
    }

    private fun index(sequence: Long): Int = (sequence % windowSize).toInt()

    private companion object {
        const val EMPTY_SEQUENCE = -1L
    }
}
