/*
 * Exposes codeplugReplacementAllowed as a suspend callable, passing the radio state and
 * transmit-availability flag through unchanged.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.RadioState

internal class AppViewModelCodeplugReplacementReady {
    suspend operator fun invoke(state: RadioState, stateTransmitAvailable: Boolean) =
        codeplugReplacementAllowed(state, stateTransmitAvailable)
}
