package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdAdminActionType
import com.selsatia.dmr.core.model.LinkdPresenceStatus
import com.selsatia.dmr.core.model.LinkdRadioTransport
import com.selsatia.dmr.feature.cellular.OperationsEmergencyRequest
import com.selsatia.dmr.feature.cellular.OperationsV2UnitStatus
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object AccountJsonCodec {
    private const val ADMIN_JOURNAL_FORMAT_VERSION = 2
    private const val MAXIMUM_ADMIN_JOURNALS = 8
    private const val SESSION_FORMAT_VERSION = 1
    /**
     * These are the same 18 keys that cj1FeatureStateRequest writes. Keep the two in step when a
     * field is added or renamed.
     */
    private val CJ1_FEATURE_STATE_KEYS = setOf(
        "deviceId", "organizationId", "propertyId", "requestedTransport", "observedTransport", "handoffReason",
        "isKeyed", "nearbyTopology", "nearbyHopCount", "nearbyQueuedCount", "physicalProfile", "bluetoothAudioRoute",
        "bluetoothPttEnabled", "bluetoothConnected", "thermalState", "reconnectCount", "configVersion", "reportedAt",
    )
    private val CJ1_SIGNED_CONFIGURATION_KEYS = setOf(
        "version", "id", "keyId", "audience", "nonce", "issuedAt", "notBefore", "expiresAt", "payload", "signature",
    )

    fun authenticationRequest(email: String, password: String, device: AccountDeviceRegistration, inviteToken: String? = null, linkdId: String? = null, displayName: String? = null): ByteArray =
        JSONObject().put("email", email.trim()).put("password", password).put("device", deviceObject(device))
            .apply {
                // Optional fields that are null or blank after trimming are omitted entirely
                // rather than sent as empty strings. The email is trimmed, but the password is
                // sent exactly as given.
                inviteToken?.trim()?.takeIf { it.isNotEmpty() }?.let { put("inviteToken", it) }
                linkdId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("linkdId", it) }
                displayName?.trim()?.takeIf { it.isNotEmpty() }?.let { put("displayName", it) }
            }.toString().toByteArray(Charsets.UTF_8)

    fun deviceRequest(device: AccountDeviceRegistration): ByteArray = deviceObject(device).toString().toByteArray(Charsets.UTF_8)

    fun talkgroupCreateRequest(name: String, description: String?): ByteArray =
        JSONObject().put("name", name.trim()).apply { description?.trim()?.takeIf { it.isNotEmpty() }?.let { put("description", it) } }
            .toString().toByteArray(Charsets.UTF_8)

    fun inviteCreateRequest(email: String, role: LinkdTalkgroupRole, expiresInHours: Int, maxUses: Int): ByteArray =
        JSONObject().put("email", email.trim()).put("role", role.wireValue).put("expiresInHours", expiresInHours).put("maxUses", maxUses).toString().toByteArray(Charsets.UTF_8)

    fun inviteAcceptRequest(token: String): ByteArray = JSONObject().put("token", token.trim()).toString().toByteArray(Charsets.UTF_8)
    fun memberRoleRequest(role: LinkdTalkgroupRole): ByteArray = JSONObject().put("role", role.wireValue).toString().toByteArray(Charsets.UTF_8)
    /**
     * Sends a literal empty JSON object for endpoints that expect a body but take no fields.
     */
    fun emptyRequest(): ByteArray = "{}".toByteArray(Charsets.UTF_8)
    fun cellularGrantRequest(talkgroupId: String): ByteArray = JSONObject().put("talkgroupId", talkgroupId).toString().toByteArray(Charsets.UTF_8)
    fun cellularFloorRequest(requestId: String): ByteArray = JSONObject().put("requestId", requestId).toString().toByteArray(Charsets.UTF_8)
    /**
     * Enum values go on the wire by their constant name, so renaming a constant changes the
     * request format.
     */
    fun professionalEmergencyRequest(request: OperationsEmergencyRequest): ByteArray =
        JSONObject()
            .put("talkgroupId", request.talkgroupId)
            .put("authorizationLeaseId", request.authorizationLeaseId)
            .put("clientRequestId", request.clientRequestId)
            .put("priority", request.priority.name)
            .toString()
            .toByteArray(Charsets.UTF_8)

    fun professionalOperationsV2StatusRequest(
        organizationId: String,
        propertyId: String,
        status: OperationsV2UnitStatus,
        clientRequestId: String,
    ): ByteArray =
        JSONObject()
            .put("organizationId", canonicalUuidForRequest(organizationId))
            .put("propertyId", canonicalUuidForRequest(propertyId))
            .put("status", status.takeUnless { it == OperationsV2UnitStatus.UNKNOWN }?.name
                ?: throw IllegalArgumentException("OPERATIONS_V2_STATUS_INVALID"))
            .put("clientRequestId", canonicalUuidForRequest(clientRequestId))
            .toString()
            .toByteArray(Charsets.UTF_8)

    fun professionalOperationsV2CheckInStartRequest(
        organizationId: String,
        propertyId: String,
        intervalSeconds: Int,
        graceSeconds: Int,
        clientRequestId: String,
    ): ByteArray {
        // The interval must be 60 to 86,400 seconds (one minute to one day) and the grace 0 to
        // 3,600 seconds. Out-of-range values throw before any JSON is built.
        require(intervalSeconds in 60..86_400 && graceSeconds in 0..3_600) {
            "OPERATIONS_V2_CHECK_IN_BOUND_INVALID"
        }
        return JSONObject()
            .put("organizationId", canonicalUuidForRequest(organizationId))
            .put("propertyId", canonicalUuidForRequest(propertyId))
            .put("intervalSeconds", intervalSeconds)
            .put("graceSeconds", graceSeconds)
            .put("clientRequestId", canonicalUuidForRequest(clientRequestId))
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    fun professionalOperationsV2PlanActionRequest(clientRequestId: String): ByteArray =
        JSONObject()
            .put("clientRequestId", canonicalUuidForRequest(clientRequestId))
            .toString()
            .toByteArray(Charsets.UTF_8)

    fun professionalOperationsV2AssignmentRequest(userId: String, clientRequestId: String): ByteArray =
        JSONObject()
            .put("userId", canonicalUuidForRequest(userId))
            .put("clientRequestId", canonicalUuidForRequest(clientRequestId))
            .toString()
            .toByteArray(Charsets.UTF_8)

    /**
     * The nearby topology is always sent as "DIRECT_ONLY" with a hop count of 1, whatever the
     * report holds.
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
        // Exactly one of two shapes is accepted: APPLIED with a version, or any other outcome with
        // a null version. APPLIED without a version, or another outcome with one, throws
        // IllegalArgumentException.
        require((outcome == Cj1ConfigurationReceiptOutcome.APPLIED) == (appliedConfigVersion != null)) {
            "CJ1_CONFIGURATION_RECEIPT_INVALID"
        }
        // A version must be 1 to 80 characters of letters, digits, dot, underscore or hyphen. For
        // example "2.4_rc-1" passes, while an empty string or one containing a space fails.
        require(appliedConfigVersion == null || appliedConfigVersion.matches(Regex("[A-Za-z0-9._-]{1,80}"))) {
            "CJ1_CONFIG_VERSION_INVALID"
        }
        return JSONObject()
            .put("envelopeId", canonicalUuidForRequest(envelopeId))
            .put("outcome", outcome.name)
            .put("appliedConfigVersion", appliedConfigVersion ?: JSONObject.NULL)
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    fun cj1PrivacySafeDiagnosticsRequest(diagnostics: Cj1PrivacySafeDiagnostics): ByteArray =
        JSONObject()
            .put("organizationId", canonicalUuidForRequest(diagnostics.organizationId))
            .put("propertyId", canonicalUuidForRequest(diagnostics.propertyId))
            .put("deviceId", canonicalUuidForRequest(diagnostics.deviceId))
            .put("thermalState", diagnostics.thermalState.name)
            .put("reconnectCount", diagnostics.reconnectCount)
            .put("transportHistory", JSONArray().apply {
                // History entries keep their list order and duplicates. An empty history sends an
                // empty array.
                diagnostics.transportHistory.forEach { put(it.name) }
            })
            .put("rfModuleState", diagnostics.rfModuleState.name)
            .put("cellularModuleState", diagnostics.cellularModuleState.name)
            .put("bluetoothModuleState", diagnostics.bluetoothModuleState.name)
            .put("clientGeneratedAt", diagnostics.clientGeneratedAt.toString())
            .toString()
            .toByteArray(Charsets.UTF_8)

    fun presenceRequest(status: LinkdPresenceStatus, transport: LinkdRadioTransport): ByteArray = JSONObject().put("status", status.name).put("transport", transport.name).toString().toByteArray(Charsets.UTF_8)
    fun callAlertRequest(targetUserId: String, requestId: String): ByteArray = JSONObject().put("targetUserId", targetUserId).put("requestId", requestId).toString().toByteArray(Charsets.UTF_8)
    fun callAlertResponseRequest(decision: String): ByteArray = JSONObject().put("decision", decision).toString().toByteArray(Charsets.UTF_8)
    fun adminActionRequest(idempotencyKey: String, action: LinkdAdminActionType, targetUserId: String, reason: String, suspendSeconds: Int?, targetDeviceId: String?): ByteArray =
        JSONObject().put("idempotencyKey", idempotencyKey).put("action", action.name).put("targetUserId", targetUserId).put("reason", reason.trim()).apply {
            // A null suspension or target device omits the key. Only the reason is trimmed; the
            // key, action and user id are sent as given.
            suspendSeconds?.let { put("suspendSeconds", it) }
            targetDeviceId?.let { put("targetDeviceId", it) }
        }.toString().toByteArray(Charsets.UTF_8)

    fun parseAuthentication(response: ByteArray): AccountAuthenticationResult {
        val data = dataObject(response)
        // The user here is parsed without requiring a radio identity.
        val user = parseUser(data.requiredObject("user"), requireRadioIdentity = false)
        val sessionObject = data.requiredObject("session")
        val token = sessionObject.requiredString("token")
        // The token is checked before the session is built, so a malformed token fails the whole
        // authentication with AccountProtocolException.
        if (!token.isValidOpaqueSessionToken()) throw AccountProtocolException("ACCOUNT_SESSION_TOKEN_INVALID")
        val session = AccountSession(token, parseInstant(sessionObject.requiredString("expiresAt")), user)
        // The device object is required, but "joinedTalkgroup" is optional and yields null when
        // absent.
        return AccountAuthenticationResult(session, parseDevice(data.requiredObject("device")), data.optionalObject("joinedTalkgroup")?.let { parseTalkgroup(it) })
    }

}
