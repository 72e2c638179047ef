/*
 * Routes account, talkgroup, professional-operations and CJ-1 UI actions to AccountRepository and
 * keeps the client-side state for them in three flows: V1 operations, V2 operations and CJ-1
 * feature controls. Most public methods launch a repository call in viewModelScope and then write
 * the result into one of these flows. Before a write, stale results are filtered out: an
 * AtomicLong access generation is read when a request starts and compared when it finishes, so
 * sign-in, sign-out, clears and newer refreshes make older callbacks do nothing. Emergency creates
 * and V2 mutations keep their client request id while the same request is retried. A signed CJ-1
 * configuration is verified, then applied locally, then delivered as a durable receipt; only after
 * that is it removed from the snapshot.
 */
package com.selsatia.dmr.account

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.selsatia.dmr.business.talkgroupContexts
import com.selsatia.dmr.core.identity.SignedConfigurationReceiptStore
import com.selsatia.dmr.core.identity.SignedConfigurationReplayDisposition
import com.selsatia.dmr.core.identity.SignedConfigurationTrust
import com.selsatia.dmr.core.identity.SignedConfigurationVerifier
import com.selsatia.dmr.core.model.LinkdAdminActionType
import com.selsatia.dmr.feature.cellular.OperationsActionResult
import com.selsatia.dmr.feature.cellular.OperationsDestination
import com.selsatia.dmr.feature.cellular.OperationsEmergencyRequest
import com.selsatia.dmr.feature.cellular.OperationsIncident
import com.selsatia.dmr.feature.cellular.OperationsIncidentStatus
import com.selsatia.dmr.feature.cellular.OperationsIntent
import com.selsatia.dmr.feature.cellular.OperationsLifecycle
import com.selsatia.dmr.feature.cellular.OperationsPath
import com.selsatia.dmr.feature.cellular.OperationsPathHealth
import com.selsatia.dmr.feature.cellular.OperationsPathSnapshot
import com.selsatia.dmr.feature.cellular.OperationsPriority
import com.selsatia.dmr.feature.cellular.OperationsServerSnapshot
import com.selsatia.dmr.feature.cellular.OperationsUiState
import com.selsatia.dmr.feature.cellular.OperationsV2Snapshot
import com.selsatia.dmr.feature.cellular.OperationsV2UiState
import com.selsatia.dmr.feature.cellular.OperationsV2UnitStatus
import com.selsatia.dmr.feature.cellular.reduceOperations
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Hilt supplies the four collaborators. The repository is internal so that same-module code can
 * reach it, and it owns the account state this class reads through state and
 * cellularAuthorization.
 */
