/*
 * Converts between the account service's JSON wire format and the app's Kotlin models. Request
 * builders turn arguments into UTF-8 JSON bodies, and parse functions turn response bytes into
 * typed results or throw AccountProtocolException carrying a stable error code. Most parsers first
 * unwrap the envelope through dataObject or its strict twin, then walk nested objects with the
 * private JSONObject extensions, which enforce exact key sets, value types, numeric ranges,
 * canonical UUIDs and ISO-8601 instants. The object also encodes and decodes the persisted session
 * and the admin-intent journal blobs, and it rejects any version it does not write itself.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdActiveDevice
import com.selsatia.dmr.core.model.LinkdAdminActionEffect
import com.selsatia.dmr.core.model.LinkdAdminActionType
import com.selsatia.dmr.core.model.LinkdAdminActionsCapability
import com.selsatia.dmr.core.model.LinkdCallAlert
import com.selsatia.dmr.core.model.LinkdCallAlertCapability
import com.selsatia.dmr.core.model.LinkdCallAlertDelivery
import com.selsatia.dmr.core.model.LinkdCallAlertParticipant
import com.selsatia.dmr.core.model.LinkdCallAlertSnapshot
import com.selsatia.dmr.core.model.LinkdCallAlertState
import com.selsatia.dmr.core.model.LinkdCompletedAdminAction
import com.selsatia.dmr.core.model.LinkdCurrentTalker
import com.selsatia.dmr.core.model.LinkdDeviceBadge
import com.selsatia.dmr.core.model.LinkdDeviceCapability
import com.selsatia.dmr.core.model.LinkdMemberRestriction
import com.selsatia.dmr.core.model.LinkdMemberRestrictionState
import com.selsatia.dmr.core.model.LinkdPresenceStatus
import com.selsatia.dmr.core.model.LinkdPrivateCallingCapability
import com.selsatia.dmr.core.model.LinkdRadioCapabilities
import com.selsatia.dmr.core.model.LinkdRadioIdentity
import com.selsatia.dmr.core.model.LinkdRadioLiveState
import com.selsatia.dmr.core.model.LinkdRadioRosterSnapshot
import com.selsatia.dmr.core.model.LinkdRadioTransport
import com.selsatia.dmr.core.model.LinkdRestrictedSubject
import com.selsatia.dmr.core.model.LinkdRosterGroup
import com.selsatia.dmr.core.model.LinkdRosterMember
import com.selsatia.dmr.core.model.LinkdRosterPermissions
import com.selsatia.dmr.core.model.LinkdRosterPresence
import com.selsatia.dmr.core.model.LinkdRosterRole
import com.selsatia.dmr.core.model.LinkdTalkState
import com.selsatia.dmr.feature.cellular.OperationsActionResult
import com.selsatia.dmr.feature.cellular.OperationsDestination
import com.selsatia.dmr.feature.cellular.OperationsEmergencyRequest
import com.selsatia.dmr.feature.cellular.OperationsIncident
import com.selsatia.dmr.feature.cellular.OperationsIncidentStatus
import com.selsatia.dmr.feature.cellular.OperationsLifecycle
import com.selsatia.dmr.feature.cellular.OperationsPermissions
import com.selsatia.dmr.feature.cellular.OperationsPriority
import com.selsatia.dmr.feature.cellular.OperationsServerSnapshot
import com.selsatia.dmr.feature.cellular.OperationsV2Assignment
import com.selsatia.dmr.feature.cellular.OperationsV2AssignmentCandidate
import com.selsatia.dmr.feature.cellular.OperationsV2AssignmentState
import com.selsatia.dmr.feature.cellular.OperationsV2CheckInPlan
import com.selsatia.dmr.feature.cellular.OperationsV2CheckInPlanState
import com.selsatia.dmr.feature.cellular.OperationsV2CheckInStatus
import com.selsatia.dmr.feature.cellular.OperationsV2Incident
import com.selsatia.dmr.feature.cellular.OperationsV2Permissions
import com.selsatia.dmr.feature.cellular.OperationsV2Snapshot
import com.selsatia.dmr.feature.cellular.OperationsV2TimelineEvent
import com.selsatia.dmr.feature.cellular.OperationsV2TimelineEventType
import com.selsatia.dmr.feature.cellular.OperationsV2UnitStatus
import com.selsatia.dmr.feature.cellular.OperationsV2UnitStatusRecord
import java.net.URI
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds only immutable constants and key sets, so no call here depends on an earlier call having
 * been made.
 */
object AccountJsonCodec {
    /**
     * Written into every encoded journal blob and required verbatim on decode, so a blob carrying
     * any other version fails with ACCOUNT_ADMIN_JOURNAL_FORMAT_INVALID instead of being read.
     */
    private const val ADMIN_JOURNAL_FORMAT_VERSION = 2
    /**
     * Caps journal lists in both directions: encodeAdminIntentJournals rejects a longer list
     * through require, and decodeAdminIntentJournals rejects one with
     * ACCOUNT_ADMIN_JOURNAL_CAPACITY.
     */
    private const val MAXIMUM_ADMIN_JOURNALS = 8
    private const val SESSION_FORMAT_VERSION = 1
    /**
     * Exact key set of a reported feature state. parseCj1FeatureState demands precisely these
     * keys, and cj1FeatureStateRequest writes the same eighteen, so adding a field means changing
     * the set, the builder and the parser together.
     */
    private val CJ1_FEATURE_STATE_KEYS = setOf(
        "deviceId", "organizationId", "propertyId", "requestedTransport", "observedTransport", "handoffReason",
        "isKeyed", "nearbyTopology", "nearbyHopCount", "nearbyQueuedCount", "physicalProfile", "bluetoothAudioRoute",
        "bluetoothPttEnabled", "bluetoothConnected", "thermalState", "reconnectCount", "configVersion", "reportedAt",
    )
    /**
     * Exact top-level key set of a signed configuration envelope;
     * parseCj1SignedConfigurationEnvelope rejects an envelope with any key missing or any extra
     * key.
     */
    private val CJ1_SIGNED_CONFIGURATION_KEYS = setOf(
        "version", "id", "keyId", "audience", "nonce", "issuedAt", "notBefore", "expiresAt", "payload", "signature",
    )

