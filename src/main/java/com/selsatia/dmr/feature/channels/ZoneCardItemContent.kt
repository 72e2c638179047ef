/*
 * Renders one zone card per lazy-list index by picking the zone at that index, filtering its
 * channels and passing both into a card body, along with the callbacks and the shared editing and
 * deleting state.
 */
package com.selsatia.dmr.feature.channels

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.Zone
import com.selsatia.dmr.core.ui.LinkdCard

private class ZoneCardItemContent(
    private val items: List<Zone>,
    private val channels: List<RadioChannel>,
    private val selectedZoneId: String?,
    private val onSelectZone: (String?) -> Unit,
    private val onMove: (Zone, Int) -> Unit,
    private val ordered: List<Zone>,
    private val onDuplicate: (Zone) -> Unit,
    private val onExport: (Zone) -> Unit,
    private val zones: List<Zone>,
    private val editing: MutableState<Zone?>,
    private val deleting: MutableState<Zone?>
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within items, or the list lookup throws.
        val zone = items[index]
        // Channels belonging to this zone
        val zoneChannels = channels.filter { it.zoneId == zone.id }
        LinkdCard(modifier = Modifier.fillMaxWidth()) {
            // The body is built with these arguments and then invoked with no arguments inside the
            // card's content.
            ZoneCardBody(
                zone, selectedZoneId, onSelectZone, zoneChannels, onMove, ordered, onDuplicate,
                onExport, zones, editing, deleting
            )()
        }
    }
}