@HiltViewModel
class AccountViewModel @Inject constructor(
    internal val repository: AccountRepository,
    private val cellularEngine: AccountCellularPttEngineV1,
    private val signedConfigurationVerifier: SignedConfigurationVerifier,
    private val signedConfigurationReceiptStore: SignedConfigurationReceiptStore
) : ViewModel() {

    /**
     * Entry points that check this flag return early only when it is false. With the value true,
     * every guarded call goes ahead.
     */
    val featureEnabled = true

    /**
     * Exposes the repository's flow directly, so every state.value read below sees the
     * repository's latest value and not a copy held here.
     */
    val state: StateFlow<AccountClientState> = repository.state

    val cellularAuthorization: StateFlow<AccountCellularAuthorization?> =
        repository.cellularAuthorization

    /**
     * Starts as OperationsUiState.Unavailable. It is written from callers and from coroutine
     * callbacks, and each writer builds on the value it reads at that moment.
     */
    private val mutableOperationsState = MutableStateFlow(OperationsUiState.Unavailable)
    val operationsState: StateFlow<OperationsUiState> = mutableOperationsState.asStateFlow()
    /**
     * Internal so that same-module code can read and write the V2 state directly. Writers inside
     * this class check professionalV2AccessGeneration before applying asynchronous results.
     */
    internal val mutableOperationsV2State = MutableStateFlow(OperationsV2UiState.Unavailable)
    val operationsV2State: StateFlow<OperationsV2UiState> = mutableOperationsV2State.asStateFlow()
    /**
     * The busyOperation field of this state acts as a one-at-a-time lock: the apply, reject,
     * retry, report and diagnostics actions return early while it is non-null.
     */
    private val mutableCj1FeatureControlState = MutableStateFlow(Cj1FeatureControlState())
    val cj1FeatureControlState: StateFlow<Cj1FeatureControlState> = mutableCj1FeatureControlState.asStateFlow()
    /**
     * When a V2 snapshot is applied, the pending mutation is compared with this value. If they are
     * equal, the pending mutation is dropped, and this value is then reset to null as well.
     */
    internal var confirmedProfessionalV2Mutation: ProfessionalV2MutationState? = null
    /**
     * Holds the last emergency create request. A retry with the same organization, talkgroup,
     * lease and priority then sends the same client request id. It is cleared once a snapshot or a
     * create result confirms the incident.
     */
    private var pendingProfessionalCreate: ProfessionalCreateRequestState? = null
    /**
     * Kept until a snapshot reconciles it, so that resubmitting an equal ProfessionalV2Mutation
     * reuses its clientRequestId and does not create a new one.
     */
    internal var pendingProfessionalV2Mutation: ProfessionalV2MutationState? = null

    val cellularMediaStatus: StateFlow<AccountCellularMediaStatus> = cellularEngine.mediaStatus
    /**
     * Epoch for V2 access. Every increment makes V2 refresh and timeline callbacks that captured
     * an older value drop their result. Example: a refresh reads 5, sign-out raises it to 6, and
     * the late snapshot is ignored.
     */
    private val professionalV2AccessGeneration = AtomicLong(1)
    /**
     * Epoch for CJ-1 work. cj1FeatureScopeIsCurrent requires it to equal the value captured when
     * an operation began.
     */
    private val cj1FeatureAccessGeneration = AtomicLong(1)
    /**
     * Raised by every action that can change the selected talkgroup. A cellular-connect selection
     * snapshot carries the value it saw, and it is refused once this value has moved on.
     */
    private val talkgroupSelectionIntentGeneration = AtomicLong(1)
    /**
     * With no replay, an invite emitted while nothing is collecting is not kept. The single extra
     * buffer slot lets emit return without waiting for a slow collector.
     */
    private val mutableCreatedInvites = MutableSharedFlow<LinkdTalkgroupInvite>(extraBufferCapacity = 1)
    val createdInvites: SharedFlow<LinkdTalkgroupInvite> = mutableCreatedInvites.asSharedFlow()

    /**
     * Starts restoring the repository's saved session as soon as the view model is created. The
     * state flows reflect it once the repository updates them.
     */
    init {
        viewModelScope.launch { repository.restore() }
    }

    /**
     * Before the repository call, pending professional requests and the CJ-1 scope are dropped and
     * both generations advance. Results still in flight for the previous account therefore cannot
     * land in the new one.
     */
    fun signUp(inviteToken: String, email: String, linkdId: String, displayName: String, password: String) {
        if (!featureEnabled) return
        abandonProfessionalCreateRequest()
        abandonCj1FeatureScope()
        // Invalidates any cellular-connect selection snapshot taken before the account changes.
        talkgroupSelectionIntentGeneration.incrementAndGet()
        viewModelScope.launch {
            repository.signUp(inviteToken, email, linkdId, displayName, password)
        }
    }

    fun signIn(email: String, password: String) {
        if (!featureEnabled) return
        abandonProfessionalCreateRequest()
        abandonCj1FeatureScope()
        talkgroupSelectionIntentGeneration.incrementAndGet()
        viewModelScope.launch { repository.signIn(email, password) }
    }

    /**
     * Has no featureEnabled guard. Pending work is abandoned in the same order as sign-in, before
     * the repository signs out.
     */
    fun signOut() {
        abandonProfessionalCreateRequest()
        abandonCj1FeatureScope()
        talkgroupSelectionIntentGeneration.incrementAndGet()
        viewModelScope.launch { repository.signOut() }
    }
    /**
     * Leaves the operations and CJ-1 flows untouched. Only the repository state is refreshed.
     */
    fun refresh() {
        viewModelScope.launch {
            repository.refresh()
        }
    }
    fun refreshBusiness() {
        if (!featureEnabled) return
        viewModelScope.launch { repository.refreshBusiness() }
    }

    /**
     * Keeps the current operations state only for a READY cellular path with a current lease. Any
     * other path resets to Unavailable but keeps the path, so its health stays visible. Example: a
     * WIFI path, or a CELLULAR path without a lease, gives Unavailable with that path.
     */
    fun setProfessionalOperationsPath(
        path: OperationsPathSnapshot,
        authorizedTalkgroupId: String,
        hasCurrentAuthorizationLease: Boolean
    ) {
        // Read before the check so that the ready branch can copy destinations, incidents and
        // selection forward unchanged.
        val current = mutableOperationsState.value
        if (
            path.path == OperationsPath.CELLULAR &&
            path.health == OperationsPathHealth.READY &&
            hasCurrentAuthorizationLease
        ) {
            mutableOperationsState.value = current.copy(
                path = path,
                authorizedTalkgroupId = authorizedTalkgroupId,
                hasCurrentAuthorizationLease = true
            )
            return
        }
        // Everything except the path, including authorizedTalkgroupId and the lease flag, goes
        // back to the Unavailable defaults.
        mutableOperationsState.value = OperationsUiState.Unavailable.copy(path = path)
    }

    /**
     * V1 has no access generation. Callbacks that finish after this clear are filtered instead by
     * the organization check in applyProfessionalOperationsSnapshot.
     */
    fun clearProfessionalOperations(error: String? = null) {
        mutableOperationsState.value = unavailableProfessionalOperationsState(error)
    }

    /**
     * The generation is raised before the state is written. Any V2 refresh or timeline callback
     * already running then compares unequal and cannot repopulate the cleared state.
     */
    fun clearProfessionalOperationsV2(error: String? = null) {
        professionalV2AccessGeneration.incrementAndGet()
        mutableOperationsV2State.value = OperationsV2UiState.Unavailable.copy(error = error)
    }

    /**
     * Forgets both create and V2 request ids, so the next account starts with fresh ids. It also
     * raises the V2 generation so that in-flight V2 results are discarded.
     */
    private fun abandonProfessionalCreateRequest() {
        pendingProfessionalCreate = null
        pendingProfessionalV2Mutation = null
        confirmedProfessionalV2Mutation = null
        professionalV2AccessGeneration.incrementAndGet()
    }

    /**
     * The generation is raised first, so a completion racing this reset fails
     * cj1FeatureScopeIsCurrent rather than writing into the new default state.
     */
    private fun abandonCj1FeatureScope() {
        cj1FeatureAccessGeneration.incrementAndGet()
        mutableCj1FeatureControlState.value = Cj1FeatureControlState()
    }

    private companion object {
        @Deprecated("No longer used.")
        const val DEFAULT_CALL_ALERT_POLL_MILLIS = 3_000L

        @Deprecated("No longer used.")
        const val DEFAULT_LIVE_STATE_POLL_MILLIS = 1_000L

        @Deprecated("No longer used.")
        const val DEFAULT_ROSTER_POLL_MILLIS = 5_000L
    }

    // Fetches one organization's operations snapshot, clearing the operations state on failure.
    fun refreshProfessionalOperations(organizationId: String) {
        // Unlike V2 there is no generation capture here. A late success is checked against the
        // current cellular authorization's organization inside
        // applyProfessionalOperationsSnapshot.
        if (!featureEnabled) return
        viewModelScope.launch {
            // Success can still end in a clear: applyProfessionalOperationsSnapshot clears the
            // state when the snapshot's organization differs from the one the authorization maps
            // to.
            repository.refreshProfessionalOperations(organizationId)
                .onSuccess { applyProfessionalOperationsSnapshot(it) }
                .onFailure { clearProfessionalOperations(it.safeAccountError()) }
        }
    }

    // Fetches one organization's V2 snapshot; results are dropped if the access generation changed meanwhile.
    fun refreshProfessionalOperationsV2(organizationId: String) {
        if (!featureEnabled) return
        // Captured before launching. Both callbacks apply only if nothing has raised the
        // generation since, such as a clear, an abandon, or another snapshot being applied.
        val generation = professionalV2AccessGeneration.get()
        viewModelScope.launch {
            repository.refreshProfessionalOperationsV2(organizationId)
                .onSuccess { snapshot ->
                    if (professionalV2AccessGeneration.get() == generation) {
                        // applyProfessionalOperationsV2Snapshot raises the generation itself, so a
                        // second refresh that started earlier and finishes later is dropped.
                        applyProfessionalOperationsV2Snapshot(snapshot)
                    }
                }
                .onFailure { error ->
                    if (professionalV2AccessGeneration.get() == generation) {
                        clearProfessionalOperationsV2(error.safeAccountError())
                    }
                }
        }
    }

    // UNKNOWN is server-derived and is rejected before any request is made.
    fun setProfessionalOperationsV2Status(propertyId: String, status: OperationsV2UnitStatus) {
        // require throws IllegalArgumentException synchronously to the caller, so no pending
        // mutation is stored and the state is not marked busy.
        require(status != OperationsV2UnitStatus.UNKNOWN) { "UNKNOWN is server-derived and cannot be reported." }
        // Without a loaded snapshot there is no organization to report against, so the call does
        // nothing and shows no error.
        val organizationId = mutableOperationsV2State.value.snapshot?.organizationId ?: return
        // The mutation value identifies the request. If an equal Status mutation is still pending,
        // its clientRequestId is sent again.
        submitProfessionalV2Mutation(
            ProfessionalV2Mutation.Status(organizationId, propertyId, status),
        ) { requestState ->
            repository.setProfessionalOperationsV2Status(
                organizationId,
                propertyId,
                status,
                requestState.clientRequestId,
            )
        }
    }

    // Starts a check-in plan for the property with fixed timing values of 3600 and 900.
    fun startProfessionalOperationsV2CheckIn(propertyId: String) {
        // Returns silently when no V2 snapshot is loaded.
        val organizationId = mutableOperationsV2State.value.snapshot?.organizationId ?: return
        // The mutation records the same 3_600 and 900 values passed to the repository, so a retry
        // of this check-in compares equal and keeps its request id.
        submitProfessionalV2Mutation(
            ProfessionalV2Mutation.StartPlan(organizationId, propertyId, 3_600, 900),
        ) { requestState ->
            repository.startProfessionalOperationsV2CheckIn(
                organizationId,
                propertyId,
                3_600,
                900,
                requestState.clientRequestId,
            )
        }
    }

    fun manualProfessionalOperationsV2CheckIn(planId: String) {
        // Needs no snapshot: only the plan id and the literal action identify the mutation, so a
        // repeated check-in on the same plan reuses its request id.
        submitProfessionalV2Mutation(
            ProfessionalV2Mutation.PlanAction(planId, "check-in"),
        ) { requestState ->
            repository.checkInProfessionalOperationsV2Plan(planId, requestState.clientRequestId)
        }
    }

    fun loadProfessionalOperationsV2Timeline(incidentId: String) {
        // Captured so that the pre-flight check compares against the V2 state as it is at the
        // moment of the request.
        val requestState = mutableOperationsV2State.value
        val snapshot = requestState.snapshot ?: return
        // The requested scope records generation, organization, user, current device and incident.
        // Without exactly one current device, the method returns before any request is made.
        val requestedAccess = ProfessionalV2TimelineAccessScope(
            professionalV2AccessGeneration.get(),
            snapshot.organizationId,
            snapshot.currentUserId,
            state.value.devices.singleOrNull { it.current }?.id ?: return,
            incidentId,
        )
        // Before launching, the V2 snapshot must belong to the organization of the selected
        // business talkgroup and to the signed-in user. Example: if the selection moved to another
        // organization's talkgroup, the lookup returns a different id and no request is sent.
        if (!professionalV2TimelineAccessIsCurrent(
                requestedAccess,
                professionalV2AccessGeneration.get(),
                currentProfessionalOperationsV2OrganizationId(),
                state.value.user?.id,
                state.value.devices.singleOrNull { it.current }?.id,
                requestState,
            )
        ) {
            return
        }
        viewModelScope.launch {
            // The same scope check runs again after the response, against fresh values. A
            // sign-out, device change or newer snapshot during the call discards the result.
            repository.professionalOperationsV2Timeline(incidentId)
                .onSuccess { timeline ->
                    val current = mutableOperationsV2State.value
                    // Apply the result only while the requested access scope is still current.
                    if (
                        professionalV2TimelineAccessIsCurrent(
                            requestedAccess,
                            professionalV2AccessGeneration.get(),
                            currentProfessionalOperationsV2OrganizationId(),
                            state.value.user?.id,
                            state.value.devices.singleOrNull { it.current }?.id,
                            current,
                        )
                    ) {
                        // Adds or replaces this incident's entry in the timelines map. Timelines
                        // already loaded for other incidents are kept, and any earlier error is
                        // cleared.
                        mutableOperationsV2State.value = current.copy(
                            timelines = current.timelines + (incidentId to timeline),
                            error = null,
                        )
                    }
                }.onFailure { error ->
                    val current = mutableOperationsV2State.value
                    if (
                        professionalV2TimelineAccessIsCurrent(
                            requestedAccess,
                            professionalV2AccessGeneration.get(),
                            currentProfessionalOperationsV2OrganizationId(),
                            state.value.user?.id,
                            state.value.devices.singleOrNull { it.current }?.id,
                            current,
                        )
                    ) {
                        // A failure only sets the error. Timelines already loaded stay in place.
                        mutableOperationsV2State.value = current.copy(error = error.safeAccountError())
                    }
                }
        }
    }
    /**
     * Stopping is keyed by plan id and the literal "stop", so it never reuses the request id of a
     * check-in on the same plan.
     */
    fun stopProfessionalOperationsV2CheckIn(planId: String) {
        submitProfessionalV2Mutation(ProfessionalV2Mutation.PlanAction(planId, "stop")) { request ->
            repository.stopProfessionalOperationsV2Plan(planId, request.clientRequestId)
        }
    }

    /**
     * Submits only when the snapshot grants assignment and lists this exact incident–user pair as
     * a candidate. Otherwise the call returns with no error shown.
     */
    fun assignProfessionalOperationsV2Incident(incidentId: String, userId: String) {
        val snapshot = mutableOperationsV2State.value.snapshot
        if (
            snapshot == null ||
            !snapshot.permissions.canAssign ||
            snapshot.assignmentCandidates.none { it.incidentId == incidentId && it.userId == userId }
        ) {
            return
        }
        submitProfessionalV2Mutation(
            ProfessionalV2Mutation.Assign(incidentId, userId),
        ) { request -> repository.assignProfessionalOperationsV2Incident(incidentId, userId, request.clientRequestId) }
    }

    /**
     * Searches the assignments of every incident for the given id. Only one whose state name is
     * "ASSIGNED" can be released.
     */
    fun releaseProfessionalOperationsV2Assignment(assignmentId: String) {
        val snapshot = mutableOperationsV2State.value.snapshot
        val assignment = snapshot
            ?.incidents
            ?.asSequence()
            ?.flatMap { it.assignments.asSequence() }
            ?.firstOrNull {
                // The state is compared by its enum constant name, so a renamed constant would
                // stop matching here.
                it.id == assignmentId && it.state.name == "ASSIGNED"
            }
        // A missing snapshot, missing permission or no matching assignment ends the call silently.
        if (snapshot == null || !snapshot.permissions.canAssign || assignment == null) return
        submitProfessionalV2Mutation(
            ProfessionalV2Mutation.ReleaseAssignment(assignmentId),
        ) { request ->
            repository.releaseProfessionalOperationsV2Assignment(assignmentId, request.clientRequestId)
        }
    }

    /**
     * Shared submission path for every V2 mutation: pick or reuse a request id, store it as
     * pending, mark the state busy, then launch the operation with that request state.
     */
    private fun submitProfessionalV2Mutation(
        mutation: ProfessionalV2Mutation,
        operation: suspend (ProfessionalV2MutationState) -> Result<*>,
    ) {
        // The pending mutation is passed along for a retry; a new request id is a random UUID.
        val prepared = runCatching {
            // The pending mutation is stored before the launch. If the call fails and the user
            // repeats the same action, professionalV2MutationForRetry returns this stored state
            // with the same id.
            professionalV2MutationForRetry(pendingProfessionalV2Mutation, mutation) { UUID.randomUUID().toString() }
                .also { pendingProfessionalV2Mutation = it }
        }
        // The onFailure branch returns from submitProfessionalV2Mutation itself. The error is
        // shown and nothing is launched or marked busy.
        val requestState = prepared.fold(
            onSuccess = { it },
            onFailure = { error ->
                mutableOperationsV2State.value = mutableOperationsV2State.value.copy(error = error.safeAccountError())
                return
            },
        )
        // Marks the state busy and clears any earlier error before the operation starts.
        mutableOperationsV2State.value = mutableOperationsV2State.value.copy(error = null, busy = true)
        viewModelScope.launch { applyProfessionalV2Mutation(operation, requestState) }
    }

    /**
     * Re-derives the organization from the current business selection. If none maps, V2 is cleared
     * with an explanatory error rather than left showing the old organization.
     */
    internal fun refreshProfessionalOperationsV2FromCurrentBusinessScope() {
        val organizationId = currentProfessionalOperationsV2OrganizationId()
        if (organizationId == null) {
            clearProfessionalOperationsV2("Professional Operations V2 access is no longer current.")
        } else {
            refreshProfessionalOperationsV2(organizationId)
        }
    }

    /**
     * Null when no talkgroup is selected or the selected id has no business context. Otherwise
     * this is the context's organization id.
     */
    private fun currentProfessionalOperationsV2OrganizationId(): String? =
        state.value.selectedTalkgroupId
            ?.let { talkgroupId ->
                state.value.business.talkgroupContexts()[talkgroupId]?.organizationId
            }

    /**
     * Raises the generation first, so every V2 callback captured earlier, including timeline
     * loads, is dropped once this snapshot replaces the state.
     */
    private fun applyProfessionalOperationsV2Snapshot(
        snapshot: OperationsV2Snapshot,
    ) {
        professionalV2AccessGeneration.incrementAndGet()
        val expectedOrganizationId = currentProfessionalOperationsV2OrganizationId()
        val currentUserId = state.value.user?.id
        // The snapshot is applied only if its organization matches the selected business talkgroup
        // and its user matches the signed-in user. Any mismatch clears V2 instead.
        if (
            expectedOrganizationId != snapshot.organizationId ||
            currentUserId == null ||
            snapshot.currentUserId != currentUserId
        ) {
            clearProfessionalOperationsV2()
            return
        }
        // If the snapshot is applied while a mutation is still pending and unconfirmed, the
        // pending one is kept for retry. Example: pending A with confirmed A drops A, and
        // confirmed is then reset to null as well.
        pendingProfessionalV2Mutation = reconcileProfessionalV2PendingMutation(
            pending = pendingProfessionalV2Mutation,
            confirmed = confirmedProfessionalV2Mutation,
        )
        if (pendingProfessionalV2Mutation == null) {
            confirmedProfessionalV2Mutation = null
        }
        // Builds a new state, not a copy, so earlier timelines, error and busy flags are discarded
        // whenever a valid snapshot arrives.
        mutableOperationsV2State.value = OperationsV2UiState(
            snapshot = snapshot,
            currentUserId = currentUserId,
        )
    }

    /**
     * The reducer runs first. The emergency is raised only when ReleaseHold arrives while the
     * state before the reduction was HOLDING.
     */
    fun dispatchProfessionalOperations(intent: OperationsIntent) {
        val before = mutableOperationsState.value
        mutableOperationsState.value = reduceOperations(before, intent)
        if (intent == OperationsIntent.ReleaseHold && before.lifecycle == OperationsLifecycle.HOLDING) {
            raiseProfessionalEmergency()
        }
    }

    fun acknowledgeProfessionalEmergency(id: String) {
        transitionProfessionalEmergency(id, "acknowledge")
    }

    fun activateProfessionalEmergency(id: String) {
        transitionProfessionalEmergency(id, "activate")
    }

    fun resolveProfessionalEmergency(id: String) {
        transitionProfessionalEmergency(id, "resolve")
    }

    fun cancelProfessionalEmergency(id: String) {
        transitionProfessionalEmergency(id, "cancel")
    }

    fun preemptProfessionalEmergency(id: String) {
        transitionProfessionalEmergency(id, "preempt-floor")
    }

    /**
     * The action is a literal path segment. A 409 triggers a snapshot re-read, while other
     * failures mark the lifecycle FAILED with the sanitized error.
     */
    private fun transitionProfessionalEmergency(
        id: String,
        action: String,
    ) {
        viewModelScope.launch {
            repository.professionalEmergencyAction(id, action)
                .onSuccess(::applyProfessionalAction)
                .onFailure { error ->
                    if (error.requiresProfessionalOperationsSnapshotRefresh()) {
                        refreshProfessionalOperationsFromCurrentLease()
                    } else {
                        mutableOperationsState.value = mutableOperationsState.value.copy(
                            lifecycle = OperationsLifecycle.FAILED,
                            error = error.safeAccountError(),
                        )
                    }
                }
        }
    }

    /**
     * Before anything is sent, checks that the cellular authorization, the selected destination
     * and the live media session all refer to the same context and talkgroup.
     */
    private fun raiseProfessionalEmergency() {
        val operations = mutableOperationsState.value
        val authorization = repository.cellularAuthorization.value
        val media = cellularEngine.mediaStatus.value
        val destination = operations.selectedDestination
        val organizationId = authorization?.talkgroupId
            ?.let { artifactTalkgroupId ->
                state.value.business.talkgroupContexts()[artifactTalkgroupId]?.organizationId
            }
        val leaseId = media.authorizationLeaseId
        // Every condition must hold. Example: a lease whose authorizationExpiresAt has already
        // passed, or a null expiry, makes the check false and fails the raise locally.
        val authorizationCurrent = authorization != null &&
            destination?.talkgroupId == authorization.talkgroupId &&
            organizationId != null &&
            media.connection == AccountCellularMediaConnection.READY &&
            media.accountContextId == authorization.contextId &&
            media.talkgroupId == authorization.talkgroupId &&
            leaseId != null &&
            media.authorizationExpiresAt?.isAfter(Instant.now()) == true
        if (!authorizationCurrent) {
            mutableOperationsState.value = operations.copy(
                lifecycle = OperationsLifecycle.FAILED,
                error = "Cellular authorization is no longer current. Reconnect and try again.",
            )
            return
        }
        // Stored as pending before the launch, so a retry with an unchanged organization,
        // talkgroup, lease and priority sends the same clientRequestId. The non-null assertion
        // relies on the talkgroup match checked above.
        val request = runCatching {
            professionalCreateRequestForRetry(
                pending = pendingProfessionalCreate,
                organizationId = organizationId,
                talkgroupId = destination?.talkgroupId!!,
                authorizationLeaseId = leaseId,
                priority = operations.priority,
                newRequestId = { UUID.randomUUID().toString() },
            ).also { pendingProfessionalCreate = it }.request
        }.getOrElse { error ->
            mutableOperationsState.value = operations.copy(
                lifecycle = OperationsLifecycle.FAILED,
                error = error.safeAccountError(),
            )
            return
        }
        // On success, applyProfessionalCreate binds the incident to a snapshot destination. A 409
        // re-reads the snapshot, and any other failure marks the lifecycle FAILED.
        viewModelScope.launch {
            repository.createProfessionalEmergency(organizationId, request)
                .onSuccess(::applyProfessionalCreate)
                .onFailure { error ->
                    if (error.requiresProfessionalOperationsSnapshotRefresh()) {
                        refreshProfessionalOperationsFromCurrentLease()
                    } else {
                        mutableOperationsState.value = mutableOperationsState.value.copy(
                            lifecycle = OperationsLifecycle.FAILED,
                            error = error.safeAccountError(),
                        )
                    }
                }
        }
    }

    /**
     * The organization comes from the cellular authorization's talkgroup, not from the business
     * selection. If that talkgroup has no business context, V1 is cleared.
     */
    private fun refreshProfessionalOperationsFromCurrentLease() {
        val organizationId = repository.cellularAuthorization.value?.talkgroupId
            ?.let { artifactTalkgroupId ->
                state.value.business.talkgroupContexts()[artifactTalkgroupId]?.organizationId
            }
        if (organizationId == null) {
            clearProfessionalOperations("Professional Operations access is no longer current.")
        } else {
            refreshProfessionalOperations(organizationId)
        }
    }

    /**
     * Applies a V1 snapshot only while a cellular authorization exists and maps to the snapshot's
     * organization. Otherwise the snapshot is ignored or the state is cleared.
     */
    private fun applyProfessionalOperationsSnapshot(
        snapshot: OperationsServerSnapshot,
    ) {
        val authorization = repository.cellularAuthorization.value ?: return
        val expectedOrganizationId = state.value.business.talkgroupContexts()[
            authorization.talkgroupId,
        ]?.organizationId
        if (snapshot.organizationId != expectedOrganizationId) {
            clearProfessionalOperations()
            return
        }
        val previous = mutableOperationsState.value
        val destinations = snapshot.destinations
        // The previous selection is kept if it is still listed. Otherwise the destination on the
        // authorized talkgroup is chosen, then the first destination, then null. Example: previous
        // "d2" is gone and "d3" matches the talkgroup, so "d3" is selected.
        val selectedId = previous.selectedDestinationId?.takeIf { selected ->
            destinations.any { it.id == selected }
        } ?: destinations.firstOrNull { destination ->
            destination.talkgroupId == authorization.talkgroupId
        }?.id ?: destinations.firstOrNull()?.id
        // raisedByCurrentUser is recomputed from the authorization's user id, so any value the
        // server sent for that field is replaced.
        val incidents = snapshot.incidents.map { incident ->
            incident.copy(raisedByCurrentUser = incident.raisedByUserId == authorization.userId)
        }
        // The first incident in the snapshot's order whose status is RAISED, ACKNOWLEDGED or
        // ACTIVE becomes the active one. Its lifecycle drives the screen, and IDLE is used when
        // none matches.
        val active = incidents.firstOrNull { incident ->
            incident.status in setOf(
                OperationsIncidentStatus.RAISED,
                OperationsIncidentStatus.ACKNOWLEDGED,
                OperationsIncidentStatus.ACTIVE,
            )
        }
        // The pending create is cleared only when it recorded an incident id and that id appears
        // in this snapshot.
        if (
            pendingProfessionalCreate?.let { pending ->
                professionalSnapshotConfirmsPendingIncident(pending, incidents)
            } == true
        ) {
            pendingProfessionalCreate = null
        }
        // Copies the previous state, so fields the snapshot does not carry, such as priority and
        // notice, survive. error is cleared.
        mutableOperationsState.value = previous.copy(
            destinations = destinations,
            selectedDestinationId = selectedId,
            lifecycle = active?.lifecycle ?: OperationsLifecycle.IDLE,
            activeIncident = active,
            incidents = incidents,
            permissions = snapshot.permissions,
            error = null,
        )
    }

    /**
     * A created incident is shown only if the known destinations include its talkgroup. Otherwise
     * its id is remembered and a snapshot refresh completes the job.
     */
    private fun applyProfessionalCreate(incident: OperationsIncident) {
        val boundIncident = bindProfessionalIncidentToSnapshot(
            incident = incident,
            destinations = mutableOperationsState.value.destinations,
        )
        if (boundIncident == null) {
            // Recording the id lets professionalSnapshotConfirmsPendingIncident clear this pending
            // create once a refreshed snapshot lists the incident.
            pendingProfessionalCreate = pendingProfessionalCreate?.copy(
                pendingIncidentId = incident.id,
            )
            refreshProfessionalOperationsFromCurrentLease()
            return
        }
        pendingProfessionalCreate = null
        applyProfessionalIncident(boundIncident)
    }

    /**
     * Passes the incident to the reducer as a ServerReceipt, then forces the lifecycle to the
     * incident's own lifecycle and clears error, whatever the reducer produced for those two
     * fields.
     */
    private fun applyProfessionalIncident(incident: OperationsIncident) {
        val raisedByCurrentUser = incident.raisedByUserId ==
            repository.cellularAuthorization.value?.userId
        val boundIncident = incident.copy(raisedByCurrentUser = raisedByCurrentUser)
        mutableOperationsState.value = reduceOperations(
            state = mutableOperationsState.value,
            intent = OperationsIntent.ServerReceipt(boundIncident),
        ).copy(lifecycle = boundIncident.lifecycle, error = null)
    }

    /**
     * Action results follow the same binding rule as creates. An incident on an unknown talkgroup
     * triggers a snapshot refresh instead of being applied.
     */
    private fun applyProfessionalAction(result: OperationsActionResult) {
        val incident: OperationsIncident? = bindProfessionalIncidentToSnapshot(
            result.incident,
            mutableOperationsState.value.destinations,
        )
        if (incident == null) {
            refreshProfessionalOperationsFromCurrentLease()
            return
        }
        applyProfessionalIncident(incident)
        // The notice is set only after the incident has been applied, so it is not wiped by that
        // update. Unknown codes are shown verbatim.
        val mediaStop = result.mediaStop
        if (mediaStop != null) {
            mutableOperationsState.value = mutableOperationsState.value.copy(
                notice = professionalMediaStopNotice(mediaStop),
            )
        }
    }

    fun acceptBusinessInvitation(token: String) {
        if (!featureEnabled) return
        // Accepting a business invitation can change the selected talkgroup, so any
        // cellular-connect selection snapshot taken before it is invalidated.
        talkgroupSelectionIntentGeneration.incrementAndGet()
        viewModelScope.launch { repository.acceptBusinessInvitation(token) }
    }

    fun selectBusinessProperty(organizationId: String, propertyId: String) {
        if (!featureEnabled) return
        viewModelScope.launch { repository.selectBusinessProperty(organizationId, propertyId) }
    }

    /**
     * The callback receives true only if, after the repository call, the selection is ready for
     * navigation according to businessTalkgroupSelectionReadyForNavigation.
     */
    fun selectBusinessTalkgroup(talkgroupId: String, onSelectionComplete: (Boolean) -> Unit = {}) {
        if (!featureEnabled) {
            // The callback is still invoked, with false, so callers waiting on it are not left
            // hanging.
            onSelectionComplete(false)
            return
        }
        talkgroupSelectionIntentGeneration.incrementAndGet()
        // UNDISPATCHED starts the repository call immediately on the caller's thread, up to its
        // first suspension, rather than after a dispatch.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            repository.selectBusinessTalkgroup(talkgroupId)
            onSelectionComplete(
                businessTalkgroupSelectionReadyForNavigation(
                    state.value,
                    repository.cellularAuthorization.value,
                    talkgroupId,
                )
            )
        }
    }

    fun removeDevice(deviceId: String) {
        viewModelScope.launch { repository.removeDevice(deviceId) }
    }

    /**
     * Creating a talkgroup can change the selection, so the selection generation advances before
     * the call.
     */
    fun createTalkgroup(name: String, description: String?) {
        talkgroupSelectionIntentGeneration.incrementAndGet()
        viewModelScope.launch { repository.createTalkgroup(name, description) }
    }

    fun acceptInvite(token: String) {
        talkgroupSelectionIntentGeneration.incrementAndGet()
        viewModelScope.launch { repository.acceptInvite(token) }
    }

    fun selectTalkgroup(talkgroupId: String) {
        talkgroupSelectionIntentGeneration.incrementAndGet()
        viewModelScope.launch { repository.selectTalkgroup(talkgroupId) }
    }

    /**
     * Null when the selected id has no canonical form. Otherwise it pairs the canonical id with
     * the selection generation current at this moment.
     */
    internal fun cellularConnectSelectionSnapshot():
        AccountCellularSelectionSnapshot? =
        canonicalAccountTalkgroupId(state.value.selectedTalkgroupId)?.let { canonicalId ->
            AccountCellularSelectionSnapshot(
                canonicalTalkgroupId = canonicalId,
                selectionIntentGeneration = talkgroupSelectionIntentGeneration.get(),
            )
        }

    /**
     * Both must still match: no selection-changing action since the snapshot was taken, and the
     * same canonical selected talkgroup.
     */
    internal fun acceptsCellularConnectSelection(
        snapshot: AccountCellularSelectionSnapshot,
    ): Boolean =
        talkgroupSelectionIntentGeneration.get() == snapshot.selectionIntentGeneration &&
            canonicalAccountTalkgroupId(state.value.selectedTalkgroupId) ==
            snapshot.canonicalTalkgroupId

    /**
     * The selection is checked before the server call and again after it. An action during the
     * call fails the result instead of connecting to a group the user has left.
     */
    internal suspend fun revalidateSelectedTalkgroupForCellularConnect(
        snapshot: AccountCellularSelectionSnapshot,
    ): Result<AccountCellularConnectAuthorizationReceipt> {
        if (!acceptsCellularConnectSelection(snapshot)) {
            return Result.failure(
                IllegalStateException(
                    "The selected private group changed. Tap Connect again."
                )
            )
        }
        // mapCatching turns each IllegalStateException thrown below into a failed Result instead
        // of propagating it.
        return repository.revalidateSelectedTalkgroupForCellularConnect(
            snapshot.canonicalTalkgroupId
        ).mapCatching { receipt ->
            if (!acceptsCellularConnectSelection(snapshot)) {
                throw IllegalStateException(
                    "The selected private group changed. Tap Connect again."
                )
            }
            // Guards against the server returning a receipt for a different talkgroup than the one
            // requested, even when the local selection is unchanged.
            if (receipt.canonicalTalkgroupId != snapshot.canonicalTalkgroupId) {
                throw IllegalStateException(
                    "The server authorized a different private group."
                )
            }
            receipt
        }
    }

    /**
     * By default an invite expires in 24 hours and allows one use.
     */
    fun createInvite(
        talkgroupId: String,
        email: String,
        role: LinkdTalkgroupRole,
        expiresInHours: Int = 24,
        maxUses: Int = 1,
    ) {
        viewModelScope.launch {
            // A null result from the repository ends the coroutine with nothing emitted.
            val invite = repository.createInvite(
                talkgroupId = talkgroupId,
                email = email,
                role = role,
                expiresInHours = expiresInHours,
                maxUses = maxUses,
            ) ?: return@launch
            mutableCreatedInvites.emit(invite)
        }
    }

    fun revokeInvite(invite: LinkdTalkgroupInvite) {
        viewModelScope.launch { repository.revokeInvite(invite) }
    }

    fun leaveTalkgroup(talkgroupId: String) {
        talkgroupSelectionIntentGeneration.incrementAndGet()
        viewModelScope.launch { repository.leaveTalkgroup(talkgroupId) }
    }

    fun removeMember(talkgroupId: String, userId: String) {
        viewModelScope.launch { repository.removeMember(talkgroupId, userId) }
    }

    fun changeMemberRole(talkgroupId: String, userId: String, role: LinkdTalkgroupRole) {
        viewModelScope.launch { repository.changeMemberRole(talkgroupId, userId, role) }
    }

    /**
     * Suspends the caller: coroutineScope returns only after every poller launched inside it
     * finishes, or when the caller's scope is cancelled.
     */
    suspend fun maintainRadioDirectory(
        talkgroupId: String?,
        pollLiveState: Boolean = false,
        pollCallAlerts: Boolean = true,
    ) {
        // The talkgroup id must canonicalize. The signed-in and selection checks below compare
        // against the raw id the caller passed.
        if (!featureEnabled || canonicalAccountTalkgroupId(talkgroupId) == null) return
        coroutineScope {
            val current = state.value
            // Polling starts only while signed in and only for the talkgroup that is currently
            // selected. Example: if the selection changed before this runs, nothing is launched
            // and the scope ends at once.
            if (
                current.authentication != AccountAuthenticationState.SIGNED_IN ||
                current.selectedTalkgroupId != talkgroupId
            ) return@coroutineScope
            // Each poller is gated by its radio capability. Live state also needs the caller's
            // flag, and call alerts need both the flag and enabled alerts.
            if (current.radioCapabilities.roster) {
                launch { pollRadioRoster(talkgroupId) }
            }
            if (pollLiveState && current.radioCapabilities.presence) {
                launch { pollRadioLiveState(talkgroupId) }
            }
            if (pollCallAlerts && current.radioCapabilities.callAlerts.enabled) {
                launch { pollCallAlerts(talkgroupId) }
            }
        }
    }

    fun sendCallAlert(targetUserId: String) {
        viewModelScope.launch { repository.sendCallAlert(targetUserId) }
    }

    fun acceptCallAlert(alertId: String) {
        viewModelScope.launch { repository.respondToCallAlert(alertId, AccountCallAlertDecision.ACCEPT) }
    }

    fun declineCallAlert(alertId: String) {
        viewModelScope.launch { repository.respondToCallAlert(alertId, AccountCallAlertDecision.DECLINE) }
    }

    fun cancelCallAlert(alertId: String) {
        viewModelScope.launch { repository.cancelCallAlert(alertId) }
    }

    /**
     * Carries the talkgroup the caller expects to act on, with the action, reason and optional
     * suspension or device target, straight to the repository.
     */
    fun performAdminAction(
        expectedTalkgroupId: String,
        action: LinkdAdminActionType,
        targetUserId: String,
        reason: String,
        suspendSeconds: Int? = null,
        targetDeviceId: String? = null,
    ) {
        viewModelScope.launch {
            repository.performAdminAction(
                expectedTalkgroupId = expectedTalkgroupId,
                action = action,
                targetUserId = targetUserId,
                reason = reason,
                suspendSeconds = suspendSeconds,
                targetDeviceId = targetDeviceId,
            )
        }
    }

    fun reconcilePendingAdminAction() {
        viewModelScope.launch { repository.reconcilePendingAdminAction() }
    }

    fun retryPendingAdminAction() {
        viewModelScope.launch { repository.retryPendingAdminAction() }
    }

    /**
     * Refreshes the CJ-1 snapshot and recovers any durable receipt for this organization and
     * device before the controls unlock.
     */
    fun refreshCj1Features(organizationId: String) {
        if (!featureEnabled) return
        // Exactly one device must be marked current; none or several count as missing.
        val deviceId = state.value.devices.singleOrNull { it.current }?.id
        // Without a single current device, the CJ-1 state is cleared rather than refreshed.
        if (deviceId == null) {
            clearCj1Features("A current authenticated device is required.")
            return
        }
        // Unlike the other CJ-1 actions, refresh raises the generation. Any operation already
        // running is superseded, and its later completion fails the scope check.
        val generation = cj1FeatureAccessGeneration.incrementAndGet()
        // receiptRecoveryReady drops to false while refreshing, which blocks apply and reject
        // until receipts have been reloaded.
        mutableCj1FeatureControlState.value = mutableCj1FeatureControlState.value.copy(
            busyOperation = Cj1FeatureOperation.REFRESH,
            receiptRecoveryReady = false,
            error = null,
        )
        viewModelScope.launch {
            val result = repository.cj1FeatureSnapshot(organizationId)
            // On failure the snapshot is removed. Recovery stays possible only if a pending
            // receipt is already held in state.
            result.onFailure {
                if (cj1FeatureScopeIsCurrent(generation, organizationId, deviceId)) {
                    mutableCj1FeatureControlState.value = mutableCj1FeatureControlState.value.copy(
                        snapshot = null,
                        busyOperation = null,
                        error = it.safeAccountError(),
                        receiptRecoveryReady = mutableCj1FeatureControlState.value.pendingConfigurationReceipt != null,
                    )
                }
            }.onSuccess { data ->
                val durableReceipts = runCatching {
                    // The read is wrapped in runCatching, so a storage failure becomes a Result
                    // instead of ending the coroutine.
                    signedConfigurationReceiptStore.pendingForScope(organizationId, deviceId)
                }
                // A newer refresh or a clear has superseded this one.
                if (!cj1FeatureScopeIsCurrent(generation, organizationId, deviceId)) return@onSuccess
                // If receipts cannot be read, pending configurations are emptied and the pending configuration
                // stays hidden, keeping signed-configuration controls locked.
                durableReceipts.onFailure {
                    mutableCj1FeatureControlState.value = mutableCj1FeatureControlState.value.copy(
                        snapshot = data.copy(pendingSignedConfigurations = emptyList()),
                        busyOperation = null,
                        error = "Signed configuration controls stayed locked because durable receipt recovery is unavailable: ${it.safeAccountError()}",
                        receiptRecoveryReady = false,
                    )
                }.onSuccess { receipts ->
                    val receipt = receipts.firstOrNull()?.toAccountPendingReceipt()
                    mutableCj1FeatureControlState.value = mutableCj1FeatureControlState.value.copy(
                        snapshot = data,
                        busyOperation = null,
                        error = null,
                        pendingConfigurationReceipt = receipt,
                        receiptRecoveryReady = true,
                        notice = if (receipt == null) "CJ-1 controls refreshed." else "A durable signed-configuration receipt is ready to retry.",
                    )
                }
            }
        }
    }

    /**
     * Clears every CJ-1 boundary synchronously and advances the feature epoch.
     * Any in-flight read that subsequently resolves is unable to repopulate the state.
     */
    fun clearCj1Features(error: String? = null) {
        cj1FeatureAccessGeneration.incrementAndGet()
        mutableCj1FeatureControlState.value = Cj1FeatureControlState(error = error)
    }

    /**
     * Every guard below returns before the state is marked busy. Only a single matching envelope
     * scoped to this device moves on to verification.
     */
    fun applyPendingCj1SignedConfiguration(
        envelopeId: String,
        applyLocally: suspend (Cj1SignedConfigurationPayload, SignedConfigurationReplayDisposition) -> Result<Unit>,
    ) {
        val currentControl = mutableCj1FeatureControlState.value
        if (currentControl.busyOperation != null) return
        // A new envelope may be applied only after receipts have been reloaded and no receipt is
        // outstanding.
        if (!currentControl.receiptRecoveryReady || currentControl.pendingConfigurationReceipt != null) {
            mutableCj1FeatureControlState.value = currentControl.copy(
                error = "Resolve the durable signed-configuration receipt before applying another envelope.",
            )
            return
        }
        val snapshot = currentControl.snapshot ?: return
        // Zero matches and several matches with the same id both count as no longer pending.
        val pending = snapshot.pendingSignedConfigurations
            .filter { it.id == envelopeId }
            .singleOrNull()
            ?: run {
                mutableCj1FeatureControlState.value = currentControl.copy(
                    error = "The selected signed configuration is no longer pending.",
                )
                return
            }
        val deviceId = state.value.devices.singleOrNull(LinkdAccountDevice::current)?.id ?: return
        // The envelope's audience must be "cj1:" followed by the current device id, matching the
        // expectedAudience that cj1SignedConfigurationTrust builds.
        if (snapshot.deviceId != deviceId || pending.audience != "cj1:$deviceId") {
            mutableCj1FeatureControlState.value = currentControl.copy(
                error = "The signed configuration is not scoped to this device.",
            )
            return
        }
        // The current generation is read, not raised, so a refresh or clear started during this
        // apply supersedes it.
        val generation = cj1FeatureAccessGeneration.get()
        mutableCj1FeatureControlState.value = currentControl.copy(
            busyOperation = Cj1FeatureOperation.APPLY_CONFIGURATION,
            error = null,
            notice = null,
        )
        viewModelScope.launch {
            // runCatching captures verification exceptions so they can be reported through the
            // control state.
            val verified = runCatching {
                signedConfigurationVerifier.verify(
                    envelope = pending.toVerifierEnvelope(),
                    trust = cj1SignedConfigurationTrust(deviceId),
                    nowMs = System.currentTimeMillis(),
                )
            }
            // If superseded while verifying, the coroutine leaves the state alone. The superseding
            // refresh or clear has already written its own state.
            if (!cj1FeatureScopeIsCurrent(
                    generation = generation,
                    organizationId = snapshot.organizationId,
                    deviceId = deviceId,
                )
            ) {
                return@launch
            }
            // Verification failure stops the flow before local apply, and no receipt is created
            // for the envelope.
            if (verified.isFailure) {
                mutableCj1FeatureControlState.value = mutableCj1FeatureControlState.value.copy(
                    busyOperation = null,
                    error = checkNotNull(verified.exceptionOrNull()).safeAccountError(),
                )
                return@launch
            }
            val verifiedEnvelope = verified.getOrThrow()
            // A failed Result from applyLocally and an exception thrown by it both become a
            // failure here through getOrThrow.
            val localApplyResult = runCatching {
                applyLocally(
                    pending.payload,
                    verifiedEnvelope.replayDisposition,
                ).getOrThrow()
            }
            // Only a successful local apply counts as APPLIED. The receipt then records the
            // payload's configVersion, while a rejection records null.
            val outcome = if (localApplyResult.isSuccess) {
                Cj1ConfigurationReceiptOutcome.APPLIED
            } else {
                Cj1ConfigurationReceiptOutcome.REJECTED
            }
            val pendingReceipt = Cj1PendingConfigurationReceipt(
                envelopeId = pending.id,
                organizationId = snapshot.organizationId,
                deviceId = deviceId,
                outcome = outcome,
                appliedConfigVersion = pending.payload.configVersion
                    .takeIf { outcome == Cj1ConfigurationReceiptOutcome.APPLIED },
                createdAtMs = System.currentTimeMillis(),
            )
            // The local failure, if any, is passed along so it can be shown after the REJECTED
            // receipt has been delivered.
            submitCj1ConfigurationReceipt(
                generation = generation,
                organizationId = snapshot.organizationId,
                deviceId = deviceId,
                pending = pendingReceipt,
                localFailure = localApplyResult.exceptionOrNull(),
            )
        }
    }

    /**
     * Rejection skips verification and local apply and goes straight to a REJECTED receipt under
     * the same guards as apply.
     */
    fun rejectPendingCj1SignedConfiguration(envelopeId: String) {
        val currentControl = mutableCj1FeatureControlState.value
        if (currentControl.busyOperation != null) return
        if (!currentControl.receiptRecoveryReady || currentControl.pendingConfigurationReceipt != null) {
            mutableCj1FeatureControlState.value = currentControl.copy(
                error = "Resolve the durable signed-configuration receipt before rejecting another envelope.",
            )
            return
        }
        val snapshot = currentControl.snapshot ?: return
        // An envelope id not present in the snapshot ends the call silently.
        if (snapshot.pendingSignedConfigurations.none { it.id == envelopeId }) return
        val deviceId = state.value.devices.singleOrNull(LinkdAccountDevice::current)?.id ?: return
        val generation = cj1FeatureAccessGeneration.get()
        val pendingReceipt = Cj1PendingConfigurationReceipt(
            envelopeId = envelopeId,
            organizationId = snapshot.organizationId,
            deviceId = deviceId,
            outcome = Cj1ConfigurationReceiptOutcome.REJECTED,
            appliedConfigVersion = null,
            createdAtMs = System.currentTimeMillis(),
        )
        // The receipt is recorded in the state before delivery starts, so it remains visible for
        // retry even if delivery stops early.
        mutableCj1FeatureControlState.value = currentControl.copy(
            busyOperation = Cj1FeatureOperation.RECEIPT,
            pendingConfigurationReceipt = pendingReceipt,
            error = null,
        )
        viewModelScope.launch {
            submitCj1ConfigurationReceipt(
                generation = generation,
                organizationId = snapshot.organizationId,
                deviceId = deviceId,
                pending = pendingReceipt,
                localFailure = null,
            )
        }
    }

    /**
     * Retries the receipt held in state. The device must still be the single current one, and it
     * must match the receipt's device.
     */
    fun retryCj1ConfigurationReceipt() {
        val activeState = mutableCj1FeatureControlState.value
        val pending = activeState.pendingConfigurationReceipt
        if (activeState.busyOperation != null || pending == null) return
        // Null if no device or several devices are marked current.
        val currentDevice = state.value.devices.singleOrNull { it.current } ?: return
        val deviceId = currentDevice.id ?: return
        // A receipt made for another device is not retried from this one.
        if (pending.deviceId != deviceId) return
        val generation = cj1FeatureAccessGeneration.get()
        mutableCj1FeatureControlState.value = activeState.copy(
            busyOperation = Cj1FeatureOperation.RECEIPT,
            error = null
        )
        viewModelScope.launch {
            submitCj1ConfigurationReceipt(
                generation = generation,
                organizationId = pending.organizationId,
                deviceId = deviceId,
                pending = pending,
                localFailure = null
            )
        }
    }

    /**
     * Runs only when no other CJ-1 operation is busy. The scope checks use the report's own
     * organization and device ids.
     */
    fun reportCj1FeatureState(report: Cj1FeatureStateReport) {
        val activeState = mutableCj1FeatureControlState.value
        if (activeState.busyOperation != null) return
        val generation = cj1FeatureAccessGeneration.get()
        mutableCj1FeatureControlState.value = activeState.copy(
            busyOperation = Cj1FeatureOperation.REPORT_STATE,
            error = null
        )
        viewModelScope.launch {
            repository.reportCj1FeatureState(report)
                .onSuccess { snapshot ->
                    if (cj1FeatureScopeIsCurrent(generation, report.organizationId, report.deviceId)) {
                        mutableCj1FeatureControlState.value =
                            mutableCj1FeatureControlState.value.copy(
                                busyOperation = null,
                                lastReportedState = snapshot,
                                notice = "CJ-1 state reported.",
                                error = null
                            )
                    }
                }
                .onFailure { error ->
                    if (cj1FeatureScopeIsCurrent(generation, report.organizationId, report.deviceId)) {
                        mutableCj1FeatureControlState.value =
                            mutableCj1FeatureControlState.value.copy(
                                busyOperation = null,
                                error = safeAccountError(error)
                            )
                    }
                }
            // Clears the busy flag if it is still REPORT_STATE under the same generation. Example:
            // the scope check failed because no snapshot matches the report's organization, so
            // neither callback cleared it.
            releaseCj1BusyOperation(generation, Cj1FeatureOperation.REPORT_STATE)
        }
    }

    /**
     * Same shape as reportCj1FeatureState: guarded by busyOperation, applied only in scope, then
     * released by generation.
     */
    fun submitCj1PrivacySafeDiagnostics(diagnostics: Cj1PrivacySafeDiagnostics) {
        val activeState = mutableCj1FeatureControlState.value
        if (activeState.busyOperation != null) return
        val generation = cj1FeatureAccessGeneration.get()
        mutableCj1FeatureControlState.value = activeState.copy(
            busyOperation = Cj1FeatureOperation.SUBMIT_DIAGNOSTICS,
            error = null
        )
        viewModelScope.launch {
            repository.submitCj1PrivacySafeDiagnostics(diagnostics)
                .onSuccess { receipt ->
                    if (cj1FeatureScopeIsCurrent(
                            generation,
                            diagnostics.organizationId,
                            diagnostics.deviceId
                        )
                    ) {
                        mutableCj1FeatureControlState.value =
                            mutableCj1FeatureControlState.value.copy(
                                busyOperation = null,
                                lastDiagnosticReceipt = receipt,
                                notice = "Privacy-safe diagnostics accepted.",
                                error = null
                            )
                    }
                }
                .onFailure { error ->
                    if (cj1FeatureScopeIsCurrent(
                            generation,
                            diagnostics.organizationId,
                            diagnostics.deviceId
                        )
                    ) {
                        mutableCj1FeatureControlState.value =
                            mutableCj1FeatureControlState.value.copy(
                                busyOperation = null,
                                error = safeAccountError(error)
                            )
                    }
                }
            releaseCj1BusyOperation(generation, Cj1FeatureOperation.SUBMIT_DIAGNOSTICS)
        }
    }

    /**
     * Releases only the operation that set the lock and only under the same generation, so a later
     * operation's busy flag is never cleared.
     */
    private fun releaseCj1BusyOperation(generation: Long, operation: Cj1FeatureOperation) {
        val current = mutableCj1FeatureControlState.value
        if (cj1FeatureAccessGeneration.get() == generation && current.busyOperation == operation) {
            mutableCj1FeatureControlState.value = current.copy(busyOperation = null)
        }
    }

    /**
     * Records the receipt in state, delivers it through the store and server, then either reports
     * the failed stage or removes the envelope and loads the next stored receipt.
     */
    private suspend fun submitCj1ConfigurationReceipt(
        generation: Long,
        organizationId: String,
        deviceId: String,
        pending: Cj1PendingConfigurationReceipt,
        localFailure: Throwable?,
    ) {
        // Throws IllegalArgumentException if the receipt does not belong to the organization and
        // device it is being submitted under.
        require(pending.organizationId == organizationId && pending.deviceId == deviceId)
        // Marked busy with the receipt recorded before delivery, so the state already shows it
        // even if delivery stops early.
        mutableCj1FeatureControlState.value = mutableCj1FeatureControlState.value.copy(
            busyOperation = Cj1FeatureOperation.RECEIPT,
            pendingConfigurationReceipt = pending,
        )
        // canPost re-checks the scope each time it is called during delivery. The resulting
        // delivery reports completed, stage, failure, durableSaved and receipt, which the branches
        // below read.
        val delivery = deliverCj1ConfigurationReceipt(
            pending = pending,
            store = signedConfigurationReceiptStore,
            canPost = {
                cj1FeatureScopeIsCurrent(generation, organizationId, deviceId)
            },
            post = repository::acknowledgeCj1SignedConfiguration,
        )
        // A clear or refresh during delivery wins, and no state is written.
        if (!cj1FeatureScopeIsCurrent(generation, organizationId, deviceId)) return
        if (!delivery.completed) {
            // An incomplete delivery without an exception still gets an error, carrying a fixed
            // protocol code.
            val failure =
                delivery.failure ?: AccountProtocolException("CJ1_CONFIGURATION_RECEIPT_DELIVERY_INCOMPLETE")
            val message =
                when (delivery.stage) {
                    Cj1ReceiptDeliveryStage.SAVE ->
                        "The local decision was not sent because durable receipt storage is unavailable: " +
                            safeAccountError(failure)
                    Cj1ReceiptDeliveryStage.POST ->
                        "The local decision is saved, but its server receipt is pending: " +
                            safeAccountError(failure)
                    Cj1ReceiptDeliveryStage.VALIDATE ->
                        "The server returned a mismatched signed-configuration receipt; the durable local receipt was retained."
                    Cj1ReceiptDeliveryStage.DELETE ->
                        "The server accepted the receipt, but exact durable cleanup did not complete. Retry is safe and idempotent."
                    // error() throws IllegalStateException if an incomplete delivery reports
                    // COMPLETE.
                    Cj1ReceiptDeliveryStage.COMPLETE -> error("unreachable")
                }
            // Recovery becomes ready only if the receipt was saved durably. The receipt stays in
            // state, so apply and reject remain blocked and retry is offered.
            mutableCj1FeatureControlState.value = mutableCj1FeatureControlState.value.copy(
                busyOperation = null,
                receiptRecoveryReady = delivery.durableSaved,
                pendingConfigurationReceipt = pending,
                error = message,
            )
            return
        }

        // A completed delivery must carry the server receipt. checkNotNull throws if it does not.
        val receipt = checkNotNull(delivery.receipt)
        // Loads the next stored receipt for the scope. A read failure is kept as a Result and only
        // affects the error and recovery flag below.
        val remainingInspection = runCatching {
            signedConfigurationReceiptStore
                .pendingForScope(organizationId, deviceId)
                .firstOrNull()
                ?.toAccountPendingReceipt()
        }
        if (!cj1FeatureScopeIsCurrent(generation, organizationId, deviceId)) return
        val current = mutableCj1FeatureControlState.value
        // Removes the acknowledged envelope from the snapshot's pending list. It is null if there
        // is no snapshot.
        val updatedSnapshot =
            current.snapshot?.copy(
                pendingSignedConfigurations =
                    current.snapshot.pendingSignedConfigurations.filterNot {
                        it.id == receipt.envelopeId
                    },
            )
        // If the next receipt cannot be inspected, recovery readiness becomes false and the
        // pending receipt becomes null.
        mutableCj1FeatureControlState.value = current.copy(
            snapshot = updatedSnapshot,
            busyOperation = null,
            receiptRecoveryReady = remainingInspection.isSuccess,
            pendingConfigurationReceipt = remainingInspection.getOrNull(),
            lastConfigurationReceipt = receipt,
            notice = when (receipt.outcome) {
                Cj1ConfigurationReceiptOutcome.APPLIED ->
                    "Signed configuration ${receipt.appliedConfigVersion} applied."
                Cj1ConfigurationReceiptOutcome.REJECTED ->
                    "Signed configuration rejected."
            },
            error = when {
                // A failed inspection takes precedence over a local apply failure. Example: a
                // REJECTED receipt after a failed applyLocally shows the local error unless
                // inspection also failed.
                remainingInspection.isFailure ->
                    "The receipt completed, but the next durable receipt could not be loaded: " +
                        safeAccountError(checkNotNull(remainingInspection.exceptionOrNull()))
                localFailure != null -> safeAccountError(localFailure)
                else -> null
            },
        )
    }

    /**
     * True only if three things hold: the generation is unchanged, the state belongs to the
     * organization (any refresh counts, or a matching snapshot, or a pending receipt for the same
     * organization and device), and the device is still the single current one.
     */
    private fun cj1FeatureScopeIsCurrent(
        generation: Long,
        organizationId: String,
        deviceId: String,
    ): Boolean {
        val current = mutableCj1FeatureControlState.value
        return cj1FeatureAccessGeneration.get() == generation &&
            (current.busyOperation == Cj1FeatureOperation.REFRESH ||
                current.snapshot?.organizationId == organizationId ||
                (current.pendingConfigurationReceipt?.organizationId == organizationId &&
                    current.pendingConfigurationReceipt.deviceId == deviceId)) &&
            state.value.devices.singleOrNull { it.current }?.id == deviceId
    }

    fun clearMessage() = repository.clearMessage()

    fun clearBusinessMessage() = repository.clearBusinessMessage()
}

