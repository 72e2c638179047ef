/*
 * Shows the local zones as a list sorted by position, where each row shows its channel count, up
 * and down reorder buttons and a menu for edit, duplicate, export and delete. The screen stores no
 * zone data of its own; every change leaves through a callback, and the caller must pass the
 * updated zones and channels back in. Two pieces of local state, editing and deleting, decide
 * which dialog is drawn over the list. A new or edited zone reaches onSave only after
 * ZoneEditorDialog validates it, and a delete reaches onDelete only after the user confirms it.
 */
package com.selsatia.dmr.feature.channels

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioValidation
import com.selsatia.dmr.core.model.Zone
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.SectionHeader

@Composable
fun ZoneManagementScreen(
    zones: List<Zone>, channels: List<RadioChannel>, selectedZoneId: String?,
    onSelectZone: (String) -> Unit, onSave: (Zone) -> Unit, onDuplicate: (Zone) -> Unit,
    onMove: (Zone, Int) -> Unit, onExport: (Zone) -> Unit, onDelete: (Zone) -> Unit,
    onDone: () -> Unit, modifier: Modifier = Modifier
) {
    // Rows follow ascending position, not the order of the zones argument, so the indices passed
    // to onMove count positions in this sorted list. For example, zones with positions 3 and 1
    // show the position-1 zone first.
    val ordered = zones.sortedBy { it.position }
    // Holds either an unsaved draft or an existing zone; null hides the editor dialog.
    var editing by remember { mutableStateOf<Zone?>(null) }
    // Holds the zone waiting for delete confirmation; null hides that dialog.
    var deleting by remember { mutableStateOf<Zone?>(null) }
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            SectionHeader(
                "Zones",
                "Local channel groups · ${zones.size} configured",
                trailing = { OutlinedButton(onDone) { Text("Done") } }
            )
        }
        item {
            // Builds a draft with a random UUID, an empty name and position equal to the current
            // zone count, so with three zones the draft gets position 3. Nothing is saved until
            // the editor passes validation, and Cancel simply drops the draft.
            Button(
                onClick = {
                    val now = java.time.Instant.now()
                    editing = Zone(
                        id = java.util.UUID.randomUUID().toString(),
                        name = "",
                        position = zones.size,
                        createdAt = now,
                        updatedAt = now
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) { Icon(Icons.Default.Add, null); Spacer(Modifier.width(6.dp)); Text("New zone") }
        }
        // Keying rows by id keeps per-row remembered state, such as the open menu, attached to the
        // same zone when the order changes.
        items(ordered, key = { it.id }) { zone ->
            val index = ordered.indexOf(zone)
            Surface(
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                color = if (selectedZoneId == zone.id) Color(0x140B2A66) else LinkdColors.surface,
                border = BorderStroke(1.dp, if (selectedZoneId == zone.id) LinkdColors.navy else LinkdColors.border)
            ) {
                Row(Modifier.clickable { onSelectZone(zone.id) }.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.DragHandle, null, tint = LinkdColors.textSecondary)
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(zone.name, fontWeight= FontWeight.Bold, maxLines=1, overflow= TextOverflow.Ellipsis)
                        // Counts over every channel passed to the screen whose zoneId matches this
                        // zone.
                        Text("${channels.count { it.zoneId == zone.id }} channels", style=MaterialTheme.typography.bodySmall, color=LinkdColors.textSecondary)
                    }
                    // The end buttons are disabled, so onMove only ever receives indices from 0 to
                    // lastIndex. With three zones, the middle row (index 1) sends 0 for up and 2
                    // for down.
                    IconButton(enabled = index > 0, onClick = { onMove(zone, index - 1) }) { Icon(Icons.Default.ArrowUpward, null) }
                    IconButton(enabled = index < ordered.lastIndex, onClick = { onMove(zone, index + 1) }) { Icon(Icons.Default.ArrowDownward, null) }
                    Box {
                        // This flag is remembered inside each row, so only one row's menu opens
                        // per tap.
                        var menu by remember { mutableStateOf(false) }
                        IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, null) }
                        DropdownMenu(menu, { menu = false }) {
                            // Only Edit and Delete open a dialog here. Duplicate and Export call
                            // their callbacks directly, with no confirmation.
                            DropdownMenuItem({ Text("Edit") }, leadingIcon = { Icon(Icons.Default.Edit, null) }, onClick = { menu = false; editing = zone })
                            DropdownMenuItem({ Text("Duplicate") }, leadingIcon = { Icon(Icons.Default.ContentCopy, null) }, onClick = { menu = false; onDuplicate(zone) })
                            DropdownMenuItem({ Text("Export") }, leadingIcon = { Icon(Icons.Default.FileUpload, null) }, onClick = { menu = false; onExport(zone) })
                            // Only marks the zone; onDelete runs later, from the confirm button of
                            // the dialog below.
                            DropdownMenuItem({ Text("Delete") }, leadingIcon = { Icon(Icons.Default.DeleteOutline, null) }, onClick = { menu = false; deleting = zone })
                        }
                    }
                }
            }
        }
        item { Text("Zones organize channels locally; they do not change radio flash.", color=LinkdColors.textSecondary, style=MaterialTheme.typography.bodySmall) }
    }
    editing?.let { zone ->
        ZoneEditorDialog(zone, channels.filter { it.zoneId == zone.id }, zones.any { it.id == zone.id }, { editing = null }) {
            // editing is cleared only after a successful save, which closes the dialog. An invalid
            // zone never gets this far, because the dialog does not call onSave for it.
            onSave(it); editing = null
        }
    }
    deleting?.let { zone ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = { Button(onClick = { onDelete(zone); deleting = null }) { Text("Delete") } },
            dismissButton = { OutlinedButton(onClick = { deleting = null }) { Text("Cancel") } },
            title = { Text("Delete ${zone.name}?") },
            text = { Text("This permanently deletes the local zone and its ${channels.count { it.zoneId == zone.id }} channels. Affected scan lists are repaired. No radio command is sent.") }
        )
    }
}

