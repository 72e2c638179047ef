/*
 * Thread-safe replay filter for non-negative sequence numbers that keeps the last capacity values
 * in a ring of slots indexed by sequence modulo capacity.
 */
package com.selsatia.dmr.engine.mesh

internal class MeshSequenceReplayWindow(private val capacity: Int) {
  private val acceptedSequenceBySlot = LongArray(capacity) { UNASSIGNED_SEQUENCE }
  private var highestAccepted = UNASSIGNED_SEQUENCE

  init {
    require(capacity in 64..65536)
  }

  @Synchronized
  fun accept(sequence: Long): Boolean {
    if (sequence < 0) return false
    if (highestAccepted != UNASSIGNED_SEQUENCE && sequence <= highestAccepted) {
      // Example: with capacity 64 and highest 100, the oldest visible sequence is 37, so 36 is
      // rejected.
      val oldestVisible = highestAccepted - capacity.toLong() + 1L
      if (sequence < oldestVisible) return false
    }
    val slot = (sequence % capacity).toInt()
    // An equal slot value means this exact sequence was already accepted.
    if (acceptedSequenceBySlot[slot] == sequence) return false
    acceptedSequenceBySlot[slot] = sequence
    if (sequence > highestAccepted) highestAccepted = sequence
    return true
  }

  @Synchronized
  fun clear() {
    acceptedSequenceBySlot.fill(UNASSIGNED_SEQUENCE)
    highestAccepted = UNASSIGNED_SEQUENCE
  }

  private companion object {
    const val UNASSIGNED_SEQUENCE = -1L
  }
}
