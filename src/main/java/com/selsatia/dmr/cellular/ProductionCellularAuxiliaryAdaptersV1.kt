/*
 * Validates JSON replies from the cellular control service and turns them into a resolved scan
 * list or an emergency receipt. It also checks that a floor session and a verified identity match
 * a control session. Each parser first demands an exact key set, then reads fields through private
 * strict readers that throw with a short code on any type, range or format mismatch. All time
 * checks use the caller's now, so results depend on that clock. One bad route or field rejects the
 * whole reply; nothing is partly accepted.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.api.CommunicationCallType
import com.selsatia.dmr.engine.cellular.CellularChannelRoute
import com.selsatia.dmr.engine.cellular.CellularEmergencyReceipt
import com.selsatia.dmr.engine.cellular.CellularFloorSession
import com.selsatia.dmr.engine.cellular.CellularScanRequest
import com.selsatia.dmr.engine.cellular.VerifiedCellularIdentity

import java.time.Instant
import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a scan list only when the reply matches the request and every route is allowed for the
 * identity; the first failing check throws.
 */
internal fun parseScanResponse(
    json: JSONObject,
    request: CellularScanRequest,
    identity: VerifiedCellularIdentity,
    now: Instant,
): ResolvedScanList {
    // An extra or missing key fails here, so every later read finds its key present.
    json.requireExactKeys(
        "requestedScanListId",
        "effectiveScanListId",
        "revision",
        "authenticatedSessionEvidenceId",
        "resolvedAtMs",
        "expiresAtMs",
        "routes",
    )
    // A request with no list id needs an explicit JSON null here, and a request with an id needs
    // that same id echoed back.
    require(json.nullableIdentifier("requestedScanListId") == request.requestedScanListId) {
        "CELLULAR_SCAN_LIST_SUBSTITUTED"
    }
    val effectiveId = json.identifier("effectiveScanListId")
    // With no requested id, the server may choose any well-formed effective id.
    require(request.requestedScanListId == null || effectiveId == request.requestedScanListId) {
        "CELLULAR_SCAN_LIST_SUBSTITUTED"
    }
    // Revision zero fails here; negatives already fail inside strictLong.
    require(json.strictLong("revision") >= 1L) { "CELLULAR_SCAN_REVISION_INVALID" }
    val evidenceId = json.opaque("authenticatedSessionEvidenceId")
    val resolvedAt = Instant.ofEpochMilli(json.strictLong("resolvedAtMs"))
    val expiresAt = Instant.ofEpochMilli(json.strictLong("expiresAtMs"))
    // Resolution time must lie within the allowed clock skew window and the list must still be valid.
    require(
        !resolvedAt.isAfter(now.plusSeconds(30L)) &&
            !resolvedAt.isBefore(now.minusSeconds(60L)) &&
            expiresAt.isAfter(now),
    ) { "CELLULAR_SCAN_RESPONSE_EXPIRED" }
    val rawRoutes = json.opt("routes") as? JSONArray
        ?: error("CELLULAR_SCAN_ROUTES_INVALID")
    // An empty list fails, as does one with more than 128 routes.
    require(rawRoutes.length() in 1..128) { "CELLULAR_SCAN_ROUTES_INVALID" }
    val seen = LinkedHashSet<String>()
    val routes = List(rawRoutes.length()) { index ->
        val raw = rawRoutes.opt(index) as? JSONObject ?: error("CELLULAR_SCAN_ROUTE_INVALID")
        raw.requireExactKeys(
            "channelId",
            "callType",
            "destinationTalkgroupId",
            "destinationRadioId",
            "authorizationEvidenceId",
            "authorizationExpiresAtMs",
        )
        val channelId = raw.identifier("channelId")
        // The set add returns false on a repeated channelId, so duplicates fail.
        require(seen.add(channelId)) { "CELLULAR_SCAN_ROUTE_DUPLICATED" }
        val callType = when (raw.opt("callType")) {
            "GROUP" -> CommunicationCallType.GROUP
            "PRIVATE" -> CommunicationCallType.PRIVATE
            else -> error("CELLULAR_SCAN_ROUTE_INVALID")
        }
        val talkgroupId = raw.nullablePositiveInt("destinationTalkgroupId")
        val radioId = raw.nullablePositiveInt("destinationRadioId")
        // A GROUP route needs only a talkgroup, and that talkgroup must be in the identity's
        // allowed set. A PRIVATE route needs only a radio id, and private calls must be allowed.
        // For example, GROUP with talkgroup 9 and radio 5 fails.
        val authorized = when (callType) {
            CommunicationCallType.GROUP ->
                talkgroupId != null &&
                    radioId == null &&
                    identity.allowedTalkgroupIds.contains(talkgroupId)
            CommunicationCallType.PRIVATE ->
                talkgroupId == null &&
                    radioId != null &&
                    identity.privateCallsAllowed
            // ALL_CALL is never accepted from a scan reply.
            CommunicationCallType.ALL_CALL -> false
        }
        require(authorized) { "CELLULAR_SCAN_ROUTE_NOT_AUTHORIZED" }
        val expires = Instant.ofEpochMilli(raw.strictLong("authorizationExpiresAtMs"))
        // Each route's authorization must still be live and must not outlast the list's own
        // expiresAt.
        require(expires.isAfter(now) && !expires.isAfter(expiresAt)) {
            "CELLULAR_SCAN_ROUTE_AUTHORIZATION_INVALID"
        }
        AuthenticatedScanRoute(
            route = CellularChannelRoute(
                channelId = channelId,
                callType = callType,
                destinationTalkgroupId = talkgroupId,
                destinationRadioId = radioId,
            ),
            authorizationEvidenceId = raw.opaque("authorizationEvidenceId"),
            authorizationExpiresAt = expires,
        )
    }
    return ResolvedScanList(
        effectiveScanListId = effectiveId,
        authenticatedSessionEvidenceId = evidenceId,
        resolvedAt = resolvedAt,
        expiresAt = expiresAt,
        routes = routes,
    )
}

