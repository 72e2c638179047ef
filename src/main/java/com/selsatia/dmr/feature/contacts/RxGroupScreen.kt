/*
 * Two Compose screens for receive-group lists: a list that shows each group with up to four
 * resolved member contacts, and an editor that builds an RxGroupList from a name and a set of
 * checked group contacts. The list screen keeps no state and only reports taps through onAdd and
 * onEdit. The editor keeps name, selection and error in state keyed on the initial group's id. On
 * save it checks the group with RadioValidation.rxGroup against the group-call contacts, then
 * passes it to the suspending onSave through the confirmed save state. Deletion needs a
 * confirmation dialog before onDelete runs.
 */
package com.selsatia.dmr.feature.contacts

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
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.EditorSaveResult
import com.selsatia.dmr.core.model.RadioValidation
import com.selsatia.dmr.core.model.RxGroupList
import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.SectionHeader
import com.selsatia.dmr.core.ui.rememberConfirmedEditorSaveState
import java.util.UUID

@Composable
fun RxGroupScreen(
    groups: List<RxGroupList>,
    contacts: List<Contact>,
    onAdd: () -> Unit,
    onEdit: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Scaffold(modifier = modifier.fillMaxSize(), floatingActionButton = { FloatingActionButton(onClick = onAdd) { Icon(Icons.Rounded.Add, "Add group") } }) { padding ->
        LazyColumn(Modifier.padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { ContactTabs(ContactsTab.RX_GROUPS) }
            // The empty-state card appears below the tabs, and its button calls the same onAdd as
            // the floating button.
            if (groups.isEmpty()) item { LinkdCard(Modifier.fillMaxWidth()) { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Icon(Icons.Rounded.Groups, null, tint = MaterialTheme.colorScheme.primary); Text("No RX groups are configured."); Text("Create a group from your local DMR group contacts.", color = MaterialTheme.colorScheme.onSurfaceVariant); Button(onClick = onAdd) { Text("Create RX group") } } } }
            // Keying rows by group id keeps each row's identity when the list changes; LazyColumn
            // requires these keys to be unique.
            items(groups, key = { it.id }) { group ->
                LinkdCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The count is the raw size of contactIds, so it includes ids with no
                        // matching contact and can exceed the number of names listed below.
                        Column(Modifier.weight(1f)) { Text(group.name, fontWeight = FontWeight.Bold); Text("${group.contactIds.size} talkgroups", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        FilledTonalButton(onClick = { onEdit(group.id) }) { Icon(Icons.Rounded.Edit, null); Spacer(Modifier.width(6.dp)); Text("Edit") }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Ids resolve in group order, ids with no matching contact are dropped, and at
                    // most four names show; for example, five ids with one unmatched show the
                    // first four that resolve.
                    group.contactIds.mapNotNull { id -> contacts.firstOrNull { it.id == id } }.take(4).forEach { contact ->
                        Text("${contact.name} · TG ${contact.dmrId}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            // The trailing space lets the last card scroll clear of the floating button.
            item { Spacer(Modifier.height(80.dp)) }
        }
    }
}

@Composable
fun RxGroupEditorScreen(initial: RxGroupList?, contacts: List<Contact>, onCancel: () -> Unit, onSave: suspend (RxGroupList) -> EditorSaveResult, onDelete: (RxGroupList) -> Unit, modifier: Modifier = Modifier) {
    // Only group-call contacts get checkboxes and count as valid ids in validation, so an initial
    // id for any other contact stays in the selection without a visible checkbox.
    val groupContacts = contacts.filter { it.callType == CallType.GROUP }
    // Keying on initial?.id resets the fields when the editor switches to a different group; for a
    // new group the key is null.
    var name by remember(initial?.id) { mutableStateOf(initial?.name.orEmpty()) }
    var selected by remember(initial?.id) { mutableStateOf(initial?.contactIds.orEmpty()) }
    var error by remember(initial?.id) { mutableStateOf<String?>(null) }
    // This flag is remembered without a key, so an open dialog stays open if initial changes.
    var deleteTarget by remember { mutableStateOf(false) }
    // A new group has no id yet, so the save state is keyed on a fixed fallback name.
    val saveState = rememberConfirmedEditorSaveState(initial?.id ?: "new-rx-group")
    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel is disabled during a save so the editor cannot be left while onSave is
                // still running.
                OutlinedButton(
                    onClick = onCancel,
                    modifier = Modifier.weight(1f),
                    enabled = !saveState.isSaving,
                ) {
                    Text("CANCEL")
                }
                // The steps run in order: clear the last save failure, build the group with the
                // trimmed name (keeping the existing id or making a new UUID), then validate
                // against the set of group-contact ids.
                Button(
                    onClick = {
                        saveState.clearFailure()
                        val group = RxGroupList(initial?.id ?: UUID.randomUUID().toString(), name.trim(), selected)
                        val validation = RadioValidation.rxGroup(group, groupContacts.mapTo(HashSet()) { it.id })
                        if (validation.isValid) {
                            error = null
                            // Clearing the local error first means only saveState.failureMessage
                            // can report a failed save.
                            saveState.submit { onSave(group) }
                        } else {
                            // Only the first validation issue is shown, even when there are
                            // several.
                            error = validation.issues.first().message
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !saveState.isSaving,
                ) {
                    // The label follows isSaving, which also disables both buttons.
                    Text(if (saveState.isSaving) "SAVING…" else "SAVE GROUP")
                }
            }
        },
    ) { padding ->
        LazyColumn(Modifier.padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { SectionHeader(if (initial == null) "New RX group" else "Edit RX group", "Maximum 32 existing group contacts") }
            item { OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Group name") }, singleLine = true) }
            if (groupContacts.isEmpty()) item { LinkdCard(Modifier.fillMaxWidth()) { Text("No group contacts are available. Add talkgroups before creating an RX group.") } } else {
                // Checking a box appends the id at the end, and distinct stops it being added
                // twice; unchecking removes one occurrence of the id.
                items(groupContacts, key = { it.id }) { contact -> val checked = contact.id in selected; LinkdCard(Modifier.fillMaxWidth()) { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { Checkbox(checked = checked, onCheckedChange = { on -> selected = if (on) (selected + contact.id).distinct() else selected - contact.id }); Column { Text(contact.name, fontWeight = FontWeight.Bold); Text("Talkgroup ${contact.dmrId}", color = MaterialTheme.colorScheme.onSurfaceVariant) } } } }
            }
            // Validation errors show as plain text, while save failures from the save state show
            // in their own card below.
            error?.let { item { Text(it, color = LinkdColors.error) } }
            saveState.failureMessage?.let { item { LinkdCard(Modifier.fillMaxWidth()) { Text(it, color = LinkdColors.error) } } }
            // Delete is offered only for an existing group.
            if (initial != null) item { OutlinedButton(onClick = { deleteTarget = true }, Modifier.fillMaxWidth(), enabled = !saveState.isSaving) { Icon(Icons.Rounded.DeleteOutline, null); Spacer(Modifier.width(8.dp)); Text("Delete group") } }
            item { Spacer(Modifier.height(8.dp)) }
        }
    }
    // The dialog shows only when the flag is set and a group exists. Confirming passes the
    // original initial group, not the edited name or selection.
    if (deleteTarget && initial != null) AlertDialog(onDismissRequest = { deleteTarget = false }, title = { Text("Delete ${initial.name}?") }, text = { Text("Only the selected RX group is deleted.") }, confirmButton = { Button(onClick = { onDelete(initial) }) { Text("Delete") } }, dismissButton = { OutlinedButton(onClick = { deleteTarget = false }) { Text("Cancel") } })
}
