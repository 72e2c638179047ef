package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.api.CommunicationCallType
import com.selsatia.dmr.engine.cellular.CellularChannelRoute
import com.selsatia.dmr.engine.cellular.CellularFloorEvent
import com.selsatia.dmr.engine.cellular.CellularMediaAddressV1

import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

internal fun validateRoute(route: CellularChannelRoute) {
    require(route.channelId.isNotBlank() && route.channelId.length <= 128) { "CELLULAR_FLOOR_ROUTE_INVALID" }
    when (route.callType) {
        // Exactly one destination field is set: a talkgroup id in 1..0x00FF_FCDF for group calls,
        // a radio id in the same range for private calls.
        CommunicationCallType.GROUP -> require(
            route.destinationTalkgroupId in 1..0x00FF_FCDF &&
                route.destinationRadioId == null,
        ) { "CELLULAR_FLOOR_ROUTE_INVALID" }
        CommunicationCallType.PRIVATE -> require(
            route.destinationRadioId in 1..0x00FF_FCDF &&
                route.destinationTalkgroupId == null,
        ) { "CELLULAR_FLOOR_ROUTE_INVALID" }
        // ALL_CALL is rejected here and is also never authorized, matched or serialized.
        CommunicationCallType.ALL_CALL -> floorFailure("CELLULAR_FLOOR_ROUTE_INVALID")
    }
}

internal fun routeAuthorized(
    route: CellularChannelRoute,
    session: CellularControlSessionV1,
): Boolean = when (route.callType) {
    CommunicationCallType.GROUP ->
        route.destinationTalkgroupId?.let { it in session.effectiveTalkgroupIds } ?: false
    CommunicationCallType.PRIVATE ->
        session.privateCallsAllowed &&
            route.destinationRadioId != null &&
            route.destinationRadioId != session.radioId
    CommunicationCallType.ALL_CALL -> false
}

internal fun routeMatchesLease(
    route: CellularChannelRoute,
    lease: CellularBackendFloorLeaseV1,
    localRadioId: Int,
): Boolean = when (route.callType) {
    CommunicationCallType.GROUP ->
        lease.callType == CommunicationCallType.GROUP &&
            lease.destinationTalkgroupId == route.destinationTalkgroupId &&
            lease.destinationRadioId == null
    CommunicationCallType.PRIVATE ->
        lease.callType == CommunicationCallType.PRIVATE &&
            lease.destinationTalkgroupId == null &&
            lease.destinationRadioId != null &&
            route.destinationRadioId != null &&
            (
                lease.sourceRadioId == localRadioId &&
                    lease.destinationRadioId == route.destinationRadioId ||
                    lease.sourceRadioId == route.destinationRadioId &&
                    lease.destinationRadioId == localRadioId
                )
    CommunicationCallType.ALL_CALL -> false
}

internal fun mediaAddressMatchesFloor(
    address: CellularMediaAddressV1,
    lease: CellularBackendFloorLeaseV1,
): Boolean = when (address) {
    is CellularMediaAddressV1.Group ->
        lease.callType == CommunicationCallType.GROUP &&
            address.talkgroupId == lease.destinationTalkgroupId
    is CellularMediaAddressV1.Private ->
        lease.callType == CommunicationCallType.PRIVATE &&
            address.radioId == lease.destinationRadioId
}

internal fun CellularChannelRoute.toDestinationJson(): JSONObject = when (callType) {
    CommunicationCallType.GROUP ->
        JSONObject()
            .put("callType", "GROUP")
            .put("destinationTalkgroupId", destinationTalkgroupId)
    CommunicationCallType.PRIVATE ->
        JSONObject()
            .put("callType", "PRIVATE")
            .put("destinationRadioId", destinationRadioId)
    CommunicationCallType.ALL_CALL -> floorFailure("CELLULAR_FLOOR_ROUTE_INVALID")
}

internal fun CellularBackendFloorLeaseV1.toReleaseJson(): JSONObject {
    val json = JSONObject()
        .put("callType", if (callType == CommunicationCallType.GROUP) "GROUP" else "PRIVATE")
    if (callType == CommunicationCallType.GROUP) {
        json.put("destinationTalkgroupId", destinationTalkgroupId)
    } else {
        json.put("destinationRadioId", destinationRadioId)
    }
    return json
        .put("leaseId", leaseId)
        .put("callId", callId)
        .put("term", term)
}

