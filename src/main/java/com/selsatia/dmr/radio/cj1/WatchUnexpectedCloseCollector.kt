package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.radio.api.RadioTransport

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

/**
 * [FlowCollector] for unexpected transport close detection. Records a failure and clears the
 * selection only when the closed transport object is still the owner's active transport.
 *
 * @property owner Owner of the transport state to reset.
 * @property transport Watched transport; compared by object identity.
 * @constructor Build the unexpected-close collector.
 */
internal class WatchUnexpectedCloseCollector(
    private val owner: Cj1HardwareTransport,
    private val transport: RadioTransport,
) : FlowCollector<Boolean> {

    /**
     * Ignores open states; on close, checks and resets the owner state under the owner's mutex.
     *
     * @param value Latest isOpen value after the initial transport state.
     */
    override suspend fun emit(value: Boolean) {
        if (value) {
            return
        }
        // The check and the reset run under the owner's mutex so that a concurrent transport
        // switch cannot interleave. A replaced transport closing later fails the identity check
        // and leaves the new state untouched.
        owner.mutex.withLock {
            if (owner.activeTransport === transport) {
                // The failure is recorded before the selection is cleared.
                owner.recordFailure(transport, null)
                owner.clearSelection()
            }
        }
    }
}