    /**
     * Email is trimmed but the password goes out untrimmed. The device block comes from
     * deviceObject, the same builder deviceRequest uses.
     */
    fun authenticationRequest(email: String, password: String, device: AccountDeviceRegistration, inviteToken: String? = null, linkdId: String? = null, displayName: String? = null): ByteArray =
        JSONObject().put("email", email.trim()).put("password", password).put("device", deviceObject(device))
            .apply {
                // Each optional value is added only if it is non-blank after trimming, so passing
                // "  " leaves the key out instead of sending an empty string.
                inviteToken?.trim()?.takeIf { it.isNotEmpty() }?.let { put("inviteToken", it) }
                linkdId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("linkdId", it) }
                displayName?.trim()?.takeIf { it.isNotEmpty() }?.let { put("displayName", it) }
            }.toString().toByteArray(Charsets.UTF_8)

    /**
     * Shares deviceObject with authenticationRequest, so both bodies describe the device with the
     * same keys.
     */
    fun deviceRequest(device: AccountDeviceRegistration): ByteArray = deviceObject(device).toString().toByteArray(Charsets.UTF_8)

    /**
     * The name is always trimmed but not length-checked here. A null or whitespace-only
     * description omits the key; any other description is sent trimmed.
     */
    fun talkgroupCreateRequest(name: String, description: String?): ByteArray =
        JSONObject().put("name", name.trim()).apply { description?.trim()?.takeIf { it.isNotEmpty() }?.let { put("description", it) } }
            .toString().toByteArray(Charsets.UTF_8)

    /**
     * Role goes out as its wireValue. Expiry hours and use count are passed through without bounds
     * checks here, although parseInvite later accepts only a maxUses of 1..25 in the reply.
     */
    fun inviteCreateRequest(email: String, role: LinkdTalkgroupRole, expiresInHours: Int, maxUses: Int): ByteArray =
        JSONObject().put("email", email.trim()).put("role", role.wireValue).put("expiresInHours", expiresInHours).put("maxUses", maxUses).toString().toByteArray(Charsets.UTF_8)

    fun inviteAcceptRequest(token: String): ByteArray = JSONObject().put("token", token.trim()).toString().toByteArray(Charsets.UTF_8)
    fun memberRoleRequest(role: LinkdTalkgroupRole): ByteArray = JSONObject().put("role", role.wireValue).toString().toByteArray(Charsets.UTF_8)
    /**
     * A literal empty object for endpoints that need a JSON body but carry no fields.
     */
    fun emptyRequest(): ByteArray = "{}".toByteArray(Charsets.UTF_8)
    /**
     * Unlike the operations builders, this and the floor request send the id exactly as given,
     * without canonical UUID normalization.
     */
    fun cellularGrantRequest(talkgroupId: String): ByteArray = JSONObject().put("talkgroupId", talkgroupId).toString().toByteArray(Charsets.UTF_8)
    fun cellularFloorRequest(requestId: String): ByteArray = JSONObject().put("requestId", requestId).toString().toByteArray(Charsets.UTF_8)
    /**
     * Priority is written as the enum constant name. None of the three ids passes through
     * canonicalUuidForRequest.
     */
    fun professionalEmergencyRequest(request: OperationsEmergencyRequest): ByteArray =
        JSONObject()
            .put("talkgroupId", request.talkgroupId)
            .put("authorizationLeaseId", request.authorizationLeaseId)
            .put("clientRequestId", request.clientRequestId)
            .put("priority", request.priority.name)
            .toString()
            .toByteArray(Charsets.UTF_8)

    /**
     * organizationId, propertyId and clientRequestId are normalized to lowercase canonical UUIDs,
     * or the call throws AccountProtocolException. An UNKNOWN status throws
     * IllegalArgumentException instead. A null propertyId reaches JSONObject.put as a null value,
     * which org.json treats as removing the key, so the body then has no propertyId at all.
     */
    fun professionalOperationsV2StatusRequest(
        organizationId: String,
        propertyId: String?,
        status: OperationsV2UnitStatus,
        clientRequestId: String,
    ): ByteArray =
        JSONObject()
            .put("organizationId", canonicalUuidForRequest(organizationId))
            .put("propertyId", propertyId?.let { canonicalUuidForRequest(it) })
            .put("status", status.takeUnless { it == OperationsV2UnitStatus.UNKNOWN }?.name
                ?: throw IllegalArgumentException("OPERATIONS_V2_STATUS_INVALID"))
            .put("clientRequestId", canonicalUuidForRequest(clientRequestId))
            .toString()
            .toByteArray(Charsets.UTF_8)

    fun professionalOperationsV2CheckInStartRequest(
        organizationId: String,
        propertyId: String?,
        intervalSeconds: Int,
        graceSeconds: Int,
        clientRequestId: String,
    ): ByteArray {
        // These bounds are the same ranges parseProfessionalOperationsV2PlanObject accepts on the
        // way back. They are checked before any UUID, so intervalSeconds = 30 fails here with
        // IllegalArgumentException("OPERATIONS_V2_CHECK_IN_BOUND_INVALID") even if the ids are
        // also malformed.
        require(intervalSeconds in 60..86_400 && graceSeconds in 0..3_600) {
            "OPERATIONS_V2_CHECK_IN_BOUND_INVALID"
        }
        // A null propertyId drops the key, as in the status request; graceSeconds = 0 is legal and
        // is sent as 0.
        return JSONObject()
            .put("organizationId", canonicalUuidForRequest(organizationId))
            .put("propertyId", propertyId?.let { canonicalUuidForRequest(it) })
            .put("intervalSeconds", intervalSeconds)
            .put("graceSeconds", graceSeconds)
            .put("clientRequestId", canonicalUuidForRequest(clientRequestId))
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * The only field is the idempotency id, canonicalized so that an uppercase UUID is sent
     * lowercased.
     */
    fun professionalOperationsV2PlanActionRequest(clientRequestId: String): ByteArray =
        JSONObject()
            .put("clientRequestId", canonicalUuidForRequest(clientRequestId))
            .toString()
            .toByteArray(Charsets.UTF_8)

    /**
     * Both ids are canonicalized; a malformed userId throws OPERATIONS_V2_UUID_INVALID before
     * clientRequestId is looked at.
     */
    fun professionalOperationsV2AssignmentRequest(userId: String, clientRequestId: String): ByteArray =
        JSONObject()
            .put("userId", canonicalUuidForRequest(userId))
            .put("clientRequestId", canonicalUuidForRequest(clientRequestId))
            .toString()
            .toByteArray(Charsets.UTF_8)

    /**
     * The ids are canonicalized first, so a malformed id fails before any other field is written.
     * nearbyTopology and nearbyHopCount are fixed to DIRECT_ONLY and 1, the only values
     * parseCj1FeatureState accepts back. configVersion uses JSONObject.NULL so that a null stays
     * an explicit JSON null, keeping the key set identical to CJ1_FEATURE_STATE_KEYS.
     */
    fun cj1FeatureStateRequest(report: Cj1FeatureStateReport): ByteArray =
        JSONObject()
            .put("organizationId", canonicalUuidForRequest(report.organizationId))
            .put("propertyId", canonicalUuidForRequest(report.propertyId))
            .put("deviceId", canonicalUuidForRequest(report.deviceId))
            .put("requestedTransport", report.requestedTransport.name)
            .put("observedTransport", report.observedTransport.name)
            .put("handoffReason", report.handoffReason.name)
            .put("isKeyed", report.isKeyed)
            .put("nearbyTopology", "DIRECT_ONLY")
            .put("nearbyHopCount", 1)
            .put("nearbyQueuedCount", report.nearbyQueuedCount)
            .put("physicalProfile", report.physicalProfile.name)
            .put("bluetoothAudioRoute", report.bluetoothAudioRoute.name)
            .put("bluetoothPttEnabled", report.bluetoothPttEnabled)
            .put("bluetoothConnected", report.bluetoothConnected)
            .put("thermalState", report.thermalState.name)
            .put("reconnectCount", report.reconnectCount)
            .put("configVersion", report.configVersion ?: JSONObject.NULL)
            .put("reportedAt", report.reportedAt.toString())
            .toString()
            .toByteArray(Charsets.UTF_8)

    fun cj1ConfigurationReceiptRequest(
        envelopeId: String,
        outcome: Cj1ConfigurationReceiptOutcome,
        appliedConfigVersion: String?,
    ): ByteArray {
        // APPLIED must carry a version and every other outcome must carry none. The two sides of
        // == are both true or both false only in those cases, so APPLIED with null fails, and so
        // does any other outcome with a version.
        require((outcome == Cj1ConfigurationReceiptOutcome.APPLIED) == (appliedConfigVersion != null)) {
            "CJ1_CONFIGURATION_RECEIPT_INVALID"
        }
        // The same pattern that parseCj1ConfigurationReceipt and parseCj1FeatureState enforce on
        // incoming versions: 1 to 80 characters drawn from letters, digits, dot, underscore and
        // hyphen.
        require(appliedConfigVersion == null || appliedConfigVersion.matches(Regex("[A-Za-z0-9._-]{1,80}"))) {
            "CJ1_CONFIG_VERSION_INVALID"
        }
        // appliedConfigVersion uses JSONObject.NULL rather than omission, so the key is always
        // present.
        return JSONObject()
            .put("envelopeId", canonicalUuidForRequest(envelopeId))
            .put("outcome", outcome.name)
            .put("appliedConfigVersion", appliedConfigVersion ?: JSONObject.NULL)
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * Ids are canonicalized first. Thermal and module states go out as enum names, and
     * clientGeneratedAt as Instant's ISO-8601 text.
     */
    fun cj1PrivacySafeDiagnosticsRequest(diagnostics: Cj1PrivacySafeDiagnostics): ByteArray =
        JSONObject()
            .put("organizationId", canonicalUuidForRequest(diagnostics.organizationId))
            .put("propertyId", canonicalUuidForRequest(diagnostics.propertyId))
            .put("deviceId", canonicalUuidForRequest(diagnostics.deviceId))
            .put("thermalState", diagnostics.thermalState.name)
            .put("reconnectCount", diagnostics.reconnectCount)
            .put("transportHistory", JSONArray().apply {
                // Transport history keeps list order and repeats; an empty history becomes an
                // empty JSON array.
                diagnostics.transportHistory.forEach { put(it.name) }
            })
            .put("rfModuleState", diagnostics.rfModuleState.name)
            .put("cellularModuleState", diagnostics.cellularModuleState.name)
            .put("bluetoothModuleState", diagnostics.bluetoothModuleState.name)
            .put("clientGeneratedAt", diagnostics.clientGeneratedAt.toString())
            .toString()
            .toByteArray(Charsets.UTF_8)

    /**
     * Both values go out as enum constant names, which is also the form parsePresence matches on
     * the way back.
     */
    fun presenceRequest(status: LinkdPresenceStatus, transport: LinkdRadioTransport): ByteArray = JSONObject().put("status", status.name).put("transport", transport.name).toString().toByteArray(Charsets.UTF_8)
    /**
     * targetUserId and requestId are sent as given, without UUID normalization.
     */
    fun callAlertRequest(targetUserId: String, requestId: String): ByteArray = JSONObject().put("targetUserId", targetUserId).put("requestId", requestId).toString().toByteArray(Charsets.UTF_8)
    /**
     * decision is passed through as an arbitrary string; no value list is checked here.
     */
    fun callAlertResponseRequest(decision: String): ByteArray = JSONObject().put("decision", decision).toString().toByteArray(Charsets.UTF_8)
    /**
     * reason is trimmed. suspendSeconds and targetDeviceId are left out entirely when null, unlike
     * the journal encoding, which keeps them as explicit JSON nulls.
     */
    fun adminActionRequest(idempotencyKey: String, action: LinkdAdminActionType, targetUserId: String, reason: String, suspendSeconds: Int?, targetDeviceId: String?): ByteArray =
        JSONObject().put("idempotencyKey", idempotencyKey).put("action", action.name).put("targetUserId", targetUserId).put("reason", reason.trim()).apply {
            suspendSeconds?.let { put("suspendSeconds", it) }
            targetDeviceId?.let { put("targetDeviceId", it) }
        }.toString().toByteArray(Charsets.UTF_8)

    fun parseAuthentication(response: ByteArray): AccountAuthenticationResult {
        val data = dataObject(response)
        // requireRadioIdentity = false, so sign-in accepts a user without linkdRadioId, while
        // parseRadioProfile insists on one.
        val user = parseUser(data.requiredObject("user"), requireRadioIdentity = false)
        val sessionObject = data.requiredObject("session")
        val token = sessionObject.requiredString("token")
        // The token format is checked by isValidOpaqueSessionToken before the session is built, so
        // a bad token fails even if the rest of the body is well formed.
        if (!isValidOpaqueSessionToken(token)) throw AccountProtocolException("ACCOUNT_SESSION_TOKEN_INVALID")
        // expiresAt goes through parseInstant, so malformed text fails with
        // ACCOUNT_TIMESTAMP_INVALID.
        val session = AccountSession(token, parseInstant(sessionObject.requiredString("expiresAt")), user)
        // The device object must have exactly the keys parseDevice lists. joinedTalkgroup is
        // optional: absent or null yields null, but a non-object value fails inside
        // optionalObject.
        return AccountAuthenticationResult(session, parseDevice(data.requiredObject("device")), data.optionalObject("joinedTalkgroup")?.let { parseTalkgroup(it) })
    }

    /**
     * Goes through the full radio profile parse, so this fails when radioCapabilities or
     * linkdRadioId is missing, even though only the user is returned.
     */
    fun parseCurrentUser(response: ByteArray): LinkdAccountUser =
        parseRadioProfile(response).user

    fun parseRadioProfile(response: ByteArray): AccountRadioProfile {
        val root = dataObject(response)
        // The user here requires linkdRadioId within LINKD_RADIO_ID_RANGE; the capabilities block
        // must match parseRadioCapabilities' exact key sets.
        return AccountRadioProfile(
            user = parseUser(root.requiredObject("user"), true),
            capabilities = parseRadioCapabilities(root.requiredObject("radioCapabilities")),
        )
    }

    fun parsePresence(response: ByteArray): AccountPresenceLease {
        val root = dataObject(response)
        // The presence object must hold exactly these three keys, and nothing else.
        val presence = root.requiredExactObject(
            "presence",
            setOf("status", "transport", "expiresAt"),
        )
        // Enum names must match exactly, so a lowercase status such as "online" is rejected.
        val status = presence.requiredString("status").let { wire ->
            LinkdPresenceStatus.entries.firstOrNull { it.name == wire }
        } ?: throw AccountProtocolException("ACCOUNT_PRESENCE_STATUS_INVALID")
        val transport = presence.requiredString("transport").let { wire ->
            LinkdRadioTransport.entries.firstOrNull { it.name == wire }
        } ?: throw AccountProtocolException("ACCOUNT_PRESENCE_TRANSPORT_INVALID")
        return AccountPresenceLease(
            status = status,
            transport = transport,
            expiresAt = parseInstant(presence.requiredString("expiresAt")),
        )
    }

    /**
     * The group object and its permissions are validated, and the disclosure rules below are
     * checked before the snapshot is assembled. A roster that shows manager-only data to a caller
     * who may not see it fails as a whole; it is never partially shown.
     */
    fun parseRoster(response: ByteArray): LinkdRadioRosterSnapshot {
        val root = dataObject(response)
        val group = root.requiredObject("group")
        // restrictedSubjects is the only optional key; any key outside these five fails.
        group.requireAllowedKeys(
            required = setOf("id", "name", "role", "permissions"),
            optional = setOf("restrictedSubjects"),
        )
        val permissions = group.requiredExactObject(
            "permissions",
            setOf("canViewManagerDetails", "allowedAdminActions"),
        )
        // The role is read before any members are parsed, so both disclosure checks below can use
        // it.
        val canViewManagerDetails = permissions.requiredBoolean("canViewManagerDetails")
        val role = group.requiredString("role").let { wire ->
            LinkdRosterRole.entries.firstOrNull { it.name == wire }
        } ?: throw AccountProtocolException("ACCOUNT_ROSTER_ROLE_INVALID")
        // Duplicate action names collapse in the linked set, which keeps first-seen order; an
        // unknown name fails the whole roster.
        val actions = permissions.requiredArray("allowedAdminActions").strings()
            .mapTo(linkedSetOf()) { wire ->
                LinkdAdminActionType.entries.firstOrNull { it.name == wire }
                    ?: throw AccountProtocolException("ACCOUNT_ADMIN_ACTION_INVALID")
            }
        // An absent restrictedSubjects becomes an empty list; each present entry must be BANNED,
        // as parseRestrictedSubject requires.
        val restrictedSubjects = group.optJSONArray("restrictedSubjects")
            ?.objects()
            ?.map { parseRestrictedSubject(it) }
            .orEmpty()
        // Members are fully parsed before the disclosure checks, because those checks look at each
        // member's activeDevices and restriction.
        val members = root.requiredArray("members").objects().map { parseRosterMember(it) }
        // A regular member may never receive admin affordances or manager-hidden disclosure.
        if (role == LinkdRosterRole.MEMBER && (canViewManagerDetails ||
                actions.isNotEmpty() || restrictedSubjects.isNotEmpty() ||
                members.any { it.activeDevices.isNotEmpty() || it.restriction != null })
        ) {
            throw AccountProtocolException("ACCOUNT_ROSTER_MANAGER_DISCLOSURE_INVALID")
        }
        // This second rule applies to every role: without canViewManagerDetails, no manager-only
        // data may appear. For example, a non-member role with the flag false and one member
        // carrying a restriction fails here, while the same payload with the flag true passes both
        // checks.
        if (!canViewManagerDetails && (actions.isNotEmpty() || restrictedSubjects.isNotEmpty() ||
                members.any { it.activeDevices.isNotEmpty() || it.restriction != null })
        ) {
            throw AccountProtocolException("ACCOUNT_ROSTER_MANAGER_DISCLOSURE_INVALID")
        }
        return LinkdRadioRosterSnapshot(
            snapshotAt = parseInstant(root.requiredString("snapshotAt")),
            pollAfterMillis = root.requiredLong("pollAfterMs", 5_000L..60_000L),
            group = LinkdRosterGroup(
                id = group.requiredCanonicalUuid("id"),
                name = group.requiredBoundedString("name", 2..80),
                role = role,
                permissions = LinkdRosterPermissions(
                    canViewManagerDetails = canViewManagerDetails,
                    allowedAdminActions = actions,
                ),
                restrictedSubjects = restrictedSubjects,
            ),
            members = members,
        )
    }

    fun parseLiveState(response: ByteArray): LinkdRadioLiveState {
        // liveState must hold exactly these three keys; currentTalker must be present but may be
        // JSON null.
        val root = dataObject(response).requiredExactObject(
            "liveState",
            setOf("observedAt", "pollAfterMs", "currentTalker"),
        )
        // The poll window here is 1 to 60 seconds, tighter at the top than at the bottom compared
        // with the roster. A null currentTalker yields null; an object goes through
        // parseCurrentTalker.
        return LinkdRadioLiveState(
            observedAt = parseInstant(root.requiredString("observedAt")),
            pollAfterMillis = root.requiredLong("pollAfterMs", 1_000L..60_000L),
            currentTalker = root.optionalObject("currentTalker")?.let { parseCurrentTalker(it) },
        )
    }

    /**
     * The alert object must match parseCallAlert's exact key set, including resolvedAt even when
     * that is null.
     */
    fun parseCallAlert(response: ByteArray): LinkdCallAlert =
        parseCallAlert(dataObject(response).requiredObject("alert"))

    fun parseCallAlerts(response: ByteArray): LinkdCallAlertSnapshot {
        val root = dataObject(response)
        // Alerts keep server order; the poll interval must lie in 3..60 seconds.
        return LinkdCallAlertSnapshot(
            alerts = root.requiredArray("alerts").objects().map { parseCallAlert(it) },
            pollAfterMillis = root.requiredLong("pollAfterMs", 3_000L..60_000L),
        )
    }

    fun parseAdminAction(response: ByteArray): LinkdCompletedAdminAction {
        val root = dataObject(response).requiredObject("adminAction")
        // Only completed results are accepted; any other state fails before the action type is
        // even read.
        if (root.requiredString("state") != "COMPLETED") {
            throw AccountProtocolException("ACCOUNT_ADMIN_ACTION_STATE_INVALID")
        }
        // The parsed action decides which effect shape is required, so the action is read before
        // the effect.
        val action = root.requiredString("action").let { wire ->
            LinkdAdminActionType.entries.firstOrNull { it.name == wire }
        } ?: throw AccountProtocolException("ACCOUNT_ADMIN_ACTION_INVALID")
        // id, idempotencyKey and targetUserId must be lowercase canonical UUIDs; an uppercase id
        // fails with ACCOUNT_UUID_INVALID.
        return LinkdCompletedAdminAction(
            id = root.requiredCanonicalUuid("id"),
            idempotencyKey = root.requiredCanonicalUuid("idempotencyKey"),
            action = action,
            targetUserId = root.requiredCanonicalUuid("targetUserId"),
            effect = parseAdminActionEffect(action, root.requiredObject("effect")),
            createdAt = parseInstant(root.requiredString("createdAt")),
        )
    }

    /**
     * Each array element must be an object with parseDevice's exact keys; a non-object element
     * fails the whole list.
     */
    fun parseDevices(response: ByteArray): List<LinkdAccountDevice> =
        dataObject(response).requiredArray("devices").objects().map { parseDevice(it) }

    fun parseDevice(response: ByteArray): LinkdAccountDevice =
        parseDevice(dataObject(response).requiredObject("device"))

    /**
     * Talkgroups keep server order; an empty array yields an empty list.
     */
    fun parseTalkgroups(response: ByteArray): List<LinkdCloudTalkgroup> =
        dataObject(response).requiredArray("talkgroups").objects()
            .map { parseTalkgroup(it) }

    fun parseTalkgroup(response: ByteArray): LinkdCloudTalkgroup =
        parseTalkgroup(dataObject(response).requiredObject("talkgroup"))

    /**
     * parseMember reads its fields but, unlike most parsers here, does not check for extra keys.
     */
    fun parseMembers(response: ByteArray): List<LinkdTalkgroupMember> =
        dataObject(response).requiredArray("members").objects().map { parseMember(it) }

    fun parseMember(response: ByteArray): LinkdTalkgroupMember =
        parseMember(dataObject(response).requiredObject("member"))

    /**
     * talkgroupId comes from the caller, not the response. inviteUrl is rebuilt by
     * canonicalInviteUrl rather than stored as received, and expiresAt is kept as raw text without
     * timestamp parsing.
     */
    fun parseInvite(response: ByteArray, talkgroupId: String): LinkdTalkgroupInvite {
        val invite = dataObject(response).requiredObject("invite")
        return LinkdTalkgroupInvite(
            id = invite.requiredString("id"),
            token = invite.requiredString("token"),
            inviteUrl = canonicalInviteUrl(invite.requiredString("inviteUrl")),
            expiresAt = invite.requiredString("expiresAt"),
            role = LinkdTalkgroupRole.fromWire(invite.requiredString("role")),
            maxUses = invite.requiredInt("maxUses", 1..25),
            talkgroupId = talkgroupId,
        )
    }

    /**
     * The field must exist and be non-null. A present value that optBoolean cannot read as a
     * boolean yields false rather than an error.
     */
    fun parseBooleanResult(response: ByteArray, field: String): Boolean {
        val root = dataObject(response)
        if (!root.has(field) || root.isNull(field)) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_MISSING")
        }
        return root.optBoolean(field, false)
    }

    fun parseProfessionalOperationsSnapshot(response: ByteArray): OperationsServerSnapshot {
        // The envelope must be exactly data.snapshot, and the snapshot must hold exactly these
        // seven keys.
        val root = professionalOperationsV2DataObject(response, setOf("snapshot"))
            .requiredExactObject(
                "snapshot",
                setOf(
                    "organizationId",
                    "generatedAt",
                    "permissions",
                    "talkgroups",
                    "units",
                    "floors",
                    "emergencies",
                ),
            )
        // departmentId and propertyId must be present but are not carried over. The talkgroup id
        // serves as both the destination id and its talkgroupId.
        val talkgroups = root.requiredArray("talkgroups").objects().map { talkgroup ->
            talkgroup.requireExactKeys(setOf("id", "departmentId", "propertyId", "name"))
            OperationsDestination(
                id = talkgroup.requiredCanonicalUuid("id"),
                label = talkgroup.requiredBoundedString("name", 1..120),
                talkgroupId = talkgroup.requiredCanonicalUuid("id"),
            )
        }
        // Emergencies are indexed by talkgroupId so they can reuse the labeled destination. If an
        // id repeats, toMap keeps the last entry.
        val talkgroupsById = talkgroups.mapNotNull { destination ->
            destination.talkgroupId?.let { it to destination }
        }.toMap()
        val emergencies = root.requiredArray("emergencies").objects()
            .map { emergency -> parseProfessionalEmergencyObject(emergency, talkgroupsById) }
        val permissions = root.requiredObject("permissions")
        permissions.requireAllowedKeys(
            required = setOf(
                "canAcknowledgeEmergency",
                "canPreemptEmergencyFloor",
                "floorPreemptionLimit",
                "transport",
            ),
            optional = setOf("canCancelOwnEmergency", "currentUserId"),
        )
        // Both capability strings are fixed; any other value fails the whole snapshot.
        if (permissions.requiredString("floorPreemptionLimit") != "ACTIVE_EMERGENCY_P1_ONLY" ||
            permissions.requiredString("transport") != "CELLULAR_ONLY"
        ) {
            throw AccountProtocolException("PROFESSIONAL_OPERATIONS_CAPABILITY_INVALID")
        }
        // currentUserId is only validated when present and non-null; its value is not returned.
        if (permissions.has("currentUserId") && !permissions.isNull("currentUserId")) {
            permissions.requiredCanonicalUuid("currentUserId")
        }
        val canAcknowledge = permissions.requiredBoolean("canAcknowledgeEmergency")
        val canPreempt = permissions.requiredBoolean("canPreemptEmergencyFloor")
        // Role is derived, not read: canAcknowledgeEmergency = true maps to DISPATCHER and false
        // to USER, and the same flag also grants resolve. canCancelOwnEmergency may appear but is
        // not read.
        return OperationsServerSnapshot(
            organizationId = root.requiredCanonicalUuid("organizationId"),
            generatedAt = parseInstant(root.requiredString("generatedAt")).toString(),
            destinations = talkgroups,
            incidents = emergencies,
            permissions = OperationsPermissions(
                role = if (canAcknowledge) "DISPATCHER" else "USER",
                canAcknowledge = canAcknowledge,
                canResolve = canAcknowledge,
                canPreemptFloor = canPreempt,
            ),
        )
    }

    fun parseProfessionalEmergency(response: ByteArray): OperationsIncident {
        val root = dataObject(response)
        // Besides the emergency itself, only three optional flags may appear at the root.
        root.requireAllowedKeys(
            required = setOf("emergency"),
            optional = setOf("floorLeaseRetired", "mediaStopConfirmed", "mediaStop"),
        )
        // floorLeaseRetired must be a real JSON boolean when present, and mediaStop, when present,
        // must be one of the two listed values.
        if ((root.has("floorLeaseRetired") && root.opt("floorLeaseRetired") !is Boolean) ||
            (
                root.has("mediaStopConfirmed") && !root.isNull("mediaStopConfirmed") &&
                    root.optBoolean("mediaStopConfirmed", true)
                ) ||
            (
                root.has("mediaStop") &&
                    root.optString("mediaStop") !in
                    setOf("NO_ACTIVE_FLOOR", "DISABLE_PUBLISH_QUEUED")
                )
        ) {
            throw AccountProtocolException("PROFESSIONAL_OPERATIONS_PREEMPTION_INVALID")
        }
        // With an empty destination map, the incident gets a fallback destination labeled with its
        // own talkgroup id.
        return parseProfessionalEmergencyObject(root.requiredObject("emergency"), emptyMap())
    }

    fun parseProfessionalEmergencyAction(response: ByteArray): OperationsActionResult {
        val root = dataObject(response)
        // The same bytes are parsed twice, and parseProfessionalEmergency runs its validation
        // before any flag below is read.
        val emergency = parseProfessionalEmergency(response)
        return OperationsActionResult(
            incident = emergency,
            floorLeaseRetired = if (root.has("floorLeaseRetired")) {
                // Key presence decides between null and a value. floorLeaseRetired can only reach
                // this point as a real boolean.
                root.optBoolean("floorLeaseRetired", false)
            } else {
                null
            },
            mediaStopConfirmed = if (root.has("mediaStopConfirmed")) {
                // A JSON null mediaStopConfirmed passes the validation above and comes out here as
                // false, not null.
                root.optBoolean("mediaStopConfirmed", false)
            } else {
                null
            },
            mediaStop = root.optString("mediaStop").takeIf(String::isNotBlank),
        )
    }

    fun parseProfessionalEmergencies(response: ByteArray): List<OperationsIncident> {
        val root = dataObject(response)
        // The data object must hold only emergencies; each entry gets a fallback destination
        // because no talkgroup list is available.
        root.requireExactKeys(setOf("emergencies"))
        return root.requiredArray("emergencies").objects().map { emergency ->
            parseProfessionalEmergencyObject(emergency, emptyMap())
        }
    }

    fun parseProfessionalOperationsV2Snapshot(response: ByteArray): OperationsV2Snapshot {
        // The envelope must be exactly data.snapshot, and the snapshot must hold exactly these
        // nine keys.
        val value = professionalOperationsV2DataObject(response, setOf("snapshot"))
            .requiredExactObject(
                "snapshot",
                setOf(
                    "organizationId",
                    "generatedAt",
                    "currentUserId",
                    "permissions",
                    "eligiblePropertyIds",
                    "incidents",
                    "accountability",
                    "checkInPlans",
                    "assignmentCandidates",
                ),
            )
        // canManageFleet and canExportReports must be present, but their values are neither
        // type-checked nor carried over.
        val permissions = value.requiredExactObject(
            "permissions",
            setOf("canAssign", "canManageFleet", "canExportReports", "canManageOwnCheckIns"),
        )
        val organizationId = value.requiredCanonicalUuid("organizationId")
        // The timestamp is parsed and then printed back through Instant.toString, so the stored
        // text is normalized; for example, a zero fraction ".000Z" becomes just "Z".
        val generatedAt = parseInstant(value.requiredString("generatedAt")).toString()
        val currentUserId = value.requiredCanonicalUuid("currentUserId")
        val capabilities = OperationsV2Permissions(
            canAssign = permissions.requiredBoolean("canAssign"),
            canManageOwnCheckIns = permissions.requiredBoolean("canManageOwnCheckIns"),
        )
        // Property ids go through canonicalUuidForRequest, which accepts uppercase and lowercases
        // it. The duplicate check then runs on the normalized form, so the same id sent once in
        // uppercase and once in lowercase counts as a duplicate.
        val eligiblePropertyIds = value.requiredArray("eligiblePropertyIds")
            .strings()
            .map(::canonicalUuidForRequest)
        if (eligiblePropertyIds.size != eligiblePropertyIds.toSet().size) {
            throw AccountProtocolException("OPERATIONS_V2_ELIGIBLE_PROPERTIES_INVALID")
        }
        val incidents = value.requiredArray("incidents").objects().map {
            parseProfessionalOperationsV2Incident(it)
        }
        val accountability = value.requiredArray("accountability").objects().map {
            parseProfessionalOperationsV2UnitStatus(it)
        }
        val plans = value.requiredArray("checkInPlans").objects().map {
            parseProfessionalOperationsV2PlanObject(it)
        }
        val candidates = value.requiredArray("assignmentCandidates").objects().map {
            it.requireExactKeys(setOf("incidentId", "propertyId", "userId"))
            OperationsV2AssignmentCandidate(
                incidentId = it.requiredCanonicalUuid("incidentId"),
                propertyId = it.requiredCanonicalUuid("propertyId"),
                userId = it.requiredCanonicalUuid("userId"),
            )
        }
        // Uniqueness is over the full triple, so one user may appear for different incidents or
        // properties, but not twice for the same pair.
        if (candidates.size != candidates.distinctBy { Triple(it.incidentId, it.propertyId, it.userId) }.size) {
            throw AccountProtocolException("OPERATIONS_V2_ASSIGNMENT_CANDIDATES_INVALID")
        }
        return OperationsV2Snapshot(
            organizationId = organizationId,
            generatedAt = generatedAt,
            currentUserId = currentUserId,
            permissions = capabilities,
            eligiblePropertyIds = eligiblePropertyIds,
            incidents = incidents,
            accountability = accountability,
            checkInPlans = plans,
            assignmentCandidates = candidates,
        )
    }

    fun parseProfessionalOperationsV2Status(response: ByteArray): OperationsV2UnitStatusRecord {
        // The status object must hold these six keys; parseProfessionalOperationsV2UnitStatus
        // checks the same set again.
        val value = professionalOperationsV2DataObject(response, setOf("status")).requiredExactObject(
            "status",
            setOf("propertyId", "userId", "status", "reportedAt", "staleAt", "staleAfterSeconds"),
        )
        return parseProfessionalOperationsV2UnitStatus(value)
    }

    fun parseProfessionalOperationsV2Timeline(response: ByteArray): List<OperationsV2TimelineEvent> =
        professionalOperationsV2DataObject(response, setOf("timeline")).requiredArray("timeline").objects().map {
            it.requireExactKeys(
                setOf("id", "eventType", "assignmentId", "actorUserId", "subjectUserId", "createdAt"),
            )
            OperationsV2TimelineEvent(
                id = it.requiredCanonicalUuid("id"),
                eventType = it.requiredString("eventType").let { name ->
                    OperationsV2TimelineEventType.values().firstOrNull { type -> type.name == name }
                } ?: throw AccountProtocolException("OPERATIONS_V2_TIMELINE_TYPE_INVALID"),
                assignmentId = it.requiredCanonicalUuid("assignmentId"),
                actorUserId = it.requiredCanonicalUuid("actorUserId"),
                subjectUserId = it.requiredCanonicalUuid("subjectUserId"),
                createdAt = parseInstant(it.requiredString("createdAt")).toString(),
            )
        }

    fun parseProfessionalOperationsV2Plan(response: ByteArray): OperationsV2CheckInPlan {
        // The plan key set here matches the one parseProfessionalOperationsV2PlanObject enforces,
        // so both checks fail on the same inputs.
        val value = professionalOperationsV2DataObject(response, setOf("plan")).requiredExactObject(
            "plan",
            setOf(
                "id",
                "propertyId",
                "userId",
                "state",
                "intervalSeconds",
                "graceSeconds",
                "lastManualCheckInAt",
                "status",
                "nextDueAt",
                "overdueAt",
                "startedAt",
                "stoppedAt",
            ),
        )
        return parseProfessionalOperationsV2PlanObject(value)
    }

    fun parseProfessionalOperationsV2Assignment(response: ByteArray): OperationsV2Assignment {
        // The assignment must hold exactly these five keys; releasedAt may be null.
        val value = professionalOperationsV2DataObject(response, setOf("assignment")).requiredExactObject(
            "assignment",
            setOf("id", "userId", "state", "assignedAt", "releasedAt"),
        )
        return parseProfessionalOperationsV2AssignmentObject(value)
    }

    fun parseCj1FeatureSnapshot(response: ByteArray): Cj1FeatureSnapshot {
        // The strict envelope requires data to hold only snapshot, and the snapshot must hold
        // exactly these six keys.
        val value = strictDataObject(response, setOf("snapshot")).requiredExactObject(
            "snapshot",
            setOf("organizationId", "deviceId", "generatedAt", "safety", "states", "pendingSignedConfigurations"),
        )
        // The safety block is read as reported, except that nearbyMaxHopCount must be exactly 1.
        val safety = value.requiredExactObject(
            "safety",
            setOf(
                "handoffWhileKeyed",
                "nearbyTopology",
                "nearbyMaxHopCount",
                "diagnosticsContentCollected",
            ),
        )
        // Each state enforces the direct-only contract on its own; each envelope is fully
        // validated and canonicalized before the duplicate check below.
        val states = value.requiredArray("states").objects().map { parseCj1FeatureState(it) }
        val envelopes = value.requiredArray("pendingSignedConfigurations").objects()
            .map { parseCj1SignedConfigurationEnvelope(it) }
        // States must be unique per deviceId, and pending envelopes must be unique per id.
        if (states.size != states.distinctBy { it.deviceId }.size ||
            envelopes.size != envelopes.distinctBy { it.id }.size
        ) {
            throw AccountProtocolException("CJ1_FEATURE_SNAPSHOT_DUPLICATE")
        }
        // The deviceId key must exist, as the exact key set demands, but it may be null. When it
        // is set, every state must belong to that device; for example, a device-scoped snapshot
        // that includes another device's state fails with CJ1_FEATURE_SNAPSHOT_SCOPE_INVALID.
        val deviceId = value.optionalCanonicalUuid("deviceId")
        if (deviceId != null && states.any { it.deviceId != deviceId }) {
            throw AccountProtocolException("CJ1_FEATURE_SNAPSHOT_SCOPE_INVALID")
        }
        return Cj1FeatureSnapshot(
            organizationId = value.requiredCanonicalUuid("organizationId"),
            deviceId = deviceId,
            generatedAt = parseInstant(value.requiredString("generatedAt")),
            safety = Cj1FeatureSafetyContract(
                handoffWhileKeyed = safety.requiredBoolean("handoffWhileKeyed"),
                nearbyTopology = safety.requiredString("nearbyTopology"),
                nearbyMaxHopCount = safety.requiredInt("nearbyMaxHopCount", 1..1),
                diagnosticsContentCollected = safety.requiredBoolean("diagnosticsContentCollected"),
            ),
            states = states,
            pendingSignedConfigurations = envelopes,
        )
    }

    /**
     * The data object must hold only state, and the state must carry exactly
     * CJ1_FEATURE_STATE_KEYS.
     */
    fun parseCj1FeatureStateResponse(response: ByteArray): Cj1FeatureState =
        parseCj1FeatureState(strictDataObject(response, setOf("state")).requiredExactObject("state", CJ1_FEATURE_STATE_KEYS))

    fun parseCj1ConfigurationReceipt(response: ByteArray): Cj1ConfigurationReceipt {
        val receipt = strictDataObject(response, setOf("receipt")).requiredExactObject(
            "receipt",
            setOf("envelopeId", "outcome", "appliedConfigVersion"),
        )
        // Unlike the request builder, this parser does not tie outcome to the presence of
        // appliedConfigVersion; it only validates the version's pattern when one is present.
        return Cj1ConfigurationReceipt(
            envelopeId = receipt.requiredCanonicalUuid("envelopeId"),
            outcome = receipt.requiredString("outcome").let { name ->
                Cj1ConfigurationReceiptOutcome.values().firstOrNull { it.name == name }
            } ?: throw AccountProtocolException("CJ1_CONFIGURATION_RECEIPT_OUTCOME_INVALID"),
            appliedConfigVersion = receipt.optionalString("appliedConfigVersion")?.also {
                if (!Regex("[A-Za-z0-9._-]{1,80}").matches(it)) throw AccountProtocolException("CJ1_CONFIG_VERSION_INVALID")
            },
        )
    }

    /**
     * The receipt is accepted only if it reports that nothing sensitive was stored.
     */
    fun parseCj1DiagnosticReceipt(response: ByteArray): Cj1DiagnosticReceipt {
        val receipt = strictDataObject(response, setOf("diagnostic")).requiredExactObject(
            "diagnostic",
            setOf("id", "acceptedAt", "privacy"),
        )
        val privacy = receipt.requiredExactObject(
            "privacy",
            setOf("contentStored", "locationStored", "credentialsStored", "keysStored"),
        )
        // All four flags must be false. The checks short-circuit, so the first true one throws,
        // and a later missing flag is never reported.
        if (privacy.requiredBoolean("contentStored") || privacy.requiredBoolean("locationStored") ||
            privacy.requiredBoolean("credentialsStored") || privacy.requiredBoolean("keysStored")
        ) {
            throw AccountProtocolException("CJ1_DIAGNOSTIC_PRIVACY_CONTRACT_INVALID")
        }
        // The privacy block is checked but not returned; only id and acceptedAt are kept.
        return Cj1DiagnosticReceipt(
            id = receipt.requiredCanonicalUuid("id"),
            acceptedAt = parseInstant(receipt.requiredString("acceptedAt")),
        )
    }

    private fun parseCj1FeatureState(value: JSONObject): Cj1FeatureState {
        value.requireExactKeys(CJ1_FEATURE_STATE_KEYS)
        // The direct-only contract is checked again on the way in. A hop count other than 1
        // already fails inside requiredInt, whose range is 1..1, so for example 2 throws
        // ACCOUNT_RESPONSE_FIELD_INVALID before this comparison runs.
        if (value.requiredString("nearbyTopology") != "DIRECT_ONLY" || value.requiredInt("nearbyHopCount", 1..1) != 1) {
            throw AccountProtocolException("CJ1_DIRECT_ONLY_CONTRACT_INVALID")
        }
        // Every enum is matched by exact name, each with its own error code. The counters are
        // range-checked: nearbyQueuedCount to 0..500 and reconnectCount to 0..10_000.
        return Cj1FeatureState(
            deviceId = value.requiredCanonicalUuid("deviceId"),
            organizationId = value.requiredCanonicalUuid("organizationId"),
            propertyId = value.requiredCanonicalUuid("propertyId"),
            requestedTransport = value.requiredString("requestedTransport").let { name ->
                Cj1RequestedTransport.values().firstOrNull { it.name == name }
            } ?: throw AccountProtocolException("CJ1_REQUESTED_TRANSPORT_INVALID"),
            observedTransport = value.requiredString("observedTransport").let { name ->
                Cj1ObservedTransport.values().firstOrNull { it.name == name }
            } ?: throw AccountProtocolException("CJ1_OBSERVED_TRANSPORT_INVALID"),
            handoffReason = value.requiredString("handoffReason").let { name ->
                Cj1HandoffReason.values().firstOrNull { it.name == name }
            } ?: throw AccountProtocolException("CJ1_HANDOFF_REASON_INVALID"),
            isKeyed = value.requiredBoolean("isKeyed"),
            nearbyQueuedCount = value.requiredInt("nearbyQueuedCount", 0..500),
            physicalProfile = value.requiredString("physicalProfile").let { name ->
                Cj1PhysicalProfile.values().firstOrNull { it.name == name }
            } ?: throw AccountProtocolException("CJ1_PHYSICAL_PROFILE_INVALID"),
            bluetoothAudioRoute = value.requiredString("bluetoothAudioRoute").let { name ->
                Cj1BluetoothAudioRoute.values().firstOrNull { it.name == name }
            } ?: throw AccountProtocolException("CJ1_BLUETOOTH_ROUTE_INVALID"),
            bluetoothPttEnabled = value.requiredBoolean("bluetoothPttEnabled"),
            bluetoothConnected = value.requiredBoolean("bluetoothConnected"),
            thermalState = value.requiredString("thermalState").let { name ->
                Cj1ThermalState.values().firstOrNull { it.name == name }
            } ?: throw AccountProtocolException("CJ1_THERMAL_STATE_INVALID"),
            reconnectCount = value.requiredInt("reconnectCount", 0..10_000),
            configVersion = value.optionalString("configVersion")?.also {
                // A null configVersion is allowed; a present one must match the same pattern the
                // receipt builder enforces.
                if (!Regex("[A-Za-z0-9._-]{1,80}").matches(it)) throw AccountProtocolException("CJ1_CONFIG_VERSION_INVALID")
            },
            reportedAt = parseInstant(value.requiredString("reportedAt")),
        )
    }

    private fun parseProfessionalEmergencyObject(
        value: JSONObject,
        destinations: Map<String, OperationsDestination>
    ): OperationsIncident {
        // All seventeen keys must be present, even those whose values are null.
        value.requireExactKeys(
            setOf(
                "id", "organizationId", "propertyId", "talkgroupId", "priority", "state",
                "raisedByUserId", "acknowledgedByUserId", "activatedByUserId",
                "resolvedByUserId", "cancelledByUserId", "createdAt", "updatedAt",
                "acknowledgedAt", "activatedAt", "resolvedAt", "cancelledAt"
            )
        )
        // valueOf is wrapped, so an unknown state name becomes a protocol error instead of
        // escaping as IllegalArgumentException; priority is handled the same way.
        val status = try {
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
        // Without a matching snapshot destination, the raw talkgroup id also serves as the label.
        val destination = destinations[talkgroupId] ?: OperationsDestination(
            talkgroupId = talkgroupId,
            id = talkgroupId,
            label = talkgroupId
        )
        // The remaining fields are only validated; they are not carried into the incident.
        value.requiredCanonicalUuid("organizationId")
        value.requiredCanonicalUuid("propertyId")
        // raisedByUserId is the only optional actor that is kept; the other ids are validated and
        // then dropped.
        val raisedBy = value.optionalCanonicalUuid("raisedByUserId")
        for (field in listOf(
            "acknowledgedByUserId", "activatedByUserId", "resolvedByUserId",
            "cancelledByUserId"
        )) {
            // isNull is true for both absent keys and JSON null. Absence is already ruled out by
            // the exact key check, so this only skips explicit nulls.
            if (!value.isNull(field)) value.requiredCanonicalUuid(field)
        }
        // createdAt and updatedAt are mandatory timestamps; the four state timestamps below may be
        // null.
        for (field in listOf("createdAt", "updatedAt")) parseInstant(value.requiredString(field))
        for (field in listOf("acknowledgedAt", "activatedAt", "resolvedAt", "cancelledAt")) {
            if (!value.isNull(field)) parseInstant(value.requiredString(field))
        }
        // The title is a fixed string, and lifecycle is looked up by the same constant name as
        // status.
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
        // incomingArchive is the only optional key; the other four blocks must all be present.
        data.requireAllowedKeys(
            required = setOf("grant", "authorizationLease", "group", "floor"),
            optional = setOf("incomingArchive")
        )
        val grant = data.requiredExactObject(
            "grant",
            setOf("serverUrl", "token", "identity", "roomName", "expiresAt", "renewAfter")
        )
        // The server URL must pass parseLiveKitUrl's fixed shape before anything else in the grant
        // is read.
        val serverUrl = parseLiveKitUrl(grant.requiredString("serverUrl"))
        val token = grant.requiredString("token")
        // The token must be 64 to 8_192 characters with no whitespace; its internal structure is
        // checked later by parseLiveKitJwtClaims.
        if (token.length !in 64..8_192 || token.any(Char::isWhitespace)) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_GRANT_INVALID")
        }
        val identity = grant.requiredString("identity")
        // identity and roomName must each be a fixed prefix followed by exactly 32 lowercase hex
        // digits, so uppercase hex fails.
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
        // The lease must be active, or the whole grant fails with ACCOUNT_CELLULAR_LEASE_INACTIVE.
        val authorizationLease = parseCellularAuthorizationLeaseObject(
            data.requiredExactObject(
                "authorizationLease",
                setOf("id", "active", "expiresAt", "refreshIntervalMs")
            )
        )
        val group = data.requiredExactObject("group", setOf("id", "name"))
        val talkgroupId = group.requiredCanonicalUuid("id")
        val talkgroupName = group.requiredString("name")
        // The name must be 2 to 80 characters with no control character, meaning nothing below a
        // space and no DEL.
        if (talkgroupName.length !in 2..80 ||
            talkgroupName.any { it < ' ' || it == '\u007F' }
        ) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_GROUP_INVALID")
        }
        // The claims inside the token must agree with the outer fields. Expiry, identity and room
        // are checked inside parseLiveKitJwtClaims; lease and talkgroup are checked here. For
        // example, a token minted for another lease fails with
        // ACCOUNT_CELLULAR_GRANT_SCOPE_MISMATCH.
        val claims = parseLiveKitJwtClaims(token, expiresAt, identity, roomName)
        if (claims.authorizationLeaseId != authorizationLease.id ||
            claims.talkgroupId != talkgroupId
        ) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_GRANT_SCOPE_MISMATCH")
        }
        val floor = data.requiredExactObject("floor", setOf("leaseDurationMs", "maxHoldMs"))
        // An absent or null incomingArchive falls back to the default
        // AccountIncomingArchiveAuthorization.
        val incomingArchive = if (!data.has("incomingArchive") || data.isNull("incomingArchive")) {
            AccountIncomingArchiveAuthorization()
        } else {
            val value = data.requiredExactObject(
                "incomingArchive",
                setOf("enabled", "maxDurationMs", "maxPcmBytes")
            )
            // Both limits are pinned to one exact value each, so any other number fails even when
            // enabled is false.
            AccountIncomingArchiveAuthorization(
                enabled = value.requiredBoolean("enabled"),
                maximumDurationMillis = value.requiredLong("maxDurationMs", 60_000L..60_000L),
                maximumPcmBytes = value.requiredLong("maxPcmBytes", 11_520_000L..11_520_000L)
                    .toInt()
            )
        }
        // boundDeviceId and grantId come from the token claims, not from the outer grant object.
        return AccountCellularLiveKitGrant(
            serverUrl = serverUrl, token = token, identity = identity,
            roomName = roomName, groupId = talkgroupId,
            groupName = talkgroupName, boundDeviceId = claims.deviceId,
            grantId = claims.grantId, expiresAt = expiresAt,
            renewAfter = renewAfter,
            authorizationLease = authorizationLease,
            floor = AccountCellularFloorPolicy(
                leaseDurationMillis = floor.requiredLong(
                    "leaseDurationMs",
                    1_000L..5_000L
                ),
                maximumHoldMillis = floor.requiredLong(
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
        // Uses the same lease validation as the grant, so an inactive lease fails here too.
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
        // Only a granted floor is accepted; the state is compared case-sensitively to "granted".
        if (floor.requiredString("state") != "granted") {
            throw AccountProtocolException("ACCOUNT_CELLULAR_FLOOR_INVALID")
        }
        val expiresAt = parseInstant(floor.requiredString("expiresAt"))
        val hardExpiresAt = parseInstant(floor.requiredString("hardExpiresAt"))
        val acquiredAt = parseInstant(floor.requiredString("acquiredAt"))
        // This requires acquiredAt < expiresAt <= hardExpiresAt. For example, acquired at t,
        // expiring at t+3s with a hard expiry at t+3s passes, because equality is allowed at the
        // top; expiring at t+3s with a hard expiry at t+2s fails.
        if (!acquiredAt.isBefore(expiresAt) || expiresAt.isAfter(hardExpiresAt)) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_FLOOR_EXPIRY_INVALID")
        }
        return AccountCellularFloorLease(
            id = floor.requiredCanonicalUuid("leaseId"),
            requestId = floor.requiredCanonicalUuid("requestId"),
            acquiredAt = acquiredAt,
            expiresAt = expiresAt,
            hardExpiresAt = hardExpiresAt
        )
    }

    /**
     * Never throws; every outcome is returned as an AccountApiException carrying the HTTP status.
     */
    fun parseError(response: ByteArray, status: Int): AccountApiException =
        try {
            // Error bodies are read from the root "error" object, without the data envelope.
            val error = JSONObject(response.toString(Charsets.UTF_8))
                .requiredObject("error")
            // Each key of the optional fields object is mapped through optString, so non-string
            // values arrive as text.
            val fields = error.optionalObject("fields")?.let { fields ->
                fields.keys().asSequence()
                    .associateWith { key -> fields.optString(key, "Invalid value") }
            }.orEmpty()
            AccountApiException(
                code = error.requiredString("code"),
                message = error.requiredString("message"),
                fieldErrors = fields,
                httpStatus = status
            )
        } catch (error: AccountApiException) {
            error
        } catch (error: Throwable) {
            // Any other failure, including a missing code or message, becomes a generic error
            // whose code embeds the status. For example, 503 becomes ACCOUNT_HTTP_503, with the
            // original exception kept as cause.
            AccountApiException(
                code = "ACCOUNT_HTTP_$status",
                message = "The LinkdDMR account service could not complete this request.",
                httpStatus = status,
                cause = error
            )
        }

    /**
     * Writes the version 1 layout that decodePersistedSession requires; the user block comes from
     * userObject.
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
            // A missing version reads as -1 and fails, just like a different number.
            if (root.optInt("version", -1) != 1) {
                throw AccountProtocolException("ACCOUNT_SESSION_FORMAT_INVALID")
            }
            // The user is read with requireRadioIdentity = false, matching what userObject may
            // have left out.
            AccountSession(
                token = root.requiredString("token"),
                expiresAt = parseInstant(root.requiredString("expiresAt")),
                user = parseUser(root.requiredObject("user"), requireRadioIdentity = false)
            )
        } catch (error: AccountProtocolException) {
            // Protocol errors pass through unchanged; JSON syntax errors and every other failure
            // are rewrapped under the same format code.
            throw error
        } catch (error: Throwable) {
            throw AccountProtocolException("ACCOUNT_SESSION_FORMAT_INVALID", error)
        }

    fun encodeAdminIntentJournals(journals: List<AccountAdminIntentJournal>): ByteArray {
        // These preconditions throw IllegalArgumentException, not the protocol exception that
        // decoding uses.
        require(journals.size <= MAXIMUM_ADMIN_JOURNALS) { "ACCOUNT_ADMIN_JOURNAL_CAPACITY" }
        // Each actor may have at most one pending intent; two journals for the same actorUserId
        // fail here.
        require(journals.map { it.actorUserId }.distinct().size == journals.size) {
            "ACCOUNT_ADMIN_JOURNAL_ACTOR_DUPLICATE"
        }
        // Nullable fields are written as explicit JSON nulls so that every entry has the exact key
        // set the decoder demands.
        return JSONObject().put("version", ADMIN_JOURNAL_FORMAT_VERSION)
            .put(
                "intents",
                JSONArray().apply {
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
            // The root must hold exactly version and intents, so an extra key fails before the
            // version is read.
            root.requireExactKeys(setOf("version", "intents"))
            if (root.optInt("version", -1) != ADMIN_JOURNAL_FORMAT_VERSION) {
                throw AccountProtocolException("ACCOUNT_ADMIN_JOURNAL_FORMAT_INVALID")
            }
            val entries = root.requiredArray("intents").objects()
            // More than MAXIMUM_ADMIN_JOURNALS entries fails before any entry is parsed.
            if (entries.size > MAXIMUM_ADMIN_JOURNALS) throw AccountProtocolException("ACCOUNT_ADMIN_JOURNAL_CAPACITY")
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
                        // suspendSeconds is range-checked to 60..604800 only on decode; encoding
                        // writes whatever the journal holds.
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
            // An empty body fails require, and its IllegalArgumentException is rewrapped below as
            // ACCOUNT_RESPONSE_INVALID.
            require(response.isNotEmpty()) { "ACCOUNT_RESPONSE_EMPTY" }
            // Other root keys beside data are tolerated here, unlike in
            // professionalOperationsV2DataObject.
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
            // An empty body and a JSON syntax error both end up as ACCOUNT_RESPONSE_INVALID;
            // key-set mismatches keep their own code.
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
     * The same strict envelope, used by the CJ1 parsers.
     */
    private fun strictDataObject(response: ByteArray, expectedDataKeys: Set<String>): JSONObject =
        professionalOperationsV2DataObject(response, expectedDataKeys)

    /**
     * The device type is sent as its enum name. appVersion is omitted when null or blank, so the
     * key is either meaningful or absent.
     */
    private fun deviceObject(device: AccountDeviceRegistration): JSONObject =
        JSONObject()
            .put("installationId", device.installationId)
            .put("name", device.name)
            .put("platform", device.platform)
            .put("reportedDeviceType", device.reportedDeviceType.name)
            .apply {
                device.appVersion?.takeIf(String::isNotBlank)?.let { put("appVersion", it) }
            }

    /**
     * linkdRadioId is omitted when null, while rfDmrId is written as an explicit null. parseUser's
     * optionalInt treats absent and null alike, so both forms round-trip to null.
     */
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
                put("rfDmrId", user.rfDmrId ?: JSONObject.NULL)
            }

    /**
     * No exact key check is made, so extra user keys are ignored. Ids and timestamps are kept as
     * raw strings.
     */
    private fun parseUser(value: JSONObject, requireRadioIdentity: Boolean): LinkdAccountUser = LinkdAccountUser(
        id = value.requiredString("id"),
        email = value.requiredString("email"),
        linkdId = value.requiredString("linkdId"),
        displayName = value.requiredString("displayName"),
        accessVerified = value.requiredBoolean("accessVerified"),
        emailVerified = value.requiredBoolean("emailVerified"),
        createdAt = value.requiredString("createdAt"),
        linkdRadioId = if (requireRadioIdentity) {
            // When required, linkdRadioId must be present, numeric and inside
            // LINKD_RADIO_ID_RANGE; otherwise it may be absent or null.
            value.requiredInt("linkdRadioId", LinkdRadioIdentity.LINKD_RADIO_ID_RANGE)
        } else {
            value.optionalInt("linkdRadioId", LinkdRadioIdentity.LINKD_RADIO_ID_RANGE)
        },
        rfDmrId = value.optionalInt("rfDmrId", LinkdRadioIdentity.RF_DMR_ID_RANGE),
    )

    /**
     * All twelve keys must be present; appVersion may be null. Capability names collapse into a
     * set, so a repeated name is kept once.
     */
    private fun parseDevice(value: JSONObject): LinkdAccountDevice { value.requireExactKeys(setOf("id", "installationId", "name", "platform", "appVersion", "lastSeenAt", "createdAt", "current", "deviceType", "deviceBadge", "deviceBadgeVerified", "capabilities"))
        return LinkdAccountDevice(
        id = value.requiredString("id"),
        installationId = value.requiredString("installationId"),
        name = value.requiredString("name"),
        platform = value.requiredString("platform"),
        appVersion = value.optionalString("appVersion"),
        lastSeenAt = value.requiredString("lastSeenAt"),
        createdAt = value.requiredString("createdAt"),
        current = value.requiredBoolean("current"),
        deviceType = value.requiredString("deviceType").let { wire -> LinkdDeviceBadge.entries.find { it.name == wire } ?: throw AccountProtocolException("ACCOUNT_DEVICE_TYPE_INVALID") },
        deviceBadge = value.requiredString("deviceBadge").let { wire -> LinkdDeviceBadge.entries.find { it.name == wire } ?: throw AccountProtocolException("ACCOUNT_DEVICE_BADGE_INVALID") },
        deviceBadgeVerified = value.requiredBoolean("deviceBadgeVerified"),
        capabilities = value.requiredArray("capabilities").strings().map { wire -> LinkdDeviceCapability.entries.find { it.name == wire } ?: throw AccountProtocolException("ACCOUNT_DEVICE_CAPABILITY_INVALID") }.toSet(),
    ) }

    /**
     * The description may be absent, null or blank, each of which yields null, but a non-string
     * value fails. memberCount must lie in 1..1_000_000.
     */
    private fun parseTalkgroup(value: JSONObject): LinkdCloudTalkgroup = LinkdCloudTalkgroup(
        id = value.requiredString("id"),
        name = value.requiredString("name"),
        description = value.optionalStringAllowBlank("description"),
        role = LinkdTalkgroupRole.fromWire(value.requiredString("role")),
        memberCount = value.requiredInt("memberCount", 1..1_000_000),
        createdAt = value.requiredString("createdAt"),
    )

    /**
     * Only the five fields read here are checked; the role is decoded by
     * LinkdTalkgroupRole.fromWire.
     */
    private fun parseMember(value: JSONObject): LinkdTalkgroupMember = LinkdTalkgroupMember(
        userId = value.requiredString("userId"),
        linkdId = value.requiredString("linkdId"),
        displayName = value.requiredString("displayName"),
        role = LinkdTalkgroupRole.fromWire(value.requiredString("role")),
        joinedAt = value.requiredString("joinedAt"),
    )

    /**
     * The capabilities object and its three nested objects must each have exact key sets.
     * requiresGroupRole names collapse into a set, and an unknown role fails.
     */
    private fun parseRadioCapabilities(value: JSONObject): LinkdRadioCapabilities { value.requireExactKeys(setOf("roster", "presence", "callAlerts", "privateCalling", "adminActions"))
        val callAlerts = value.requiredExactObject("callAlerts", setOf("enabled", "delivery"))
        val privateCalling = value.requiredExactObject("privateCalling", setOf("enabled", "reason"))
        val adminActions = value.requiredExactObject("adminActions", setOf("enabled", "requiresGroupRole"))
        return LinkdRadioCapabilities(
        roster = value.requiredBoolean("roster"),
        presence = value.requiredBoolean("presence"),
        callAlerts = LinkdCallAlertCapability(
            enabled = callAlerts.requiredBoolean("enabled"),
            delivery = callAlerts.requiredString("delivery")
                .let { wire -> LinkdCallAlertDelivery.values().find { it.name == wire } }
                ?: throw AccountProtocolException("ACCOUNT_CALL_ALERT_DELIVERY_INVALID"),
        ),
        privateCalling = LinkdPrivateCallingCapability(
            enabled = privateCalling.requiredBoolean("enabled"),
            reason = privateCalling.requiredBoundedString("reason", 3..120),
        ),
        adminActions = LinkdAdminActionsCapability(
            enabled = adminActions.requiredBoolean("enabled"),
            requiresGroupRole = adminActions.requiredArray("requiresGroupRole")
                .strings()
                .map { wire ->
                    LinkdRosterRole.values().find { it.name == wire }
                        ?: throw AccountProtocolException("ACCOUNT_ROSTER_ROLE_INVALID")
                }
                .toSet(),
        ),
    ) }

    private fun parseRosterMember(value: JSONObject): LinkdRosterMember {
        // activeDevices and restriction are the only optional keys; parseRoster uses them to
        // decide whether manager data was disclosed.
        value.requireAllowedKeys(
            required = setOf(
                "userId",
                "displayName",
                "linkdRadioId",
                "rfDmrId",
                "role",
                "presence",
                "talkState",
                "deviceBadge",
                "deviceBadgeVerified",
            ),
            optional = setOf("activeDevices", "restriction"),
        )
        // Presence must hold both keys; lastSeenAt may be null but must parse as an instant when
        // present.
        val presence = value.requiredExactObject(
            "presence",
            setOf("status", "lastSeenAt"),
        )
        return LinkdRosterMember(
            identity = LinkdRadioIdentity(
                userId = value.requiredCanonicalUuid("userId"),
                displayName = value.requiredBoundedString("displayName", 2..50),
                linkdRadioId = value.requiredInt(
                    "linkdRadioId",
                    LinkdRadioIdentity.LINKD_RADIO_ID_RANGE,
                ),
                rfDmrId = value.optionalInt(
                    "rfDmrId",
                    LinkdRadioIdentity.RF_DMR_ID_RANGE,
                ),
            ),
            role = value.requiredString("role")
                .let { role ->
                    LinkdRosterRole.values().find { it.name == role }
                        ?: throw AccountProtocolException(
                            "ACCOUNT_ROSTER_ROLE_INVALID",
                        )
                },
            presence = LinkdRosterPresence(
                status = presence.requiredString("status")
                    .let { status ->
                        LinkdPresenceStatus.values().find { it.name == status }
                            ?: throw AccountProtocolException(
                                "ACCOUNT_PRESENCE_STATUS_INVALID",
                            )
                    },
                lastSeenAt = presence.optionalInstant("lastSeenAt"),
            ),
            talkState = value.requiredString("talkState")
                .let { state ->
                    LinkdTalkState.values().find { it.name == state }
                        ?: throw AccountProtocolException(
                            "ACCOUNT_TALK_STATE_INVALID",
                        )
                },
            deviceBadge = value.requiredString("deviceBadge")
                .let { badge ->
                    LinkdDeviceBadge.values().find { it.name == badge }
                        ?: throw AccountProtocolException(
                            "ACCOUNT_DEVICE_BADGE_INVALID",
                        )
                },
            deviceBadgeVerified = value.requiredBoolean("deviceBadgeVerified"),
            activeDevices = value.optJSONArray("activeDevices")
                ?.objects()
                ?.map(::parseActiveDevice)
                .orEmpty(),
            restriction = value.optionalObject("restriction")?.let(::parseMemberRestriction),
        )
    }
    /**
     * A restriction needs both keys; suspendedUntil may be null.
     */
    private fun parseMemberRestriction(value: JSONObject): LinkdMemberRestriction {
        value.requireExactKeys(setOf("state", "suspendedUntil"))
        return LinkdMemberRestriction(
            state = value.requiredString("state").let { state ->
                LinkdMemberRestrictionState.entries.find { it.name == state }
                    ?: throw AccountProtocolException("ACCOUNT_MEMBER_RESTRICTION_INVALID")
            },
            suspendedUntil = value.optionalInstant("suspendedUntil"),
        )
    }

    private fun parseRestrictedSubject(value: JSONObject): LinkdRestrictedSubject {
        value.requireExactKeys(setOf("userId", "displayName", "linkdRadioId", "rfDmrId", "role", "state", "restrictedAt"))
        // Only banned subjects are accepted in restrictedSubjects; any other state fails the
        // roster.
        if (value.requiredString("state") != "BANNED") throw AccountProtocolException("ACCOUNT_RESTRICTED_SUBJECT_STATE_INVALID")
        return LinkdRestrictedSubject(
            identity = LinkdRadioIdentity(value.requiredCanonicalUuid("userId"), value.requiredBoundedString("displayName", 2..50), value.requiredInt("linkdRadioId", LinkdRadioIdentity.LINKD_RADIO_ID_RANGE), value.optionalInt("rfDmrId", LinkdRadioIdentity.RF_DMR_ID_RANGE)),
            role = value.requiredString("role").let { role -> LinkdRosterRole.entries.find { it.name == role } ?: throw AccountProtocolException("ACCOUNT_ROSTER_ROLE_INVALID") },
            restrictedAt = parseInstant(value.requiredString("restrictedAt")),
        )
    }

    private fun parseActiveDevice(value: JSONObject): LinkdActiveDevice {
        // lastSeenAt is mandatory here, unlike on roster presence.
        value.requireExactKeys(setOf("id", "type", "capabilities", "lastSeenAt", "deviceBadgeVerified"))
        return LinkdActiveDevice(
        id = value.requiredCanonicalUuid("id"),
        type = value.requiredString("type").let { wire -> LinkdDeviceBadge.entries.find { it.name == wire } ?: throw AccountProtocolException("ACCOUNT_DEVICE_BADGE_INVALID") },
        capabilities = value.requiredArray("capabilities").strings().map { wire -> LinkdDeviceCapability.entries.find { it.name == wire } ?: throw AccountProtocolException("ACCOUNT_DEVICE_CAPABILITY_INVALID") }.toSet(),
        lastSeenAt = parseInstant(value.requiredString("lastSeenAt")),
        deviceBadgeVerified = value.requiredBoolean("deviceBadgeVerified"),
    ) }

    private fun parseCurrentTalker(value: JSONObject): LinkdCurrentTalker {
        // A current talker must carry all seven keys. The nested user, device and destination
        // objects are checked for exact keys as well.
        value.requireExactKeys(
            setOf(
                "floorLeaseId", "user", "device", "transport", "destination", "acquiredAt",
                "expiresAt",
            ),
        )
        val user = value.requiredExactObject(
            "user",
            setOf("userId", "displayName", "linkdRadioId", "rfDmrId", "role"),
        )
        val device = value.requiredExactObject("device", setOf("type", "deviceBadgeVerified"))
        val destination = value.requiredExactObject("destination", setOf("type", "groupId", "name"))
        // Only group destinations are accepted; the type comparison is case-sensitive.
        if (destination.requiredString("type") != "GROUP") throw AccountProtocolException("ACCOUNT_LIVE_DESTINATION_INVALID")
        val transportName = value.requiredString("transport")
        val transport = LinkdRadioTransport.entries.firstOrNull {
            it.name == transportName
        } ?: throw AccountProtocolException("ACCOUNT_PRESENCE_TRANSPORT_INVALID")
        // An unknown transport name gets the presence-transport code, and a known but non-cellular
        // one gets the live-transport code.
        if (transport != LinkdRadioTransport.CELLULAR) throw AccountProtocolException("ACCOUNT_LIVE_TRANSPORT_INVALID")
        val acquiredAt = parseInstant(value.requiredString("acquiredAt"))
        val expiresAt = parseInstant(value.requiredString("expiresAt"))
        // Expiry must be strictly after acquisition, so equal instants fail.
        if (!expiresAt.isAfter(acquiredAt)) throw AccountProtocolException("ACCOUNT_LIVE_FLOOR_EXPIRY_INVALID")
        val floorLeaseId = value.requiredCanonicalUuid("floorLeaseId")
        return LinkdCurrentTalker(
            floorLeaseId = floorLeaseId,
            identity = LinkdRadioIdentity(
                userId = user.requiredCanonicalUuid("userId"),
                displayName = user.requiredBoundedString("displayName", 2..50),
                linkdRadioId = user.requiredInt("linkdRadioId", LinkdRadioIdentity.LINKD_RADIO_ID_RANGE),
                rfDmrId = user.optionalInt("rfDmrId", LinkdRadioIdentity.RF_DMR_ID_RANGE),
            ),
            role = user.requiredString("role").let { name -> LinkdRosterRole.entries.firstOrNull { it.name == name } }
                ?: throw AccountProtocolException("ACCOUNT_ROSTER_ROLE_INVALID"),
            deviceBadge = device.requiredString("type").let { name ->
                LinkdDeviceBadge.entries.firstOrNull { it.name == name }
            } ?: throw AccountProtocolException("ACCOUNT_DEVICE_BADGE_INVALID"),
            deviceBadgeVerified = device.requiredBoolean("deviceBadgeVerified"),
            transport = transport,
            groupId = destination.requiredCanonicalUuid("groupId"),
            groupName = destination.requiredBoundedString("name", 2..80),
            acquiredAt = acquiredAt,
            expiresAt = expiresAt,
        )
    }

    private fun parseCallAlert(value: JSONObject): LinkdCallAlert {
        // resolvedAt must be present even when it is null.
        value.requireExactKeys(
            setOf("id", "groupId", "sender", "target", "state", "createdAt", "expiresAt", "resolvedAt"),
        )
        return LinkdCallAlert(
            id = value.requiredCanonicalUuid("id"),
            groupId = value.requiredCanonicalUuid("groupId"),
            sender = parseCallAlertParticipant(value.requiredObject("sender")),
            target = parseCallAlertParticipant(value.requiredObject("target")),
            state = value.requiredString("state").let { name -> LinkdCallAlertState.entries.firstOrNull { it.name == name } }
                ?: throw AccountProtocolException("ACCOUNT_CALL_ALERT_STATE_INVALID"),
            createdAt = parseInstant(value.requiredString("createdAt")),
            expiresAt = parseInstant(value.requiredString("expiresAt")),
            resolvedAt = value.optionalInstant("resolvedAt"),
        )
    }

    /**
     * Sender and target share this shape; both must include a verified-badge flag.
     */
    private fun parseCallAlertParticipant(value: JSONObject): LinkdCallAlertParticipant {
        value.requireExactKeys(
            setOf("userId", "displayName", "linkdRadioId", "deviceBadge", "deviceBadgeVerified"),
        )
        return LinkdCallAlertParticipant(
            userId = value.requiredCanonicalUuid("userId"),
            displayName = value.requiredBoundedString("displayName", 2..50),
            linkdRadioId = value.requiredInt("linkdRadioId", LinkdRadioIdentity.LINKD_RADIO_ID_RANGE),
            deviceBadge = value.requiredString("deviceBadge").let { name ->
                LinkdDeviceBadge.entries.firstOrNull { it.name == name }
            } ?: throw AccountProtocolException("ACCOUNT_DEVICE_BADGE_INVALID"),
            deviceBadgeVerified = value.requiredBoolean("deviceBadgeVerified"),
        )
    }

    /**
     * The when expression covers every action type. Each branch requires its own exact key set;
     * for example, SUSPEND needs suspendedUntil and cellularConnectionsRevoked and nothing else.
     */
    private fun parseAdminActionEffect(
        action: LinkdAdminActionType,
        effect: JSONObject,
    ): LinkdAdminActionEffect = when (action) {
        LinkdAdminActionType.REMOVE -> {
            effect.requireExactKeys(setOf("membershipRemoved"))
            LinkdAdminActionEffect.Removed(
                membershipRemoved = effect.requiredBoolean("membershipRemoved"),
            )
        }
        LinkdAdminActionType.SUSPEND -> {
            effect.requireExactKeys(setOf("suspendedUntil", "cellularConnectionsRevoked"))
            LinkdAdminActionEffect.Suspended(
                suspendedUntil = parseInstant(effect.requiredString("suspendedUntil")),
                cellularConnectionsRevoked = effect.requiredInt("cellularConnectionsRevoked", 0..10_000),
            )
        }
        LinkdAdminActionType.REVOKE_CELLULAR -> {
            effect.requireExactKeys(setOf("cellularConnectionsRevoked"))
            LinkdAdminActionEffect.CellularRevoked(
                cellularConnectionsRevoked = effect.requiredInt("cellularConnectionsRevoked", 0..10_000),
            )
        }
        LinkdAdminActionType.BAN -> {
            effect.requireExactKeys(setOf("membershipRemoved", "banned", "cellularConnectionsRevoked"))
            LinkdAdminActionEffect.Banned(
                membershipRemoved = effect.requiredBoolean("membershipRemoved"),
                banned = effect.requiredBoolean("banned"),
                cellularConnectionsRevoked = effect.requiredInt("cellularConnectionsRevoked", 0..10_000),
            )
        }
        LinkdAdminActionType.RESTORE -> {
            effect.requireExactKeys(setOf("banRemoved", "suspensionCleared", "membershipRestored"))
            LinkdAdminActionEffect.Restored(
                banRemoved = effect.requiredBoolean("banRemoved"),
                suspensionCleared = effect.requiredBoolean("suspensionCleared"),
                membershipRestored = effect.requiredBoolean("membershipRestored"),
            )
        }
    }

    /**
     * Any parse failure becomes ACCOUNT_TIMESTAMP_INVALID, with the original exception kept as
     * cause.
     */
    private fun parseInstant(value: String): Instant = try {
        Instant.parse(value)
    } catch (thrown: Throwable) {
        throw AccountProtocolException("ACCOUNT_TIMESTAMP_INVALID", thrown)
    }

    /**
     * Builds the lowercase canonical text of a UUID for outgoing requests. An uppercase UUID
     * passes and is returned lowercased. A shortened form such as "1-2-3-4-5", which
     * UUID.fromString expands with zero padding, no longer equals its own lowercased input and
     * fails with OPERATIONS_V2_UUID_INVALID.
     */
    private fun canonicalUuidForRequest(value: String): String {
        return try {
            val canonical = UUID.fromString(value).toString()
            if (canonical != value.lowercase(Locale.ROOT)) {
                throw IllegalArgumentException("OPERATIONS_V2_UUID_INVALID")
            }
            canonical
        } catch (thrown: Throwable) {
            throw AccountProtocolException("OPERATIONS_V2_UUID_INVALID", thrown)
        }
    }

    /**
     * The lease must be active, and its refresh interval must lie in 250..1_000 ms. As a result,
     * the returned object always has active = true.
     */
    private fun parseCellularAuthorizationLeaseObject(
        value: JSONObject,
    ): AccountCellularAuthorizationLease {
        val leaseId = value.requiredCanonicalUuid("id")
        val active = value.requiredBoolean("active")
        if (!active) throw AccountProtocolException("ACCOUNT_CELLULAR_LEASE_INACTIVE")
        val expiresAt = parseInstant(value.requiredString("expiresAt"))
        val refreshIntervalMs = value.requiredLong("refreshIntervalMs", 250L..1_000L)
        return AccountCellularAuthorizationLease(
            id = leaseId,
            active = active,
            expiresAt = expiresAt,
            refreshIntervalMillis = refreshIntervalMs,
        )
    }

    /**
     * Accepts only wss to one fixed host, on the default port (unspecified or 443), with the path
     * exactly /livekit and no user info, query or fragment.
     */
    private fun parseLiveKitUrl(value: String): URI {
        return try {
            val uri = URI(value)
            if (
                uri.scheme != "wss" ||
                uri.host != "voice-service.example" ||
                uri.port !in setOf(-1, 443) ||
                uri.userInfo != null ||
                uri.path != "/livekit" ||
                uri.query != null ||
                uri.fragment != null
            ) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_SERVER_URL_INVALID")
            }
            uri
        } catch (thrown: AccountProtocolException) {
            // The specific protocol error is kept as is; URI syntax errors are rewrapped under the
            // same code.
            throw thrown
        } catch (thrown: Throwable) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_SERVER_URL_INVALID", thrown)
        }
    }

    private fun parseLiveKitJwtClaims(
        token: String,
        expectedExpiresAt: Instant,
        expectedIdentity: String,
        expectedRoom: String,
    ): LiveKitJwtClaims {
        // The token must have exactly three dot-separated segments, each 2 to 8_192 characters of
        // the URL-safe base64 alphabet without padding.
        val parts = token.split('.')
        if (
            parts.size != 3 ||
            parts.any { !it.matches(Regex("[A-Za-z0-9_-]{2,8192}")) }
        ) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_INVALID")
        }
        // Only the payload segment is decoded, using the URL-safe decoder.
        val decoded = try {
            Base64.getUrlDecoder().decode(parts[1])
        } catch (thrown: Throwable) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_INVALID", thrown)
        }
        try {
            // The decoded payload must be 2 to 16_384 bytes before it is parsed as JSON.
            if (decoded.size !in 2..16_384) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_INVALID")
            }
            val claims = JSONObject(String(decoded, Charsets.UTF_8))
            val allowedClaims = setOf("iss", "sub", "name", "jti", "nbf", "iat", "exp", "video", "linkd")
            // The claim set must be exactly these nine names; a missing or an extra claim fails.
            if (claims.keys().asSequence().toSet() != allowedClaims) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_SCOPE_INVALID")
            }
            val issuer = claims.requiredString("iss")
            if (issuer.length !in 1..256 || issuer.any { it.isWhitespace() }) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_SCOPE_INVALID")
            }
            if (claims.requiredString("sub") != expectedIdentity) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_SCOPE_INVALID")
            }
            val displayName = claims.requiredString("name")
            if (displayName.length !in 1..80 || displayName.any { it.code < 0x20 || it.code == 0x7f }) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_SCOPE_INVALID")
            }
            val jti = claims.requiredCanonicalUuid("jti")
            val exp = claims.requiredLong("exp", 1L..Long.MAX_VALUE)
            val iat = claims.requiredLong("iat", 1L..Long.MAX_VALUE)
            val nbf = claims.requiredLong("nbf", 1L..Long.MAX_VALUE)
            // The timing is fixed: exp = iat + 60 and nbf = iat - 5, and exp must equal the outer
            // expiresAt in epoch seconds. For example, iat 1_000 requires exp 1_060, nbf 995 and
            // an outer expiry of second 1_060.
            if (
                exp - iat != 60L ||
                nbf != iat - 5L ||
                expectedExpiresAt.epochSecond != exp
            ) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_EXPIRY_INVALID")
            }
            val video = claims.requiredExactObject(
                "video",
                setOf("roomJoin", "room", "canPublish", "canSubscribe", "canPublishData", "canPublishSources"),
            )
            // canPublishSources must be an array, and it must be empty.
            val sources = video.optJSONArray("canPublishSources")
                ?: throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_SCOPE_INVALID")
            // The grant must be subscribe-only for the expected room: joining and subscribing are
            // required, while publishing media or data is forbidden.
            val videoGrantMatches = video.requiredBoolean("roomJoin") &&
                video.requiredString("room") == expectedRoom &&
                !video.requiredBoolean("canPublish") &&
                video.requiredBoolean("canSubscribe") &&
                !video.requiredBoolean("canPublishData") &&
                sources.length() == 0
            if (
                !videoGrantMatches
            ) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_SCOPE_INVALID")
            }
            val linkd = claims.requiredExactObject(
                "linkd",
                setOf(
                    "v",
                    "grantId",
                    "authorizationLeaseId",
                    "deviceId",
                    "talkgroupId",
                    "sessionGeneration",
                    "membershipGeneration",
                ),
            )
            // Only version 1 of the custom claim block is accepted.
            if (linkd.requiredInt("v", 1..1) != 1) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_INVALID")
            }
            // Both generation counters must be non-negative longs; they are validated but not
            // returned.
            linkd.requiredLong("sessionGeneration", 0L..Long.MAX_VALUE)
            linkd.requiredLong("membershipGeneration", 0L..Long.MAX_VALUE)
            val grantId = linkd.requiredCanonicalUuid("grantId")
            // The custom grantId must equal the standard jti claim.
            if (grantId != jti) {
                throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_SCOPE_INVALID")
            }
            return LiveKitJwtClaims(
                grantId = grantId,
                authorizationLeaseId = linkd.requiredCanonicalUuid("authorizationLeaseId"),
                deviceId = linkd.requiredCanonicalUuid("deviceId"),
                talkgroupId = linkd.requiredCanonicalUuid("talkgroupId"),
            )
        } catch (thrown: AccountProtocolException) {
            throw thrown
        } catch (thrown: Throwable) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_JWT_INVALID", thrown)
        } finally {
            // Wipe the decoded payload bytes.
            decoded.fill(0)
        }
    }

    /**
     * The link is always rebuilt around the token from extractInviteToken, so the host and path
     * the server sent are not kept. Any failure there becomes ACCOUNT_INVITE_URL_INVALID.
     */
    private fun canonicalInviteUrl(value: String): String = try {
        "https://signup.example/signup#invite=${extractInviteToken(value)}"
    } catch (thrown: Throwable) {
        throw AccountProtocolException("ACCOUNT_INVITE_URL_INVALID", thrown)
    }

    /**
     * A missing key, a null value and a non-object value all fail with the same missing-field
     * code.
     */
    private fun JSONObject.requiredObject(name: String): JSONObject =
        optJSONObject(name) ?: throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_MISSING")

    /**
     * Absent or null yields null, but a present non-object value fails instead of being ignored.
     */
    private fun JSONObject.optionalObject(name: String): JSONObject? {
        if (!has(name) || isNull(name)) return null
        return optJSONObject(name) ?: throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
    }

    /**
     * Key order does not matter, but the key set must match exactly in both directions.
     */
    private fun JSONObject.requiredExactObject(
        name: String,
        expectedKeys: Set<String>,
    ): JSONObject =
        requiredObject(name).also { nested ->
            if (nested.keys().asSequence().toSet() != expectedKeys) {
                throw AccountProtocolException("ACCOUNT_RESPONSE_FIELDS_INVALID")
            }
        }

    private fun JSONObject.requireExactKeys(expectedKeys: Set<String>) {
        if (keys().asSequence().toSet() != expectedKeys) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_FIELDS_INVALID")
        }
    }

    /**
     * For example, with required {a} and optional {b}, the key sets {a} and {a, b} pass, {b} fails
     * for lacking a, and {a, c} fails for the unknown c.
     */
    private fun JSONObject.requireAllowedKeys(required: Set<String>, optional: Set<String>) {
        val actual = keys().asSequence().toSet()
        if (!actual.containsAll(required) || actual.any { it !in required && it !in optional }) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_FIELDS_INVALID")
        }
    }

    /**
     * A missing or non-array value fails as missing.
     */
    private fun JSONObject.requiredArray(name: String): JSONArray =
        optJSONArray(name) ?: throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_MISSING")

    /**
     * Absent and null fail as missing; an empty or whitespace-only string fails as invalid.
     */
    private fun JSONObject.requiredString(name: String): String {
        if (!has(name) || isNull(name)) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_MISSING")
        }
        return optString(name).takeIf(String::isNotBlank)
            ?: throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
    }

    /**
     * Length is counted in UTF-16 chars, and any control character (below 0x20, or 0x7F) fails.
     */
    private fun JSONObject.requiredBoundedString(name: String, range: IntRange): String {
        val value = requiredString(name)
        if (value.length !in range || value.any { it.code < 0x20 || it.code == 0x7F }) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
        }
        return value
    }

    /**
     * Absent or null yields null, but a present blank string fails.
     */
    private fun JSONObject.optionalString(name: String): String? {
        if (!has(name) || isNull(name)) return null
        return optString(name).takeIf(String::isNotBlank)
            ?: throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
    }

    /**
     * Unlike optionalString, a blank string is allowed and yields null, but the value must be an
     * actual JSON string.
     */
    private fun JSONObject.optionalStringAllowBlank(name: String): String? {
        if (!has(name) || isNull(name)) return null
        val value =
            opt(name) as? String ?: throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
        return value.takeIf(String::isNotBlank)
    }

    /**
     * Only a real JSON boolean passes; the string "true" fails.
     */
    private fun JSONObject.requiredBoolean(name: String): Boolean {
        if (!has(name) || isNull(name) || opt(name) !is Boolean) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
        }
        return getBoolean(name)
    }

    /**
     * The value must be a JSON number, and getInt's result must lie inside the range; an
     * out-of-range value fails with the same invalid-field code.
     */
    private fun JSONObject.requiredInt(name: String, range: IntRange): Int {
        if (!has(name) || isNull(name) || opt(name) !is Number) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
        }
        return getInt(name).takeIf { it in range }
            ?: throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
    }

    /**
     * Absent or null yields null; a present value must be a number inside the range.
     */
    private fun JSONObject.optionalInt(name: String, range: IntRange): Int? {
        if (!has(name) || isNull(name)) return null
        if (opt(name) !is Number) throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
        return getInt(name).takeIf { it in range }
            ?: throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
    }

    /**
     * A blank string fails in optionalString before any timestamp parsing is tried.
     */
    private fun JSONObject.optionalInstant(name: String): Instant? =
        optionalString(name)?.let(::parseInstant)

    /**
     * The range is checked on the long value; callers pin exact values with one-point ranges such
     * as 60_000L..60_000L.
     */
    private fun JSONObject.requiredLong(name: String, range: LongRange): Long {
        if (!has(name) || isNull(name) || opt(name) !is Number) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
        }
        val value = getLong(name)
        if (value !in range) {
            throw AccountProtocolException("ACCOUNT_RESPONSE_FIELD_INVALID")
        }
        return value
    }

    /**
     * This is stricter than canonicalUuidForRequest: the text must equal UUID's own lowercase
     * output exactly, so an uppercase UUID fails with ACCOUNT_UUID_INVALID.
     */
    private fun JSONObject.requiredCanonicalUuid(name: String): String {
        val value = requiredString(name)
        if (runCatching { UUID.fromString(value).toString() }.getOrNull() != value) {
            throw AccountProtocolException("ACCOUNT_UUID_INVALID")
        }
        return value
    }

    /**
     * Absent or null yields null; any present value must be a canonical UUID.
     */
    private fun JSONObject.optionalCanonicalUuid(name: String): String? {
        if (!has(name) || isNull(name)) return null
        return requiredCanonicalUuid(name)
    }

    /**
     * Every element must be an object; a null or scalar element fails the whole array.
     */
    private fun JSONArray.objects(): List<JSONObject> =
        buildList(length()) {
            repeat(length()) { index ->
                add(
                    optJSONObject(index)
                        ?: throw AccountProtocolException("ACCOUNT_RESPONSE_INVALID"),
                )
            }
        }

    /**
     * Every element must be non-blank; an empty string fails the whole array.
     */
    private fun JSONArray.strings(): List<String> =
        buildList(length()) {
            repeat(length()) { index ->
                add(
                    optString(index, "").takeIf(String::isNotBlank)
                        ?: throw AccountProtocolException("ACCOUNT_RESPONSE_INVALID"),
                )
            }
        }

    /**
     * Generic lookup by exact constant name that throws the given code when no constant matches.
     */
    private inline fun <reified T : Enum<T>> enumValue(value: String, code: String): T {
        return enumValues<T>().firstOrNull { it.name == value }
            ?: throw AccountProtocolException(code)
    }

    /**
     * The token claims that parseCellularLiveKitGrant compares against the outer grant fields.
     */
    private data class LiveKitJwtClaims(
        val grantId: String,
        val authorizationLeaseId: String,
        val deviceId: String,
        val talkgroupId: String,
    )

    private fun parseCj1SignedConfigurationEnvelope(value: JSONObject): Cj1SignedConfigurationEnvelope {
        value.requireExactKeys(CJ1_SIGNED_CONFIGURATION_KEYS)
        /**
         * The audience must be 5 to 255 printable characters before the prefix check below.
         */
        val audience = value.requiredBoundedString("audience", 5..255)
        // The audience must be "cj1:" followed by a UUID in its canonical string form.
        val canonicalCjId = audience.removePrefix("cj1:")
        /**
         * If removePrefix changed nothing, the prefix was absent. The remainder must then
         * round-trip through UUID unchanged, so an uppercase id fails.
         */
        if (audience == canonicalCjId || runCatching { UUID.fromString(canonicalCjId).toString() }.getOrNull() != canonicalCjId) {
            throw AccountProtocolException("CJ1_CONFIGURATION_AUDIENCE_INVALID")
        }
        val payload =
            value.requiredExactObject(
                "payload",
                setOf(
                    "configVersion",
                    "requestedTransport",
                    "allowAutomaticHandoff",
                    "handoffWhileKeyed",
                    "nearby",
                    "physicalProfile",
                    "bluetooth",
                    "diagnostics"
                )
            )
        /**
         * The nearby block must be direct-only with a hop count of 1; as in parseCj1FeatureState,
         * any other count fails inside requiredInt first.
         */
        val nearby = payload.requiredExactObject("nearby", setOf("enabled", "topology", "maxHopCount"))
        if (
            nearby.requiredString("topology") != "DIRECT_ONLY" ||
            nearby.requiredInt("maxHopCount", 1..1) != 1
        ) {
            throw AccountProtocolException("CJ1_DIRECT_ONLY_CONTRACT_INVALID")
        }
        val bluetooth = payload.requiredExactObject("bluetooth", setOf("pttEnabled", "audioRoute"))
        val diagnostics =
            payload.requiredExactObject(
                "diagnostics",
                setOf("allowed", "contentCollected", "excluded")
            )
        /**
         * A payload that collects diagnostic content is refused outright.
         */
        if (diagnostics.requiredBoolean("contentCollected")) {
            throw AccountProtocolException("CJ1_DIAGNOSTIC_PRIVACY_CONTRACT_INVALID")
        }
        /**
         * The exclusions must be unique and must equal REQUIRED_DIAGNOSTIC_EXCLUSIONS exactly.
         * Order does not matter, but a repeated entry fails.
         */
        val diagnosticExclusions = diagnostics.requiredArray("excluded").strings()
        if (
            diagnosticExclusions.size != diagnosticExclusions.distinct().size ||
            diagnosticExclusions.toSet() != REQUIRED_DIAGNOSTIC_EXCLUSIONS
        ) {
            throw AccountProtocolException("CJ1_DIAGNOSTIC_PRIVACY_CONTRACT_INVALID")
        }
        /**
         * The signature must be 80 to 96 characters of the URL-safe base64 alphabet.
         */
        val signature = value.requiredBoundedString("signature", 80..96)
        if (!signature.matches(Regex("[A-Za-z0-9_-]{80,96}"))) {
            throw AccountProtocolException("CJ1_CONFIGURATION_SIGNATURE_INVALID")
        }
        /**
         * The payload is both parsed into typed fields and canonicalized to text, and both forms
         * go into the envelope.
         */
        return Cj1SignedConfigurationEnvelope(
            value.requiredInt("version", 1..1),
            value.requiredCanonicalUuid("id"),
            value.requiredBoundedString("keyId", 1..64).also {
                if (!it.matches(Regex("[A-Za-z0-9._-]{1,64}"))) {
                    throw AccountProtocolException("CJ1_CONFIGURATION_KEY_ID_INVALID")
                }
            },
            audience,
            value.requiredBoundedString("nonce", 16..128).also {
                if (!it.matches(Regex("[A-Za-z0-9_-]{16,128}"))) {
                    throw AccountProtocolException("CJ1_CONFIGURATION_NONCE_INVALID")
                }
            },
            parseCanonicalCj1Instant(value.requiredString("issuedAt")),
            parseCanonicalCj1Instant(value.requiredString("notBefore")),
            parseCanonicalCj1Instant(value.requiredString("expiresAt")),
            Cj1SignedConfigurationPayload(
                payload.requiredBoundedString("configVersion", 1..80),
                payload.requiredString("requestedTransport").let { name ->
                    Cj1RequestedTransport.values().find { it.name == name }
                } ?: throw AccountProtocolException("CJ1_REQUESTED_TRANSPORT_INVALID"),
                payload.requiredBoolean("allowAutomaticHandoff"),
                payload.requiredBoolean("handoffWhileKeyed"),
                nearby.requiredBoolean("enabled"),
                payload.requiredString("physicalProfile").let { name ->
                    Cj1PhysicalProfile.values().find { it.name == name }
                } ?: throw AccountProtocolException("CJ1_PHYSICAL_PROFILE_INVALID"),
                bluetooth.requiredBoolean("pttEnabled"),
                bluetooth.requiredString("audioRoute").let { name ->
                    Cj1BluetoothAudioRoute.values().find { it.name == name }
                } ?: throw AccountProtocolException("CJ1_BLUETOOTH_ROUTE_INVALID"),
                diagnostics.requiredBoolean("allowed"),
                diagnosticExclusions.toSet()
            ),
            canonicalizeCj1Json(payload),
            signature
        )
    }

    // Serializes with sorted object keys; only strings, booleans, integral numbers and null are accepted.
    private fun canonicalizeCj1Json(value: Any?): String =
        when (value) {
            // For example, the payload {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}.
            // Any double value fails with CJ1_CONFIGURATION_PAYLOAD_INVALID.
            null, JSONObject.NULL -> "null"
            is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(
                prefix = "{",
                postfix = "}",
                separator = ","
            ) { key ->
                JSONObject.quote(key) + ":" + canonicalizeCj1Json(value.get(key))
            }
            is JSONArray -> (0 until value.length()).joinToString(
                prefix = "[",
                postfix = "]",
                separator = ","
            ) { index -> canonicalizeCj1Json(value.get(index)) }
            is String -> JSONObject.quote(value)
            is Boolean -> value.toString()
            is Int, is Long, is Short, is Byte -> value.toString()
            else -> throw AccountProtocolException("CJ1_CONFIGURATION_PAYLOAD_INVALID")
        }

    private fun parseCanonicalCj1Instant(value: String): Instant {
        // This is stricter than parseInstant: exactly three fractional digits and a literal Z are
        // required, so a timestamp without milliseconds fails here even though Instant.parse would
        // accept it.
        if (!value.matches(Regex("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z"))) {
            throw AccountProtocolException("CJ1_CONFIGURATION_TIMESTAMP_INVALID")
        }
        return parseInstant(value)
    }

    private fun parseProfessionalOperationsV2Incident(value: JSONObject): OperationsV2Incident {
        // Each incident must carry exactly these five keys; its assignments are parsed with the
        // same exact-key rule.
        value.requireExactKeys(setOf("id", "propertyId", "state", "priority", "assignments"))
        return OperationsV2Incident(
            value.requiredCanonicalUuid("id"),
            value.requiredCanonicalUuid("propertyId"),
            value.requiredString("state").let { name -> OperationsIncidentStatus.values().find { it.name == name } ?: throw AccountProtocolException("OPERATIONS_V2_INCIDENT_STATE_INVALID") },
            parseOperationsV2Priority(value.requiredString("priority")),
            value.requiredArray("assignments").objects().map { parseProfessionalOperationsV2AssignmentObject(it) }
        )
    }

    /**
     * releasedAt may be null. assignedAt is normalized through Instant.toString.
     */
    private fun parseProfessionalOperationsV2AssignmentObject(assignment: JSONObject): OperationsV2Assignment {
        assignment.requireExactKeys(setOf("id", "userId", "state", "assignedAt", "releasedAt"))
        return OperationsV2Assignment(assignment.requiredCanonicalUuid("id"), assignment.requiredCanonicalUuid("userId"), assignment.requiredString("state").let { n -> OperationsV2AssignmentState.values().find { it.name == n } ?: throw AccountProtocolException("OPERATIONS_V2_ASSIGNMENT_STATE_INVALID") }, parseInstant(assignment.requiredString("assignedAt")).toString(), assignment.optionalInstant("releasedAt")?.toString())
    }

    /**
     * Maps both the short code and the full name to the same constant; for example, "P2" and
     * "URGENT" both map to URGENT, and anything else fails.
     */
    private fun parseOperationsV2Priority(value: String): OperationsPriority = when (value) { "P1", "EMERGENCY" -> OperationsPriority.EMERGENCY; "P2", "URGENT" -> OperationsPriority.URGENT; "P3", "IMPORTANT" -> OperationsPriority.IMPORTANT; "P4", "ROUTINE" -> OperationsPriority.ROUTINE; else -> throw AccountProtocolException("OPERATIONS_V2_INCIDENT_PRIORITY_INVALID") }

    /**
     * reportedAt and staleAt may be null; staleAfterSeconds must lie in 1..86_400.
     */
    private fun parseProfessionalOperationsV2UnitStatus(value: JSONObject): OperationsV2UnitStatusRecord {
        value.requireExactKeys(setOf("propertyId", "userId", "status", "reportedAt", "staleAt", "staleAfterSeconds"))
        return OperationsV2UnitStatusRecord(
            value.requiredCanonicalUuid("propertyId"),
            value.requiredCanonicalUuid("userId"),
            value.requiredString("status").let { n -> OperationsV2UnitStatus.values().find { it.name == n } ?: throw AccountProtocolException("OPERATIONS_V2_UNIT_STATUS_INVALID") },
            value.optionalInstant("reportedAt")?.toString(),
            value.optionalInstant("staleAt")?.toString(),
            value.requiredInt("staleAfterSeconds", 1..86_400)
        )
    }

    /**
     * The interval and grace ranges match the check-in start request. startedAt is mandatory,
     * while the other four timestamps may be null.
     */
    private fun parseProfessionalOperationsV2PlanObject(value: JSONObject): OperationsV2CheckInPlan {
        value.requireExactKeys(setOf("id", "propertyId", "userId", "state", "intervalSeconds", "graceSeconds", "lastManualCheckInAt", "status", "nextDueAt", "overdueAt", "startedAt", "stoppedAt"))
        return OperationsV2CheckInPlan(
            value.requiredCanonicalUuid("id"),
            value.requiredCanonicalUuid("propertyId"),
            value.requiredCanonicalUuid("userId"),
            value.requiredString("state").let { n -> OperationsV2CheckInPlanState.values().find { it.name == n } ?: throw AccountProtocolException("OPERATIONS_V2_CHECK_IN_STATE_INVALID") },
            value.requiredInt("intervalSeconds", 60..86_400),
            value.requiredInt("graceSeconds", 0..3_600),
            value.optionalInstant("lastManualCheckInAt")?.toString(),
            value.requiredString("status").let { n -> OperationsV2CheckInStatus.values().find { it.name == n } ?: throw AccountProtocolException("OPERATIONS_V2_CHECK_IN_STATUS_INVALID") },
            value.optionalInstant("nextDueAt")?.toString(),
            value.optionalInstant("overdueAt")?.toString(),
            parseInstant(value.requiredString("startedAt")).toString(),
            value.optionalInstant("stoppedAt")?.toString()
        )
    }
}
