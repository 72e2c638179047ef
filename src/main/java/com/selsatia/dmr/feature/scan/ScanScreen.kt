/*
 * Builds the scanning screens: a live status summary, the configured scan lists with start, stop,
 * skip and edit controls, a filtered recent-activity feed, and an editor for creating or changing
 * a scan list. scanLivePresentation turns the lists, channels, active list id and recent events
 * into plain text, which ScanScreen remembers and ScanLiveCard draws. ScanScreen holds no state of
 * its own; every action goes up through its callbacks. ScanListEditorScreen keeps form state keyed
 * by the list id. On save it builds a candidate ScanList, checks it with RadioValidation against
 * the known channel ids, and submits it through the confirmed save state only if it passes.
 * moveElement reorders the selected channels, and PrioritySelector keeps the two priority slots
 * from holding the same channel.
 */
package com.selsatia.dmr.feature.scan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.model.EditorSaveResult
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.model.RadioEventType
import com.selsatia.dmr.core.model.RadioValidation
import com.selsatia.dmr.core.model.ResumeMode
import com.selsatia.dmr.core.model.ScanList
import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.SectionHeader
import com.selsatia.dmr.core.ui.StatusPill
import com.selsatia.dmr.core.ui.formatFrequency
import com.selsatia.dmr.core.ui.rememberConfirmedEditorSaveState
import java.util.UUID

/**
 * Pure derivation with no side effects. A null activeScanListId, or one that matches no entry in
 * scanLists, always gives the inactive ready state.
 */
internal fun scanLivePresentation(
    scanLists: List<ScanList>,
    channels: List<RadioChannel>,
    activeScanListId: String?,
    recentEvents: List<RadioEvent>,
): ScanLivePresentation {
    // A stale id, for example one whose list was deleted while it was active, also lands here. The
    // ready detail text changes only with whether any list exists at all.
    val activeList = scanLists.firstOrNull { it.id == activeScanListId }
        ?: return ScanLivePresentation(
            active = false,
            title = "Scan ready",
            detail = if (scanLists.isEmpty()) "Create a scan list to begin monitoring." else "Choose a list below to begin monitoring.",
            activity = "Not scanning",
        )
    // Takes the first matching event in the order recentEvents is given. SCAN_STARTED and
    // SCAN_STOPPED are skipped here, so only receive and skip events drive the activity line.
    val latestActivity = recentEvents.firstOrNull {
        it.type == RadioEventType.RX_STARTED ||
            it.type == RadioEventType.RX_ENDED ||
            it.type == RadioEventType.SCAN_NUISANCE_DELETED
    }
    // The name is null when the event has no channel id or its id matches no channel. RX_STARTED
    // then falls back to the generic text.
    val activeChannelName = latestActivity?.channelId?.let { channelId ->
        channels.firstOrNull { it.id == channelId }?.name
    }
    // RX_ENDED and "no matching event" both fall through to the listening text.
    val activity = when (latestActivity?.type) {
        RadioEventType.RX_STARTED -> activeChannelName?.let { "Receiving on $it" } ?: "Receiving activity"
        RadioEventType.SCAN_NUISANCE_DELETED -> "Skipped channel; scan resumed"
        else -> "Listening for activity"
    }
    // Counts the stored channelIds, including any id that no longer matches a channel. For
    // example, a list holding 5 ids shows "Monitoring 5 channels".
    return ScanLivePresentation(
        active = true,
        title = activeList.name,
        detail = "Monitoring ${activeList.channelIds.size} channels",
        activity = activity,
    )
}