private fun CellularBackendFloorLeaseV1.receiveStartedEvent(
    snapshot: ProductionCellularFloorControlAdapterV1.Snapshot,
    evidence: String,
): CellularFloorEvent.ReceiveStarted = CellularFloorEvent.ReceiveStarted(
    sessionEpoch = snapshot.floorSession.sessionEpoch,
    callId = callId,
    authenticatedEventEvidenceId = evidence,
    leaseExpiresAt = expiresAt,
    channelId = snapshot.route!!.channelId,
    sourceRadioId = sourceRadioId,
    callType = callType,
    destinationTalkgroupId = destinationTalkgroupId,
    destinationRadioId = destinationRadioId,
)

private fun CellularBackendFloorLeaseV1.receiveEndedEvent(
    snapshot: ProductionCellularFloorControlAdapterV1.Snapshot,
    now: Instant,
): CellularFloorEvent.ReceiveEnded = CellularFloorEvent.ReceiveEnded(
    sessionEpoch = snapshot.floorSession.sessionEpoch,
    callId = callId,
    authenticatedEventEvidenceId = transitionEvidence("RECEIVE_ENDED", this, snapshot),
    durationMs = Duration.between(callStartedAt, now).toMillis().coerceAtLeast(0L),
)

private fun CellularFloorLeaseContextV1.revokedEvent(
    code: String,
): CellularFloorEvent.LeaseRevoked =
    CellularFloorEvent.LeaseRevoked(
        sessionEpoch = sessionEpoch,
        callId = publicLease.callId,
        leaseId = publicLease.leaseId,
        authenticatedEventEvidenceId =
            contextTransitionEvidence(code, this),
        diagnosticCode = code,
    )

private fun contextTransitionEvidence(
    kind: String,
    context: CellularFloorLeaseContextV1,
): String {
    val fields = JSONArray()
        .put("Linkd-DMR-cellular-floor-context-event-v1")
        .put(kind)
        .put(context.publicLease.authenticatedGrantEvidenceId)
        .put(context.floorSessionId)
        .put(context.sessionEpoch)
        .put(context.route.channelId)
        .put(context.relayBinding.relayId)
        .put(context.relayBinding.directoryDigestSha256)
        .put(sha256Text(context.relayBinding.transportBindingToken))
    val bytes = fields.toString().toByteArray(Charsets.UTF_8)
    return try {
        sha256Bytes(bytes)
    } finally {
        bytes.fill(0)
    }
}

internal fun leaseEvidence(
    lease: CellularBackendFloorLeaseV1,
    snapshot: ProductionCellularFloorControlAdapterV1.Snapshot?,
    route: CellularChannelRoute?,
): String =
    transitionEvidence("FLOOR_GRANT", lease, snapshot, route)

// SHA-256 over a JSON array of the lease, session and relay binding fields.
private fun transitionEvidence(
    kind: String,
    lease: CellularBackendFloorLeaseV1,
    snapshot: ProductionCellularFloorControlAdapterV1.Snapshot?,
    route: CellularChannelRoute? = snapshot?.route,
): String {
    // Only a hash of the transport token goes into the evidence. It is empty when there is no
    // snapshot or binding.
    val tokenHash = snapshot?.binding?.transportBindingToken
        ?.let(::sha256Text)
        ?: ""
    // The leading tag separates this digest from the context-event digest, so equal field values
    // cannot produce the same evidence for both kinds.
    val fields = JSONArray()
        .put("Linkd-DMR-cellular-floor-evidence-v1")
        .put(kind)
        .put(lease.networkId)
        .put(lease.leaseId)
        .put(lease.callId)
        .put(lease.sourceRadioId)
        .put(lease.callType.name)
        .put(lease.destinationTalkgroupId ?: JSONObject.NULL)
        .put(lease.destinationRadioId ?: JSONObject.NULL)
        .put(lease.priority)
        .put(lease.emergency)
        .put(lease.term)
        .put(lease.issuedAt.toEpochMilli())
        .put(lease.expiresAt.toEpochMilli())
        .put(lease.callStartedAt.toEpochMilli())
        .put(lease.callDeadlineAt.toEpochMilli())
        .put(lease.hangTimeMs)
        .put(lease.authenticationContextId)
        .put(snapshot?.floorSession?.sessionId ?: "")
        .put(snapshot?.floorSession?.sessionEpoch ?: 0L)
        .put(snapshot?.binding?.relayId ?: "")
        .put(snapshot?.binding?.directoryDigestSha256 ?: "")
        .put(tokenHash)
        .put(route?.channelId ?: "")
    // The serialized buffer is wiped after hashing.
    val bytes = fields.toString().toByteArray(Charsets.UTF_8)
    return try {
        sha256Bytes(bytes)
    } finally {
        bytes.fill(0)
    }
}

