/*
 * Renders the talkgroup list and the talkgroup editor in Compose. The list sorts whatever
 * talkgroups the caller passes and shows one card per entry, keyed by id. Taps go back to the
 * caller through onEdit, and the floating button calls onAdd. The editor copies an existing
 * talkgroup, or defaults for a new one, into local state keyed on that talkgroup's id. On save it
 * rebuilds a Talkgroup from that state and validates it with RadioValidation, and only a valid
 * result is submitted through the confirmed save state. Deletion goes through a confirmation
 * dialog and is offered only for an existing talkgroup.
 */
package com.selsatia.dmr.feature.talkgroups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.model.EditorSaveResult
import com.selsatia.dmr.core.model.RadioValidation
import com.selsatia.dmr.core.model.Talkgroup
import com.selsatia.dmr.core.model.TalkgroupPriority
import com.selsatia.dmr.core.model.TalkgroupPrivacyPolicy
import com.selsatia.dmr.core.model.TalkgroupTransport
import com.selsatia.dmr.core.ui.ConfirmDeleteDialog
import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.SectionHeader
import com.selsatia.dmr.core.ui.StatusPill
import com.selsatia.dmr.core.ui.rememberConfirmedEditorSaveState
import java.time.Instant
import java.util.UUID

/**
 * Holds no state of its own, so each recomposition shows exactly the list it is given. The list is
 * laid out as a header, an empty-state card when there are no entries, one row per talkgroup and a
 * bottom spacer.
 */
@Composable
fun TalkgroupsScreen(
    talkgroups: List<Talkgroup>,
    onAdd: () -> Unit,
    onEdit: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Sorting runs on every recomposition. The same sorted list feeds the item count, the key
    // lambda and the row content, so an index always points at the same talkgroup in all three.
    val sorted = sortedTalkgroups(talkgroups)
    Scaffold(modifier = modifier.fillMaxSize(), floatingActionButton = { FloatingActionButton(onClick = onAdd) { Icon(Icons.Rounded.Add, "Add talkgroup") } }) { padding ->
        LazyColumn(Modifier.padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { SectionHeader("Talkgroups", "Local talkgroup definitions") }
            // The empty card is added after the header rather than replacing it, and the items
            // call below then adds zero rows.
            if (sorted.isEmpty()) item { LinkdCard(Modifier.fillMaxWidth()) { Text("No talkgroups are configured.") } }
            // For each row, the click callback builds an EditTalkgroupAction from onEdit and the
            // value TalkgroupItemContent passes in, then runs it immediately.
            val itemContent = TalkgroupItemContent(sorted) { EditTalkgroupAction(onEdit, it)() }
            // Rows are keyed by talkgroup id, so Compose keeps each row's state attached to its
            // talkgroup when the sort order changes. LazyColumn requires these keys to be unique
            // within the list.
            items(sorted.size, key = { sorted[it].id }) { index -> itemContent(this, index) }
            // The 80 dp spacer lets the last card scroll clear of the floating add button.
            item { Spacer(Modifier.height(80.dp)) }
        }
    }
}

