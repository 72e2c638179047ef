/*
 * Requests push-to-talk from touch input by handing the caller's receipt, which may be null, and
 * the engine request to a receipt-checking helper.
 */
package com.selsatia.dmr

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.PttGrant
import com.selsatia.dmr.engine.api.PttInputSource
import com.selsatia.dmr.service.RadioServiceStatus
import com.selsatia.dmr.service.requestPttIfServiceGenerationAccepted

internal suspend fun onPttPressed(
    serviceStatus: RadioServiceStatus,
    communicationEngine: CommunicationEngine,
    serviceReceipt: Long?
): PttGrant = requestPttIfServiceGenerationAccepted(serviceStatus, serviceReceipt) {
    // getOrThrow rethrows any failure carried by the helper's Result, so callers receive either a
    // grant or an exception.
    communicationEngine.requestPtt(PttInputSource.TOUCH)
}.getOrThrow()
