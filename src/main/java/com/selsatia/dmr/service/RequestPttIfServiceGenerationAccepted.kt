package com.selsatia.dmr.service

import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant

/**
 * Runs the PTT request only while the caller's service generation is current and no release fence
 * is open; the start permit is held until the request returns. A stale or missing receipt is
 * denied without calling the engine.
 */
internal suspend fun requestPttIfServiceGenerationAccepted(
    serviceStatus: RadioServiceStatus,
    serviceReceipt: Long?,
    requestPtt: suspend () -> Result<PttGrant>,
): Result<PttGrant> {
    val permit = serviceReceipt?.let(serviceStatus::acquirePttStartPermitOrNull)
        ?: return Result.success(
            PttGrant.Denied(PttDenyReason.TRANSPORT_UNAVAILABLE, "RADIO_SERVICE_GENERATION_NOT_ACCEPTED")
        )
    return permit.use { requestPtt() }
}