private fun sha256Text(value: String): String {
    val bytes = value.toByteArray(Charsets.UTF_8)
    return try {
        sha256Bytes(bytes)
    } finally {
        bytes.fill(0)
    }
}

private fun sha256Bytes(value: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value)
    return try {
        // Masking with 0xFF keeps negative bytes to two hex digits (-1 gives "ff"), so the result
        // is always 64 hex characters.
        digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }
    } finally {
        digest.fill(0)
    }
}

internal fun newSecureId(
    random: SecureRandom,
    prefix: String,
): String {
    // 24 random bytes encode to 32 URL-safe Base64 characters without padding, after the prefix.
    val bytes = ByteArray(24)
    return try {
        random.nextBytes(bytes)
        prefix + Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(bytes)
    } finally {
        bytes.fill(0)
    }
}

/**
 * Set equality fails on any extra or missing key.
 */
internal fun JSONObject.exactKeys(vararg expected: String): Boolean =
    keys().asSequence().toSet() == expected.toSet()

internal fun JSONObject.identifier(
    name: String,
    pattern: Regex,
): String = getString(name).also {
    require(pattern.matches(it)) { "CELLULAR_FLOOR_LEASE_INVALID" }
}

private fun JSONObject.strictBoolean(name: String): Boolean {
    // The type check rejects a missing key and string values such as "true", which getBoolean
    // alone would accept.
    require(opt(name) is Boolean) { "CELLULAR_FLOOR_RESPONSE_INVALID" }
    return getBoolean(name)
}

internal fun JSONObject.safeInt(
    name: String,
    minimum: Int,
    maximum: Int,
): Int {
    val value = opt(name)
    require(value is Number) { "CELLULAR_FLOOR_RESPONSE_INVALID" }
    val decimal = value.toDouble()
    // Converting to both Double and Long rejects fractional values: 2.5 becomes 2, and 2.0 != 2.5.
    // isFinite rejects NaN and infinity. The range is checked in Long before toInt, so an
    // out-of-range value cannot wrap into range.
    val integer = value.toLong()
    require(
        decimal.isFinite() &&
            decimal == integer.toDouble() &&
            integer in minimum.toLong()..maximum.toLong(),
    ) { "CELLULAR_FLOOR_RESPONSE_INVALID" }
    return integer.toInt()
}

internal fun JSONObject.safeLong(
    name: String,
    minimum: Long,
    maximum: Long,
): Long {
    val value = opt(name)
    require(value is Number) { "CELLULAR_FLOOR_RESPONSE_INVALID" }
    val decimal = value.toDouble()
    val integer = value.toLong()
    require(
        decimal.isFinite() &&
            decimal == integer.toDouble() &&
            integer in minimum..maximum,
    ) { "CELLULAR_FLOOR_RESPONSE_INVALID" }
    return integer
}

/**
 * This accepts only an https origin with a host, no user info, query or fragment, a path of at
 * most "/", and the default port or 443.
 */
private fun URI.isSecureFloorOrigin(): Boolean =
    scheme.equals("https", ignoreCase = true) &&
        !host.isNullOrBlank() &&
        userInfo == null &&
        query == null &&
        fragment == null &&
        (path.isNullOrEmpty() || path == "/") &&
        port in setOf(-1, 443)

internal fun floorFailure(code: String): Nothing =
    throw CellularFloorControlExceptionV1(code)

internal fun floorCode(error: Throwable): String =
    when (error) {
        is CellularFloorControlExceptionV1 -> error.code
        is CellularControlTransportException -> error.code
        is IllegalArgumentException ->
            error.message
                ?.takeIf { it.matches(Regex("[A-Z][A-Z0-9_]{2,95}")) }
                ?: "CELLULAR_FLOOR_RESPONSE_INVALID"
        else -> "CELLULAR_FLOOR_OPERATION_FAILED"
    }

private suspend inline fun <T> floorResult(
    block: suspend () -> T,
): Result<T> = try {
    Result.success(block())
} catch (error: CancellationException) {
    throw error
} catch (error: Throwable) {
    Result.failure(
        CellularFloorControlExceptionV1(
            floorCode(error),
        ),
    )
}
