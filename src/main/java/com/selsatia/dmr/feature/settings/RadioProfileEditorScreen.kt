/*
 * Compose editor for one radio profile: it keeps draft field values in state keyed to the profile
 * id, builds a candidate profile when Save is pressed, and checks it with RadioValidation. Only a
 * candidate that passes is handed to the confirmed-save state, which runs onSave. Number fields
 * stay as text until Save converts them. While a save is running, both buttons are disabled. Local
 * validation errors and save failures are shown at the end of the list.
 */
package com.selsatia.dmr.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.model.EditorSaveResult
import com.selsatia.dmr.core.model.PowerLevel
import com.selsatia.dmr.core.model.RadioProfile
import com.selsatia.dmr.core.model.RadioValidation
import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.rememberConfirmedEditorSaveState
import java.time.Instant
import java.util.Locale

@Composable
fun RadioProfileEditorScreen(
    profile: RadioProfile,
    onCancel: () -> Unit,
    onSave: suspend (RadioProfile) -> EditorSaveResult,
    modifier: Modifier = Modifier,
) {
    // Every draft uses profile.id as the remember key, so opening a different profile drops the
    // edits and reloads from it. A recomposition with the same id keeps what the user typed.
    var name by remember(profile.id) { mutableStateOf(profile.name) }
    // Held as text so the field can be empty while editing; it is parsed back to a number only on
    // save.
    var radioIdText by remember(profile.id) { mutableStateOf(profile.radioId.toString()) }
    var callsign by remember(profile.id) { mutableStateOf(profile.callsign) }
    var defaultPower by remember(profile.id) { mutableStateOf(profile.defaultPower) }
    var defaultColorCode by remember(profile.id) { mutableStateOf(profile.defaultColorCode.toString()) }
    var defaultSlot by remember(profile.id) { mutableStateOf(profile.defaultSlot) }
    var localError by remember(profile.id) { mutableStateOf<String?>(null) }
    // Keyed by the same id as the drafts; its isSaving flag gates both buttons and its
    // failureMessage is rendered below the form.
    val editorSave = rememberConfirmedEditorSaveState(profile.id)
    Scaffold(modifier = modifier.fillMaxSize(), bottomBar = {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = onCancel, enabled = !editorSave.isSaving, modifier = Modifier.weight(1f)) { Text("Back") }
            // profile.copy carries over fields this screen does not edit, such as id. Text that
            // does not parse becomes 0 for the radio ID and -1 for the colour code, so an empty
            // colour code field yields -1 for validation to judge. The callsign is upper-cased
            // with Locale.ROOT so the result does not depend on the device locale. updatedAt is
            // stamped on each press.
            Button(onClick = {
                editorSave.clearFailure()
                val candidate = profile.copy(
                    name = name.trim(),
                    radioId = radioIdText.toIntOrNull() ?: 0,
                    callsign = callsign.trim().uppercase(Locale.ROOT),
                    defaultPower = defaultPower,
                    defaultColorCode = defaultColorCode.toIntOrNull() ?: -1,
                    defaultSlot = defaultSlot,
                    updatedAt = Instant.now(),
                )
                val validation = RadioValidation.radioProfile(candidate)
                if (validation.isValid) {
                    localError = null
                    // The lambda captures this candidate, so edits made while the save runs do not
                    // change what is saved.
                    editorSave.submit { onSave(candidate) }
                } else {
                    // Only the first issue is shown; once it is fixed, the next press may surface
                    // another.
                    localError = validation.issues.first().message
                }
            }, enabled = !editorSave.isSaving, modifier = Modifier.weight(1f), content = {
                Text(if (editorSave.isSaving) "SAVING…" else "SAVE PROFILE")
            })
        }
    }) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { Text("Radio profile", style = MaterialTheme.typography.titleLarge) }
            // An empty item still gets the 12dp spacedBy gap, so it adds extra space below the
            // title.
            item { Box { Unit } }
            item { OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Profile name") }, modifier = Modifier.fillMaxWidth(), singleLine = true) }
            // Non-digits are stripped on every change, so a pasted "12a34" becomes "1234" and no
            // minus sign can be entered. A number too large for Int still fails toIntOrNull on
            // save and becomes 0.
            item { OutlinedTextField(value = radioIdText, onValueChange = { radioIdText = it.filter(Char::isDigit) }, label = { Text("Radio ID") }, supportingText = { Text("Numeric DMR ID") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth(), singleLine = true) }
            item { OutlinedTextField(value = callsign, onValueChange = { callsign = it }, label = { Text("Default callsign") }, modifier = Modifier.fillMaxWidth(), singleLine = true) }
            item {
                Text("Default channel power", style = androidx.compose.material3.MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // One chip per PowerLevel entry, labelled with the enum name; tapping a chip
                    // replaces the selection.
                    PowerLevel.entries.forEach { level -> FilterChip(selected = defaultPower == level, onClick = { defaultPower = level }, label = { Text(level.name) }) }
                }
            }
            // Uses the same digit filtering as the radio ID field.
            item { OutlinedTextField(value = defaultColorCode, onValueChange = { defaultColorCode = it.filter(Char::isDigit) }, label = { Text("Default DMR color code") }, supportingText = { Text("Used for new channels") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth(), singleLine = true) }
            item {
                Text("Default DMR slot", style = androidx.compose.material3.MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Only slots 1 and 2 are offered.
                    listOf(1, 2).forEach { slot -> FilterChip(selected = defaultSlot == slot, onClick = { defaultSlot = slot }, label = { Text("Slot $slot") }) }
                }
            }
            // localError is cleared only by a Save press that passes validation, so an old message
            // stays visible while the user edits.
            localError?.let { message -> item { Text(message, color = LinkdColors.error) } }
            // Cleared at the start of each Save press by clearFailure.
            editorSave.failureMessage?.let { message ->
                item { LinkdCard(modifier = Modifier.fillMaxWidth()) { Text(message, color = LinkdColors.error) } }
            }
            // A trailing spacer item that keeps the last message from sitting flush against the
            // bottom bar.
            item { Box { Unit } }
        }
    }
}
