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
     * Cellular consumers read the same flow as `state`, so both always see one client state.
     */
    override val cellularClientState: StateFlow<AccountClientState> get() = state

    /**
     * The caller passes the talkgroup it expects to be selected, and a failed check comes back
     * inside the Result.
     */
    override suspend fun revalidateSelectedTalkgroupForCellularConnect(
        expectedTalkgroupId: String,
    ): Result<AccountCellularConnectAuthorizationReceipt>

    override suspend fun updatePresence(
        talkgroupId: String,
        status: LinkdPresenceStatus,
        transport: LinkdRadioTransport,
    )

    override suspend fun clearPresence(talkgroupId: String)
    override suspend fun signIn(email: String, password: String)
    /**
     * `inviteToken` may be null.
     */
    override suspend fun signUp(inviteToken: String?, email: String, linkdId: String, displayName: String, password: String)
    override suspend fun restore()
    override suspend fun acceptInvite(token: String)
    override suspend fun refresh()
    /**
     * Settles a pending admin action whose earlier outcome was unknown. Compare
     * `isAmbiguousAdminResult`.
     */
    override suspend fun reconcilePendingAdminAction()
    override suspend fun signOut()

    override suspend fun selectTalkgroup(talkgroupId: String)
    override suspend fun createTalkgroup(name: String, description: String?)
    override suspend fun refreshRadioRoster()
    override suspend fun refreshRadioLiveState()

    override suspend fun refreshBusiness()
    override suspend fun selectBusinessProperty(organizationId: String, propertyId: String)
    override suspend fun selectBusinessTalkgroup(talkgroupId: String)

    override fun clearMessage()
    override fun clearBusinessMessage()

    /**
     * `talkgroupId` and `email` may be null, and the call may return no invite.
     */
    override suspend fun createInvite(
        talkgroupId: String?,
        email: String?,
        role: LinkdTalkgroupRole,
        expiresInHours: Int,
        maxUses: Int,
    ): LinkdTalkgroupInvite?

    override suspend fun revokeInvite(invite: LinkdTalkgroupInvite)
    override suspend fun acceptBusinessInvitation(token: String)

    /**
     * Runs the stored pending admin action again. `reconcilePendingAdminAction` settles one whose
     * result was unclear.
     */
    override suspend fun retryPendingAdminAction()

    override suspend fun changeMemberRole(
        talkgroupId: String,
        userId: String,
        role: LinkdTalkgroupRole,
    )

    override suspend fun removeMember(talkgroupId: String, userId: String)

    override suspend fun removeDevice(deviceId: String)

    /**
     * A null `talkgroupId` is accepted here.
     */
    override suspend fun leaveTalkgroup(talkgroupId: String?)

    /**
     * Unlike the members around it, this has no override, so it is reachable only through
     * `AccountRepository` and not through the source interfaces. `suspendSeconds` and
     * `targetDeviceId` default to null for actions that do not need them.
     */
    suspend fun performAdminAction(
        expectedTalkgroupId: String,
        action: LinkdAdminActionType,
        targetUserId: String,
        reason: String,
        suspendSeconds: Int? = null,
        targetDeviceId: String? = null,
    )

    override suspend fun sendCallAlert(targetUserId: String?)

    /**
     * Returns null when there is no owner archive context.
     */
    override fun ownerIncomingArchiveContext(): AccountIncomingArchiveContext?

    override suspend fun refreshCallAlerts()
    override suspend fun respondToCallAlert(alertId: String, decision: AccountCallAlertDecision)
    override suspend fun cancelCallAlert(alertId: String)
    /**
     * The professional operations calls report failure through the returned Result.
     */
    override suspend fun refreshProfessionalOperations(organizationId: String): Result<OperationsServerSnapshot>
    override suspend fun createProfessionalEmergency(
        organizationId: String,
        request: OperationsEmergencyRequest,
    ): Result<OperationsIncident>
    override suspend fun professionalEmergencyAction(emergencyId: String, action: String): Result<OperationsActionResult>

    override suspend fun refreshProfessionalOperationsV2(organizationId: String): Result<OperationsV2Snapshot>
    /**
     * Each V2 mutation takes a caller-supplied `clientRequestId` next to its other arguments.
     */
    override suspend fun startProfessionalOperationsV2CheckIn(
        organizationId: String,
        propertyId: String,
        intervalSeconds: Int,
        graceSeconds: Int,
        clientRequestId: String,
    ): Result<OperationsV2CheckInPlan>
    override suspend fun checkInProfessionalOperationsV2Plan(
        planId: String,
        clientRequestId: String,
    ): Result<OperationsV2CheckInPlan>
    override suspend fun stopProfessionalOperationsV2Plan(
        planId: String,
        clientRequestId: String,
    ): Result<OperationsV2CheckInPlan>
    override suspend fun setProfessionalOperationsV2Status(
        organizationId: String,
        propertyId: String?,
        status: OperationsV2UnitStatus,
        clientRequestId: String,
    ): Result<OperationsV2UnitStatusRecord>
    override suspend fun assignProfessionalOperationsV2Incident(
        incidentId: String,
        userId: String,
        clientRequestId: String,
    ): Result<OperationsV2Assignment>
    override suspend fun releaseProfessionalOperationsV2Assignment(
        assignmentId: String,
        clientRequestId: String,
    ): Result<OperationsV2Assignment>
    /**
     * Read-only, so it takes no `clientRequestId`.
     */
    override suspend fun professionalOperationsV2Timeline(incidentId: String): Result<List<OperationsV2TimelineEvent>>

    /**
     * The Cj1 calls also return Result values.
     */
    override suspend fun cj1FeatureSnapshot(organizationId: String): Result<Cj1FeatureSnapshot>
    override suspend fun reportCj1FeatureState(report: Cj1FeatureStateReport): Result<Cj1FeatureState>
    override suspend fun submitCj1PrivacySafeDiagnostics(
        diagnostics: Cj1PrivacySafeDiagnostics,
    ): Result<Cj1DiagnosticReceipt>

    /**
     * `appliedConfigVersion` may be null for outcomes that applied no version.
     */
    override suspend fun acknowledgeCj1SignedConfiguration(
        envelopeId: String,
        outcome: Cj1ConfigurationReceiptOutcome,
        appliedConfigVersion: String?,
    ): Result<Cj1ConfigurationReceipt>
}
