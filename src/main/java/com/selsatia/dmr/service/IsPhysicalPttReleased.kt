/*
 * Treats physical PTT as released only when the engine's release call succeeds, and drops any
 * failure reason.
 */
package com.selsatia.dmr.service

import com.selsatia.dmr.engine.api.PttInputSource

internal suspend fun LinkdRadioService.isPhysicalPttReleased(): Boolean =
    communicationEngine.releasePtt(PttInputSource.PHYSICAL).isSuccess
