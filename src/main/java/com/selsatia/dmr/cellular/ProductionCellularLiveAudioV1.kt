/*
 * Turns a floor lease context into the media and voice call contexts used on the cellular path,
 * and reduces failures to a bounded code. Both conversions map the lease's call type to a group or
 * private address. Each requires the matching destination id to be non-null and rejects ALL_CALL
 * with an error.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.api.CommunicationCallType
import com.selsatia.dmr.engine.cellular.CellularMediaAddressV1
import com.selsatia.dmr.engine.cellular.CellularMediaCallContextV1
import com.selsatia.dmr.engine.cellular.CellularVoiceAddress
import com.selsatia.dmr.engine.cellular.CellularVoiceCallContext

/**
 * The caller supplies the source session id and the route epoch. Every other field is copied from
 * the backend lease.
 */
internal fun CellularFloorLeaseContextV1.toMediaContext(
    sourceSessionId: String,
    routeEpoch: Long,
): CellularMediaCallContextV1 {
    val lease = backendLease
    return CellularMediaCallContextV1(
        networkId = lease.networkId,
        sourceSessionId = sourceSessionId,
        callId = lease.callId,
        floorLeaseId = lease.leaseId,
        floorTerm = lease.term,
        sourceRadioId = lease.sourceRadioId,
        routeEpoch = routeEpoch,
        address = when (lease.callType) {
            CommunicationCallType.GROUP -> CellularMediaAddressV1.Group(
                checkNotNull(lease.destinationTalkgroupId),
            )

            CommunicationCallType.PRIVATE -> CellularMediaAddressV1.Private(
                checkNotNull(lease.destinationRadioId),
            )

            CommunicationCallType.ALL_CALL -> error("CELLULAR_MEDIA_ALL_CALL_UNSUPPORTED")
        },
    )
}

internal fun CellularFloorLeaseContextV1.toVoiceContext(): CellularVoiceCallContext {
    val lease = backendLease
    return CellularVoiceCallContext(
        callId = lease.callId,
        sourceRadioId = lease.sourceRadioId,
        address = when (lease.callType) {
            CommunicationCallType.GROUP -> CellularVoiceAddress.Group(
                checkNotNull(lease.destinationTalkgroupId),
            )

            CommunicationCallType.PRIVATE -> CellularVoiceAddress.Private(
                checkNotNull(lease.destinationRadioId),
            )

            CommunicationCallType.ALL_CALL -> error("CELLULAR_MEDIA_ALL_CALL_UNSUPPORTED")
        },
        startedAtMs = lease.callStartedAt.toEpochMilli(),
        expiresAtMs = minOf(
            validUntil.toEpochMilli(),
            lease.expiresAt.toEpochMilli(),
            lease.callDeadlineAt.toEpochMilli(),
        ),
    )
}

/**
 * Keeps the message only when it is 3 to 96 uppercase letters, digits or underscores. A lowercase
 * message such as "timeout", or a null message, becomes CELLULAR_MEDIA_SESSION_FAILED.
 */
internal fun mediaCode(failure: Throwable): String = failure.message
    ?.takeIf { Regex("[A-Z0-9_]{3,96}").matches(it) }
    ?: "CELLULAR_MEDIA_SESSION_FAILED"
