/*
 * Defines the client contract for the account server: sign-in and sign-up, devices, cellular
 * authorization and floor leases, talkgroups, invites and members, plus optional business,
 * operations, Cj1 and radio-experience groups. Core calls are abstract, while each optional group
 * has default bodies that throw a coded AccountApiException, so an implementation overrides only
 * the groups its server offers and callers can tell a missing group by its code. Top-level helpers
 * supply request headers, check the base URI and build resource paths. Every UUID segment in those
 * paths passes through canonicalUuid, so a malformed id fails with AccountProtocolException while
 * the path is being built.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.business.BusinessInvitationAcceptance
import com.selsatia.dmr.business.BusinessWorkspaceSnapshot
import com.selsatia.dmr.core.model.LinkdAdminActionType
import com.selsatia.dmr.core.model.LinkdCallAlert
import com.selsatia.dmr.core.model.LinkdCallAlertSnapshot
import com.selsatia.dmr.core.model.LinkdCompletedAdminAction
import com.selsatia.dmr.core.model.LinkdPresenceStatus
import com.selsatia.dmr.core.model.LinkdRadioCapabilities
import com.selsatia.dmr.core.model.LinkdRadioLiveState
import com.selsatia.dmr.core.model.LinkdRadioRosterSnapshot
import com.selsatia.dmr.core.model.LinkdRadioTransport
import com.selsatia.dmr.feature.cellular.OperationsActionResult
import com.selsatia.dmr.feature.cellular.OperationsEmergencyRequest
import com.selsatia.dmr.feature.cellular.OperationsIncident
import com.selsatia.dmr.feature.cellular.OperationsServerSnapshot
import com.selsatia.dmr.feature.cellular.OperationsV2Assignment
import com.selsatia.dmr.feature.cellular.OperationsV2CheckInPlan
import com.selsatia.dmr.feature.cellular.OperationsV2Snapshot
import com.selsatia.dmr.feature.cellular.OperationsV2TimelineEvent
import com.selsatia.dmr.feature.cellular.OperationsV2UnitStatus
import com.selsatia.dmr.feature.cellular.OperationsV2UnitStatusRecord
import java.net.URI
import java.util.Locale
import java.util.UUID

/**
 * The interface declares no properties; apart from signIn and signUp, each call takes the session
 * token explicitly, so session state lives with the caller.
 */
interface AccountApiClient {
    suspend fun signIn(email: String, password: String, device: AccountDeviceRegistration): AccountAuthenticationResult
    suspend fun signUp(
        inviteToken: String,
        email: String,
        linkdId: String,
        displayName: String,
        password: String,
        device: AccountDeviceRegistration,
    ): AccountAuthenticationResult
    suspend fun signOut(sessionToken: String)
    suspend fun currentUser(sessionToken: String): LinkdAccountUser
    /**
     * The default reports LinkdRadioCapabilities.Unavailable and costs one currentUser call. A
     * client that knows the radio capabilities must override this.
     */
    suspend fun currentRadioProfile(sessionToken: String): AccountRadioProfile {
        return AccountRadioProfile(currentUser(sessionToken), LinkdRadioCapabilities.Unavailable)
    }
    suspend fun registerDevice(sessionToken: String, device: AccountDeviceRegistration): LinkdAccountDevice
    suspend fun listDevices(sessionToken: String): List<LinkdAccountDevice>
    suspend fun removeDevice(sessionToken: String, deviceId: String)
    suspend fun createCellularLiveKitGrant(
        sessionToken: String,
        deviceId: String,
        talkgroupId: String,
    ): AccountCellularLiveKitGrant
    /**
     * A floor lease hangs off the authorization lease named by leaseId; renew and release address
     * it by leaseId plus floorLeaseId, which matches the shape of accountCellularFloorRequestPath
     * and accountCellularFloorRenewPath.
     */
    suspend fun requestCellularFloor(
        sessionToken: String,
        leaseId: String,
        requestId: String,
    ): AccountCellularFloorLease
    suspend fun renewCellularFloor(
        sessionToken: String,
        leaseId: String,
        floorLeaseId: String,
    ): AccountCellularFloorLease
    suspend fun releaseCellularFloor(
        sessionToken: String,
        leaseId: String,
        floorLeaseId: String,
    )
    suspend fun refreshCellularAuthorizationLease(
        sessionToken: String,
        leaseId: String,
    ): AccountCellularAuthorizationLease
    suspend fun closeCellularAuthorizationLease(
        sessionToken: String,
        leaseId: String,
    )
    suspend fun listTalkgroups(sessionToken: String): List<LinkdCloudTalkgroup>
    suspend fun createTalkgroup(sessionToken: String, name: String, description: String?): LinkdCloudTalkgroup
    suspend fun acceptInvite(sessionToken: String, token: String): LinkdCloudTalkgroup
    suspend fun listMembers(sessionToken: String, talkgroupId: String): List<LinkdTalkgroupMember>
    /**
     * Both business calls throw BUSINESS_WORKSPACES_UNAVAILABLE unless an implementation overrides
     * them.
     */
    suspend fun listBusinessWorkspaces(sessionToken: String): BusinessWorkspaceSnapshot {
        throw unsupportedBusinessWorkspaces()
    }

