/*
 * Implements AccountApiClient as an HTTPS client for the account service. Each method picks an
 * HTTP method, path, optional query and JSON body, then hands them to exchange along with a parser
 * from AccountJsonCodec or BusinessJsonCodec. exchange builds the URL from the base URI's host and
 * port, sends the session token as a bearer header, caps request and response sizes, turns non-2xx
 * replies into exceptions through AccountJsonCodec.parseError, and wraps IOExceptions as
 * AccountApiException. Many methods check their arguments before any network work, pass ids
 * through canonicalUuid, and compare ids in the parsed reply with the requested ones.
 * uploadIncomingArchive alone opens its own connection to stream raw PCM with a longer timeout.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.business.BusinessInvitationAcceptance
import com.selsatia.dmr.business.BusinessJsonCodec
import com.selsatia.dmr.business.BusinessWorkspaceSnapshot
import com.selsatia.dmr.core.model.LinkdAdminActionType
import com.selsatia.dmr.core.model.LinkdCallAlert
import com.selsatia.dmr.core.model.LinkdCallAlertSnapshot
import com.selsatia.dmr.core.model.LinkdCompletedAdminAction
import com.selsatia.dmr.core.model.LinkdPresenceStatus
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

import java.io.ByteArrayInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * baseUrl supplies the host, port and default base path for every request; its scheme is not
 * reused, since both exchange and uploadIncomingArchive build https URIs themselves. timeout sets
 * the connect and read timeouts of exchange only, not of the archive upload.
 */
