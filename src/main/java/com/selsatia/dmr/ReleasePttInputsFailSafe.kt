/*
 * Releases the Bluetooth PTT lease, giving the lifecycle helper a fail-safe block and a
 * coordinator release.
 */
package com.selsatia.dmr

import com.selsatia.dmr.ptt.PttSource

suspend fun AppViewModel.releasePttInputsFailSafe() {
    val result = releaseCj1BluetoothPttLeaseForLifecycle(
        { releaseCj1PttFailSafeBlock() },
        { pttCoordinator.release(PttSource.BLUETOOTH) },
    )
    // A user message is emitted only when the result holds a failure.
    result.exceptionOrNull()?.let { failure ->
        mutableMessages.emit("Bluetooth PTT release required fail-safe cleanup: ${safeMessage(failure)}")
    }
}
