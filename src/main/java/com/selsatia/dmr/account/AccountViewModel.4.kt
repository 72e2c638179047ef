package com.selsatia.dmr.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selsatia.dmr.business.talkgroupContexts
import com.selsatia.dmr.feature.cellular.OperationsIncident
import com.selsatia.dmr.feature.cellular.OperationsIncidentStatus
import com.selsatia.dmr.feature.cellular.OperationsIntent
import com.selsatia.dmr.feature.cellular.OperationsLifecycle
import com.selsatia.dmr.feature.cellular.OperationsServerSnapshot
import com.selsatia.dmr.feature.cellular.OperationsUiState
import com.selsatia.dmr.feature.cellular.OperationsV2Snapshot
import com.selsatia.dmr.feature.cellular.OperationsV2UiState
import com.selsatia.dmr.feature.cellular.reduceOperations
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class AccountViewModel : ViewModel() {

    private val repository = AccountRepository()
    private val cellularEngine = AccountCellularPttEngineV1()
    private val state: StateFlow<AccountClientState> = repository.state

    private val mutableOperationsState = MutableStateFlow(OperationsUiState())
    private val mutableOperationsV2State = MutableStateFlow(OperationsV2UiState())
    private val professionalV2AccessGeneration = AtomicLong()
    private var confirmedProfessionalV2Mutation: ProfessionalV2MutationState? = null
    private var pendingProfessionalCreate: ProfessionalCreateRequestState? = null
    private var pendingProfessionalV2Mutation: ProfessionalV2MutationState? = null

    private companion object

    private fun refreshProfessionalOperationsV2FromCurrentBusinessScope() {
        val organizationId = currentProfessionalOperationsV2OrganizationId()
        if (organizationId == null) {
            clearProfessionalOperationsV2("Professional Operations V2 access is no longer current.")
        } else {
            refreshProfessionalOperationsV2(organizationId)
        }
    }

    /**
     * Null when no talkgroup is selected or the selected one has no known context.
     */
    private fun currentProfessionalOperationsV2OrganizationId(): String? =
        state.value.selectedTalkgroupId
            ?.let { talkgroupId ->
                talkgroupContexts(state.value.business)[talkgroupId]?.organizationId
            }

    private fun applyProfessionalOperationsV2Snapshot(
        snapshot: OperationsV2Snapshot,
    ) {
        // Advanced before any check, so the generation changes on every snapshot, including ones
        // rejected below.
        professionalV2AccessGeneration.incrementAndGet()
        val expectedOrganizationId = currentProfessionalOperationsV2OrganizationId()
        val currentUserId = state.value.user?.id
        // A snapshot is dropped if it belongs to an organization other than the selected
        // talkgroup's, if no user is signed in, or if it was built for a different user.
        if (
            expectedOrganizationId != snapshot.organizationId ||
            currentUserId == null ||
            snapshot.currentUserId != currentUserId
        ) {
            clearProfessionalOperationsV2()
            return
        }
        pendingProfessionalV2Mutation = reconcileProfessionalV2PendingMutation(
            pending = pendingProfessionalV2Mutation,
            confirmed = confirmedProfessionalV2Mutation,
        )
        // The confirmed record is kept only while a mutation is still pending.
        if (pendingProfessionalV2Mutation == null) {
            confirmedProfessionalV2Mutation = null
        }
        mutableOperationsV2State.value = OperationsV2UiState(
            snapshot = snapshot,
            currentUserId = currentUserId,
        )
    }

    fun dispatchProfessionalOperations(intent: OperationsIntent) {
        val before = mutableOperationsState.value
        mutableOperationsState.value = reduceOperations(before, intent)
        // Checks the lifecycle from before the reducer ran. Releasing only raises an emergency if
        // the hold was active, whatever state the reducer produced.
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
                            lastError = error.safeAccountError(),
                        )
                    }
                }
        }
    }

    private fun raiseProfessionalEmergency() {
        val operations = mutableOperationsState.value
        val authorization = repository.cellularAuthorization.value
        val media = cellularEngine.mediaStatus.value
        val destination = operations.selectedDestination
        val organizationId = authorization?.talkgroupId
            ?.let { artifactTalkgroupId ->
                talkgroupContexts(state.value.business)[artifactTalkgroupId]?.organizationId
            }
        val leaseId = media.authorizationLeaseId
        // Every field must match the current authorization. A missing expiry counts as expired,
        // and so does one that is not strictly after now.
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
                lastError = "Cellular authorization is no longer current. Reconnect and try again.",
            )
            return
        }
        // The request is stored as pending before it is sent, so a later retry passes it back in.
        // Any exception thrown while building it becomes a FAILED state.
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
                lastError = error.safeAccountError(),
            )
            return
        }
        viewModelScope.launch {
            repository.createProfessionalEmergency(organizationId, request)
                .onSuccess(::applyProfessionalCreate)
                .onFailure { error ->
                    if (error.requiresProfessionalOperationsSnapshotRefresh()) {
                        refreshProfessionalOperationsFromCurrentLease()
                    } else {
                        mutableOperationsState.value = mutableOperationsState.value.copy(
                            lifecycle = OperationsLifecycle.FAILED,
                            lastError = error.safeAccountError(),
                        )
                    }
                }
        }
    }

    /**
     * Resolves the organization from the cellular authorization's talkgroup, not from the selected
     * talkgroup as the V2 path does.
     */
    private fun refreshProfessionalOperationsFromCurrentLease() {
        val organizationId = repository.cellularAuthorization.value?.talkgroupId
            ?.let { artifactTalkgroupId ->
                talkgroupContexts(state.value.business)[artifactTalkgroupId]?.organizationId
            }
        if (organizationId == null) {
            clearProfessionalOperations("Professional Operations access is no longer current.")
        } else {
            refreshProfessionalOperations(organizationId)
        }
    }

    private fun applyProfessionalOperationsSnapshot(
        snapshot: OperationsServerSnapshot,
    ) {
        // With no authorization the snapshot is ignored and the state is left unchanged.
        val authorization = repository.cellularAuthorization.value ?: return
        val expectedOrganizationId = talkgroupContexts(state.value.business)[
            authorization.talkgroupId,
        ]?.organizationId
        if (snapshot.organizationId != expectedOrganizationId) {
            clearProfessionalOperations()
            return
        }
        val previous = mutableOperationsState.value
        val destinations = snapshot.destinations
        // Keeps the previous selection if it still exists. Otherwise it picks the authorized
        // talkgroup's destination, then the first destination, then null when the list is empty.
        val selectedId = previous.selectedDestinationId?.takeIf { selected ->
            destinations.any { it.id == selected }
        } ?: destinations.firstOrNull { destination ->
            destination.talkgroupId == authorization.talkgroupId
        }?.id ?: destinations.firstOrNull()?.id
        val incidents = snapshot.incidents.map { incident ->
            incident.copy(raisedByCurrentUser = incident.raisedByUserId == authorization.userId)
        }
        // The first incident that is raised, acknowledged or active drives the lifecycle. If there
        // is none, the lifecycle is IDLE.
        val active = incidents.firstOrNull { incident ->
            incident.status in setOf(
                OperationsIncidentStatus.RAISED,
                OperationsIncidentStatus.ACKNOWLEDGED,
                OperationsIncidentStatus.ACTIVE,
            )
        }
        // The pending create is cleared only once a snapshot shows its incident, so a retry before
        // then reuses the same request.
        if (
            pendingProfessionalCreate?.let { pending ->
                professionalSnapshotConfirmsPendingIncident(pending, incidents)
            } == true
        ) {
            pendingProfessionalCreate = null
        }
        mutableOperationsState.value = previous.copy(
            destinations = destinations,
            selectedDestinationId = selectedId,
            lifecycle = active?.lifecycle ?: OperationsLifecycle.IDLE,
            activeIncident = active,
            incidents = incidents,
            permissions = snapshot.permissions,
            lastError = null,
        )
    }

    private fun applyProfessionalCreate(incident: OperationsIncident) {
        val boundIncident = bindProfessionalIncidentToSnapshot(
            incident = incident,
            destinations = mutableOperationsState.value.destinations,
        )
        // The incident matches no known destination. Its server id is kept on the pending create
        // so a refreshed snapshot can confirm it.
        if (boundIncident == null) {
            pendingProfessionalCreate = pendingProfessionalCreate?.copy(
                incidentId = incident.id,
            )
            refreshProfessionalOperationsFromCurrentLease()
            return
        }
        pendingProfessionalCreate = null
        applyProfessionalIncident(boundIncident)
    }

    private fun applyProfessionalIncident(incident: OperationsIncident) {
        val raisedByCurrentUser = incident.raisedByUserId ==
            repository.cellularAuthorization.value?.userId
        val boundIncident = incident.copy(raisedByCurrentUser = raisedByCurrentUser)
        // The reducer's lifecycle is overridden by the incident's own lifecycle, and any earlier
        // error is cleared.
        mutableOperationsState.value = reduceOperations(
            state = mutableOperationsState.value,
            intent = OperationsIntent.ServerReceipt(boundIncident),
        ).copy(lifecycle = boundIncident.lifecycle, lastError = null)
    }

}
