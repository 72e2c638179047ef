/*
 * Waits until an accepted receive key expires, then stops receiving while holding the receive
 * mutex.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularMediaAcceptedKeyContextV1
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

private suspend fun receiveKeyExpiry(
    accepted: CellularMediaAcceptedKeyContextV1,
    adapter: ProductionCellularLiveAudioAdapterV1,
    receive: ProductionCellularLiveAudioAdapterV1.Receive,
) {
    // A past expiry coerces to zero. For example, expiry 1000 and now 1500 gives delay 0.
    delay((accepted.keyExpiresAtMs - adapter.clock.millis()).coerceAtLeast(0L))
    adapter.receiveMutex.withLock {
        // The identity check skips the stop if another receive replaced this one.
        if (adapter.receive === receive) adapter.stopReceiveLocked()
    }
}
