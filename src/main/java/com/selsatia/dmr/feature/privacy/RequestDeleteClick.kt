/*
 * Click handler that marks this profile for deletion by storing its id in the shared
 * pending-delete state.
 */
package com.selsatia.dmr.feature.privacy

import androidx.compose.runtime.MutableState

class RequestDeleteClick(
    private val profile: EnhancedPrivacyProfileUi,
    private val pendingDeleteIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeleteIdState.value = profile.id
    }
}
