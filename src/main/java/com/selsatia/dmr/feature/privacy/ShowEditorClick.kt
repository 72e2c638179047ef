/*
 * Click handler that opens the editor for this profile by storing its id as the one being edited,
 * then setting the shared show-editor flag.
 */
package com.selsatia.dmr.feature.privacy

import androidx.compose.runtime.MutableState

class ShowEditorClick(
    private val profile: EnhancedPrivacyProfileUi,
    private val editingProfileIdState: MutableState<String?>,
    private val showEditorState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingProfileIdState.value = profile.id
        showEditorState.value = true
    }
}