/** Body of one talkgroup card in the list. */
@Composable
internal fun TalkgroupCardContent(talkgroup: Talkgroup) {
    // Three lines per card: the name with an authorization pill, then the TG number with the
    // priority label, then the transport summary.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // weight(1f) gives the name all the remaining width, which keeps the pill at the right
            // end of the row.
            Text(talkgroup.name, Modifier.weight(1f), fontWeight = FontWeight.Bold)
            // The pill uses the warning colour whenever emergencyPriority is set, and primary
            // bright blue otherwise.
            StatusPill(talkgroup.authorizationLabel(), if (talkgroup.emergencyPriority) LinkdColors.warning else LinkdColors.primaryBlueBright)
        }
        Text("TG ${talkgroup.talkgroupId} · ${talkgroup.priority.displayLabel()}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(talkgroup.transportSummary(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/** Editor for a new ([initial] null) or an existing local talkgroup. */
@Composable
fun TalkgroupEditorScreen(
    initial: Talkgroup?,
    onCancel: () -> Unit,
    onSave: suspend (Talkgroup) -> EditorSaveResult,
    onDelete: (Talkgroup) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every form field is remembered with initial?.id as its key. Opening the editor on a
    // different talkgroup, or switching between new and existing, therefore resets the form.
    // Recompositions for the same talkgroup keep the user's edits. A new talkgroup uses null as
    // the key.
    var name by remember(initial?.id) { mutableStateOf(initial?.name.orEmpty()) }
    // The talkgroup ID is edited as text. With no initial talkgroup the field starts empty.
    var idText by remember(initial?.id) { mutableStateOf(initial?.talkgroupId?.toString().orEmpty()) }
    var description by remember(initial?.id) { mutableStateOf(initial?.description.orEmpty()) }
    // A new talkgroup starts with these defaults: ROUTINE priority, no emergency, only CJ1_RF
    // allowed, RF_CHANNEL_POLICY privacy and scan enabled.
    var priority by remember(initial?.id) { mutableStateOf(initial?.priority ?: TalkgroupPriority.ROUTINE) }
    var emergency by remember(initial?.id) { mutableStateOf(initial?.emergencyPriority ?: false) }
    var transports by remember(initial?.id) { mutableStateOf(initial?.allowedTransports ?: setOf(TalkgroupTransport.CJ1_RF)) }
    var privacyPolicy by remember(initial?.id) { mutableStateOf(initial?.privacyPolicy ?: TalkgroupPrivacyPolicy.RF_CHANNEL_POLICY) }
    var scanEnabled by remember(initial?.id) { mutableStateOf(initial?.scanEnabled ?: true) }
    // Holds the first validation message from the last save attempt. It is cleared only when a
    // later attempt passes validation.
    var error by remember(initial?.id) { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Save progress and failure are tracked per talkgroup id, or under a fixed key for a new
    // talkgroup. While isSaving is true, the cancel, save and delete buttons are all disabled.
    val saveState = rememberConfirmedEditorSaveState(initial?.id ?: "new-talkgroup")
    Scaffold(modifier = modifier.fillMaxSize(), bottomBar = {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f), enabled = !saveState.isSaving) { Text("CANCEL") }
            // A save first clears any earlier save failure. A new talkgroup gets a random UUID and
            // placeholder fields, which the copy below overwrites; an existing one keeps its id
            // and any fields the form does not edit. An empty or unparseable ID becomes 0: ""
            // gives 0 and "123" gives 123. A value too large for Int, such as "99999999999", also
            // gives 0 because toIntOrNull returns null. Name and description are trimmed, and
            // updatedAt is stamped with the current instant before validation runs.
            Button(onClick = {
                saveState.clearFailure()
                val base = initial ?: Talkgroup(
                    id = UUID.randomUUID().toString(),
                    talkgroupId = 0,
                    name = "",
                    allowedTransports = emptySet(),
                    privacyPolicy = privacyPolicy,
                )
                val talkgroup = base.copy(
                    talkgroupId = idText.toIntOrNull() ?: 0,
                    name = name.trim(),
                    description = description.trim(),
                    priority = priority,
                    emergencyPriority = emergency,
                    allowedTransports = transports,
                    privacyPolicy = privacyPolicy,
                    scanEnabled = scanEnabled,
                    updatedAt = Instant.now(),
                )
                val validation = RadioValidation.talkgroup(talkgroup)
                if (validation.isValid) {
                    // A valid talkgroup clears the local error before the save starts.
                    error = null
                    // The onSave callback and the built talkgroup are wrapped in
                    // SaveTalkgroupAction and handed to the save state. That state's isSaving flag
                    // drives the buttons, and its failureMessage is shown below the form.
                    saveState.submit(SaveTalkgroupAction(onSave, talkgroup))
                } else {
                    // Only the first issue is shown and nothing is submitted. Fixing that issue
                    // may reveal the next one on the following save.
                    error = validation.issues.first().message
                }
            }, modifier = Modifier.weight(1f), enabled = !saveState.isSaving) { Text(if (saveState.isSaving) "SAVING…" else "SAVE TALKGROUP") }
        }
    }) { padding ->
        LazyColumn(Modifier.padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The subtitle is the authorization label for an existing talkgroup and null for a new
            // one.
            item { SectionHeader(if (initial == null) "New talkgroup" else "Edit talkgroup", initial?.authorizationLabel()) }
            item { OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true) }
            // Non-digits are dropped as they are typed or pasted, so "12a3" becomes "123" and
            // idText holds only digits or nothing.
            item { OutlinedTextField(idText, { idText = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("Talkgroup ID") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true) }
            item { OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Description") }) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per TalkgroupPriority entry. Tapping a chip replaces the priority,
                    // so exactly one chip is selected at a time.
                    TalkgroupPriority.entries.forEach { option -> FilterChip(selected = priority == option, onClick = { priority = option }, label = { Text(option.displayLabel()) }) }
                }
            }
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Emergency priority", Modifier.weight(1f))
                    Switch(checked = emergency, onCheckedChange = { emergency = it })
                }
            }
            item { Text("Transports", style = MaterialTheme.typography.labelLarge) }
            // Each transport gets its own lazy item with a checkbox. Unchecking every box leaves
            // an empty set, which is passed to validation on save.
            TalkgroupTransport.entries.forEach { transport ->
                item {
                    // gatePresentation supplies the status text and the detail line shown next to
                    // each transport.
                    val gate = transport.gatePresentation()
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Checking adds the transport and unchecking removes it. Each change
                        // builds a new set, so the state write is observed and recomposes the row.
                        Checkbox(checked = transport in transports, onCheckedChange = { on -> transports = if (on) transports + transport else transports - transport })
                        Column(Modifier.weight(1f)) {
                            Text("${transport.displayLabel()} · ${gate.status}")
                            Text(gate.detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            item {
                Column {
                    // Privacy policy chips are stacked vertically, and exactly one is selected at
                    // a time.
                    TalkgroupPrivacyPolicy.entries.forEach { option -> FilterChip(selected = privacyPolicy == option, onClick = { privacyPolicy = option }, label = { Text(option.displayLabel()) }) }
                }
            }
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Include in scan", Modifier.weight(1f))
                    Switch(checked = scanEnabled, onCheckedChange = { scanEnabled = it })
                }
            }
            // The local validation message appears only after a save attempt fails validation.
            error?.let { item { Text(it, color = LinkdColors.error) } }
            // Save failures from the save state get their own card, separate from validation
            // messages.
            saveState.failureMessage?.let { item { LinkdCard(Modifier.fillMaxWidth()) { Text(it, color = LinkdColors.error) } } }
            // Delete appears only for an existing talkgroup, and it only opens the confirmation
            // dialog.
            if (initial != null) item { OutlinedButton(onClick = { confirmDelete = true }, Modifier.fillMaxWidth(), enabled = !saveState.isSaving) { Text("DELETE TALKGROUP") } }
            item { Spacer(Modifier.height(8.dp)) }
        }
    }
    // The dialog needs both the flag and a non-null initial. Confirming passes the original
    // talkgroup to onDelete, not the edited form. Dismissing only hides the dialog.
    if (confirmDelete && initial != null) ConfirmDeleteDialog(initial.name, { onDelete(initial) }, { confirmDelete = false })
}
