/*
 * Declares the account layer's contract: one observable client state plus suspend operations for
 * sign-in and session, talkgroups and invites, members and devices, admin actions, call alerts,
 * professional operations (first and V2 forms) and Cj1 feature, diagnostics and configuration
 * calls. It extends two cellular source interfaces and satisfies the cellular state requirement by
 * handing back the same state flow, so both sides observe one object. The professional-operations
 * and Cj1 calls, and talkgroup revalidation, return Result values. The other calls return Unit or,
 * for invite creation, a nullable invite.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.core.model.LinkdAdminActionType
import com.selsatia.dmr.core.model.LinkdPresenceStatus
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

import kotlinx.coroutines.flow.StateFlow

interface AccountRepository : AccountCellularAuthorizationSource, AccountCellularLiveStateSource {
    val state: StateFlow<AccountClientState>
    /**
     * Only a getter that forwards to state, so implementers supply one flow and never keep a
     * second copy for cellular consumers.
     */
    override val cellularClientState: StateFlow<AccountClientState> get() = state

    /**
     * The caller names the talkgroup it expects to be selected; the receipt or the failure comes
     * back inside the Result rather than being thrown.
     */
    suspend fun revalidateSelectedTalkgroupForCellularConnect(
        expectedTalkgroupId: String,
    ): Result<AccountCellularConnectAuthorizationReceipt>

    suspend fun updatePresence(
        talkgroupId: String,
        status: LinkdPresenceStatus,
        transport: LinkdRadioTransport,
    )

    suspend fun clearPresence(talkgroupId: String)
    suspend fun signIn(email: String, password: String)
    /**
     * inviteToken is nullable, so the signature allows sign-up without an invite.
     */
    suspend fun signUp(inviteToken: String?, email: String, linkdId: String, displayName: String, password: String)
    suspend fun restore()
    suspend fun acceptInvite(token: String)
    suspend fun refresh()
    suspend fun reconcilePendingAdminAction()
    suspend fun signOut()

    suspend fun selectTalkgroup(talkgroupId: String)
    suspend fun createTalkgroup(name: String, description: String?)
    suspend fun refreshRadioRoster()
    suspend fun refreshRadioLiveState()

    suspend fun refreshBusiness()
    suspend fun selectBusinessProperty(organizationId: String, propertyId: String)
    suspend fun selectBusinessTalkgroup(talkgroupId: String)

    fun clearMessage()
    fun clearBusinessMessage()

    /**
     * Both talkgroupId and email may be null, and the return type allows no invite to come back.
     */
    suspend fun createInvite(
        talkgroupId: String?,
        email: String?,
        role: LinkdTalkgroupRole,
        expiresInHours: Int,
        maxUses: Int,
    ): LinkdTalkgroupInvite?

    suspend fun revokeInvite(invite: LinkdTalkgroupInvite)
    suspend fun acceptBusinessInvitation(token: String)

    suspend fun retryPendingAdminAction()

    suspend fun changeMemberRole(
        talkgroupId: String,
        userId: String,
        role: LinkdTalkgroupRole,
    )

    suspend fun removeMember(talkgroupId: String, userId: String)

    suspend fun removeDevice(deviceId: String)

    /**
     * The talkgroup id is nullable here, unlike removeMember and changeMemberRole, which require
     * one.
     */
    suspend fun leaveTalkgroup(talkgroupId: String?)

    /**
     * `suspendSeconds` and `targetDeviceId` default to null for actions that do not need them.
     */
    suspend fun performAdminAction(
        expectedTalkgroupId: String,
        action: LinkdAdminActionType,
        targetUserId: String,
        reason: String,
        suspendSeconds: Int? = null,
        targetDeviceId: String? = null,
    )

    /**
     * A null target is allowed. safeAccountError has a dedicated message for the TARGET_NOT_ONLINE
     * code that speaks of call alerts needing an active app session.
     */
    suspend fun sendCallAlert(targetUserId: String?)

    /**
     * Not suspending, so it can only answer from data the implementation already holds; null means
     * no context.
     */
    fun ownerIncomingArchiveContext(): AccountIncomingArchiveContext?

    suspend fun refreshCallAlerts()
    suspend fun respondToCallAlert(alertId: String, decision: AccountCallAlertDecision)
    suspend fun cancelCallAlert(alertId: String)
    suspend fun refreshProfessionalOperations(organizationId: String): Result<OperationsServerSnapshot>
    suspend fun createProfessionalEmergency(
        organizationId: String,
        request: OperationsEmergencyRequest,
    ): Result<OperationsIncident>
    suspend fun professionalEmergencyAction(emergencyId: String, action: String): Result<OperationsActionResult>

    suspend fun refreshProfessionalOperationsV2(organizationId: String): Result<OperationsV2Snapshot>
    /**
     * Every V2 write call (start, check-in, stop, status, assign, release) takes a
     * clientRequestId, while the V2 reads (refresh and timeline) do not.
     */
    suspend fun startProfessionalOperationsV2CheckIn(
        organizationId: String,
        propertyId: String,
        intervalSeconds: Int,
        graceSeconds: Int,
        clientRequestId: String,
    ): Result<OperationsV2CheckInPlan>
    suspend fun checkInProfessionalOperationsV2Plan(
        planId: String,
        clientRequestId: String,
    ): Result<OperationsV2CheckInPlan>
    suspend fun stopProfessionalOperationsV2Plan(
        planId: String,
        clientRequestId: String,
    ): Result<OperationsV2CheckInPlan>
    /**
     * propertyId may be null for a status change, whereas starting a check-in requires one.
     */
    suspend fun setProfessionalOperationsV2Status(
        organizationId: String,
        propertyId: String?,
        status: OperationsV2UnitStatus,
        clientRequestId: String,
    ): Result<OperationsV2UnitStatusRecord>
    suspend fun assignProfessionalOperationsV2Incident(
        incidentId: String,
        userId: String,
        clientRequestId: String,
    ): Result<OperationsV2Assignment>
    suspend fun releaseProfessionalOperationsV2Assignment(
        assignmentId: String,
        clientRequestId: String,
    ): Result<OperationsV2Assignment>
    suspend fun professionalOperationsV2Timeline(incidentId: String): Result<List<OperationsV2TimelineEvent>>

    suspend fun cj1FeatureSnapshot(organizationId: String): Result<Cj1FeatureSnapshot>
    suspend fun reportCj1FeatureState(report: Cj1FeatureStateReport): Result<Cj1FeatureState>
    suspend fun submitCj1PrivacySafeDiagnostics(
        diagnostics: Cj1PrivacySafeDiagnostics,
    ): Result<Cj1DiagnosticReceipt>

    /**
     * appliedConfigVersion is nullable, so a receipt outcome can be reported without an applied
     * version.
     */
    suspend fun acknowledgeCj1SignedConfiguration(
        envelopeId: String,
        outcome: Cj1ConfigurationReceiptOutcome,
        appliedConfigVersion: String?,
    ): Result<Cj1ConfigurationReceipt>
}
