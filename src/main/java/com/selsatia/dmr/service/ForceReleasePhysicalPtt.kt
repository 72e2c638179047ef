/*
 * Force-stops PTT through the coordinator with a screen-off deadline reason, turning any thrown
 * exception into a failed Result.
 */
package com.selsatia.dmr.service

internal suspend fun LinkdRadioService.forceReleasePhysicalPtt(): Result<Unit> =
    runCatching {
        pttCoordinator.forceStop(
            "Physical PTT release did not complete before the screen-off deadline."
        )
    }