/**
 * Accepts a receipt only if it echoes the emergency event's ids exactly and reports that priority
 * was applied.
 */
internal fun parseEmergencyResponse(
    response: JSONObject,
    expectedEventId: String,
    expectedNetworkId: String,
    expectedSourceRadioId: Int,
    expectedDestinationTalkgroupId: Int,
    expectedSessionEpoch: Long,
    eventTimestamp: Instant,
    now: Instant,
): CellularEmergencyReceipt {
    response.requireExactKeys(
        "receiptId",
        "eventId",
        "networkId",
        "sourceRadioId",
        "destinationTalkgroupId",
        "acceptedAtMs",
        "authenticatedAcknowledgementEvidenceId",
        "priorityApplied",
    )
    // priorityApplied must be the JSON boolean true; a string or number fails.
    require(
        response.identifier("eventId", minimumLength = 8) == expectedEventId &&
            response.identifier("networkId", minimumLength = 8) == expectedNetworkId &&
            response.strictInt("sourceRadioId") == expectedSourceRadioId &&
            response.strictInt("destinationTalkgroupId") == expectedDestinationTalkgroupId &&
            response.opt("priorityApplied") == true,
    ) { "CELLULAR_EMERGENCY_RECEIPT_SCOPE_INVALID" }
    val acceptedAt = Instant.ofEpochMilli(response.strictLong("acceptedAtMs"))
    // Worked example: with the event at 500 s and now at 600 s, acceptedAt must lie between 470 s
    // and 630 s inclusive.
    require(
        !acceptedAt.isBefore(eventTimestamp.minusSeconds(30L)) &&
            !acceptedAt.isAfter(now.plusSeconds(30L)),
    ) { "CELLULAR_EMERGENCY_RECEIPT_TIME_INVALID" }
    // The event id and epoch come from the caller's expected values, already confirmed equal to
    // the reply's values where the reply carries them.
    return CellularEmergencyReceipt(
        receiptId = response.identifier("receiptId", minimumLength = 3),
        eventId = expectedEventId,
        sessionEpoch = expectedSessionEpoch,
        authenticatedAcknowledgementEvidenceId =
            response.opaque("authenticatedAcknowledgementEvidenceId"),
        priorityApplied = true,
        acceptedAt = acceptedAt,
    )
}

/**
 * Throws unless the floor session and the identity both belong to this control session with
 * matching permissions, and neither the session nor the identity has expired at now.
 */
