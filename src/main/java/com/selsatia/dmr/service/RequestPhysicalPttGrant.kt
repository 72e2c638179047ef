/*
 * Asks the engine for a PTT grant on the physical input source, and returns either the grant or
 * the failure as a Result.
 */
package com.selsatia.dmr.service

import com.selsatia.dmr.engine.api.PttGrant
import com.selsatia.dmr.engine.api.PttInputSource

internal suspend fun LinkdRadioService.requestPhysicalPttGrant(): Result<PttGrant> =
    communicationEngine.requestPtt(PttInputSource.PHYSICAL)