/**
 * Extension form of the top-level safeAccountError(Throwable), so result callbacks can call it on
 * the error directly.
 */
internal fun Throwable.safeAccountError(): String = safeAccountError(this)

/**
 * Unavailable with only the error replaced.
 */
internal fun unavailableProfessionalOperationsState(error: String? = null): OperationsUiState =
    OperationsUiState.Unavailable.copy(error = error)

/** A 409 means the server's operations state moved on; the snapshot is read again. */
internal fun Throwable.requiresProfessionalOperationsSnapshotRefresh(): Boolean =
    (this as? AccountApiException)?.httpStatus == 409

/**
 * Two server codes map to user messages, and any other code is returned unchanged as the notice
 * text.
 */
internal fun professionalMediaStopNotice(mediaStop: String): String = when (mediaStop) {
    "DISABLE_PUBLISH_QUEUED" -> "Cellular transmit is being stopped for the emergency."
    "NO_ACTIVE_FLOOR" -> "No cellular transmit was active."
    else -> mediaStop
}

/** The incident with the snapshot's destination for its talkgroup, or null when none matches. */
internal fun bindProfessionalIncidentToSnapshot(
    incident: OperationsIncident,
    destinations: List<OperationsDestination>,
): OperationsIncident? =
    destinations.firstOrNull { it.talkgroupId == incident.destination.talkgroupId }
        ?.let { incident.copy(destination = it) }

