package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.radio.api.RadioTransport

import kotlinx.coroutines.flow.drop

/**
 * Observe a transport's open state and reset the owner state when it closes while
 * still being the active transport.
 *
 * The initial open state is skipped; only later changes are handled.
 *
 * @param transport Transport object to watch.
 */
internal suspend fun Cj1HardwareTransport.watchUnexpectedClose(transport: RadioTransport) {
    // drop(1) skips the current open state delivered on subscription. A transport already closed
    // at that point is not reported here.
    transport.isOpen.drop(1).collect(WatchUnexpectedCloseCollector(this, transport))
}