    suspend fun acceptBusinessInvitation(sessionToken: String, token: String): BusinessInvitationAcceptance {
        throw unsupportedBusinessWorkspaces()
    }

    /**
     * Every operations call from here through releaseProfessionalOperationsV2Assignment defaults
     * to PROFESSIONAL_OPERATIONS_UNAVAILABLE, so overriding only some of them leaves the rest
     * failing with that code.
     */
    suspend fun professionalOperationsSnapshot(
        sessionToken: String,
        organizationId: String,
    ): OperationsServerSnapshot {
        throw unsupportedProfessionalOperations()
    }

    suspend fun professionalOperationsEmergencies(
        sessionToken: String,
        organizationId: String,
    ): List<OperationsIncident> {
        throw unsupportedProfessionalOperations()
    }

    suspend fun createProfessionalEmergency(
        sessionToken: String,
        organizationId: String,
        request: OperationsEmergencyRequest,
    ): OperationsIncident {
        throw unsupportedProfessionalOperations()
    }

    suspend fun professionalEmergencyAction(
        sessionToken: String,
        emergencyId: String,
        action: String,
    ): OperationsActionResult {
        throw unsupportedProfessionalOperations()
    }

    suspend fun professionalOperationsV2Snapshot(
        sessionToken: String,
        organizationId: String,
    ): OperationsV2Snapshot {
        throw unsupportedProfessionalOperations()
    }

    suspend fun professionalOperationsV2Timeline(
        sessionToken: String,
        incidentId: String,
    ): List<OperationsV2TimelineEvent> {
        throw unsupportedProfessionalOperations()
    }

    suspend fun setProfessionalOperationsV2Status(
        sessionToken: String,
        organizationId: String,
        propertyId: String?,
        status: OperationsV2UnitStatus,
        clientRequestId: String,
    ): OperationsV2UnitStatusRecord {
        throw unsupportedProfessionalOperations()
    }

    suspend fun startProfessionalOperationsV2CheckIn(
        sessionToken: String,
        organizationId: String,
        propertyId: String?,
        intervalSeconds: Int,
        graceSeconds: Int,
        clientRequestId: String,
    ): OperationsV2CheckInPlan {
        throw unsupportedProfessionalOperations()
    }

    suspend fun checkInProfessionalOperationsV2Plan(
        sessionToken: String,
        planId: String,
        clientRequestId: String,
    ): OperationsV2CheckInPlan {
        throw unsupportedProfessionalOperations()
    }

    suspend fun stopProfessionalOperationsV2Plan(
        sessionToken: String,
        planId: String,
        clientRequestId: String,
    ): OperationsV2CheckInPlan {
        throw unsupportedProfessionalOperations()
    }

    suspend fun assignProfessionalOperationsV2Incident(
        sessionToken: String,
        incidentId: String,
        userId: String,
        clientRequestId: String,
    ): OperationsV2Assignment {
        throw unsupportedProfessionalOperations()
    }

    suspend fun releaseProfessionalOperationsV2Assignment(
        sessionToken: String,
        assignmentId: String,
        clientRequestId: String,
    ): OperationsV2Assignment {
        throw unsupportedProfessionalOperations()
    }

    /**
     * The four Cj1 calls default to CJ1_FEATURES_UNAVAILABLE.
     */
    suspend fun cj1FeatureSnapshot(sessionToken: String, organizationId: String): Cj1FeatureSnapshot {
        throw unsupportedCj1Features()
    }

    suspend fun reportCj1FeatureState(
        sessionToken: String,
        report: Cj1FeatureStateReport,
    ): Cj1FeatureState {
        throw unsupportedCj1Features()
    }

    suspend fun acknowledgeCj1SignedConfiguration(
        sessionToken: String,
        envelopeId: String,
        outcome: Cj1ConfigurationReceiptOutcome,
        appliedConfigVersion: String?,
    ): Cj1ConfigurationReceipt {
        throw unsupportedCj1Features()
    }