/** A retry of the same emergency keeps its client request id; anything else gets a new one. */
internal fun professionalCreateRequestForRetry(
    pending: ProfessionalCreateRequestState?,
    organizationId: String,
    talkgroupId: String,
    authorizationLeaseId: String,
    priority: OperationsPriority,
    newRequestId: () -> String,
): ProfessionalCreateRequestState {
    // Example: a pending request for org O, talkgroup T, lease L at one priority is reused if all
    // four match. If the lease changes to L2, a new request is built with a fresh id.
    val request = pending?.request
    if (request != null &&
        request.organizationId == organizationId &&
        request.talkgroupId == talkgroupId &&
        request.authorizationLeaseId == authorizationLeaseId &&
        request.priority == priority
    ) {
        return pending
    }
    return ProfessionalCreateRequestState(
        OperationsEmergencyRequest(organizationId, talkgroupId, authorizationLeaseId, newRequestId(), priority),
    )
}

/**
 * False until applyProfessionalCreate has recorded an incident id on the pending create. After
 * that, the id must appear among the snapshot's incidents.
 */
internal fun professionalSnapshotConfirmsPendingIncident(
    pending: ProfessionalCreateRequestState,
    incidents: List<OperationsIncident>,
): Boolean = pending.pendingIncidentId != null && incidents.any { it.id == pending.pendingIncidentId }

