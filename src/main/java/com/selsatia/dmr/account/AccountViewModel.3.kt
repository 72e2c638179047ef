package com.selsatia.dmr.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selsatia.dmr.feature.cellular.OperationsV2UiState
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AccountViewModel(
    private val repository: AccountRepository,
) : ViewModel() {
    /**
     * WhileSubscribed(5_000) keeps the repository flow collected for five seconds after the last
     * subscriber leaves. The identity check in onEach runs only while the flow is collected, and
     * state.value is AccountClientState() until collection starts.
     */
    val state: StateFlow<AccountClientState> = repository.state
        .onEach(::closeProfessionalOperationsV2IfIdentityChanged)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = AccountClientState(),
        )

    /** UI state for the Operations V2 views. */
    private val mutableOperationsV2State = MutableStateFlow(OperationsV2UiState())

    /** Last submitted mutation, handed to professionalV2MutationForRetry on the next submission. */
    private var pendingProfessionalV2Mutation: ProfessionalV2MutationState? = null
    /** Generation fence checked before asynchronous timeline reads are applied. */
    private val professionalV2AccessGeneration = AtomicLong()

    fun loadProfessionalOperationsV2Timeline(incidentId: String) {
        val requestState = mutableOperationsV2State.value
        val snapshot = requestState.snapshot ?: return
        val requestedAccess = ProfessionalV2TimelineAccessScope(
            professionalV2AccessGeneration.get(),
            snapshot.organizationId,
            snapshot.currentUserId,
            state.value.devices.singleOrNull { it.current }?.id ?: return,
            incidentId,
        )
        // Checking before launch means a request for a stale scope is never sent.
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
        // The repository call suspends, so the generation, organization, user and device can
        // change meanwhile. Each outcome therefore re-reads them and compares against the captured
        // scope.
        viewModelScope.launch {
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
                        // Timelines are keyed by incidentId, so a later load for the same incident
                        // replaces the earlier entry.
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
                        // Failure sets only the error and keeps previously loaded timelines.
                        mutableOperationsV2State.value = current.copy(error = error.safeAccountError())
                    }
                }
        }
    }
    fun stopProfessionalOperationsV2CheckIn(planId: String) {
        submitProfessionalV2Mutation(ProfessionalV2Mutation.PlanAction(planId, "stop")) { request ->
            repository.stopProfessionalOperationsV2Plan(planId, request.clientRequestId)
        }
    }

    fun assignProfessionalOperationsV2Incident(incidentId: String, userId: String) {
        val snapshot = mutableOperationsV2State.value.snapshot
        // Silently ignores pairs that are not listed as assignment candidates or when assigning is
        // not permitted.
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

    fun releaseProfessionalOperationsV2Assignment(assignmentId: String) {
        val snapshot = mutableOperationsV2State.value.snapshot
        val assignment = snapshot
            ?.incidents
            ?.asSequence()
            ?.flatMap { it.assignments.asSequence() }
            ?.firstOrNull {
                // Only assignments whose state name is "ASSIGNED" can be released.
                it.id == assignmentId && it.state.name == "ASSIGNED"
            }
        if (snapshot == null || !snapshot.permissions.canAssign || assignment == null) return
        submitProfessionalV2Mutation(
            ProfessionalV2Mutation.ReleaseAssignment(assignmentId),
        ) { request ->
            repository.releaseProfessionalOperationsV2Assignment(assignmentId, request.clientRequestId)
        }
    }

    private fun submitProfessionalV2Mutation(
        mutation: ProfessionalV2Mutation,
        operation: suspend (ProfessionalV2MutationState) -> Result<*>,
    ) {
        // The pending mutation is passed along for a retry; a new request id is a random UUID.
        val prepared = runCatching {
            // pendingProfessionalV2Mutation is replaced only when preparation succeeds, and a
            // failed preparation leaves the previous one in place.
            professionalV2MutationForRetry(pendingProfessionalV2Mutation, mutation) { UUID.randomUUID().toString() }
                .also { pendingProfessionalV2Mutation = it }
        }
        // fold is inline, so this return leaves submitProfessionalV2Mutation. No request is
        // launched and isSubmitting is left untouched.
        val requestState = prepared.fold(
            onSuccess = { it },
            onFailure = { error ->
                mutableOperationsV2State.value = mutableOperationsV2State.value.copy(error = error.safeAccountError())
                return
            },
        )
        // The old error is cleared before the request starts, so only this request's outcome is
        // shown.
        mutableOperationsV2State.value = mutableOperationsV2State.value.copy(error = null, isSubmitting = true)
        viewModelScope.launch {
            operation(requestState)
                .onSuccess {
                    // Either outcome resets isSubmitting.
                    mutableOperationsV2State.value = mutableOperationsV2State.value.copy(isSubmitting = false)
                }.onFailure { error ->
                    mutableOperationsV2State.value = mutableOperationsV2State.value.copy(
                        error = error.safeAccountError(),
                        isSubmitting = false,
                    )
                }
        }
    }

}
