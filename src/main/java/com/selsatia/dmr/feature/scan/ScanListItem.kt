/*
 * Renders one scan list row of a lazy list as a full-width card. The card is marked active when
 * the list's id equals the active scan list id. The edit, start, stop and nuisance-delete
 * callbacks and the channels are passed unchanged to the card content.
 */
package com.selsatia.dmr.feature.scan

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.ScanList
import com.selsatia.dmr.core.ui.LinkdCard

private class ScanListItem(
    private val items: List<ScanList>,
    private val activeScanListId: String?,
    private val onNuisanceDelete: () -> Unit,
    private val onEditList: (ScanList) -> Unit,
    private val onStopScan: () -> Unit,
    private val onStartScan: (ScanList) -> Unit,
    private val channels: List<RadioChannel>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, since an out-of-range index throws here.
        val list = items[index]
        LinkdCard(modifier = Modifier.fillMaxWidth()) {
            ScanListCardContent(
                list = list,
                isActive = activeScanListId == list.id,
                onNuisanceDelete = onNuisanceDelete,
                onEditList = onEditList,
                onStopScan = onStopScan,
                onStartScan = onStartScan,
                channels = channels,
            )
        }
    }
}
