/*
 * Shows the contacts list and the contact editor, and leaves saving, deleting, CSV import and
 * export and tab changes to the caller's callbacks. ContactsScreen keeps the search text and
 * filter chip in local state, and on every recomposition it filters the contacts and sorts them by
 * name. ContactEditorScreen seeds its fields from the given contact, or from a heard DMR ID for a
 * new one. On save it builds a Contact, checks it with RadioValidation and hands the suspend
 * onSave to the confirmed save state. The buttons are disabled while that save is running.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.EditorSaveResult
import com.selsatia.dmr.core.model.RadioValidation
import com.selsatia.dmr.core.ui.ConfirmDeleteDialog
import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.SectionHeader
import com.selsatia.dmr.core.ui.rememberConfirmedEditorSaveState
import java.time.Instant
import java.util.UUID

/** The two lists of the contacts area: contacts ("contacts") and RX groups ("rx-groups"). */
enum class ContactsTab(val title: String) {
    /**
     * Declaration order is the tab order, because ContactTabs passes the selected entry's ordinal
     * as the TabRow index. Reordering the entries moves the tabs.
     */
    CONTACTS("Contacts"),
    RX_GROUPS("RX groups"),
}

/**
 * A click on the tab that is already selected is ignored. With the default onSelect, clicks on
 * other tabs do nothing either.
 */
@Composable
fun ContactTabs(selected: ContactsTab, onSelect: (ContactsTab) -> Unit = {}) {
    // The ordinal is correct as the index only because the tabs are drawn from the same entries
    // list, in the same order.
    TabRow(selectedTabIndex = selected.ordinal) {
        ContactsTab.entries.forEach { tab ->
            Tab(selected = tab == selected, onClick = { if (tab != selected) onSelect(tab) }, text = { Text(tab.title) })
        }
    }
}

@Composable
fun ContactsScreen(
    contacts: List<Contact>,
    onAdd: () -> Unit,
    onEdit: (String) -> Unit,
    onToggleFavorite: (Contact) -> Unit,
    onSelectTab: (ContactsTab) -> Unit,
    onImportCsv: () -> Unit,
    onExportCsv: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both are kept with remember, not rememberSaveable, so the search and the filter reset
    // whenever the screen leaves composition.
    var query by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf(ContactListFilter.ALL) }
    // Sorting uses the lowercased name, so the order ignores case: "bob" comes before "Carl".
    val shown = contacts.filter { it.matchesContactQuery(query) && it.matchesContactFilter(filter) }.sortedBy { it.name.lowercase() }
    Scaffold(modifier = modifier.fillMaxSize(), floatingActionButton = { FloatingActionButton(onClick = onAdd) { Icon(Icons.Rounded.Add, "Add contact") } }) { padding ->
        LazyColumn(Modifier.padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The tab is fixed to CONTACTS on this screen. Choosing RX groups goes out through
            // onSelectTab.
            item { ContactTabs(ContactsTab.CONTACTS, onSelectTab) }
            item { OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Search name, alias or DMR ID") }, singleLine = true) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip is labelled with the raw enum name, for example "FAVORITES".
                    ContactListFilter.entries.forEach { option -> FilterChip(selected = filter == option, onClick = { filter = option }, label = { Text(option.name) }) }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onImportCsv) { Text("IMPORT CSV") }
                    OutlinedButton(onClick = onExportCsv) { Text("EXPORT CSV") }
                }
            }
            // The placeholder appears both when the search or filter leaves nothing and when there
            // are no contacts at all.
            if (shown.isEmpty()) item { LinkdCard(Modifier.fillMaxWidth()) { Text("No contacts match.") } }
            // Keying by id keeps each row's state attached to its contact when the order changes.
            // LazyColumn rejects duplicate keys, so contact ids must be unique.
            items(shown, key = { it.id }) { contact ->
                LinkdCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(contact.name, fontWeight = FontWeight.Bold)
                            Text(contact.directorySummary(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        IconButton(onClick = { onToggleFavorite(contact) }) {
                            // The icon and its description follow the contact's current favorite
                            // flag. The whole contact goes to onToggleFavorite, which decides the
                            // new value.
                            Icon(if (contact.favorite) Icons.Rounded.Star else Icons.Rounded.StarBorder, if (contact.favorite) "Remove favorite" else "Add favorite")
                        }
                        OutlinedButton(onClick = { onEdit(contact.id) }) { Text("EDIT") }
                    }
                }
            }
            // The trailing space keeps the last card from being hidden under the floating add
            // button.
            item { Spacer(Modifier.height(80.dp)) }
        }
    }
}

