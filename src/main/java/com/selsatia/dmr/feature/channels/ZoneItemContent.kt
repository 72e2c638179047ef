/*
 * Renders the zone choice at a lazy-list index as a filter chip. Its click handler receives the
 * same editor state holder that decides its selection.
 */
package com.selsatia.dmr.feature.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ZoneItemContent(
    private val items: List<ChannelZoneChoice>,
    private val editorDelegate: MutableState<ChannelEditorState>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val zone = items[index]
        // Unlike the profile and group chips, selection compares zoneId with zone.id directly,
        // with no conversion to text.
        FilterChip(
            selected = editorDelegate.value.zoneId == zone.id,
            onClick = ZoneChipClick(zone, editorDelegate),
            label = ZoneChipLabel(zone)
        )
    }
}
