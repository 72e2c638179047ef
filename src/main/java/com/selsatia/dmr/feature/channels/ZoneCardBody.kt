/*
 * Draws one zone as the body of a card: a header with the zone's name, its channel count and a
 * marker if it is the selected zone, then the name of its default channel, then a row of action
 * buttons. The class keeps its data and callbacks as constructor values and draws them when called
 * as a composable. Select, move, copy and export go straight to the caller's callbacks. Edit and
 * Del only write this zone into the shared editing or deleting state, and the caller is left to
 * act on that value.
 */
package com.selsatia.dmr.feature.channels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.Zone

/**
 * The list named ordered is used only for the Up/Down bounds, and zones only for its size, which
 * gates Del.
 */
class ZoneCardBody(
    private val zone: Zone,
    private val selectedZoneId: String?,
    private val onSelectZone: (String) -> Unit,
    private val zoneChannels: List<RadioChannel>,
    private val onMove: (Zone, Int) -> Unit,
    private val ordered: List<Zone>,
    private val onDuplicate: (Zone) -> Unit,
    private val onExport: (Zone) -> Unit,
    private val zones: List<Zone>,
    private val editing: MutableState<Zone?>,
    private val deleting: MutableState<Zone?>
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The weight makes the text column take the leftover width, so the Select button
                // sits at the far end of the row.
                Column(modifier = Modifier.weight(1f, fill = true)) {
                    Text(
                        text = zone.name,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    // A selected zone with 3 channels reads "3 channels · CURRENT" in the primary
                    // colour; any other zone reads "3 channels" in the muted colour.
                    Text(
                        text = "${zoneChannels.size} channels" + if (zone.id == selectedZoneId) { " · CURRENT" } else { "" },
                        color = if (zone.id == selectedZoneId) { MaterialTheme.colorScheme.primary } else { MaterialTheme.colorScheme.onSurfaceVariant },
                    )
                }
                // The Select button is left out for the current zone, because the header already
                // marks it.
                if (zone.id != selectedZoneId) {
                    OutlinedButton(
                        onClick = fun() {
                            onSelectZone.invoke(zone.id)
                        },
                        content = {
                            Text(text = "Select")
                        },
                    )
                }
            }
            // Name of the zone's default channel among its channels, or "None"
            val defaultChannel = zone.defaultChannelId?.let { id ->
                zoneChannels.firstOrNull(fun(selector: RadioChannel): Boolean {
                    // The match is looked up only among zoneChannels, so a null default id, or one
                    // not in that list, shows "None".
                    return selector.id == id
                })
            }?.name ?: "None"
            Text(
                text = "Default channel: $defaultChannel",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Up is enabled only when the zone's index in ordered is above 0, and indexOf
                // gives -1 if the zone is not in the list; with 3 zones, index 0 turns Up off.
                IconButton(
                    onClick = fun() {
                        // The delta of -1 or 1 is passed on as is; the reordering itself is done
                        // by onMove.
                        onMove.invoke(zone, -1)
                    },
                    content = {
                        Text(text = "Up")
                    },
                    enabled = ordered.indexOf(element = zone) > 0,
                )
                // Down is enabled while the index is below lastIndex; with 3 zones, index 2 turns
                // it off and index 0 or 1 leaves it on.
                IconButton(
                    onClick = fun() {
                        onMove.invoke(zone, 1)
                    },
                    content = {
                        Text(text = "Down")
                    },
                    enabled = ordered.indexOf(element = zone) < ordered.lastIndex,
                )
                // Editing opens nothing here; it sets the shared state that the caller watches.
                IconButton(
                    onClick = fun() {
                        editing.value = zone
                    },
                    content = {
                        Text(text = "Edit")
                    },
                )
                IconButton(
                    onClick = fun() {
                        onDuplicate.invoke(zone)
                    },
                    content = {
                        Text(text = "Copy")
                    },
                )
                IconButton(
                    onClick = fun() {
                        onExport.invoke(zone)
                    },
                    content = {
                        Text(
                            text = "↑",
                        )
                    },
                )
                // Del is disabled when zones holds a single entry, so the last zone can never be
                // put up for deletion, and a click only marks the zone in the deleting state.
                IconButton(
                    onClick = fun() {
                        deleting.value = zone
                    },
                    content = {
                        Text(
                            text = "Del",
                            color = Color.Red,
                        )
                    },
                    enabled = zones.size > 1,
                )
            }
        }
    }
}
