/*
 * Renders the Rx group at a lazy-list index as a filter chip. Its click handler receives the same
 * editor state holder that decides its selection.
 */
package com.selsatia.dmr.feature.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class RxGroupItemContent(
    private val items: List<Pair<Long, String>>,
    private val editorDelegate: MutableState<ChannelEditorState>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        // Selection compares the editor's rxGroupListId with the group's Long id as text, so an id
        // of 3L matches "3".
        FilterChip(
            selected = editorDelegate.value.rxGroupListId == group.first.toString(),
            onClick = RxGroupChipClick(group, editorDelegate),
            label = RxGroupChipLabel(group),
        )
    }
}
