/*
 * Ends the current floor after the final source release, but only when the active floor cycle
 * still matches the ending one.
 */
package com.selsatia.dmr.account

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal suspend fun AccountCellularLiveKitRuntimeV1.releaseFloorEnding(
    scope: CoroutineScope,
    endingCycle: Long?,
) {
    afterFinalSourceRelease()
    floorMutex.withLock {
        if (endingCycle != null && activeFloorCycle == endingCycle) {
            endFloorLocked("ACCOUNT_CELLULAR_PTT_RELEASED")
        }
    }
}
