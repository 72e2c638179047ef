/*
 * Renders the privacy profile at a lazy-list index as a filter chip. Its click handler receives
 * the same editor state holder that decides its selection.
 */
package com.selsatia.dmr.feature.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class PrivacyProfileItemContent(
    private val items: List<Pair<Long, String>>,
    private val editorDelegate: MutableState<ChannelEditorState>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val profile = items[index]
        // Selection compares the editor's privacyProfileId with the profile's Long id as text, so
        // an id of 7L matches "7".
        FilterChip(
            selected = editorDelegate.value.privacyProfileId == profile.first.toString(),
            onClick = PrivacyChipClick(profile, editorDelegate),
            label = PrivacyChipLabel(profile),
        )
    }
}