class LinkdAccountApiClient(
    baseUrl: String = "https://accounts.example/api/v1",
    internal val timeout: Duration = Duration.ofSeconds(15)
) : AccountApiClient {
    /**
     * Parsed once at construction; URI throws URISyntaxException on malformed text, and the parsed
     * value is then passed to requireExactAccountBaseUri. This initializer runs before the init
     * block below, so the URL is handled before the timeout is checked.
     */
    internal val baseUri: URI = URI(baseUrl).also { uri ->
        requireExactAccountBaseUri(uri)
    }

    init {
        // Timeouts must be 1 to 30 seconds inclusive, compared in whole milliseconds: the default
        // 15 s gives 15_000 and passes, while 45 s gives 45_000 and makes the constructor throw
        // IllegalArgumentException.
        require(timeout.toMillis() in 1_000..30_000) { "ACCOUNT_TIMEOUT_INVALID" }
    }

    /**
     * Same GET /auth/me as currentUser; only the parser differs, so the same reply is read here as
     * a radio profile.
     */
    override suspend fun currentRadioProfile(
        sessionToken: String
    ): AccountRadioProfile = exchange(
        method = "GET",
        path = "/auth/me",
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseRadioProfile
    )

    /**
     * Sends no session token; it adds the invite token, Linkd id and display name to the same
     * authentication request that signIn builds from email, password and device.
     */
    override suspend fun signUp(
        inviteToken: String,
        email: String,
        linkdId: String,
        displayName: String,
        password: String,
        device: AccountDeviceRegistration
    ): AccountAuthenticationResult = exchange(
        method = "POST",
        path = "/auth/signup",
        body = AccountJsonCodec.authenticationRequest(
            email = email,
            password = password,
            device = device,
            inviteToken = inviteToken,
            linkdId = linkdId,
            displayName = displayName
        ),
        sessionToken = null,
        parse = AccountJsonCodec::parseAuthentication
    )

    override suspend fun signIn(
        email: String,
        password: String,
        device: AccountDeviceRegistration
    ): AccountAuthenticationResult = exchange(
        method = "POST",
        path = "/auth/signin",
        body = AccountJsonCodec.authenticationRequest(
            email = email,
            password = password,
            device = device
        ),
        sessionToken = null,
        parse = AccountJsonCodec::parseAuthentication
    )

    /**
     * The reply must carry a true signedOut flag; otherwise check throws IllegalStateException
     * with ACCOUNT_SIGNOUT_NOT_CONFIRMED, which exchange does not wrap because it is not an
     * IOException. The other confirm-only calls below follow this pattern with their own flag
     * names.
     */
    override suspend fun signOut(sessionToken: String) {
        exchange(
            method = "POST",
            path = "/auth/signout",
            body = AccountJsonCodec.emptyRequest(),
            sessionToken = sessionToken
        ) { response ->
            check(AccountJsonCodec.parseBooleanResult(response, "signedOut")) {
                "ACCOUNT_SIGNOUT_NOT_CONFIRMED"
            }
        }
    }

    override suspend fun currentUser(sessionToken: String): LinkdAccountUser = exchange(
        method = "GET",
        path = "/auth/me",
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseCurrentUser
    )

    override suspend fun updatePresence(
        sessionToken: String,
        talkgroupId: String,
        status: LinkdPresenceStatus,
        transport: LinkdRadioTransport
    ): AccountPresenceLease {
        // OFFLINE cannot be posted as a presence status; going offline is done through
        // clearPresence, which sends DELETE to the same presence path.
        require(status != LinkdPresenceStatus.OFFLINE) { "ACCOUNT_PRESENCE_STATUS_INVALID" }
        return exchange(
            method = "POST",
            path = accountPresencePath(talkgroupId),
            body = AccountJsonCodec.presenceRequest(status, transport),
            sessionToken = sessionToken,
            parse = AccountJsonCodec::parsePresence
        )
    }

    override suspend fun clearPresence(sessionToken: String, talkgroupId: String) {
        exchange(
            method = "DELETE",
            path = accountPresencePath(talkgroupId),
            sessionToken = sessionToken
        ) { response ->
            check(AccountJsonCodec.parseBooleanResult(response, "offline")) {
                "ACCOUNT_PRESENCE_CLEAR_NOT_CONFIRMED"
            }
        }
    }

    override suspend fun listRoster(
        sessionToken: String,
        talkgroupId: String
    ): LinkdRadioRosterSnapshot = exchange(
        method = "GET",
        path = accountRosterPath(talkgroupId),
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseRoster
    )

    override suspend fun liveState(
        sessionToken: String,
        talkgroupId: String
    ): LinkdRadioLiveState = exchange(
        method = "GET",
        path = accountLiveStatePath(talkgroupId),
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseLiveState
    )

    override suspend fun createCallAlert(
        sessionToken: String,
        talkgroupId: String,
        targetUserId: String,
        requestId: String
    ): LinkdCallAlert {
        // The body carries the values canonicalUuid returns for both ids, not the caller's
        // original strings.
        return exchange(
            method = "POST",
            path = accountCallAlertsPath(talkgroupId),
            body = AccountJsonCodec.callAlertRequest(
                targetUserId = canonicalUuid(targetUserId),
                requestId = canonicalUuid(requestId)
            ),
            sessionToken = sessionToken,
            parse = AccountJsonCodec::parseCallAlert
        )
    }

    /**
     * The query is fixed at limit=20, so callers cannot ask for more or fewer alerts.
     */
    override suspend fun listCallAlerts(
        sessionToken: String,
        talkgroupId: String
    ): LinkdCallAlertSnapshot = exchange(
        method = "GET",
        path = accountCallAlertsPath(talkgroupId),
        query = "limit=20",
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseCallAlerts
    )

    override suspend fun respondToCallAlert(
        sessionToken: String,
        talkgroupId: String,
        alertId: String,
        decision: AccountCallAlertDecision
    ): LinkdCallAlert {
        // The decision goes over the wire as its enum constant name, so renaming an
        // AccountCallAlertDecision constant changes the value the server receives.
        return exchange(
            method = "POST",
            path = accountCallAlertResponsePath(talkgroupId, alertId),
            body = AccountJsonCodec.callAlertResponseRequest(decision.name),
            sessionToken = sessionToken,
            parse = AccountJsonCodec::parseCallAlert
        )
    }

    override suspend fun cancelCallAlert(
        sessionToken: String,
        talkgroupId: String,
        alertId: String
    ): LinkdCallAlert {
        return exchange(
            method = "DELETE",
            path = accountCallAlertPath(talkgroupId, alertId),
            sessionToken = sessionToken,
            parse = AccountJsonCodec::parseCallAlert
        )
    }

    override suspend fun performAdminAction(
        sessionToken: String,
        talkgroupId: String,
        idempotencyKey: String,
        action: LinkdAdminActionType,
        targetUserId: String,
        reason: String,
        suspendSeconds: Int?,
        targetDeviceId: String?
    ): LinkdCompletedAdminAction {
        // The length check uses the trimmed reason, but the untrimmed reason is what gets sent: "
        // ab  " trims to 2 characters and is rejected, while "  abc  " passes and is sent with its
        // spaces.
        require(reason.trim().length in 3..300) { "ACCOUNT_ADMIN_REASON_INVALID" }
        suspendSeconds?.let {
            // Checked only when a suspension length is given: 60 seconds up to 604_800, which is 7
            // × 86_400, or seven days. A null value skips the check.
            require(it in 60..604_800) { "ACCOUNT_ADMIN_SUSPEND_INVALID" }
        }
        // The idempotency key and target user always go through canonicalUuid; the device id does
        // so only when it is present.
        return exchange(
            method = "POST",
            path = accountAdminActionsPath(talkgroupId),
            body = AccountJsonCodec.adminActionRequest(
                idempotencyKey = canonicalUuid(idempotencyKey),
                action = action,
                targetUserId = canonicalUuid(targetUserId),
                reason = reason,
                suspendSeconds = suspendSeconds,
                targetDeviceId = targetDeviceId?.let(::canonicalUuid)
            ),
            sessionToken = sessionToken,
            parse = AccountJsonCodec::parseAdminAction
        )
    }

    /**
     * Fetches the recorded outcome of an admin action by the idempotency key given to
     * performAdminAction, and reads it with the same parser.
     */
    override suspend fun getAdminActionReceipt(
        sessionToken: String,
        talkgroupId: String,
        idempotencyKey: String
    ): LinkdCompletedAdminAction = exchange(
        method = "GET",
        path = accountAdminActionPath(talkgroupId, idempotencyKey),
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseAdminAction
    )

    override suspend fun listDevices(
        sessionToken: String
    ): List<LinkdAccountDevice> = exchange(
        method = "GET",
        path = "/devices",
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseDevices
    )

    override suspend fun registerDevice(
        sessionToken: String,
        device: AccountDeviceRegistration
    ): LinkdAccountDevice = exchange(
        method = "POST",
        path = "/devices",
        body = AccountJsonCodec.deviceRequest(device),
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseDevice
    )

    /**
     * The device id is canonicalized before it goes into the path, and the reply must confirm the
     * removal through its removed flag.
     */
    override suspend fun removeDevice(sessionToken: String, deviceId: String) {
        exchange(
            method = "DELETE",
            path = "/devices/${canonicalUuid(deviceId)}",
            sessionToken = sessionToken
        ) { response ->
            check(AccountJsonCodec.parseBooleanResult(response, "removed")) {
                "ACCOUNT_DEVICE_REMOVE_NOT_CONFIRMED"
            }
        }
    }

    override suspend fun listTalkgroups(
        sessionToken: String
    ): List<LinkdCloudTalkgroup> = exchange(
        method = "GET",
        path = "/talkgroups",
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseTalkgroups
    )

    override suspend fun listBusinessWorkspaces(
        sessionToken: String
    ): BusinessWorkspaceSnapshot = exchange(
        method = "GET",
        path = "/business/workspaces",
        sessionToken = sessionToken,
        parse = BusinessJsonCodec::parseWorkspaces
    )

    /**
     * Business calls go through the same exchange but use BusinessJsonCodec to build the body and
     * parse the reply.
     */
    override suspend fun acceptBusinessInvitation(
        sessionToken: String,
        token: String
    ): BusinessInvitationAcceptance = exchange(
        method = "POST",
        path = "/business/invitations/accept",
        body = BusinessJsonCodec.invitationAcceptRequest(token),
        sessionToken = sessionToken,
        parse = BusinessJsonCodec::parseInvitationAcceptance
    )

    override suspend fun createTalkgroup(
        sessionToken: String,
        name: String,
        description: String?
    ): LinkdCloudTalkgroup = exchange(
        method = "POST",
        path = "/talkgroups",
        body = AccountJsonCodec.talkgroupCreateRequest(name, description),
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseTalkgroup
    )

    override suspend fun listMembers(
        sessionToken: String,
        talkgroupId: String
    ): List<LinkdTalkgroupMember> = exchange(
        method = "GET",
        path = "/talkgroups/${canonicalUuid(talkgroupId)}/members",
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseMembers
    )

    override suspend fun createInvite(
        sessionToken: String,
        talkgroupId: String,
        email: String?,
        role: LinkdTalkgroupRole,
        expiresInHours: Int,
        maxUses: Int
    ): LinkdTalkgroupInvite {
        // All four checks run before any request is made. The role must pass
        // accountApiDelegatedRoleAllowed, an email is required even though the parameter is
        // nullable, the expiry must be 1 to 168 hours (one week), and maxUses must be exactly 1.
        require(accountApiDelegatedRoleAllowed(role)) { "ACCOUNT_INVITE_ROLE_INVALID" }
        require(!email.isNullOrBlank()) { "ACCOUNT_INVITE_EMAIL_REQUIRED" }
        require(expiresInHours in 1..168) { "ACCOUNT_INVITE_EXPIRY_INVALID" }
        require(maxUses == 1) { "ACCOUNT_INVITE_USES_INVALID" }
        // Kept in a local so the same canonical id goes into both the path and parseInvite.
        val canonicalTalkgroupId = canonicalUuid(talkgroupId)
        return exchange(
            method = "POST",
            path = "/talkgroups/$canonicalTalkgroupId/invites",
            body = AccountJsonCodec.inviteCreateRequest(
                email,
                role,
                expiresInHours,
                maxUses
            ),
            sessionToken = sessionToken,
            parse = { response -> AccountJsonCodec.parseInvite(response, canonicalTalkgroupId) }
        )
    }

    override suspend fun acceptInvite(
        sessionToken: String,
        token: String
    ): LinkdCloudTalkgroup = exchange(
        method = "POST",
        path = "/invites/accept",
        body = AccountJsonCodec.inviteAcceptRequest(token),
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseTalkgroup
    )

    override suspend fun revokeInvite(
        sessionToken: String,
        talkgroupId: String,
        inviteId: String
    ) {
        exchange(
            method = "DELETE",
            path = "/talkgroups/${canonicalUuid(talkgroupId)}/invites/${canonicalUuid(inviteId)}",
            sessionToken = sessionToken
        ) { response ->
            check(AccountJsonCodec.parseBooleanResult(response, "revoked")) {
                "ACCOUNT_INVITE_REVOKE_NOT_CONFIRMED"
            }
        }
    }

    override suspend fun leaveTalkgroup(sessionToken: String, talkgroupId: String) {
        // Uses the literal members/me segment instead of a user id; the left flag confirms the
        // result.
        exchange(
            method = "DELETE",
            path = "/talkgroups/${canonicalUuid(talkgroupId)}/members/me",
            sessionToken = sessionToken
        ) { response ->
            check(AccountJsonCodec.parseBooleanResult(response, "left")) {
                "ACCOUNT_TALKGROUP_LEAVE_NOT_CONFIRMED"
            }
        }
    }

    override suspend fun removeMember(
        sessionToken: String,
        talkgroupId: String,
        userId: String
    ) {
        // ban=false is always sent, so this call only removes the member and never asks for a ban.
        exchange(
            method = "DELETE",
            path = "/talkgroups/${canonicalUuid(talkgroupId)}/members/${canonicalUuid(userId)}",
            query = "ban=false",
            sessionToken = sessionToken
        ) { response ->
            check(AccountJsonCodec.parseBooleanResult(response, "removed")) {
                "ACCOUNT_MEMBER_REMOVE_NOT_CONFIRMED"
            }
        }
    }

    override suspend fun changeMemberRole(
        sessionToken: String,
        talkgroupId: String,
        userId: String,
        role: LinkdTalkgroupRole
    ): LinkdTalkgroupMember {
        // Same role rule as createInvite, checked before the request is sent.
        require(accountApiDelegatedRoleAllowed(role)) { "ACCOUNT_MEMBER_ROLE_INVALID" }
        return exchange(
            method = "POST",
            path = accountMemberRolePath(talkgroupId, userId),
            body = AccountJsonCodec.memberRoleRequest(role),
            sessionToken = sessionToken,
            parse = AccountJsonCodec::parseMember
        )
    }

    override suspend fun createCellularLiveKitGrant(
        sessionToken: String,
        deviceId: String,
        talkgroupId: String
    ): AccountCellularLiveKitGrant {
        // Both ids are canonicalized up front. Only the group id is sent; the device id is never
        // transmitted and is used only to check the grant's boundDeviceId.
        val expectedDeviceId = canonicalUuid(deviceId)
        val expectedGroupId = canonicalUuid(talkgroupId)
        val grant = exchange(
            method = "POST",
            path = accountCellularGrantPath(),
            body = AccountJsonCodec.cellularGrantRequest(expectedGroupId),
            sessionToken = sessionToken,
            parse = AccountJsonCodec::parseCellularLiveKitGrant
        )
        // A reply scoped to another group or bound to another device is rejected with
        // AccountProtocolException even though the HTTP call succeeded. Plain string equality is
        // used, so the parser must return ids in the same canonical form for them to match.
        if (
            grant.groupId != expectedGroupId ||
            grant.boundDeviceId != expectedDeviceId
        ) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_GRANT_SCOPE_MISMATCH")
        }
        return grant
    }

    override suspend fun refreshCellularAuthorizationLease(
        sessionToken: String,
        leaseId: String
    ): AccountCellularAuthorizationLease {
        val expectedLeaseId = canonicalUuid(leaseId)
        val lease = exchange(
            method = "POST",
            path = accountCellularLeaseRefreshPath(expectedLeaseId),
            body = AccountJsonCodec.emptyRequest(),
            sessionToken = sessionToken,
            parse = AccountJsonCodec::parseCellularAuthorizationLease
        )
        // The refreshed lease must carry the same id that was requested; the path is built from
        // that canonical id as well.
        if (lease.id != expectedLeaseId) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_LEASE_SCOPE_MISMATCH")
        }
        return lease
    }

    override suspend fun requestCellularFloor(
        sessionToken: String,
        leaseId: String,
        requestId: String
    ): AccountCellularFloorLease {
        // Only the request id is canonicalized here; leaseId goes to
        // accountCellularFloorRequestPath exactly as the caller gave it.
        val expectedRequestId = canonicalUuid(requestId)
        val lease = exchange(
            method = "POST",
            path = accountCellularFloorRequestPath(leaseId),
            body = AccountJsonCodec.cellularFloorRequest(expectedRequestId),
            sessionToken = sessionToken,
            parse = AccountJsonCodec::parseCellularFloorLease
        )
        // A matching requestId ties the floor grant to this request; a reply for any other request
        // raises ACCOUNT_CELLULAR_FLOOR_REQUEST_MISMATCH.
        if (lease.requestId != expectedRequestId) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_FLOOR_REQUEST_MISMATCH")
        }
        return lease
    }

    override suspend fun renewCellularFloor(
        sessionToken: String,
        leaseId: String,
        floorLeaseId: String
    ): AccountCellularFloorLease {
        // The floor lease id is canonicalized once and reused for both the path and the check; the
        // authorization lease id is passed on as given.
        val expectedLeaseId = canonicalUuid(floorLeaseId)
        val lease = exchange(
            method = "POST",
            path = accountCellularFloorRenewPath(leaseId, expectedLeaseId),
            body = AccountJsonCodec.emptyRequest(),
            sessionToken = sessionToken,
            parse = AccountJsonCodec::parseCellularFloorLease
        )
        if (lease.id != expectedLeaseId) {
            throw AccountProtocolException("ACCOUNT_CELLULAR_FLOOR_SCOPE_MISMATCH")
        }
        return lease
    }

    override suspend fun releaseCellularFloor(
        sessionToken: String,
        leaseId: String,
        floorLeaseId: String
    ) {
        // Both ids are canonicalized inline, and the released flag must be true.
        exchange(
            method = "DELETE",
            path = "/cellular/leases/${canonicalUuid(leaseId)}/floor/${
                canonicalUuid(floorLeaseId)
            }",
            sessionToken = sessionToken
        ) { response ->
            check(AccountJsonCodec.parseBooleanResult(response, "released")) {
                "ACCOUNT_CELLULAR_FLOOR_RELEASE_NOT_CONFIRMED"
            }
        }
    }

    override suspend fun closeCellularAuthorizationLease(
        sessionToken: String,
        leaseId: String
    ) {
        // The closed flag must be true, or check throws
        // ACCOUNT_CELLULAR_LEASE_CLOSE_NOT_CONFIRMED.
        exchange(
            method = "DELETE",
            path = "/cellular/leases/${canonicalUuid(leaseId)}",
            sessionToken = sessionToken
        ) { response ->
            check(AccountJsonCodec.parseBooleanResult(response, "closed")) {
                "ACCOUNT_CELLULAR_LEASE_CLOSE_NOT_CONFIRMED"
            }
        }
    }

    /**
     * The v1 operations calls send the canonical organization id as a query parameter and keep the
     * base path taken from baseUrl.
     */
    override suspend fun professionalOperationsSnapshot(
        sessionToken: String,
        organizationId: String
    ): OperationsServerSnapshot = exchange(
        method = "GET",
        path = "/professional-operations/snapshot",
        query = "organizationId=${canonicalUuid(organizationId)}",
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseProfessionalOperationsSnapshot
    )

    override suspend fun professionalOperationsEmergencies(
        sessionToken: String,
        organizationId: String
    ): List<OperationsIncident> = exchange(
        method = "GET",
        path = "/professional-operations/emergencies",
        query = "organizationId=${canonicalUuid(organizationId)}",
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseProfessionalEmergencies
    )

    override suspend fun createProfessionalEmergency(
        sessionToken: String,
        organizationId: String,
        request: OperationsEmergencyRequest
    ): OperationsIncident = exchange(
        method = "POST",
        path = "/professional-operations/emergencies",
        query = "organizationId=${canonicalUuid(organizationId)}",
        body = AccountJsonCodec.professionalEmergencyRequest(request),
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseProfessionalEmergency
    )

    override suspend fun professionalEmergencyAction(
        sessionToken: String,
        emergencyId: String,
        action: String
    ): OperationsActionResult {
        // action is inserted verbatim into the path, so only these five values can reach the
        // request. Anything else throws IllegalArgumentException before a connection is opened.
        require(action in setOf("acknowledge", "activate", "resolve", "cancel", "preempt-floor")) {
            "PROFESSIONAL_OPERATIONS_ACTION_INVALID"
        }
        return exchange(
            method = "POST",
            path = "/professional-operations/emergencies/${canonicalUuid(emergencyId)}/$action",
            body = AccountJsonCodec.emptyRequest(),
            sessionToken = sessionToken,
            parse = AccountJsonCodec::parseProfessionalEmergencyAction
        )
    }

    /**
     * basePath replaces the path of baseUrl while the host and port stay. With a base path of
     * /api/v1, this request goes to /api/v2/professional-operations/mobile-snapshot.
     */
    override suspend fun professionalOperationsV2Snapshot(
        sessionToken: String,
        organizationId: String
    ): OperationsV2Snapshot = exchange(
        method = "GET",
        path = "/professional-operations/mobile-snapshot",
        basePath = "/api/v2",
        query = "organizationId=${canonicalUuid(organizationId)}",
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseProfessionalOperationsV2Snapshot
    )

    override suspend fun professionalOperationsV2Timeline(
        sessionToken: String,
        incidentId: String
    ): List<OperationsV2TimelineEvent> = exchange(
        method = "GET",
        path = "/professional-operations/incidents/${canonicalUuid(incidentId)}/timeline",
        basePath = "/api/v2",
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseProfessionalOperationsV2Timeline
    )

    /**
     * Unlike the snapshot's query parameter, organizationId, propertyId and clientRequestId are
     * handed to the codec here without passing through canonicalUuid.
     */
    override suspend fun setProfessionalOperationsV2Status(
        sessionToken: String,
        organizationId: String,
        propertyId: String?,
        status: OperationsV2UnitStatus,
        clientRequestId: String
    ): OperationsV2UnitStatusRecord = exchange(
        method = "POST",
        path = "/professional-operations/accountability",
        basePath = "/api/v2",
        body = AccountJsonCodec.professionalOperationsV2StatusRequest(
            organizationId = organizationId,
            propertyId = propertyId,
            status = status,
            clientRequestId = clientRequestId
        ),
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseProfessionalOperationsV2Status
    )

    override suspend fun startProfessionalOperationsV2CheckIn(
        sessionToken: String,
        organizationId: String,
        propertyId: String?,
        intervalSeconds: Int,
        graceSeconds: Int,
        clientRequestId: String
    ): OperationsV2CheckInPlan = exchange(
        method = "POST",
        path = "/professional-operations/check-in-plans",
        basePath = "/api/v2",
        body = AccountJsonCodec.professionalOperationsV2CheckInStartRequest(
            organizationId = organizationId,
            propertyId = propertyId,
            intervalSeconds = intervalSeconds,
            graceSeconds = graceSeconds,
            clientRequestId = clientRequestId
        ),
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseProfessionalOperationsV2Plan
    )

    override suspend fun checkInProfessionalOperationsV2Plan(
        sessionToken: String,
        planId: String,
        clientRequestId: String
    ): OperationsV2CheckInPlan = exchange(
        method = "POST",
        path = "/professional-operations/check-in-plans/${canonicalUuid(planId)}/check-in",
        basePath = "/api/v2",
        body = AccountJsonCodec.professionalOperationsV2PlanActionRequest(clientRequestId),
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseProfessionalOperationsV2Plan
    )

    override suspend fun stopProfessionalOperationsV2Plan(
        sessionToken: String,
        planId: String,
        clientRequestId: String
    ): OperationsV2CheckInPlan = exchange(
        method = "POST",
        path = "/professional-operations/check-in-plans/${canonicalUuid(planId)}/stop",
        basePath = "/api/v2",
        body = AccountJsonCodec.professionalOperationsV2PlanActionRequest(clientRequestId),
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseProfessionalOperationsV2Plan
    )

    override suspend fun assignProfessionalOperationsV2Incident(
        sessionToken: String,
        incidentId: String,
        userId: String,
        clientRequestId: String
    ): OperationsV2Assignment = exchange(
        method = "POST",
        path = "/professional-operations/incidents/${canonicalUuid(incidentId)}/assignments",
        basePath = "/api/v2",
        body = AccountJsonCodec.professionalOperationsV2AssignmentRequest(
            userId = userId,
            clientRequestId = clientRequestId
        ),
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseProfessionalOperationsV2Assignment
    )

    /**
     * Reuses the plan-action request builder, which takes only the client request id.
     */
    override suspend fun releaseProfessionalOperationsV2Assignment(
        sessionToken: String,
        assignmentId: String,
        clientRequestId: String
    ): OperationsV2Assignment = exchange(
        method = "POST",
        path = "/professional-operations/assignments/${canonicalUuid(assignmentId)}/release",
        basePath = "/api/v2",
        body = AccountJsonCodec.professionalOperationsV2PlanActionRequest(clientRequestId),
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseProfessionalOperationsV2Assignment
    )

    /**
     * The cj1 feature calls share the /api/v2 base path with the v2 operations calls.
     */
    override suspend fun cj1FeatureSnapshot(
        sessionToken: String,
        organizationId: String
    ): Cj1FeatureSnapshot = exchange(
        method = "GET",
        path = "/cj1/features/snapshot",
        basePath = "/api/v2",
        query = "organizationId=${canonicalUuid(organizationId)}",
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseCj1FeatureSnapshot
    )

    override suspend fun reportCj1FeatureState(
        sessionToken: String,
        report: Cj1FeatureStateReport
    ): Cj1FeatureState = exchange(
        method = "POST",
        path = "/cj1/features/state",
        basePath = "/api/v2",
        body = AccountJsonCodec.cj1FeatureStateRequest(report),
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseCj1FeatureStateResponse
    )

    override suspend fun acknowledgeCj1SignedConfiguration(
        sessionToken: String,
        envelopeId: String,
        outcome: Cj1ConfigurationReceiptOutcome,
        appliedConfigVersion: String?
    ): Cj1ConfigurationReceipt = exchange(
        method = "POST",
        path = "/cj1/features/signed-config/receipt",
        basePath = "/api/v2",
        body = AccountJsonCodec.cj1ConfigurationReceiptRequest(
            envelopeId = envelopeId,
            outcome = outcome,
            appliedConfigVersion = appliedConfigVersion
        ),
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseCj1ConfigurationReceipt
    )

    override suspend fun submitCj1PrivacySafeDiagnostics(
        sessionToken: String,
        diagnostics: Cj1PrivacySafeDiagnostics
    ): Cj1DiagnosticReceipt = exchange(
        method = "POST",
        path = "/cj1/features/diagnostics",
        basePath = "/api/v2",
        body = AccountJsonCodec.cj1PrivacySafeDiagnosticsRequest(diagnostics),
        sessionToken = sessionToken,
        parse = AccountJsonCodec::parseCj1DiagnosticReceipt
    )

    /**
     * Runs on the IO dispatcher and bypasses exchange, because the body is raw PCM of up to
     * 11_520_000 bytes, far above the 65_536-byte JSON cap, and the upload uses the 45-second
     * ARCHIVE_UPLOAD_TIMEOUT instead of the constructor timeout. Every failure leaves as
     * AccountApiException, except cancellation.
     */
    override suspend fun uploadIncomingArchive(
        sessionToken: String,
        authorizationLeaseId: String,
        archive: AccountIncomingArchive
    ) = withContext(Dispatchers.IO) {
        var connection: HttpsURLConnection? = null
        // Declared outside try so that finally can zero it whether reading succeeded or an
        // exception came later.
        var responseBody: ByteArray? = null
        try {
            // Every check in this block throws IllegalArgumentException, which the final catch
            // turns into ACCOUNT_INCOMING_ARCHIVE_UPLOAD_FAILED rather than a separate validation
            // code.
            require(isValidOpaqueSessionToken(sessionToken)) { "ACCOUNT_SESSION_TOKEN_INVALID" }
            val leaseId = canonicalUuid(authorizationLeaseId)
            val archiveId = canonicalUuid(archive.archiveId)
            // talkgroupId and receiverDeviceId must already equal their canonicalUuid form, since
            // they go into headers as given. The sender must be ldp_ plus 32 lowercase hex digits,
            // or the fixed rf identity when rfSource is set. Audio must be 8–96 kHz, mono or
            // stereo, 16-bit, and 1 to 11_520_000 bytes. The hash must be 64 lowercase hex digits,
            // and endedAt must be strictly after startedAt, so equal timestamps fail.
            require(
                archive.talkgroupId == canonicalUuid(archive.talkgroupId) &&
                    archive.receiverDeviceId == canonicalUuid(archive.receiverDeviceId) &&
                    (
                        Regex("ldp_[a-f0-9]{32}").matches(archive.senderParticipantIdentity) ||
                            (archive.rfSource && archive.senderParticipantIdentity == "rf_00000000000000000000000000000000")
                        ) &&
                    archive.sampleRateHz in 8_000..96_000 &&
                    archive.channelCount in 1..2 &&
                    archive.bitsPerSample == 16 &&
                    archive.pcm.size in 1..11_520_000 &&
                    Regex("[a-f0-9]{64}").matches(archive.pcmSha256) &&
                    archive.endedAt.isAfter(archive.startedAt)
            ) { "ACCOUNT_INCOMING_ARCHIVE_INVALID" }
            // Uses the path from baseUrl, never the v2 one. With /api/v1 the upload goes to
            // /api/v1/incoming-archives/ followed by the canonical lease id and archive id.
            val path = "/incoming-archives/$leaseId/$archiveId"
            // The URI is built with the https scheme from host, port and path only. If the opened
            // connection is not an HttpsURLConnection, the safe cast yields null and
            // ACCOUNT_HTTPS_REQUIRED is thrown, which the first catch passes on unchanged.
            connection = (
                URI(
                    "https",
                    null,
                    baseUri.host,
                    baseUri.port,
                    baseUri.path + path,
                    null,
                    null
                ).toURL().openConnection() as? HttpsURLConnection
                ) ?: throw AccountApiException("ACCOUNT_HTTPS_REQUIRED", "A secure connection to LinkdDMR could not be created.")
            connection.requestMethod = "POST"
            // Because redirects are not followed, a redirect reply shows up as a non-2xx status
            // and goes through parseError.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.doInput = true
            connection.doOutput = true
            // Connect and read both get 45 seconds, which lies outside the 1–30 second range the
            // constructor enforces for timeout.
            connection.connectTimeout = LinkdAccountApiClient.ARCHIVE_UPLOAD_TIMEOUT.toMillis().toInt()
            connection.readTimeout = LinkdAccountApiClient.ARCHIVE_UPLOAD_TIMEOUT.toMillis().toInt()
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            connection.setRequestProperty("Authorization", "Bearer $sessionToken")
            // Schema headers come from accountApiSchemaHeaders and are set after the fixed headers
            // above, so a same-named entry there replaces the earlier value.
            accountApiSchemaHeaders().forEach(connection::setRequestProperty)
            connection.setRequestProperty("X-Linkd-Talkgroup-Id", archive.talkgroupId)
            connection.setRequestProperty("X-Linkd-Receiver-Device-Id", archive.receiverDeviceId)
            connection.setRequestProperty(
                "X-Linkd-Sender-Participant",
                archive.senderParticipantIdentity
            )
            // The source header is cj1-rf for RF archives and cellular otherwise; the RF source
            // and target ids are sent only when present.
            connection.setRequestProperty(
                "X-Linkd-Archive-Source",
                if (archive.rfSource) "cj1-rf" else "cellular"
            )
            if (archive.rfSourceId != null) {
                connection.setRequestProperty(
                    "X-Linkd-Rf-Source-Id",
                    archive.rfSourceId.toString()
                )
            }
            if (archive.rfTargetId != null) {
                connection.setRequestProperty(
                    "X-Linkd-Rf-Target-Id",
                    archive.rfTargetId.toString()
                )
            }
            // Instants are sent in Instant.toString form, which is ISO-8601 in UTC.
            connection.setRequestProperty(
                "X-Linkd-Started-At",
                archive.startedAt.toString()
            )
            connection.setRequestProperty("X-Linkd-Ended-At", archive.endedAt.toString())
            connection.setRequestProperty("X-Linkd-Sample-Rate", archive.sampleRateHz.toString())
            connection.setRequestProperty("X-Linkd-Channel-Count", archive.channelCount.toString())
            // A literal 16, matching the bitsPerSample rule checked above.
            connection.setRequestProperty("X-Linkd-Bits-Per-Sample", "16")
            connection.setRequestProperty("X-Linkd-Pcm-Sha256", archive.pcmSha256)
            // Fixed-length streaming sends the PCM without HttpURLConnection buffering the whole
            // body first; the declared length must equal the bytes written.
            connection.setFixedLengthStreamingMode(archive.pcm.size)
            connection.outputStream.use { output ->
                output.write(archive.pcm)
                output.flush()
            }
            // Reading responseCode completes the request and waits for the status line.
            val status = connection.responseCode
            // Success reads the input stream and failure reads the error stream. A null stream
            // becomes an empty array, and readBounded caps both.
            responseBody = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { readBounded(it) }
                ?: ByteArray(0)
            // The exception built by parseError is thrown into the catches below, which pass it on
            // or wrap it depending on its type.
            if (status !in 200..299) {
                throw AccountJsonCodec.parseError(responseBody, status)
            }
            // Even a 2xx reply is rejected unless its media type, ignoring parameters and case, is
            // application/json and its stored flag is true. For example, application/json;
            // charset=utf-8 cuts down to application/json and passes the first test.
            if (!connection.contentType.orEmpty().substringBefore(';').trim()
                    .equals("application/json", true) ||
                !AccountJsonCodec.parseBooleanResult(responseBody, "stored")
            ) {
                throw AccountProtocolException("ACCOUNT_INCOMING_ARCHIVE_RESPONSE_INVALID")
            }
        } catch (error: AccountApiException) {
            throw error
        } catch (error: AccountProtocolException) {
            // Protocol errors keep their code but get a fixed message, with the original exception
            // kept as the cause.
            throw AccountApiException(
                error.code,
                "The LinkdDMR archive service returned an invalid response.",
                cause = error
            )
        } catch (error: CancellationException) {
            // Rethrown before the Throwable catch so that coroutine cancellation is not reported
            // as an upload failure; on the JVM, the coroutine CancellationException is this same
            // class.
            throw error
        } catch (error: Throwable) {
            throw AccountApiException(
                "ACCOUNT_INCOMING_ARCHIVE_UPLOAD_FAILED",
                "The incoming transmission archive could not be uploaded.",
                cause = error
            )
        } finally {
            // The response bytes are zeroed and the connection released on every exit path; the
            // PCM array belongs to the caller and is not wiped here.
            responseBody?.fill(0)
            connection?.disconnect()
        }
    }

    /**
     * Shared request path for every method except the archive upload. basePath defaults to the
     * path of baseUrl, and query is passed to the multi-argument URI constructor, which quotes
     * characters not allowed there. A null sessionToken sends no Authorization header, as in
     * signIn and signUp. parse is called only for 2xx replies.
     */
    private suspend fun <T> exchange(
        method: String,
        path: String,
        basePath: String = baseUri.path,
        query: String? = null,
        body: ByteArray? = null,
        sessionToken: String?,
        parse: (ByteArray) -> T
    ): T = withContext(Dispatchers.IO) {
        val endpoint = exactLinkdAccountEndpoint(baseUri, basePath, path, query)
        val targetUri = URI(endpoint)
        // Checks the parsed form of the finished URL, not its parts: any user info or fragment
        // found after re-parsing stops the call before a connection is opened.
        if (targetUri.userInfo != null || targetUri.rawFragment != null) {
            throw AccountProtocolException("ACCOUNT_ENDPOINT_AUTHORITY_INVALID")
        }
        var connection: HttpURLConnection? = null
        try {
            // The https scheme opens an HttpsURLConnection, which is a subclass of the type cast
            // to here.
            connection = (targetUri.toURL().openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = timeout.toMillis().toInt()
                readTimeout = timeout.toMillis().toInt()
                // With redirects off, a 3xx reply is handled like any other non-2xx status.
                instanceFollowRedirects = false
                doInput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Accept-Charset", "utf-8")
                setRequestProperty("Connection", "close")
                sessionToken?.let {
                    setRequestProperty("Authorization", "Bearer $it")
                }
                if (body != null) {
                    // Request bodies must be 1 to 65_536 bytes; an empty or larger body throws
                    // IllegalArgumentException before anything is sent, and exchange passes it on
                    // unwrapped. GET and DELETE calls here pass no body and skip this block.
                    require(body.isNotEmpty() && body.size <= MAXIMUM_REQUEST_BYTES) {
                        "ACCOUNT_REQUEST_INVALID"
                    }
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Content-Length", body.size.toString())
                    setFixedLengthStreamingMode(body.size)
                }
            }
            // The body is written after apply finishes, so the stream opens only once all headers
            // are set; use closes the stream before the status is read.
            body?.let { connection.outputStream.use { it.write(body) } }
            val statusCode = connection.responseCode
            val trustedDate = Instant.ofEpochMilli(connection.date).takeIf {
                it.toEpochMilli() > 0L
            }
            // A non-2xx reply with no error stream is read as an empty array, so parseError always
            // receives a byte array.
            val stream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: ByteArrayInputStream(ByteArray(0))
            }
            // readBounded caps the reply at MAXIMUM_RESPONSE_BYTES and throws AccountApiException
            // beyond it, which the first catch passes on unchanged.
            val response = stream.use(::readBounded)
            if (statusCode !in 200..299) {
                throw AccountJsonCodec.parseError(response, statusCode)
            }
            // Once parse returns, the raw response bytes are zeroed; only the parsed object goes
            // back to the caller.
            val parsed = parse(response).also { response.fill(0) }
            parsed
        } catch (error: AccountApiException) {
            throw error
        } catch (error: IOException) {
            throw AccountApiException(
                "ACCOUNT_NETWORK_UNAVAILABLE",
                "The LinkdDMR account request failed.",
                cause = error
            )
        } finally {
            // The connection is disconnected on every exit path, matching the Connection: close
            // header.
            connection?.disconnect()
        }
    }

    // Reads at most MAXIMUM_RESPONSE_BYTES, wiping every intermediate buffer once it has been used.
    internal fun readBounded(input: InputStream): ByteArray {
        // Holds exact-size copies of each read instead of one growing buffer, so every piece can
        // be wiped on its own.
        val output = ArrayList<ByteArray>()
        var totalBytes = 0
        while (true) {
            val chunk = ByteArray(8_192)
            // A negative count means end of stream; zero means no bytes this time, and the loop
            // reads again.
            val count = input.read(chunk)
            if (count < 0) {
                chunk.fill(0)
                break
            }
            if (count == 0) {
                chunk.fill(0)
                continue
            }
            totalBytes += count
            // The cap is checked after each read, so a reply of exactly 1_048_576 bytes is
            // accepted, while one more byte throws after every part read so far has been zeroed.
            if (totalBytes > MAXIMUM_RESPONSE_BYTES) {
                chunk.fill(0)
                output.forEach { it.fill(0) }
                throw AccountApiException(
                    "ACCOUNT_RESPONSE_TOO_LARGE",
                    "The LinkdDMR account response was too large."
                )
            }
            // copyOf(count) keeps only the filled bytes, and the 8_192-byte scratch chunk is then
            // wiped. For example, reads of 8_192, 8_192 and 3_616 bytes leave three parts
            // totalling 20_000.
            output.add(chunk.copyOf(count)).also { chunk.fill(0) }
        }
        // Parts are copied in read order into an array sized to totalBytes, and each part is
        // zeroed once copied, so only the returned array still holds the data. An empty stream
        // returns an empty array.
        return ByteArray(totalBytes).also { assembled ->
            var offset = 0
            output.forEach { part ->
                part.copyInto(assembled, offset)
                offset += part.size
                part.fill(0)
            }
        }
    }

    internal companion object {
        /**
         * Upper bound for JSON request bodies in exchange; the archive upload does not use it.
         */
        const val MAXIMUM_REQUEST_BYTES = 65_536
        /**
         * Applied by readBounded to every response, both in exchange and in the archive upload.
         */
        const val MAXIMUM_RESPONSE_BYTES = 1_048_576
        /**
         * 12 × 960_000 = 11_520_000, the same figure as the PCM size limit that
         * uploadIncomingArchive writes as a literal.
         */
        const val MAXIMUM_ARCHIVE_BYTES = 12 * 960_000
        /**
         * Used as both the connect and read timeout of the archive upload only.
         */
        val ARCHIVE_UPLOAD_TIMEOUT: Duration = Duration.ofSeconds(45)
        /**
         * Matches a leading slash followed by 1 to 512 letters, digits, slashes, underscores or
         * hyphens; dots, percent signs and query characters cannot match.
         */
        val SAFE_PATH = Regex("/[A-Za-z0-9/_-]{1,512}")
    }
}

// Only the host and port come from baseUri; the scheme is always https.
private fun exactLinkdAccountEndpoint(baseUri: URI, basePath: String, path: String, query: String?): String =
    URI("https", null, baseUri.host, baseUri.port, basePath + path, query, null).toString()