/** Editor for a new ([initial] null, optionally with a heard [initialDmrId]) or an existing contact. */
@Composable
fun ContactEditorScreen(
    initial: Contact?,
    initialDmrId: Int?,
    onCancel: () -> Unit,
    onSave: suspend (Contact) -> EditorSaveResult,
    onDelete: (Contact) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each field is keyed on the contact id, so opening a different contact reseeds the form. A
    // new contact uses the key null.
    var name by remember(initial?.id) { mutableStateOf(initial?.name.orEmpty()) }
    // An existing contact's DMR ID wins. initialDmrId is used when that is null, for example a new
    // contact opened from a heard 2345678 starts with "2345678".
    var dmrIdText by remember(initial?.id) { mutableStateOf((initial?.dmrId ?: initialDmrId)?.toString().orEmpty()) }
    // A new contact starts as a private call.
    var callType by remember(initial?.id) { mutableStateOf(initial?.callType ?: CallType.PRIVATE) }
    var alias by remember(initial?.id) { mutableStateOf(initial?.alias.orEmpty()) }
    var notes by remember(initial?.id) { mutableStateOf(initial?.notes.orEmpty()) }
    var error by remember(initial?.id) { mutableStateOf<String?>(null) }
    // Unlike the form fields, this flag is not keyed on the contact id.
    var confirmDelete by remember { mutableStateOf(false) }
    // A new contact shares the fixed key "new-contact", so its save state is not tied to the UUID
    // generated at save time.
    val saveState = rememberConfirmedEditorSaveState(initial?.id ?: "new-contact")
    Scaffold(modifier = modifier.fillMaxSize(), bottomBar = {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f), enabled = !saveState.isSaving) { Text("CANCEL") }
            // A new contact gets a random UUID, and text fields are trimmed. If the DMR ID text
            // does not fit an Int, toIntOrNull returns null and the ID becomes 0; "99999999999"
            // gives 0. The same happens for empty text. The chosen call type is added to the
            // allowed call types the contact already had.
            Button(onClick = {
                saveState.clearFailure()
                val contact = (initial ?: Contact(id = UUID.randomUUID().toString(), name = "", dmrId = 0, callType = callType)).copy(
                    name = name.trim(),
                    dmrId = dmrIdText.toIntOrNull() ?: 0,
                    callType = callType,
                    alias = alias.trim(),
                    notes = notes.trim(),
                    allowedCallTypes = initial?.allowedCallTypes.orEmpty() + callType,
                    updatedAt = Instant.now(),
                )
                val validation = RadioValidation.contact(contact)
                if (validation.isValid) {
                    // A previous validation message is cleared before the save starts.
                    error = null
                    // The suspend onSave runs inside the save state. Its isSaving flag disables
                    // CANCEL, SAVE and DELETE until it finishes.
                    saveState.submit { onSave(contact) }
                } else {
                    // Only the first validation issue is shown, even when there are several.
                    error = validation.issues.first().message
                }
            }, modifier = Modifier.weight(1f), enabled = !saveState.isSaving) { Text(if (saveState.isSaving) "SAVING…" else "SAVE CONTACT") }
        }
    }) { padding ->
        LazyColumn(Modifier.padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { SectionHeader(if (initial == null) "New contact" else "Edit contact") }
            item { OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true) }
            // Non-digits are removed as the user types, so "12a3" becomes "123".
            item { OutlinedTextField(dmrIdText, { dmrIdText = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("DMR ID") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CallType.entries.forEach { type -> FilterChip(selected = callType == type, onClick = { callType = type }, label = { Text(type.contactCallTypeLabel()) }) }
                }
            }
            item { OutlinedTextField(alias, { alias = it }, Modifier.fillMaxWidth(), label = { Text("Alias") }, singleLine = true) }
            item { OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("Notes") }) }
            // This is the local validation message. Failures reported by the save itself come from
            // saveState on the next line.
            error?.let { item { Text(it, color = LinkdColors.error) } }
            saveState.failureMessage?.let { item { LinkdCard(Modifier.fillMaxWidth()) { Text(it, color = LinkdColors.error) } } }
            // Delete is offered only when editing an existing contact.
            if (initial != null) item { OutlinedButton(onClick = { confirmDelete = true }, Modifier.fillMaxWidth(), enabled = !saveState.isSaving) { Text("DELETE CONTACT") } }
            item { Spacer(Modifier.height(8.dp)) }
        }
    }
    // onDelete gets the contact as it was loaded, not the edited fields.
    if (confirmDelete && initial != null) ConfirmDeleteDialog(initial.name, { onDelete(initial) }, { confirmDelete = false })
}

/**
 * GROUPS counts every call type other than PRIVATE. FAVORITES ignores the call type.
 */
private fun Contact.matchesContactFilter(filter: ContactListFilter): Boolean = when (filter) {
    ContactListFilter.ALL -> true
    ContactListFilter.PEOPLE -> callType == CallType.PRIVATE
    ContactListFilter.GROUPS -> callType != CallType.PRIVATE
    ContactListFilter.FAVORITES -> favorite
}
