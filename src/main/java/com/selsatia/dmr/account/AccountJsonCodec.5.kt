package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdAdminActionType
import com.selsatia.dmr.feature.cellular.OperationsDestination
import com.selsatia.dmr.feature.cellular.OperationsIncident
import com.selsatia.dmr.feature.cellular.OperationsIncidentStatus
import com.selsatia.dmr.feature.cellular.OperationsLifecycle
import com.selsatia.dmr.feature.cellular.OperationsPriority
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object AccountJsonCodec {
    private fun parseProfessionalEmergencyObject(
        value: JSONObject,
        destinations: Map<String, OperationsDestination>
    ): OperationsIncident {
        value.requireExactKeys(
            setOf(
                "id", "organizationId", "propertyId", "talkgroupId", "priority", "state",
                "raisedByUserId", "acknowledgedByUserId", "activatedByUserId",
                "resolvedByUserId", "cancelledByUserId", "createdAt", "updatedAt",
                "acknowledgedAt", "activatedAt", "resolvedAt", "cancelledAt"
            )
        )
        val status = try {
            // valueOf is case-sensitive. A bad value is reported as a protocol code instead of an
            // IllegalArgumentException.
            OperationsIncidentStatus.valueOf(value.requiredString("state"))
        } catch (_: IllegalArgumentException) {
            throw AccountProtocolException("PROFESSIONAL_OPERATIONS_STATE_INVALID")
        }
        val priority = try {
            OperationsPriority.valueOf(value.requiredString("priority"))
        } catch (_: IllegalArgumentException) {
            throw AccountProtocolException("PROFESSIONAL_OPERATIONS_PRIORITY_INVALID")
        }
        val talkgroupId = value.requiredCanonicalUuid("talkgroupId")
        // A talkgroup missing from destinations still yields an incident, displayed under its own
        // id.
        val destination = destinations[talkgroupId] ?: OperationsDestination(
            talkgroupId = talkgroupId,
            organizationId = "",
            displayName = talkgroupId
        )
        // The remaining fields are only validated; they are not carried into the incident.
        value.requiredCanonicalUuid("organizationId")
        value.requiredCanonicalUuid("propertyId")
        val raisedBy = value.optionalCanonicalUuid("raisedByUserId")
        for (field in listOf(
            "acknowledgedByUserId", "activatedByUserId", "resolvedByUserId",
            "cancelledByUserId"
        )) {
            // isNull is true for both a missing key and JSON null. Any other value must be a
            // canonical UUID.
            if (!value.isNull(field)) value.requiredCanonicalUuid(field)
        }
        // Timestamps are parsed only to reject malformed values; the results are discarded.
        for (field in listOf("createdAt", "updatedAt")) parseInstant(value.requiredString(field))
        for (field in listOf("acknowledgedAt", "activatedAt", "resolvedAt", "cancelledAt")) {
            if (!value.isNull(field)) parseInstant(value.requiredString(field))
        }
        return OperationsIncident(
            id = value.requiredCanonicalUuid("id"),
            title = "Emergency",
            priority = priority,
            status = status,
            destination = destination,
            lifecycle = OperationsLifecycle.valueOf(status.name),
            raisedByUserId = raisedBy
        )
    }

    fun parseCellularLiveKitGrant(response: ByteArray): AccountCellularLiveKitGrant {
        val data = dataObject(response)
        data.requireAllowedKeys(
            required = setOf("grant", "authorizationLease", "group", "floor"),
            optional = setOf("incomingArchive")
        )
        val grant = data.requiredExactObject(
            "grant",
            setOf("serverUrl", "token", "identity", "roomName", "expiresAt", "renewAfter")
        )
        val serverUrl = parseLiveKitUrl(grant.requiredString("serverUrl"))
        val token = grant.requiredString("token")
        // Token length must be 64 to 8,192 characters. A token with any whitespace, including a
        // trailing newline, is rejected before its claims are read.
        if (token.length !in 64..8_192 || token.any(Char::isWhitespace)) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_GRANT_INVALID")
        }
        val identity = grant.requiredString("identity")
        // matches() requires the whole string, so "ldp_" must be followed by exactly 32 lowercase
        // hex digits; uppercase hex fails.
        if (!identity.matches(Regex("ldp_[a-f0-9]{32}"))) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_IDENTITY_INVALID")
        }
        val roomName = grant.requiredString("roomName")
        if (!roomName.matches(Regex("ldg_[a-f0-9]{32}"))) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_ROOM_INVALID")
        }
        val expiresAt = parseInstant(grant.requiredString("expiresAt"))
        val renewAfter = parseInstant(grant.requiredString("renewAfter"))
        // Renewal must be scheduled exactly 15 seconds before the grant expires.
        if (renewAfter != expiresAt.minusSeconds(15)) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_GRANT_EXPIRY_INVALID")
        }
        val authorizationLease = parseCellularAuthorizationLeaseObject(
            data.requiredExactObject(
                "authorizationLease",
                setOf("id", "active", "expiresAt", "refreshIntervalMs")
            )
        )
        val group = data.requiredExactObject("group", setOf("id", "name"))
        val talkgroupId = group.requiredCanonicalUuid("id")
        val talkgroupName = group.requiredString("name")
        // The name must be 2 to 80 characters with no control characters below space and no DEL.
        if (talkgroupName.length !in 2..80 ||
            talkgroupName.any { it < ' ' || it == '\u007F' }
        ) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_GROUP_INVALID")
        }
        // The token's own claims are compared with the fields validated above. The grant is
        // accepted only when the token names the same authorization lease and talkgroup as the
        // surrounding response.
        val claims = parseLiveKitJwtClaims(token, expiresAt, identity, roomName)
        if (claims.authorizationLeaseId != authorizationLease.id ||
            claims.talkgroupId != talkgroupId
        ) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_GRANT_SCOPE_MISMATCH")
        }
        val floor = data.requiredExactObject("floor", setOf("leaseDurationMs", "maxHoldMs"))
        // A missing key and an explicit null both produce the default authorization.
        val incomingArchive = if (!data.has("incomingArchive") || data.isNull("incomingArchive")) {
            AccountIncomingArchiveAuthorization()
        } else {
            val value = data.requiredExactObject(
                "incomingArchive",
                setOf("enabled", "maxDurationMs", "maxPcmBytes")
            )
            // Each range holds a single value, so maxDurationMs must be exactly 60,000 and
            // maxPcmBytes exactly 11,520,000. That fits in an Int, so toInt() cannot truncate.
            AccountIncomingArchiveAuthorization(
                enabled = value.requiredBoolean("enabled"),
                maxDurationMs = value.requiredLong("maxDurationMs", 60_000L..60_000L),
                maxPcmBytes = value.requiredLong("maxPcmBytes", 11_520_000L..11_520_000L)
                    .toInt()
            )
        }
        return AccountCellularLiveKitGrant(
            serverUrl = serverUrl, token = token, identity = identity,
            roomName = roomName, talkgroupId = talkgroupId,
            talkgroupName = talkgroupName, deviceId = claims.deviceId,
            grantId = claims.grantId, expiresAt = expiresAt,
            renewAfter = renewAfter,
            authorizationLease = authorizationLease,
            floor = AccountCellularFloorPolicy(
                leaseDurationMs = floor.requiredLong(
                    "leaseDurationMs",
                    1_000L..5_000L
                ),
                maxHoldMs = floor.requiredLong(
                    "maxHoldMs",
                    1_000L..180_000L
                )
            ),
            incomingArchive = incomingArchive
        )
    }

    fun parseCellularAuthorizationLease(
        response: ByteArray
    ): AccountCellularAuthorizationLease {
        val lease = dataObject(response).requiredExactObject(
            "authorizationLease",
            setOf("id", "active", "expiresAt", "refreshIntervalMs")
        )
        return parseCellularAuthorizationLeaseObject(lease)
    }

    fun parseCellularFloorLease(response: ByteArray): AccountCellularFloorLease {
        val floor = dataObject(response).requiredExactObject(
            "floor",
            setOf("state", "leaseId", "requestId", "acquiredAt", "expiresAt", "hardExpiresAt")
        )
        // Any floor state other than "granted" is treated as invalid.
        if (floor.requiredString("state") != "granted") {
            throw AccountProtocolException("ACCOUNT_CELLULAR_FLOOR_INVALID")
        }
        val expiresAt = parseInstant(floor.requiredString("expiresAt"))
        val hardExpiresAt = parseInstant(floor.requiredString("hardExpiresAt"))
        val acquiredAt = parseInstant(floor.requiredString("acquiredAt"))
        // acquiredAt must be strictly before expiresAt, while expiresAt may equal hardExpiresAt.
        // Acquired at t, expiring at t+5s with a hard limit of t+5s passes; a hard limit of t+4s
        // fails.
        if (!acquiredAt.isBefore(expiresAt) || expiresAt.isAfter(hardExpiresAt)) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_FLOOR_EXPIRY_INVALID")
        }
        return AccountCellularFloorLease(
            leaseId = floor.requiredCanonicalUuid("leaseId"),
            requestId = floor.requiredCanonicalUuid("requestId"),
            acquiredAt = acquiredAt,
            expiresAt = expiresAt,
            hardExpiresAt = hardExpiresAt
        )
    }

    /**
     * Never throws. Any failure while reading the body becomes a generic exception coded by the
     * HTTP status, so a 503 with a non-JSON body yields "ACCOUNT_HTTP_503" with the parse error as
     * cause.
     */
    fun parseError(response: ByteArray, status: Int): AccountApiException =
        try {
            val error = JSONObject(response.toString(Charsets.UTF_8))
                .requiredObject("error")
            val fields = error.optionalObject("fields")?.let { fields ->
                fields.keys().asSequence()
                    .associateWith { key -> fields.optString(key, "Invalid value") }
            }.orEmpty()
            AccountApiException(
                code = error.requiredString("code"),
                message = error.requiredString("message"),
                fields = fields,
                statusCode = status
            )
        } catch (error: AccountApiException) {
            // An AccountApiException raised while parsing is returned as is, not wrapped again.
            error
        } catch (error: Throwable) {
            AccountApiException(
                code = "ACCOUNT_HTTP_$status",
                message = "The LinkdDMR account service could not complete this request.",
                statusCode = status,
                cause = error
            )
        }

    /**
     * Written as version 1. decodePersistedSession rejects every other version, so any change to
     * these fields must change both sides together.
     */
    fun encodePersistedSession(session: AccountSession): ByteArray =
        JSONObject()
            .put("version", 1)
            .put("token", session.token)
            .put("expiresAt", session.expiresAt.toString())
            .put("user", userObject(session.user))
            .toString()
            .toByteArray(Charsets.UTF_8)

    fun decodePersistedSession(encoded: ByteArray): AccountSession =
        try {
            val root = JSONObject(encoded.toString(Charsets.UTF_8))
            // A missing or non-numeric version reads as -1 and is rejected. Only the version
            // written by encodePersistedSession is accepted.
            if (root.optInt("version", -1) != 1) {
                throw AccountProtocolException("ACCOUNT_SESSION_FORMAT_INVALID")
            }
            AccountSession(
                token = root.requiredString("token"),
                expiresAt = parseInstant(root.requiredString("expiresAt")),
                user = parseUser(root.requiredObject("user"), requireRadioIdentity = false)
            )
        } catch (error: AccountProtocolException) {
            throw error
        } catch (error: Throwable) {
            throw AccountProtocolException("ACCOUNT_SESSION_FORMAT_INVALID", error)
        }

    /**
     * At most eight journals, one per actor. The decoder enforces the same two rules, but with
     * protocol exceptions instead of IllegalArgumentException.
     */
    fun encodeAdminIntentJournals(journals: List<AccountAdminIntentJournal>): ByteArray {
        require(journals.size <= 8) { "ACCOUNT_ADMIN_JOURNAL_CAPACITY" }
        require(journals.map { it.actorUserId }.distinct().size == journals.size) {
            "ACCOUNT_ADMIN_JOURNAL_ACTOR_DUPLICATE"
        }
        return JSONObject().put("version", 2)
            .put(
                "intents",
                JSONArray().apply {
                    // Absent optional values are written as explicit JSON null, so every entry
                    // always carries all ten keys that the decoder's key check lists.
                    journals.forEach { journal ->
                        put(
                            JSONObject()
                                .put("actorUserId", journal.actorUserId)
                                .put("talkgroupId", journal.talkgroupId)
                                .put("operationFingerprintHash", journal.operationFingerprintHash)
                                .put("idempotencyKey", journal.idempotencyKey)
                                .put("action", journal.action.name)
                                .put("targetUserId", journal.targetUserId)
                                .put("reason", journal.reason)
                                .put("suspendSeconds", journal.suspendSeconds ?: JSONObject.NULL)
                                .put("targetDeviceId", journal.targetDeviceId ?: JSONObject.NULL)
                                .put("createdAt", journal.createdAt.toString())
                        )
                    }
                }
            )
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    fun decodeAdminIntentJournals(encoded: ByteArray): List<AccountAdminIntentJournal> =
        try {
            val root = JSONObject(encoded.toString(Charsets.UTF_8))
            root.requireExactKeys(setOf("version", "intents"))
            if (root.optInt("version", -1) != 2) {
                throw AccountProtocolException("ACCOUNT_ADMIN_JOURNAL_FORMAT_INVALID")
            }
            val entries = root.requiredArray("intents").objects()
            // Same capacity as the encoder, so a journal that was written can always be read back.
            if (entries.size > 8) throw AccountProtocolException("ACCOUNT_ADMIN_JOURNAL_CAPACITY")
            entries.map { entry ->
                entry.requireExactKeys(
                    setOf(
                        "actorUserId", "talkgroupId", "operationFingerprintHash",
                        "idempotencyKey", "action", "targetUserId", "reason",
                        "suspendSeconds", "targetDeviceId", "createdAt"
                    )
                )
                AccountAdminIntentJournal(
                    actorUserId = entry.requiredCanonicalUuid("actorUserId"),
                    talkgroupId = entry.requiredCanonicalUuid("talkgroupId"),
                    operationFingerprintHash = entry.requiredString("operationFingerprintHash"),
                    idempotencyKey = entry.requiredCanonicalUuid("idempotencyKey"),
                    action = entry.requiredString("action").let { wire ->
                        LinkdAdminActionType.entries.singleOrNull { it.name == wire }
                            ?: throw AccountProtocolException("ACCOUNT_ADMIN_ACTION_INVALID")
                    },
                    targetUserId = entry.requiredCanonicalUuid("targetUserId"),
                    reason = entry.requiredString("reason"),
                    suspendSeconds = if (entry.isNull("suspendSeconds")) null else {
                        // Allowed range is 60 seconds to 604,800 seconds (seven days).
                        entry.requiredInt("suspendSeconds", 60..604800)
                    },
                    targetDeviceId = if (entry.isNull("targetDeviceId")) null else {
                        entry.requiredCanonicalUuid("targetDeviceId")
                    },
                    createdAt = parseInstant(entry.requiredString("createdAt"))
                )
            }.also { parsed ->
                if (parsed.map { it.actorUserId }.distinct().size != parsed.size) {
                    throw AccountProtocolException("ACCOUNT_ADMIN_JOURNAL_ACTOR_DUPLICATE")
                }
            }
        } catch (error: AccountProtocolException) {
            throw error
        } catch (error: Throwable) {
            throw AccountProtocolException("ACCOUNT_ADMIN_JOURNAL_FORMAT_INVALID", error)
        }

    private fun dataObject(response: ByteArray): JSONObject =
        try {
            // require throws IllegalArgumentException, so an empty body surfaces as
            // ACCOUNT_RESPONSE_INVALID through the generic catch below, not as
            // ACCOUNT_RESPONSE_EMPTY.
            require(response.isNotEmpty()) { "ACCOUNT_RESPONSE_EMPTY" }
            JSONObject(response.toString(Charsets.UTF_8))
                .requiredObject("data")
        } catch (error: AccountProtocolException) {
            throw error
        } catch (error: Throwable) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_INVALID", error)
        }

    // Accepts only an envelope holding exactly "data", whose keys must match expectedDataKeys.
    private fun professionalOperationsV2DataObject(
        response: ByteArray,
        expectedDataKeys: Set<String>
    ): JSONObject =
        try {
            require(response.isNotEmpty()) { "ACCOUNT_RESPONSE_EMPTY" }
            val root = JSONObject(response.toString(Charsets.UTF_8))
            root.requireExactKeys(setOf("data"))
            root.requiredObject("data").also { it.requireExactKeys(expectedDataKeys) }
        } catch (error: AccountProtocolException) {
            throw error
        } catch (error: Throwable) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_INVALID", error)
        }

    /**
     * Applies the same exact-envelope and exact-key checks as professionalOperationsV2DataObject.
     */
    private fun strictDataObject(response: ByteArray, expectedDataKeys: Set<String>): JSONObject =
        professionalOperationsV2DataObject(response, expectedDataKeys)

    private fun deviceObject(device: AccountDeviceRegistration): JSONObject =
        JSONObject()
            .put("installationId", device.installationId)
            .put("name", device.name)
            .put("platform", device.platform)
            .put("reportedDeviceType", device.reportedDeviceType.name)
            .apply {
                // appVersion is left out entirely when null or blank.
                device.appVersion?.takeIf(String::isNotBlank)?.let { put("appVersion", it) }
            }

    @Throws(JSONException::class)
    private fun userObject(user: LinkdAccountUser): JSONObject =
        JSONObject()
            .put("id", user.id)
            .put("email", user.email)
            .put("linkdId", user.linkdId)
            .put("displayName", user.displayName)
            .put("accessVerified", user.accessVerified)
            .put("emailVerified", user.emailVerified)
            .put("createdAt", user.createdAt)
            .apply {
                user.linkdRadioId?.let { put("linkdRadioId", it) }
                // rfDmrId is always written, as JSON null when absent, unlike linkdRadioId, which
                // is omitted.
                put("rfDmrId", user.rfDmrId ?: JSONObject.NULL)
            }

}
