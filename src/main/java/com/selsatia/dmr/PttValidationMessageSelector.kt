/*
 * Picks the validation text for a PTT coordinator state, using a supplied fallback string in some
 * phases.
 */
package com.selsatia.dmr

import com.selsatia.dmr.ptt.PttCoordinatorState
import com.selsatia.dmr.ptt.PttPhase

internal fun selectPttValidationMessage(
    state: PttCoordinatorState,
    fallback: String,
): String? =
    when (state.phase) {
        PttPhase.ARMED -> state.message ?: fallback
        // These phases never use the fallback, so a missing message gives null.
        PttPhase.STARTING,
        PttPhase.TRANSMITTING,
        PttPhase.DEBOUNCING,
        -> state.message
        PttPhase.STOPPING,
        PttPhase.RELEASE_TO_ARM,
        PttPhase.FAULT,
        -> state.message ?: fallback
    }
