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

/**
 * Members without a body must be implemented by every client. Feature groups (business workspaces,
 * professional operations, Cj1 features, radio experience) have default bodies that throw, so a
 * client only overrides the groups it supports.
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
     * The default reports LinkdRadioCapabilities.unavailable and costs one currentUser call. A
     * client that knows the radio capabilities must override this.
     */
    suspend fun currentRadioProfile(sessionToken: String): AccountRadioProfile {
        return AccountRadioProfile(currentUser(sessionToken), LinkdRadioCapabilities.unavailable)
    }
    suspend fun registerDevice(sessionToken: String, device: AccountDeviceRegistration): LinkdAccountDevice
    suspend fun listDevices(sessionToken: String): List<LinkdAccountDevice>
    suspend fun removeDevice(sessionToken: String, deviceId: String)
    suspend fun createCellularLiveKitGrant(
        sessionToken: String,
        deviceId: String,
        talkgroupId: String,
    ): AccountCellularLiveKitGrant
    suspend fun requestCellularFloor(
        sessionToken: String,
        leaseId: String,
        requestId: String,
    ): AccountCellularFloorLease
    /**
     * floorLeaseId is the id from the AccountCellularFloorLease returned by requestCellularFloor.
     * leaseId is the separate authorization lease passed to both calls.
     */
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
     * This throws whatever unsupportedBusinessWorkspaces() builds. Callers of an implementation
     * that does not override it get that exception, not an empty snapshot.
     */
    suspend fun listBusinessWorkspaces(sessionToken: String): BusinessWorkspaceSnapshot {
        throw unsupportedBusinessWorkspaces()
    }

    suspend fun acceptBusinessInvitation(sessionToken: String, token: String): BusinessInvitationAcceptance {
        throw unsupportedBusinessWorkspaces()
    }

    /**
     * Every professional operations method below throws unsupportedProfessionalOperations() unless
     * overridden. Override the whole group together, or callers can hit a throwing method
     * mid-flow.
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

    /**
     * Each V2 write takes a caller-supplied clientRequestId. Reuse the same id when retrying one
     * logical request rather than minting a new one per attempt.
     */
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
     * The Cj1 methods share the unsupportedCj1Features() default, so they are supported or
     * unsupported as one group.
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

    /**
     * appliedConfigVersion is nullable, so an acknowledgement can be sent without a version.
     */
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
     * This and the roster, live state and call alert methods all default to
     * unsupportedRadioExperience(). A client that only overrides updatePresence still throws from
     * clearPresence.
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
     * Kotlin forbids an override from redeclaring default values. Implementations therefore
     * inherit null for suspendSeconds and targetDeviceId when a caller omits them.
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

    /**
     * This takes the same talkgroupId and idempotencyKey pair that performAdminAction accepts, so
     * keep the key a caller used for an action to look up its result.
     */
    suspend fun getAdminActionReceipt(
        sessionToken: String,
        talkgroupId: String,
        idempotencyKey: String,
    ): LinkdCompletedAdminAction {
        throw unsupportedRadioExperience()
    }
}