@Composable
fun ScanScreen(
    scanLists: List<ScanList>,
    channels: List<RadioChannel>,
    activeScanListId: String?,
    recentEvents: List<RadioEvent>,
    onStartScan: (ScanList) -> Unit,
    onStopScan: () -> Unit,
    onNuisanceDelete: () -> Unit,
    onAddList: () -> Unit,
    onEditList: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Recomputed only when one of the four inputs changes by equality, not on every recomposition
    // of the screen.
    val livePresentation = remember(scanLists, channels, activeScanListId, recentEvents) {
        scanLivePresentation(scanLists, channels, activeScanListId, recentEvents)
    }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        floatingActionButton = {
            FloatingActionButton(onClick = onAddList) { Icon(Icons.Default.Add, contentDescription = "Add scan list") }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { SectionHeader("Scanning", "Radio-owned scan lists with priority, CTCSS/DCS, nuisance-delete, and hardware monitoring.") }
            item {
                // Always shown, in both the ready and the active state, above the per-list cards.
                ScanLiveCard(
                    presentation = livePresentation,
                    onStopScan = onStopScan,
                    onNuisanceDelete = onNuisanceDelete,
                )
            }
            // The empty-state card is added alongside the items block below, which then
            // contributes no rows.
            if (scanLists.isEmpty()) {
                item {
                    LinkdCard(modifier = Modifier.fillMaxWidth()) {
                        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                            Text("No scan lists are configured.")
                            Text(
                                "Create a list from your local channels. Scanning retunes the real CJ-1 RF module and remains hardware-unverified.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Button(onClick = onAddList) { Text("CREATE LIST") }
                        }
                    }
                }
            }
            // Rows are keyed by list id, so lazy item keys require each id to appear only once in
            // scanLists.
            items(scanLists, key = { it.id }) { scanList ->
                val active = scanList.id == activeScanListId
                LinkdCard(modifier = Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text(scanList.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                            StatusPill(
                                text = if (active) "ACTIVE" else "${scanList.channelIds.size} CH",
                                color = if (active) LinkdColors.success else LinkdColors.carrier,
                            )
                        }
                        // The resume mode shows its enum name in lower case, for example TIME
                        // becomes "time resume".
                        Text("${scanList.channelIds.size} channels • ${scanList.resumeMode.name.lowercase()} resume • hold ${scanList.holdTimeMs} ms")
                        // Shows "None" both when no priority channel is set and when the stored id
                        // matches no channel.
                        Text("Priority 1: ${scanList.priorityOneChannelId?.let { id -> channels.firstOrNull { it.id == id }?.name } ?: "None"}")
                        Text("Talkback: ${if (scanList.talkbackEnabled) "Enabled" else "Disabled"}")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // SKIP and STOP are enabled only on the active list's row. EDIT and
                            // SCAN are always enabled, so starting a different list while one is
                            // active is left to onStartScan.
                            OutlinedButton(
                                onClick = onNuisanceDelete,
                                modifier = Modifier.weight(1f),
                                enabled = active,
                            ) { Text("SKIP") }
                            Button(onClick = onStopScan, modifier = Modifier.weight(1f), enabled = active) {
                                Text("STOP")
                            }
                            OutlinedButton(onClick = { onEditList(scanList.id) }, modifier = Modifier.weight(1f)) {
                                Text("EDIT")
                            }
                            Button(onClick = { onStartScan(scanList) }, modifier = Modifier.weight(1f)) {
                                Text("SCAN")
                            }
                        }
                    }
                }
            }
            // Filtered on each composition of the list content rather than remembered. take(20)
            // caps the feed after filtering and keeps the order of recentEvents.
            val scanEvents = recentEvents.filter {
                it.type == RadioEventType.SCAN_STARTED ||
                    it.type == RadioEventType.SCAN_STOPPED ||
                    it.type == RadioEventType.SCAN_NUISANCE_DELETED ||
                    it.type == RadioEventType.RX_STARTED ||
                    it.type == RadioEventType.RX_ENDED
            }.take(20)
            if (scanEvents.isNotEmpty()) {
                item { SectionHeader("Recent activity", "Scanner and receive events observed from the service boundary.") }
                // The key joins timestamp, type and channel id, so every shown event must differ
                // in at least one of the three.
                items(scanEvents, key = { "${it.timestamp}-${it.type}-${it.channelId}" }) { event ->
                    LinkdCard(Modifier.fillMaxWidth()) { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Null when the event has no channel or an unknown one, in which case
                        // "Radio event" is shown instead.
                        val channelName = event.channelId?.let { id -> channels.firstOrNull { it.id == id }?.name }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            StatusPill(
                                text = when (event.type) {
                                    RadioEventType.SCAN_STARTED -> "START"
                                    RadioEventType.SCAN_STOPPED -> "STOP"
                                    RadioEventType.SCAN_NUISANCE_DELETED -> "SKIP"
                                    RadioEventType.RX_STARTED -> "RX ON"
                                    RadioEventType.RX_ENDED -> "RX OFF"
                                    else -> "EVENT"
                                },
                                color = if (event.type == RadioEventType.SCAN_NUISANCE_DELETED) LinkdColors.warning else MaterialTheme.colorScheme.primary,
                            )
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(event.type.name, fontWeight = FontWeight.SemiBold)
                                Text(channelName ?: "Radio event", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            // Keeps only the last three digits of the epoch milliseconds, for
                            // example 12_345 shows "#345". It is a short tag, not a readable time.
                            Text("#${event.timestamp.toEpochMilli() % 1_000}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        event.message?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                    } }
                }
            }
            // Trailing space lets the last card scroll clear of the floating add button.
            item { Spacer(Modifier.height(86.dp)) }
        }
    }
}

