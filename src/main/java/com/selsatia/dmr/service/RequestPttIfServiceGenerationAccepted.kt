package com.selsatia.dmr.service

import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant

/**
 * Runs the PTT request only while the caller's service generation still owns the running service,
 * holding a start permit for its whole duration; otherwise the request is denied.
 */
internal suspend fun requestPttIfServiceGenerationAccepted(
    serviceStatus: RadioServiceStatus,
    serviceReceipt: Long?,
    request: suspend () -> Result<PttGrant>,
): Result<PttGrant> {
    val permit = serviceReceipt?.let(serviceStatus::acquirePttStartPermitOrNull)
        ?: return Result.success(
            PttGrant.Denied(PttDenyReason.NOT_CONNECTED, "RADIO_SERVICE_GENERATION_NOT_ACCEPTED")
        )
    return permit.use { request() }
}
