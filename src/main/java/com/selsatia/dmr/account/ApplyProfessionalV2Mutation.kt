/*
 * Runs a professional V2 mutation, then refreshes operations on success, or clears the busy flag
 * and stores a safe error on failure.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.feature.cellular.OperationsV2UiState

internal suspend fun AccountViewModel.applyProfessionalV2Mutation(operation: suspend (ProfessionalV2MutationState) -> Result<*>, request: ProfessionalV2MutationState) {
    val result = operation(request)
    result.onSuccess {
        // Confirms only while this request is still the pending one.
        if (pendingProfessionalV2Mutation == request) confirmedProfessionalV2Mutation = request
        refreshProfessionalOperationsV2FromCurrentBusinessScope()
    }
    result.onFailure { error -> mutableOperationsV2State.value = mutableOperationsV2State.value.copy(busy = false, error = error.safeAccountError()) }
}