/**
 * Stateless card that draws a ScanLivePresentation. It shows SKIP and STOP SCAN only while the
 * presentation is active, so the ready state has no actions.
 */
@Composable
private fun ScanLiveCard(
    presentation: ScanLivePresentation,
    onStopScan: () -> Unit,
    onNuisanceDelete: () -> Unit,
) {
    LinkdCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        if (presentation.active) "SCAN NOW" else "SCAN STATUS",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Text(presentation.title, style = MaterialTheme.typography.titleLarge)
                }
                StatusPill(
                    text = if (presentation.active) "ACTIVE" else "READY",
                    color = if (presentation.active) LinkdColors.success else MaterialTheme.colorScheme.primary,
                )
            }
            Text(
                presentation.detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                presentation.activity,
                color = if (presentation.active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleSmall,
            )
            if (presentation.active) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onNuisanceDelete, modifier = Modifier.weight(1f)) { Text("SKIP") }
                    Button(onClick = onStopScan, modifier = Modifier.weight(1f)) { Text("STOP SCAN") }
                }
            }
        }
    }
}

/**
 * A null initial means a new list. The title, the fixed save key and the absence of a delete
 * button all follow from that.
 */
@Composable
fun ScanListEditorScreen(
    initial: ScanList?,
    channels: List<RadioChannel>,
    onCancel: () -> Unit,
    onSave: suspend (ScanList) -> EditorSaveResult,
    onDelete: (ScanList) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each field is remembered with initial?.id as its key. Opening a different list resets the
    // form, while recomposing with the same list keeps the edits.
    var name by remember(initial?.id) { mutableStateOf(initial?.name.orEmpty()) }
    var selectedIds by remember(initial?.id) { mutableStateOf(initial?.channelIds.orEmpty()) }
    var priorityOne by remember(initial?.id) { mutableStateOf(initial?.priorityOneChannelId) }
    var priorityTwo by remember(initial?.id) { mutableStateOf(initial?.priorityTwoChannelId) }
    // Hold time is kept as text for the field. A new list starts at 2000 ms.
    var holdMs by remember(initial?.id) { mutableStateOf((initial?.holdTimeMs ?: 2_000L).toString()) }
    var resumeMode by remember(initial?.id) { mutableStateOf(initial?.resumeMode ?: ResumeMode.TIME) }
    // A new list starts with talkback enabled and time-based resume.
    var talkback by remember(initial?.id) { mutableStateOf(initial?.talkbackEnabled ?: true) }
    var validationMessage by remember(initial?.id) { mutableStateOf<String?>(null) }
    // Unlike the form fields, this flag is not keyed by the list id.
    var deleting by remember { mutableStateOf(false) }
    // All new lists share one fixed key, while an existing list keys the save state by its id.
    val save = rememberConfirmedEditorSaveState(initial?.id ?: "new-scan-list")
    // Built fresh on each call. For a new list, a new random UUID is drawn every time, so the id
    // is settled only by the candidate passed to onSave. Empty hold text becomes 0. So does digit
    // text too long for a Long, for example "99999999999999999999" gives 0 because toLongOrNull
    // returns null.
    fun candidate() = ScanList(
        id = initial?.id ?: UUID.randomUUID().toString(),
        name = name.trim(),
        channelIds = selectedIds,
        priorityOneChannelId = priorityOne,
        priorityTwoChannelId = priorityTwo,
        holdTimeMs = holdMs.toLongOrNull() ?: 0L,
        resumeMode = resumeMode,
        talkbackEnabled = talkback,
    )
    Scaffold(modifier = modifier.fillMaxSize(), bottomBar = {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f), enabled = !save.isSaving) { Text("CANCEL") }
            // Order matters. It clears the last save failure, builds the candidate once, then
            // validates it against the set of existing channel ids. Only when that passes is the
            // same candidate submitted; otherwise only the first issue is shown.
            Button(onClick = {
                save.clearFailure()
                val candidate = candidate()
                val validation = RadioValidation.scanList(candidate, channels.mapTo(HashSet()) { it.id })
                if (validation.isValid) {
                    // The validation message is cleared before submitting. The save state reports
                    // isSaving, which disables both bottom buttons and the delete button.
                    validationMessage = null; save.submit {
                        onSave(candidate)
                    }
                } else validationMessage = validation.issues.first().message
            }, modifier = Modifier.weight(1f), enabled = !save.isSaving) { Text(if (save.isSaving) "SAVING…" else "SAVE LIST") }
        }
    }) { padding ->
        LazyColumn(Modifier.padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { SectionHeader(if (initial == null) "New scan list" else "Edit scan list", "Stored locally; start scanning only when the CJ-1 is connected.") }
            // The name is stored as typed and trimmed only when the candidate is built.
            item { OutlinedTextField(name, { name = it }, label = { Text("List name") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
            item { SectionHeader("Channels", "${selectedIds.size} selected") }
            if (channels.isEmpty()) {
                item { Text("Create local channels before adding them to a scan list.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            } else {
                // A switch on adds the channel to the end of selectedIds, so selection order is
                // the initial scan order. A switch off removes it.
                items(channels, key = { it.id }) { channel ->
                    val selected = channel.id in selectedIds
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        Column(Modifier.weight(1f)) { Text(channel.name); Text(formatFrequency(channel.rxFrequencyHz), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        // Turning a channel off also clears it from either priority slot, so the
                        // priorities only ever point at selected channels.
                        Switch(selected, { checked -> selectedIds = if (checked) selectedIds + channel.id else selectedIds - channel.id; if (!checked && priorityOne == channel.id) priorityOne = null; if (!checked && priorityTwo == channel.id) priorityTwo = null })
                    }
                }
            }
            if (selectedIds.isNotEmpty()) {
                item { SectionHeader("Scan order", "Drag a channel up or down within this local list.") }
                // Keys use channel ids, so selectedIds must not repeat an id. The switch adds an
                // id only when it was unchecked, which keeps it unique.
                items(
                    selectedIds,
                    key = { channelId -> "scan-order-$channelId" },
                ) { channelId ->
                    val index = selectedIds.indexOf(channelId)
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                channels.firstOrNull { it.id == channelId }?.name ?: channelId,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text("Position ${index + 1}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // UP is disabled at position 0 and DOWN at the last position. moveElement
                        // would also return the list unchanged for an out-of-range target.
                        OutlinedButton(
                            onClick = {
                                selectedIds = selectedIds.moveElement(index, index - 1)
                            },
                            enabled = index > 0,
                        ) { Text("UP") }
                        OutlinedButton(
                            onClick = {
                                selectedIds = selectedIds.moveElement(index, index + 1)
                            },
                            enabled = index < selectedIds.lastIndex,
                        ) { Text("DOWN") }
                    }
                }
            }
            if (selectedIds.isNotEmpty()) {
                item {
                    // The other slot's choice is passed as disabledId, so the same channel cannot
                    // be picked for both priorities.
                    PrioritySelector("Priority 1", priorityOne, selectedIds, channels, priorityTwo) {
                        priorityOne = it
                    }
                }
                item {
                    PrioritySelector("Priority 2", priorityTwo, selectedIds, channels, priorityOne) {
                        priorityTwo = it
                    }
                }
            }
            // Non-digits are stripped as typed, so the text is always empty or all digits. The
            // range in the hint is only text; this field does not clamp the value.
            item { OutlinedTextField(holdMs, { holdMs = it.filter(Char::isDigit) }, label = { Text("Hold time (ms)") }, supportingText = { Text("Range 250–30000") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth()) }
            item {
                Text("Resume mode", style = MaterialTheme.typography.labelLarge)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per ResumeMode entry, in declaration order. Tapping a chip makes it
                    // the single selected mode.
                    items(ResumeMode.entries) { mode -> FilterChip(resumeMode == mode, { resumeMode = mode }, label = { Text(mode.name.lowercase()) }) }
                }
            }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Talkback")
                        Text(
                            "Return to the received channel before an authorized reply.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Switch(
                        checked = talkback,
                        onCheckedChange = { talkback = it },
                    )
                }
            }
            // Shows only the first validation issue from the last save attempt.
            validationMessage?.let { item { Text(it, color = LinkdColors.error) } }
            // The save failure is shown separately from validation and is cleared at the start of
            // the next save attempt.
            save.failureMessage?.let { item { LinkdCard(Modifier.fillMaxWidth()) { Text(it, color = LinkdColors.error) } } }
            // Delete is offered only for an existing list and is disabled while a save is running.
            if (initial != null) item { OutlinedButton(onClick = { deleting = true }, modifier = Modifier.fillMaxWidth(), enabled = !save.isSaving) { Text("DELETE SCAN LIST") } }
            item { Spacer(Modifier.height(80.dp)) }
        }
    }
    // Confirming passes the original initial list, not the edited candidate, to onDelete.
    // Confirming does not reset deleting; only dismiss or cancel closes the dialog from here.
    if (deleting && initial != null) AlertDialog(onDismissRequest = { deleting = false }, confirmButton = { Button({ onDelete(initial) }) { Text("DELETE") } }, dismissButton = { OutlinedButton({ deleting = false }) { Text("CANCEL") } }, title = { Text("Delete ${initial.name}?") }, text = { Text("The local scan-list definition will be removed. Radio channels will remain intact.") })
}

/**
 * Works by removing then inserting into a copy. For example, [a, b, c].moveElement(0, 2) removes a
 * to give [b, c], then inserts it at 2 to give [b, c, a]. The receiver is returned as is when
 * either index is out of range or both are equal.
 */
internal fun <T> List<T>.moveElement(from: Int, to: Int): List<T> {
    if (from !in indices || to !in indices || from == to) return this
    return toMutableList().also { values ->
        val moved = values.removeAt(from)
        values.add(to, moved)
    }
}

/**
 * The "None" chip selects null. The chip for disabledId stays visible but cannot be tapped, and it
 * still shows as selected if selectedId equals it.
 */
@Composable
private fun PrioritySelector(
    label: String,
    selectedId: String?,
    ids: List<String>,
    channels: List<RadioChannel>,
    disabledId: String?,
    onSelected: (String?) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item { FilterChip(selectedId == null, { onSelected(null) }, label = { Text("None") }) }
            // Chips follow the order of ids, which is the current scan order. An id with no
            // matching channel is shown as the raw id.
            items(ids) { id ->
                FilterChip(
                    selected = selectedId == id,
                    onClick = { onSelected(id) },
                    label = { Text(channels.firstOrNull { it.id == id }?.name ?: id) },
                    enabled = id != disabledId,
                )
            }
        }
    }
}