internal fun validateContext(
    session: CellularControlSessionV1,
    identity: VerifiedCellularIdentity,
    floorSession: CellularFloorSession,
    requestedEpoch: Long,
    now: Instant,
) {
    require(
        requestedEpoch > 0L &&
            floorSession.sessionEpoch == requestedEpoch &&
            floorSession.sessionId == session.sessionId &&
            floorSession.authenticatedSessionEvidenceId ==
            session.authenticationContextId &&
            identity.radioId == session.radioId &&
            identity.certificateId == session.certificateId &&
            identity.signedAlias == session.signedAlias &&
            identity.publicKeyFingerprintSha256 == session.devicePublicKeySpkiSha256 &&
            identity.allowedTalkgroupIds == session.effectiveTalkgroupIds &&
            identity.privateCallsAllowed == session.privateCallsAllowed &&
            now.isBefore(session.expiresAt) &&
            now.isBefore(identity.expiresAt),
    ) { "CELLULAR_AUXILIARY_SESSION_SCOPE_INVALID" }
}

/**
 * Comparing the count as well as the set means a vararg with a repeated name can never match.
 */
private fun JSONObject.requireExactKeys(vararg expected: String) {
    require(length() == expected.size && keys().asSequence().toSet() == expected.toSet()) {
        "CELLULAR_AUXILIARY_RESPONSE_INVALID"
    }
}

/**
 * Identifiers are 3 to 128 characters by default, start with a letter or digit, and contain only
 * letters, digits, dot, underscore and hyphen.
 */
private fun JSONObject.identifier(name: String, minimumLength: Int = 3): String {
    val value = opt(name) as? String ?: error("CELLULAR_AUXILIARY_IDENTIFIER_INVALID")
    require(
        value.length in minimumLength..128 &&
            value.first().isLetterOrDigit() &&
            value.all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' },
    ) { "CELLULAR_AUXILIARY_IDENTIFIER_INVALID" }
    return value
}

/**
 * isNull is also true for a missing key, but requireExactKeys has already ruled that out.
 */
private fun JSONObject.nullableIdentifier(name: String): String? =
    if (isNull(name)) null else identifier(name)

/**
 * Evidence ids are longer than identifiers, 16 to 128 characters, and may also contain colons.
 */
private fun JSONObject.opaque(name: String): String {
    val value = opt(name) as? String ?: error("CELLULAR_AUXILIARY_EVIDENCE_INVALID")
    require(
        value.length in 16..128 &&
            value.first().isLetterOrDigit() &&
            value.all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' || it == ':' },
    ) { "CELLULAR_AUXILIARY_EVIDENCE_INVALID" }
    return value
}

/**
 * Only values held as Int or Long pass, so a Double or a String fails. Zero is allowed here,
 * unlike in strictInt.
 */
private fun JSONObject.strictLong(name: String): Long {
    val value = when (val raw = opt(name)) {
        is Int -> raw.toLong()
        is Long -> raw
        else -> error("CELLULAR_AUXILIARY_INTEGER_INVALID")
    }
    require(value >= 0L) { "CELLULAR_AUXILIARY_INTEGER_INVALID" }
    return value
}

/**
 * Results must be positive, so radio and talkgroup ids of zero fail.
 */
private fun JSONObject.strictInt(name: String): Int {
    val value = when (val raw = opt(name)) {
        is Int -> raw
        // Longs are accepted only when they fit in an Int without truncation.
        is Long -> raw.toInt().takeIf { it.toLong() == raw }
            ?: error("CELLULAR_AUXILIARY_INTEGER_INVALID")
        else -> error("CELLULAR_AUXILIARY_INTEGER_INVALID")
    }
    require(value > 0) { "CELLULAR_AUXILIARY_INTEGER_INVALID" }
    return value
}

private fun JSONObject.nullablePositiveInt(name: String): Int? =
    if (isNull(name)) null else strictInt(name)

/**
 * Turns any failure of the operation into a failed Result. CancellationException is rethrown so
 * that coroutine cancellation still propagates.
 */
private suspend fun <T> auxiliaryResult(operation: suspend () -> T): Result<T> =
    try {
        Result.success(operation())
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (throwable: Throwable) {
        Result.failure(throwable)
    }