/**
 * Edits one zone's name and default channel. Save builds a copy with the trimmed name and a new
 * updatedAt, checks it with RadioValidation.zone, and either hands it to onSave or shows the first
 * issue.
 */
@Composable
private fun ZoneEditorDialog(zone: Zone, channels: List<RadioChannel>, existing: Boolean, onDismiss: () -> Unit, onSave: (Zone) -> Unit) {
    // Keying by zone.id resets these fields if the dialog switches straight to a different zone
    // without leaving composition.
    var name by remember(zone.id) { mutableStateOf(zone.name) }
    var defaultChannel by remember(zone.id) { mutableStateOf(zone.defaultChannelId) }
    // An error stays visible while the user types; it is replaced only by the next Save attempt.
    var error by remember(zone.id) { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                val candidate = zone.copy(name = name.trim(), defaultChannelId = defaultChannel, updatedAt = java.time.Instant.now())
                val result = RadioValidation.zone(candidate)
                if (result.isValid) onSave(candidate) else error = result.issues.first().message
            }) { Text("Save") }
        },
        dismissButton = { OutlinedButton(onDismiss) { Text("Cancel") } },
        title = { Text(if (existing) "Edit zone" else "New zone") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(name, { name = it }, label = { Text("Zone name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // With no channels in this zone the picker is hidden, and defaultChannel keeps the
            // zone's current value.
            if (channels.isNotEmpty()) {
                Text("Default channel", style = MaterialTheme.typography.labelLarge)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    // "None" is selected while defaultChannel is null, and tapping it clears the
                    // choice.
                    item { FilterChip(defaultChannel == null, { defaultChannel = null }, { Text("None") }) }
                    items(channels, key = { it.id }) { ch ->
                        FilterChip(defaultChannel == ch.id, { defaultChannel = ch.id }, { Text(ch.name, maxLines = 1) })
                    }
                }
            }
            error?.let { Text(it, color = LinkdColors.error) }
        } }
    )
}
