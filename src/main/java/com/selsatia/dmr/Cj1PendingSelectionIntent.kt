/*
 * A CJ-1 channel selection waiting to be applied, tied to an owner epoch and a source.
 */
package com.selsatia.dmr

import com.selsatia.dmr.input.Cj1TopKnobDirection

internal data class Cj1PendingSelectionIntent(
    val ownerEpoch: Long,
    val source: Cj1PendingSelectionSource,
    val channelId: String? = null,
    val knobDirection: Cj1TopKnobDirection? = null,
    val originalRequestId: Long? = null,
) {
    init {
        // Exactly one target must be set: a channel or a knob direction, never both and never
        // neither.
        require((channelId != null) xor (knobDirection != null)) {
            "A pending CJ-1 selection must identify one channel or one knob direction."
        }
    }
}
