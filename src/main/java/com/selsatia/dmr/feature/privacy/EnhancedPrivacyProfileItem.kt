/*
 * Renders one enhanced privacy profile as a full-width card, taken by index from a caller-supplied
 * list of UI models. Each invocation looks up the profile, derives its assigned and active flags
 * from the shared UI state, and passes them with the use callback and editing flags to
 * PrivacyProfileCardContent. The three MutableState holders are passed by reference, so the card
 * content and the caller work on the same editor and pending-delete state.
 */
package com.selsatia.dmr.feature.privacy

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.selsatia.dmr.core.ui.LinkdCard

internal class EnhancedPrivacyProfileItem(
    private val items: List<EnhancedPrivacyProfileUi>,
    private val state: EnhancedPrivacyUiState,
    private val onUseProfile: (String) -> Unit,
    private val canEditProfiles: Boolean,
    private val editingProfileId: MutableState<String?>,
    private val showEditor: MutableState<Boolean>,
    private val pendingDeleteId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val profile = items[index]
        val assigned = state.assignedProfileId == profile.id
        // Active also requires hardwareActive, so a matching activeProfileId alone is not enough,
        // while assigned only compares IDs.
        val active = state.hardwareActive && state.activeProfileId == profile.id
        LinkdCard(modifier = Modifier.fillMaxWidth()) {
            PrivacyProfileCardContent(
                profile = profile,
                state = state,
                active = active,
                onUseProfile = onUseProfile,
                assigned = assigned,
                canEditProfiles = canEditProfiles,
                editingProfileId = editingProfileId,
                showEditor = showEditor,
                pendingDeleteId = pendingDeleteId,
            )
        }
    }
}