    suspend fun submitCj1PrivacySafeDiagnostics(
        sessionToken: String,
        diagnostics: Cj1PrivacySafeDiagnostics,
    ): Cj1DiagnosticReceipt {
        throw unsupportedCj1Features()
    }
    suspend fun createInvite(
        sessionToken: String,
        talkgroupId: String,
        email: String?,
        role: LinkdTalkgroupRole,
        expiresInHours: Int,
        maxUses: Int,
    ): LinkdTalkgroupInvite
    suspend fun revokeInvite(sessionToken: String, talkgroupId: String, inviteId: String)
    suspend fun changeMemberRole(
        sessionToken: String,
        talkgroupId: String,
        userId: String,
        role: LinkdTalkgroupRole,
    ): LinkdTalkgroupMember
    suspend fun removeMember(sessionToken: String, talkgroupId: String, userId: String)
    suspend fun leaveTalkgroup(sessionToken: String, talkgroupId: String)

    suspend fun uploadIncomingArchive(
        sessionToken: String,
        authorizationLeaseId: String,
        archive: AccountIncomingArchive,
    )

    /**
     * Presence, roster, live state, call alerts and admin actions all default to
     * ACCOUNT_RADIO_EXPERIENCE_UNAVAILABLE.
     */
    suspend fun updatePresence(
        sessionToken: String,
        talkgroupId: String,
        status: LinkdPresenceStatus,
        transport: LinkdRadioTransport,
    ): AccountPresenceLease {
        throw unsupportedRadioExperience()
    }

    suspend fun clearPresence(sessionToken: String, talkgroupId: String) {
        throw unsupportedRadioExperience()
    }

    suspend fun listRoster(sessionToken: String, talkgroupId: String): LinkdRadioRosterSnapshot {
        throw unsupportedRadioExperience()
    }

    suspend fun liveState(sessionToken: String, talkgroupId: String): LinkdRadioLiveState {
        throw unsupportedRadioExperience()
    }

    suspend fun createCallAlert(
        sessionToken: String,
        talkgroupId: String,
        targetUserId: String,
        requestId: String,
    ): LinkdCallAlert {
        throw unsupportedRadioExperience()
    }

    suspend fun listCallAlerts(
        sessionToken: String,
        talkgroupId: String,
    ): LinkdCallAlertSnapshot {
        throw unsupportedRadioExperience()
    }

    suspend fun respondToCallAlert(
        sessionToken: String,
        talkgroupId: String,
        alertId: String,
        decision: AccountCallAlertDecision,
    ): LinkdCallAlert {
        throw unsupportedRadioExperience()
    }

    suspend fun cancelCallAlert(
        sessionToken: String,
        talkgroupId: String,
        alertId: String,
    ): LinkdCallAlert {
        throw unsupportedRadioExperience()
    }

    /**
     * accountAdminActionPath turns idempotencyKey into a canonical UUID segment, and
     * getAdminActionReceipt takes the same talkgroupId and key. suspendSeconds and targetDeviceId
     * default to null, so callers may omit them.
     */
    suspend fun performAdminAction(
        sessionToken: String,
        talkgroupId: String,
        idempotencyKey: String,
        action: LinkdAdminActionType,
        targetUserId: String,
        reason: String,
        suspendSeconds: Int? = null,
        targetDeviceId: String? = null,
    ): LinkdCompletedAdminAction {
        throw unsupportedRadioExperience()
    }

    suspend fun getAdminActionReceipt(
        sessionToken: String,
        talkgroupId: String,
        idempotencyKey: String,
    ): LinkdCompletedAdminAction {
        throw unsupportedRadioExperience()
    }
}

internal const val ACCOUNT_MEMBER_ROLE_HTTP_METHOD = "POST"

/**
 * Returns false only for OWNER; every other LinkdTalkgroupRole value passes.
 */
fun accountApiDelegatedRoleAllowed(role: LinkdTalkgroupRole): Boolean =
    role != LinkdTalkgroupRole.OWNER

internal const val ACCOUNT_CELLULAR_MUTATION_HTTP_METHOD = "POST"

/**
 * linkedMapOf keeps insertion order, so iteration yields the client header first and the two
 * schema headers after it. Each call builds a new map.
 */
fun accountApiSchemaHeaders(): Map<String, String> = linkedMapOf(
    "X-Linkd-Client" to "android",
    "X-Linkd-Radio-Schema" to "2",
    "X-Linkd-Business-Schema" to "2",
)

/**
 * Every condition must hold, or require throws IllegalArgumentException with the code as its
 * message. java.net.URI reports port -1 when none is written, so an implicit port and an explicit
 * 443 both pass. The path is compared exactly, so "/api/v1/" with a trailing slash fails, and so
 * does any query or fragment.
 */
internal fun requireExactAccountBaseUri(uri: URI) {
    require(
        uri.scheme == "https" &&
            uri.host == "accounts.example" &&
            uri.port in setOf(-1, 443) &&
            uri.userInfo == null &&
            uri.path == "/api/v1" &&
            uri.query == null &&
            uri.fragment == null,
    ) { "ACCOUNT_API_BASE_URL_INVALID" }
}

