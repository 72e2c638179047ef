/*
 * Releases PTT held by the Bluetooth input source through the communication engine and returns its
 * Result.
 */
package com.selsatia.dmr

import com.selsatia.dmr.engine.api.PttInputSource

internal suspend fun AppViewModel.releaseBluetoothPtt(): Result<Unit> =
    communicationEngine.releasePtt(PttInputSource.BLUETOOTH)
