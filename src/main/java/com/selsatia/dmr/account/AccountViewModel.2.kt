package com.selsatia.dmr.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selsatia.dmr.feature.cellular.OperationsV2UnitStatus
import kotlinx.coroutines.launch

class AccountViewModel(
    internal val repository: AccountRepository,
    private val featureEnabled: Boolean,
) : ViewModel() {
    // Fetches one organization's operations snapshot, clearing the operations state on failure.
    fun refreshProfessionalOperations(organizationId: String) {
        // When disabled, nothing is fetched and existing state is left untouched.
        if (!featureEnabled) return
        viewModelScope.launch {
            repository.refreshProfessionalOperations(organizationId)
                .onSuccess { applyProfessionalOperationsSnapshot(it) }
                .onFailure { clearProfessionalOperations(it.safeAccountError()) }
        }
    }

    // Fetches one organization's V2 snapshot; results are dropped if the access generation changed meanwhile.
    fun refreshProfessionalOperationsV2(organizationId: String) {
        if (!featureEnabled) return
        // The generation is read before launching, so a success or failure that arrives after
        // access changed is dropped instead of overwriting newer V2 state.
        val generation = professionalV2AccessGeneration.get()
        viewModelScope.launch {
            repository.refreshProfessionalOperationsV2(organizationId)
                .onSuccess { snapshot ->
                    if (professionalV2AccessGeneration.get() == generation) {
                        applyProfessionalOperationsV2Snapshot(snapshot)
                    }
                }
                .onFailure { error ->
                    if (professionalV2AccessGeneration.get() == generation) {
                        // Stale failures are filtered too; otherwise an old error could clear a
                        // snapshot loaded under the current generation.
                        clearProfessionalOperationsV2(error.safeAccountError())
                    }
                }
        }
    }

    // UNKNOWN is server-derived and is rejected before any request is made.
    fun setProfessionalOperationsV2Status(propertyId: String, status: OperationsV2UnitStatus) {
        require(status != OperationsV2UnitStatus.UNKNOWN) { "UNKNOWN is server-derived and cannot be reported." }
        // The check runs before this lookup, so UNKNOWN throws IllegalArgumentException even when
        // no snapshot is loaded; without a snapshot the call silently does nothing.
        val organizationId = mutableOperationsV2State.value.snapshot?.organizationId ?: return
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
        val organizationId = mutableOperationsV2State.value.snapshot?.organizationId ?: return
        // The mutation record and the repository call repeat the same 3_600 and 900 values, so
        // changing one without the other leaves them disagreeing.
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

    /**
     * This needs no loaded snapshot; only the plan id is sent.
     */
    fun manualProfessionalOperationsV2CheckIn(planId: String) {
        submitProfessionalV2Mutation(
            ProfessionalV2Mutation.PlanAction(planId, "check-in"),
        ) { requestState ->
            repository.checkInProfessionalOperationsV2Plan(planId, requestState.clientRequestId)
        }
    }

}