// Accepts only UUIDs already written in lowercase canonical form.
internal fun canonicalUuid(value: String): String = try {
    // UUID.fromString also parses unpadded groups. For example, "1-2-3-4-5" prints as
    // "00000001-0002-0003-0004-000000000005", which differs from the input, so it is rejected.
    // Uppercase input equals the parsed form after lowercasing, so it passes and comes back in
    // lowercase.
    val parsed = UUID.fromString(value).toString()
    require(parsed == value.lowercase(Locale.ROOT)) { "ACCOUNT_UUID_INVALID" }
    parsed
} catch (throwable: Throwable) {
    // Both a parse failure and the require failure end up here and are rethrown as one code, with
    // the original kept as the cause.
    throw AccountProtocolException("ACCOUNT_UUID_INVALID", throwable)
}

/**
 * These factories return the exception rather than throw it, so each default body reads as throw
 * unsupportedX(). The code string is what callers can match on.
 */
internal fun unsupportedRadioExperience(): AccountApiException = AccountApiException(
    code = "ACCOUNT_RADIO_EXPERIENCE_UNAVAILABLE",
    message = "This server does not advertise the radio experience API.",
)

internal fun unsupportedBusinessWorkspaces(): AccountApiException = AccountApiException(
    code = "BUSINESS_WORKSPACES_UNAVAILABLE",
    message = "Business workspaces are not available from this server.",
)

internal fun unsupportedProfessionalOperations(): AccountApiException = AccountApiException(
    code = "PROFESSIONAL_OPERATIONS_UNAVAILABLE",
    message = "Professional Operations are not available from this server.",
)

internal fun unsupportedCj1Features(): AccountApiException = AccountApiException(
    code = "CJ1_FEATURES_UNAVAILABLE",
    message = "CJ-1 feature controls are not available from this server.",
)

/**
 * Uppercase ids are normalized here, so the path always carries lowercase UUIDs.
 */
fun accountMemberRolePath(talkgroupId: String, userId: String): String =
    "/talkgroups/${canonicalUuid(talkgroupId)}/members/${canonicalUuid(userId)}/role"

/**
 * This path has no UUID segment, so it cannot throw.
 */
fun accountCellularGrantPath(): String = "/cellular/livekit/grants"

/**
 * The refresh path is keyed only by the authorization lease id.
 */
fun accountCellularLeaseRefreshPath(leaseId: String): String =
    "/cellular/leases/${canonicalUuid(leaseId)}/refresh"

fun accountCellularFloorRequestPath(leaseId: String): String =
    "/cellular/leases/${canonicalUuid(leaseId)}/floor"

/**
 * Both ids are validated. For example, lease L and floor lease F give
 * "/cellular/leases/L/floor/F/renew".
 */
fun accountCellularFloorRenewPath(leaseId: String, floorLeaseId: String): String =
    "/cellular/leases/${canonicalUuid(leaseId)}/floor/${canonicalUuid(floorLeaseId)}/renew"

/**
 * The presence, roster and live-state paths share the talkgroup prefix and differ only in their
 * last segment.
 */
fun accountPresencePath(talkgroupId: String): String =
    "/talkgroups/${canonicalUuid(talkgroupId)}/presence"

fun accountRosterPath(talkgroupId: String): String =
    "/talkgroups/${canonicalUuid(talkgroupId)}/roster"

fun accountLiveStatePath(talkgroupId: String): String =
    "/talkgroups/${canonicalUuid(talkgroupId)}/live-state"

fun accountCallAlertsPath(talkgroupId: String): String =
    "/talkgroups/${canonicalUuid(talkgroupId)}/call-alerts"

/**
 * Builds on accountCallAlertsPath, so talkgroupId is validated there, and only alertId is checked
 * here.
 */
fun accountCallAlertPath(talkgroupId: String, alertId: String): String =
    "${accountCallAlertsPath(talkgroupId)}/${canonicalUuid(alertId)}"

/**
 * Appends "/response" to the single-alert path, so both ids are validated through the nested
 * calls.
 */
fun accountCallAlertResponsePath(talkgroupId: String, alertId: String): String =
    "${accountCallAlertPath(talkgroupId, alertId)}/response"

fun accountAdminActionsPath(talkgroupId: String): String =
    "/talkgroups/${canonicalUuid(talkgroupId)}/admin-actions"

/**
 * Keys admin actions by the idempotency key, which therefore has to be a UUID. A non-UUID key
 * throws ACCOUNT_UUID_INVALID before any path is returned.
 */
fun accountAdminActionPath(talkgroupId: String, idempotencyKey: String): String =
    "${accountAdminActionsPath(talkgroupId)}/${canonicalUuid(idempotencyKey)}"
