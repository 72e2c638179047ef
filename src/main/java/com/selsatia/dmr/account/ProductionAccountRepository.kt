/*
 * Keeps the account as a StateFlow of AccountClientState, plus a second flow with the cellular
 * authorization derived from it. Every call reads the session from AccountSessionStore and talks
 * to AccountApiClient. User actions run through withSession, which marks busy, clears messages and
 * turns failures into state.error. Professional-operations and CJ-1 calls run through
 * sessionResult and return a Result without touching state. Admin actions are journaled in the
 * session store before sending, so an unclear outcome can later be reconciled or retried.
 * Background refreshes only write their data when the selected talkgroup is still the one they
 * asked for.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.business.BusinessClientState
import com.selsatia.dmr.business.BusinessOrganization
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
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Account state over the account API; the session lives in the session store.
 */
@Singleton
class ProductionAccountRepository @Inject internal constructor(
    internal val api: AccountApiClient,
    internal val sessionStore: AccountSessionStore,
    internal val installationIdentity: AccountInstallationIdentity,
    private val cellularRevocationBarrier: AccountCellularRevocationBarrier,
) : AccountRepository {
    /**
     * Writers replace the whole value, either with copy or a fresh AccountClientState. Readers see
     * it only through the read-only state.
     */
    internal val mutableState = MutableStateFlow(AccountClientState())
    override val state: StateFlow<AccountClientState> = mutableState.asStateFlow()
    /**
     * A null value means no cellular access. publishCellularAuthorization sets it, and
     * revokeCellularAuthorization clears it.
     */
    private val mutableCellularAuthorization = MutableStateFlow<AccountCellularAuthorization?>(null)
    override val cellularAuthorization: StateFlow<AccountCellularAuthorization?> =
        mutableCellularAuthorization.asStateFlow()
    internal val presenceEpoch = AtomicLong(0L)
    /**
     * This mutex serialises updatePresence calls from this class, so at most one presence update
     * is in flight at a time.
     */
    internal val presenceMutex = Mutex()
    /**
     * The device id comes from the sign-in result or from the device flagged current on refresh,
     * and sign-out clears it. Readers fall back to the current device in state when it is null.
     */
    private var currentDeviceId: String? = null

    /**
     * With no stored session this throws. The wrappers below turn that into state.error or a
     * failed Result.
     */
    private fun requireSession(): AccountSession =
        sessionStore.read() ?: throw IllegalStateException("Sign in first.")

    /** Runs [block] with the stored session; failures land in state as a safe message. */
    private suspend fun <T> withSession(block: suspend (AccountSession) -> T): T? {
        // The busy flag is set and old messages are cleared before the block runs, so each action
        // starts with an empty message line.
        mutableState.value = mutableState.value.copy(busy = true, error = null, notice = null)
        return try {
            // busy is reset only on success, and the block's value is returned. On failure the
            // call returns null after recording the error.
            block(requireSession()).also {
                mutableState.value = mutableState.value.copy(busy = false)
            }
        } catch (failure: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown instead of being recorded as an error, so the calling
            // coroutine still stops.
            throw failure
        } catch (failure: Throwable) {
            mutableState.value = mutableState.value.copy(busy = false, error = safeAccountError(failure))
            null
        }
    }

    /**
     * Unlike withSession, this writes no busy flag or message. The caller receives the failure
     * inside the Result.
     */
    private suspend fun <T> sessionResult(block: suspend (AccountSession) -> T): Result<T> =
        try {
            Result.success(block(requireSession()))
        } catch (failure: kotlinx.coroutines.CancellationException) {
            throw failure
        } catch (failure: Throwable) {
            Result.failure(failure)
        }

    /**
     * This throws when nothing is selected. Callers inside withSession then show the message as
     * state.error.
     */
    private fun selectedTalkgroupId(): String =
        mutableState.value.selectedTalkgroupId ?: throw IllegalStateException("Select a talkgroup first.")

    /**
     * The lookup uses the given id, not the current selection. It throws when that id is not among
     * the loaded talkgroups.
     */
    internal fun requireSelectedTalkgroupRole(talkgroupId: String): LinkdTalkgroupRole =
        mutableState.value.talkgroups.firstOrNull { it.id == talkgroupId }?.role
            ?: throw IllegalStateException("Select a talkgroup first.")

    /**
     * The business state is always built with loaded = true. Its error takes the
     * BusinessClientState default.
     */
    internal fun businessState(
        canCreateOrganization: Boolean,
        organizations: List<BusinessOrganization>,
        selectedOrganizationId: String?,
        selectedPropertyId: String?,
        notice: String? = null,
    ): BusinessClientState = BusinessClientState(
        loaded = true,
        canCreateOrganization = canCreateOrganization,
        organizations = organizations,
        selectedOrganizationId = selectedOrganizationId,
        selectedPropertyId = selectedPropertyId,
        notice = notice,
    )

    internal suspend fun revokeCellularAuthorization() {
        // The published authorization is cleared before local capture is revoked, so collectors
        // stop seeing access first.
        mutableCellularAuthorization.value = null
        cellularRevocationBarrier.revokeLocalCapture("ACCOUNT_CONTEXT_CHANGED")
    }

    /** Publishes authorization for the selected talkgroup, or none when nothing is selected. */
    internal fun publishCellularAuthorization(session: AccountSession) {
        val current = mutableState.value
        val talkgroup = current.talkgroups.firstOrNull { it.id == current.selectedTalkgroupId }
        val deviceId = currentDeviceId ?: current.devices.firstOrNull { it.current }?.id
        // Both a talkgroup and a device are required. For example, with selection "A" listed and
        // no currentDeviceId but a device "d2" flagged current, d2 is used. If "A" is not listed,
        // the result is null.
        if (talkgroup == null || deviceId == null) {
            mutableCellularAuthorization.value = null
            return
        }
        val installationId = installationIdentity.deviceRegistration().installationId
        // contextId hashes token, user, device and talkgroup, so changing any of them yields a
        // different context.
        mutableCellularAuthorization.value = AccountCellularAuthorization(
            contextId = "account_" + sha256Hex(session.token, session.user.id, deviceId, talkgroup.id),
            bearerToken = session.token,
            userId = session.user.id,
            deviceId = deviceId,
            installationId = installationId,
            talkgroupId = talkgroup.id,
            talkgroupName = talkgroup.name,
            role = talkgroup.role,
            expiresAt = session.expiresAt,
        )
    }

    /**
     * The selection moved: loads the radio capabilities that withoutRadioExperience() dropped, then
     * publishes authorization.
     */
    internal suspend fun publishSelection(session: AccountSession) {
        // Capabilities are reloaded only when a talkgroup is selected. Otherwise state keeps
        // whatever withoutRadioExperience left.
        if (mutableState.value.selectedTalkgroupId != null) {
            val capabilities = api.currentRadioProfile(session.token).capabilities
            mutableState.value = mutableState.value.copy(radioCapabilities = capabilities)
        }
        publishCellularAuthorization(session)
    }

    internal suspend fun clearPresenceBeforeAccountTransition(session: AccountSession?, talkgroupId: String?) {
        coroutineScope { ProductionAccountRepositoryClearPresence(session, talkgroupId, this@ProductionAccountRepository).invoke(this) }
    }

    internal suspend fun establishSession(result: AccountAuthenticationResult, notice: String) {
        // The old authorization is revoked before the new session is stored.
        revokeCellularAuthorization()
        sessionStore.write(result.session)
        currentDeviceId = result.device.id
        val talkgroups = api.listTalkgroups(result.session.token)
        // A joined talkgroup wins. Otherwise a single listed talkgroup is chosen. For example, [A]
        // selects A, while [A, B] selects nothing.
        val talkgroupId = result.joinedTalkgroup?.id ?: talkgroups.singleOrNull()?.id
        val members = talkgroupId?.let { api.listMembers(result.session.token, it) }.orEmpty()
        // This builds a fresh state instead of a copy, so earlier fields such as business data and
        // admin recovery are dropped.
        mutableState.value = AccountClientState(
            authentication = AccountAuthenticationState.SIGNED_IN,
            user = result.session.user,
            sessionExpiresAt = result.session.expiresAt,
            serverValidated = true,
            devices = api.listDevices(result.session.token),
            talkgroups = talkgroups,
            selectedTalkgroupId = talkgroupId,
            members = members,
            radioCapabilities = api.currentRadioProfile(result.session.token).capabilities,
            notice = notice,
        )
        // This runs after the state write because it reads the selection and devices from
        // mutableState.
        publishCellularAuthorization(result.session)
    }

    override suspend fun revalidateSelectedTalkgroupForCellularConnect(
        expectedTalkgroupId: String,
    ): Result<AccountCellularConnectAuthorizationReceipt> = sessionResult { session ->
        val canonical = canonicalAccountTalkgroupId(expectedTalkgroupId)
        // The id is canonicalised and must match the current selection. A mismatch fails the
        // Result with "The selected talkgroup changed."
        check(canonical != null && canonical == mutableState.value.selectedTalkgroupId) {
            "The selected talkgroup changed."
        }
        // Membership is checked against a fresh server list, which also replaces the talkgroups in
        // state.
        val talkgroups = api.listTalkgroups(session.token)
        check(talkgroups.any { it.id == canonical }) { "You are no longer a member of this talkgroup." }
        mutableState.value = mutableState.value.copy(talkgroups = talkgroups)
        publishCellularAuthorization(session)
        // If no device id is known, publishing leaves null here, and the check fails.
        val authorization = checkNotNull(mutableCellularAuthorization.value) { "Cellular access is not authorized." }
        AccountCellularConnectAuthorizationReceipt(authorization.contextId, canonical)
    }

    override suspend fun updatePresence(
        talkgroupId: String,
        status: LinkdPresenceStatus,
        transport: LinkdRadioTransport,
    ) {
        // This returns silently when signed out or when the presence capability is off.
        val session = sessionStore.read() ?: return
        if (!mutableState.value.radioCapabilities.presence) return
        // Server failures are swallowed, so presence updates never set state.error.
        presenceMutex.withLockIgnoringFailure { api.updatePresence(session.token, talkgroupId, status, transport) }
    }

    private suspend fun Mutex.withLockIgnoringFailure(block: suspend () -> Unit) {
        // unlock runs in finally, so the lock is released even if the block throws.
        lock()
        try {
            runCatching { block() }
        } finally {
            unlock()
        }
    }

    override suspend fun clearPresence(talkgroupId: String) {
        clearPresenceBeforeAccountTransition(sessionStore.read(), talkgroupId)
    }

    /**
     * The block records its own outcome. On success this wrapper writes nothing more.
     */
    override suspend fun signIn(email: String, password: String) {
        runAuthentication { signInWith(email, password) }
    }

    override suspend fun signUp(inviteToken: String?, email: String, linkdId: String, displayName: String, password: String) {
        // A null invitation is sent as an empty string.
        runAuthentication { signUpWith(email, linkdId, displayName, password, inviteToken.orEmpty()) }
    }

    private suspend fun runAuthentication(block: suspend () -> Unit) {
        mutableState.value = mutableState.value.copy(busy = true, error = null, notice = null)
        try {
            block()
        } catch (failure: kotlinx.coroutines.CancellationException) {
            throw failure
        } catch (failure: Throwable) {
            // Failures end busy and set the error. The authentication state is left as it was.
            mutableState.value = mutableState.value.copy(busy = false, error = safeAccountError(failure))
        }
    }

    override suspend fun restore() {
        val session = sessionStore.read()
        // A session whose expiry is not strictly after now counts as expired. For example,
        // expiresAt equal to now signs out and clears the store.
        if (session == null || !session.expiresAt.isAfter(Instant.now())) {
            if (session != null) sessionStore.clear()
            mutableState.value = AccountClientState(authentication = AccountAuthenticationState.SIGNED_OUT)
            return
        }
        // The stored user is shown as signed in before the server confirms it. serverValidated is
        // set later, by refresh.
        mutableState.value = mutableState.value.copy(
            authentication = AccountAuthenticationState.SIGNED_IN,
            user = session.user,
            sessionExpiresAt = session.expiresAt,
        )
        // If the refresh fails, the error lands in state while the account stays marked signed in.
        refresh()
    }

    override suspend fun acceptInvite(token: String) {
        withSession { session -> ProductionAccountRepositoryAcceptInvite(token, this).invoke(session) }
    }

    override suspend fun refresh() {
        withSession { session ->
            val profile = api.currentRadioProfile(session.token)
            val devices = api.listDevices(session.token)
            // When no device is flagged current, the earlier device id is kept.
            currentDeviceId = devices.firstOrNull { it.current }?.id ?: currentDeviceId
            val talkgroups = api.listTalkgroups(session.token)
            // The previous selection survives only if the server still lists it. Otherwise the
            // selection and members are cleared.
            val talkgroupId = mutableState.value.selectedTalkgroupId
                ?.takeIf { selectedId -> talkgroups.any { it.id == selectedId } }
            val members = talkgroupId?.let { api.listMembers(session.token, it) }.orEmpty()
            mutableState.value = mutableState.value.copy(
                authentication = AccountAuthenticationState.SIGNED_IN,
                user = profile.user,
                sessionExpiresAt = session.expiresAt,
                serverValidated = true,
                devices = devices,
                talkgroups = talkgroups,
                selectedTalkgroupId = talkgroupId,
                members = members,
                radioCapabilities = profile.capabilities,
            )
            publishCellularAuthorization(session)
        }
    }

    override suspend fun signOut() {
        // The session is read before anything is cleared, so presence is cleared and sign-out is
        // sent with the old token.
        val session = sessionStore.read()
        revokeCellularAuthorization()
        clearPresenceBeforeAccountTransition(session, mutableState.value.selectedTalkgroupId)
        // The local session is dropped even when the server call fails.
        session?.let { runCatching { api.signOut(it.token) } }
        sessionStore.clear()
        currentDeviceId = null
        // The whole state is replaced, dropping talkgroups, devices, business data and admin
        // recovery.
        mutableState.value = AccountClientState(
            authentication = AccountAuthenticationState.SIGNED_OUT,
            notice = "Signed out.",
        )
    }

    override suspend fun selectTalkgroup(talkgroupId: String) {
        withSession { session ->
            revokeCellularAuthorization()
            clearPresenceBeforeAccountTransition(session, mutableState.value.selectedTalkgroupId)
            val members = api.listMembers(session.token, talkgroupId)
            // withoutRadioExperience drops the previous talkgroup's radio data, and live state and
            // call alerts are nulled as well.
            mutableState.value = mutableState.value.withoutRadioExperience().copy(
                selectedTalkgroupId = talkgroupId,
                members = members,
                liveState = null,
                callAlerts = null,
            )
            // publishSelection reloads capabilities and republishes authorization for the new
            // selection.
            publishSelection(session)
        }
    }

    override suspend fun createTalkgroup(name: String, description: String?) {
        withSession { session -> createTalkgroupAction(session, name, description, this) }
    }

    override suspend fun refreshRadioRoster() {
        val session = sessionStore.read() ?: return
        val talkgroupId = mutableState.value.selectedTalkgroupId ?: return
        // The roster is skipped without the roster capability.
        if (!mutableState.value.radioCapabilities.roster) return
        runCatching { api.listRoster(session.token, talkgroupId) }
            .onSuccess { roster ->
                if (mutableState.value.selectedTalkgroupId == talkgroupId) {
                    mutableState.value = mutableState.value.copy(roster = roster, radioExperienceError = null)
                }
            }
            .onFailure(::recordRadioExperienceFailure)
    }

    override suspend fun refreshRadioLiveState() {
        val session = sessionStore.read() ?: return
        val talkgroupId = mutableState.value.selectedTalkgroupId ?: return
        // Unlike the roster, live state has no capability check. Failures are recorded as
        // radio-experience errors, not state.error.
        runCatching { api.liveState(session.token, talkgroupId) }
            .onSuccess { liveState ->
                if (mutableState.value.selectedTalkgroupId == talkgroupId) {
                    mutableState.value = mutableState.value.copy(liveState = liveState)
                }
            }
            .onFailure(::recordRadioExperienceFailure)
    }

    private fun recordRadioExperienceFailure(failure: Throwable) {
        // Cancellation is rethrown. An AccountApiException also stores its code alongside the
        // message.
        if (failure is kotlinx.coroutines.CancellationException) throw failure
        mutableState.value = mutableState.value.copy(
            radioExperienceError = safeAccountError(failure),
            radioExperienceErrorCode = (failure as? AccountApiException)?.code,
        )
    }

    override suspend fun refreshBusiness() {
        val session = sessionStore.read() ?: return
        runCatching { api.listBusinessWorkspaces(session.token) }
            .onSuccess { snapshot ->
                val business = mutableState.value.business
                // The organization is kept if it is still listed, else the first one is used. The
                // property is then kept if the chosen organization still has it, else that
                // organization's first. With no organizations both become null.
                val organizationId = business.selectedOrganizationId
                    ?.takeIf { id -> snapshot.organizations.any { it.id == id } }
                    ?: snapshot.organizations.firstOrNull()?.id
                val organization = snapshot.organizations.firstOrNull { it.id == organizationId }
                val propertyId = business.selectedPropertyId
                    ?.takeIf { id -> organization?.properties?.any { it.id == id } == true }
                    ?: organization?.properties?.firstOrNull()?.id
                mutableState.value = mutableState.value.copy(
                    business = businessState(snapshot.canCreateOrganization, snapshot.organizations, organizationId, propertyId),
                )
            }
            .onFailure { failure ->
                if (failure is kotlinx.coroutines.CancellationException) throw failure
                // On failure only the business error is set, and the earlier business data stays.
                mutableState.value = mutableState.value.copy(
                    business = mutableState.value.business.copy(error = safeAccountError(failure)),
                )
            }
    }

    override suspend fun selectBusinessProperty(organizationId: String, propertyId: String) {
        // This is local state only: no call to the server and no check that the ids exist.
        mutableState.value = mutableState.value.copy(
            business = mutableState.value.business.copy(
                selectedOrganizationId = organizationId,
                selectedPropertyId = propertyId,
                error = null,
            ),
        )
    }

    override suspend fun selectBusinessTalkgroup(talkgroupId: String) = selectTalkgroup(talkgroupId)

    override fun clearMessage() {
        mutableState.value = mutableState.value.copy(notice = null, error = null)
    }

    override fun clearBusinessMessage() {
        mutableState.value = mutableState.value.copy(
            business = mutableState.value.business.copy(notice = null, error = null),
        )
    }

    override suspend fun createInvite(
        talkgroupId: String?,
        email: String?,
        role: LinkdTalkgroupRole,
        expiresInHours: Int,
        maxUses: Int,
    ): LinkdTalkgroupInvite? = withSession { session ->
        createInviteAction(
            session, email.orEmpty(), role, expiresInHours, maxUses, this,
            talkgroupId ?: selectedTalkgroupId(),
        )
    }

    override suspend fun revokeInvite(invite: LinkdTalkgroupInvite) {
        withSession { session ->
            api.revokeInvite(session.token, selectedTalkgroupId(), invite.id)
            mutableState.value = mutableState.value.copy(notice = "Invitation revoked.")
        }
    }

    override suspend fun acceptBusinessInvitation(token: String) {
        withSession { session -> ProductionAccountRepositoryAcceptBusinessInvitation(token, this).invoke(session) }
    }

    override suspend fun changeMemberRole(talkgroupId: String, userId: String, role: LinkdTalkgroupRole) {
        withSession { session ->
            val updated = api.changeMemberRole(session.token, talkgroupId, userId, role)
            // The server's updated member replaces the entry with the same userId. Other entries
            // are untouched.
            mutableState.value = mutableState.value.copy(
                members = mutableState.value.members.map { if (it.userId == updated.userId) updated else it },
                notice = "Role updated.",
            )
        }
    }

    override suspend fun removeMember(talkgroupId: String, userId: String) {
        withSession { session ->
            api.removeMember(session.token, talkgroupId, userId)
            // The member is removed locally only after the server call succeeds.
            mutableState.value = mutableState.value.copy(
                members = mutableState.value.members.filterNot { it.userId == userId },
                notice = "Member removed.",
            )
        }
    }

    override suspend fun removeDevice(deviceId: String) {
        withSession { session ->
            api.removeDevice(session.token, deviceId)
            // The device list is reloaded from the server instead of being filtered locally.
            mutableState.value = mutableState.value.copy(
                devices = api.listDevices(session.token),
                notice = "Device removed.",
            )
        }
    }

    override suspend fun leaveTalkgroup(talkgroupId: String?) {
        withSession { session ->
            val leavingId = talkgroupId ?: selectedTalkgroupId()
            revokeCellularAuthorization()
            clearPresenceBeforeAccountTransition(session, mutableState.value.selectedTalkgroupId)
            api.leaveTalkgroup(session.token, leavingId)
            val talkgroups = api.listTalkgroups(session.token)
            // If the left talkgroup was the selection, it is no longer listed, so the selection
            // and members are cleared.
            val remainingSelectedId = mutableState.value.selectedTalkgroupId
                ?.takeIf { selectedId -> talkgroups.any { it.id == selectedId } }
            mutableState.value = mutableState.value.withoutRadioExperience().copy(
                talkgroups = talkgroups,
                selectedTalkgroupId = remainingSelectedId,
                members = if (remainingSelectedId == null) emptyList() else mutableState.value.members,
                notice = "Talkgroup left.",
            )
            publishSelection(session)
        }
    }

    override suspend fun performAdminAction(
        expectedTalkgroupId: String,
        action: LinkdAdminActionType,
        targetUserId: String,
        reason: String,
        suspendSeconds: Int?,
        targetDeviceId: String?,
    ) {
        withSession { session ->
            check(mutableState.value.selectedTalkgroupId == expectedTalkgroupId) { "The selected talkgroup changed." }
            val journal = AccountAdminIntentJournal(
                actorUserId = session.user.id,
                talkgroupId = expectedTalkgroupId,
                operationFingerprintHash = accountAdminOperationFingerprintHash(
                    action, targetUserId, reason, suspendSeconds, targetDeviceId,
                ),
                idempotencyKey = UUID.randomUUID().toString(),
                action = action,
                targetUserId = targetUserId,
                reason = reason.trim(),
                suspendSeconds = suspendSeconds,
                targetDeviceId = targetDeviceId,
                createdAt = Instant.now(),
            )
            // The intent is journaled before sending, so an interrupted call still leaves a record
            // for reconciliation.
            writeAdminIntent(journal)
            submitAdminIntent(session, journal)
        }
    }

    /** Sends a journaled intent; an ambiguous failure keeps the journal for reconciliation. */
    private suspend fun submitAdminIntent(session: AccountSession, journal: AccountAdminIntentJournal) {
        try {
            val completed = api.performAdminAction(
                session.token, journal.talkgroupId, journal.idempotencyKey, journal.action,
                journal.targetUserId, journal.reason, journal.suspendSeconds, journal.targetDeviceId,
            )
            completeAdminIntent(journal, completed.operatorNotice())
        } catch (failure: kotlinx.coroutines.CancellationException) {
            throw failure
        } catch (failure: Throwable) {
            // An unclear result keeps the journal and asks for a retry. A definite failure drops
            // it. Either way the failure is rethrown, so withSession records the error.
            if (failure.isAmbiguousAdminResult()) {
                mutableState.value = mutableState.value.copy(
                    adminRecovery = recoveryState(journal, AccountAdminRecoveryPhase.RETRY_REQUIRED, safeAccountError(failure)),
                )
            } else {
                sessionStore.clearAdminIntent(journal.actorUserId, journal.idempotencyKey)
                mutableState.value = mutableState.value.copy(adminRecovery = null)
            }
            throw failure
        }
    }

    private suspend fun completeAdminIntent(journal: AccountAdminIntentJournal, notice: String) {
        // The journal entry is removed before the roster is refreshed, so the roster refresh runs
        // after recovery state is gone.
        sessionStore.clearAdminIntent(journal.actorUserId, journal.idempotencyKey)
        mutableState.value = mutableState.value.copy(adminRecovery = null, notice = notice)
        refreshRadioRoster()
    }

    private fun recoveryState(journal: AccountAdminIntentJournal, phase: AccountAdminRecoveryPhase, message: String) =
        AccountAdminRecoveryState(
            phase = phase,
            talkgroupId = journal.talkgroupId,
            action = journal.action,
            targetUserId = journal.targetUserId,
            createdAt = journal.createdAt,
            message = message,
        )

    private fun pendingAdminIntent(session: AccountSession): AccountAdminIntentJournal? =
        sessionStore.readAdminIntents().firstOrNull { it.actorUserId == session.user.id }

    override suspend fun reconcilePendingAdminAction() {
        withSession { session ->
            val journal = pendingAdminIntent(session) ?: return@withSession
            mutableState.value = mutableState.value.copy(
                adminRecovery = recoveryState(journal, AccountAdminRecoveryPhase.RECONCILING, "Checking the earlier admin action."),
            )
            try {
                // The server is asked for a receipt under the original idempotency key.
                val completed = api.getAdminActionReceipt(session.token, journal.talkgroupId, journal.idempotencyKey)
                completeAdminIntent(journal, completed.operatorNotice())
            } catch (failure: kotlinx.coroutines.CancellationException) {
                throw failure
            } catch (failure: Throwable) {
                // A receipt the server does not have means the action never landed: offer a retry.
                val phase = if (failure.isAmbiguousAdminResult()) AccountAdminRecoveryPhase.CHECK_LATER else AccountAdminRecoveryPhase.RETRY_REQUIRED
                mutableState.value = mutableState.value.copy(
                    adminRecovery = recoveryState(journal, phase, safeAccountError(failure)),
                )
            }
        }
    }

    override suspend fun retryPendingAdminAction() {
        withSession { session ->
            val journal = pendingAdminIntent(session) ?: throw IllegalStateException("No admin action is waiting.")
            // The retry resends the same journal, with its original idempotency key.
            submitAdminIntent(session, journal)
        }
    }

    override suspend fun sendCallAlert(targetUserId: String?) {
        withSession { session ->
            requireNotNull(targetUserId) { "Choose a member to alert." }
            api.createCallAlert(session.token, selectedTalkgroupId(), targetUserId, UUID.randomUUID().toString())
            mutableState.value = mutableState.value.copy(notice = "Call alert sent.")
            refreshCallAlerts()
        }
    }

    override fun ownerIncomingArchiveContext(): AccountIncomingArchiveContext? {
        val session = sessionStore.read() ?: return null
        val current = mutableState.value
        val talkgroupId = ownerIncomingArchiveTalkgroupId(current.talkgroups) ?: return null
        // The context is available only when the owner archive talkgroup is the current selection
        // and a device id is known.
        if (current.selectedTalkgroupId != talkgroupId) return null
        val deviceId = currentDeviceId ?: current.devices.firstOrNull { it.current }?.id ?: return null
        return AccountIncomingArchiveContext(session.token, session.user.id, deviceId, talkgroupId)
    }

    override suspend fun refreshCallAlerts() {
        val session = sessionStore.read() ?: return
        val talkgroupId = mutableState.value.selectedTalkgroupId ?: return
        // Call alerts follow the same stale-selection guard and error recording as the roster.
        runCatching { api.listCallAlerts(session.token, talkgroupId) }
            .onSuccess { alerts ->
                if (mutableState.value.selectedTalkgroupId == talkgroupId) {
                    mutableState.value = mutableState.value.copy(callAlerts = alerts)
                }
            }
            .onFailure(::recordRadioExperienceFailure)
    }

    override suspend fun respondToCallAlert(alertId: String, decision: AccountCallAlertDecision) {
        withSession { session ->
            api.respondToCallAlert(session.token, selectedTalkgroupId(), alertId, decision)
            refreshCallAlerts()
        }
    }

    override suspend fun cancelCallAlert(alertId: String) {
        withSession { session ->
            api.cancelCallAlert(session.token, selectedTalkgroupId(), alertId)
            refreshCallAlerts()
        }
    }

    /**
     * The professional-operations calls below just pass the session token through and return a
     * Result, leaving state unchanged.
     */
    override suspend fun refreshProfessionalOperations(organizationId: String): Result<OperationsServerSnapshot> =
        sessionResult { session -> refreshProfessionalOperationsAction(session, organizationId, this) }

    override suspend fun createProfessionalEmergency(
        organizationId: String,
        request: OperationsEmergencyRequest,
    ): Result<OperationsIncident> =
        sessionResult { session -> createProfessionalEmergencyAction(session, request, organizationId, this) }

    override suspend fun professionalEmergencyAction(emergencyId: String, action: String): Result<OperationsActionResult> =
        sessionResult { session -> api.professionalEmergencyAction(session.token, emergencyId, action) }

    override suspend fun refreshProfessionalOperationsV2(organizationId: String): Result<OperationsV2Snapshot> =
        sessionResult { session -> api.professionalOperationsV2Snapshot(session.token, organizationId) }

    override suspend fun startProfessionalOperationsV2CheckIn(
        organizationId: String,
        propertyId: String,
        intervalSeconds: Int,
        graceSeconds: Int,
        clientRequestId: String,
    ): Result<OperationsV2CheckInPlan> = sessionResult { session ->
        api.startProfessionalOperationsV2CheckIn(
            session.token, organizationId, propertyId, intervalSeconds, graceSeconds, clientRequestId,
        )
    }

    override suspend fun checkInProfessionalOperationsV2Plan(planId: String, clientRequestId: String): Result<OperationsV2CheckInPlan> =
        sessionResult { session -> api.checkInProfessionalOperationsV2Plan(session.token, planId, clientRequestId) }

    override suspend fun stopProfessionalOperationsV2Plan(planId: String, clientRequestId: String): Result<OperationsV2CheckInPlan> =
        sessionResult { session -> api.stopProfessionalOperationsV2Plan(session.token, planId, clientRequestId) }

    override suspend fun setProfessionalOperationsV2Status(
        organizationId: String,
        propertyId: String?,
        status: OperationsV2UnitStatus,
        clientRequestId: String,
    ): Result<OperationsV2UnitStatusRecord> = sessionResult { session ->
        api.setProfessionalOperationsV2Status(session.token, organizationId, propertyId, status, clientRequestId)
    }

    override suspend fun assignProfessionalOperationsV2Incident(
        incidentId: String,
        userId: String,
        clientRequestId: String,
    ): Result<OperationsV2Assignment> = sessionResult { session ->
        api.assignProfessionalOperationsV2Incident(session.token, incidentId, userId, clientRequestId)
    }

    override suspend fun releaseProfessionalOperationsV2Assignment(assignmentId: String, clientRequestId: String): Result<OperationsV2Assignment> =
        sessionResult { session -> api.releaseProfessionalOperationsV2Assignment(session.token, assignmentId, clientRequestId) }

    override suspend fun professionalOperationsV2Timeline(incidentId: String): Result<List<OperationsV2TimelineEvent>> =
        sessionResult { session -> api.professionalOperationsV2Timeline(session.token, incidentId) }

    /**
     * The CJ-1 calls work the same way and also leave state unchanged.
     */
    override suspend fun cj1FeatureSnapshot(organizationId: String): Result<Cj1FeatureSnapshot> =
        sessionResult { session -> api.cj1FeatureSnapshot(session.token, organizationId) }

    override suspend fun reportCj1FeatureState(report: Cj1FeatureStateReport): Result<Cj1FeatureState> =
        sessionResult { session -> api.reportCj1FeatureState(session.token, report) }

    override suspend fun submitCj1PrivacySafeDiagnostics(diagnostics: Cj1PrivacySafeDiagnostics): Result<Cj1DiagnosticReceipt> =
        sessionResult { session -> api.submitCj1PrivacySafeDiagnostics(session.token, diagnostics) }

    override suspend fun acknowledgeCj1SignedConfiguration(
        envelopeId: String,
        outcome: Cj1ConfigurationReceiptOutcome,
        appliedConfigVersion: String?,
    ): Result<Cj1ConfigurationReceipt> = sessionResult { session ->
        api.acknowledgeCj1SignedConfiguration(session.token, envelopeId, outcome, appliedConfigVersion)
    }
}

/** Roles a member may grant: an owner grants any role but owner, an admin below admin, others none. */
internal fun invitableRoles(role: LinkdTalkgroupRole): Set<LinkdTalkgroupRole> = when (role) {
    // An owner may grant every role that accountApiDelegatedRoleAllowed accepts.
    LinkdTalkgroupRole.OWNER -> LinkdTalkgroupRole.entries.filter(::accountApiDelegatedRoleAllowed).toSet()
    // An admin may grant exactly moderator and member.
    LinkdTalkgroupRole.ADMIN -> setOf(LinkdTalkgroupRole.MODERATOR, LinkdTalkgroupRole.MEMBER)
    else -> emptySet()
}