/** A retry of the same mutation keeps its client request id; another mutation gets a new one. */
internal fun professionalV2MutationForRetry(
    pending: ProfessionalV2MutationState?,
    mutation: ProfessionalV2Mutation,
    newRequestId: () -> String,
): ProfessionalV2MutationState =
    pending?.takeIf { it.mutation == mutation } ?: ProfessionalV2MutationState(mutation, newRequestId())

/** The pending mutation is done once it is the confirmed one. */
internal fun reconcileProfessionalV2PendingMutation(
    pending: ProfessionalV2MutationState?,
    confirmed: ProfessionalV2MutationState?,
): ProfessionalV2MutationState? = pending?.takeUnless { it == confirmed }

/**
 * Six checks: the captured scope must match the live generation, business organization, user and
 * device, and the V2 state must still hold the same organization and user.
 */
internal fun professionalV2TimelineAccessIsCurrent(
    requested: ProfessionalV2TimelineAccessScope,
    generation: Long,
    organizationId: String?,
    userId: String?,
    deviceId: String?,
    state: OperationsV2UiState,
): Boolean = requested.generation == generation &&
    requested.organizationId == organizationId &&
    requested.currentUserId == userId &&
    requested.currentDeviceId == deviceId &&
    state.snapshot?.organizationId == requested.organizationId &&
    state.currentUserId == requested.currentUserId

/** No signing key ships with the app, so every envelope fails as untrusted until one is added. */
internal fun cj1SignedConfigurationTrust(deviceId: String): SignedConfigurationTrust =
    SignedConfigurationTrust(
        expectedAudience = "cj1:$deviceId",
        expectedDeviceId = deviceId,
        trustedEd25519KeysById = emptyMap(),
        maximumLifetimeMs = 24 * 60 * 60 * 1_000L,
        allowedClockSkewMs = 60_000L,
    )
