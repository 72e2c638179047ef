/*
 * Two Compose screens for radio channels: a filtered, position-sorted channel list and an editor
 * for one channel. The list narrows the given channels by selected zone and by a local filter
 * chip, and passes select, favorite, edit, add and zone actions up through callbacks. The editor
 * keeps a ChannelEditorState draft holding numbers and frequencies as text: toEditorState fills it
 * from a RadioChannel, and toRadioChannel builds a channel back, converting MHz text to hertz and
 * dropping fields that do not belong to the chosen mode. Saving validates the candidate with
 * RadioValidation.channel first, and only a valid candidate reaches onSave.
 */
package com.selsatia.dmr.feature.channels

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import com.selsatia.dmr.core.model.AnalogTone
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.EditorSaveResult
import com.selsatia.dmr.core.model.PowerLevel
import com.selsatia.dmr.core.model.PrivacyProfile
import com.selsatia.dmr.core.model.RadioCapabilities
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioMode
import com.selsatia.dmr.core.model.RadioProfile
import com.selsatia.dmr.core.model.RadioValidation
import com.selsatia.dmr.core.model.RxGroupList
import com.selsatia.dmr.core.model.Zone
import com.selsatia.dmr.core.ui.ConfirmDeleteDialog
import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.ParameterCell
import com.selsatia.dmr.core.ui.SectionHeader
import com.selsatia.dmr.core.ui.StatusPill
import com.selsatia.dmr.core.ui.formatFrequency
import com.selsatia.dmr.core.ui.rememberConfirmedEditorSaveState
import java.math.BigDecimal
import java.time.Instant

/** Channel list of the selected zone (all zones when none is selected). */
@Composable
fun ChannelsScreen(
    channels: List<RadioChannel>,
    zones: List<Zone>,
    selectedZoneId: String?,
    activeChannelId: String?,
    status: ChannelStatusUiState,
    onSelectChannel: (RadioChannel) -> Unit,
    onToggleFavorite: (RadioChannel) -> Unit,
    onAddChannel: () -> Unit,
    onEditChannel: (String) -> Unit,
    onManageZones: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The filter lives only in this composable's remembered state, so it is lost when the screen
    // leaves composition and callers never see it.
    var filter by remember { mutableStateOf(ChannelListFilter.ALL) }
    // An id that matches no zone also gives the header "All zones", while the zone filter below
    // still filters by that id.
    val zoneName = zones.firstOrNull { it.id == selectedZoneId }?.name ?: "All zones"
    // Zone filter first, then the chip filter, then ascending position; sortedBy is stable, so
    // channels with equal positions keep their input order.
    val shown = channels
        .filter { selectedZoneId == null || it.zoneId == selectedZoneId }
        .filter { it.matchesChannelFilter(filter) }
        .sortedBy { it.position }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        floatingActionButton = { FloatingActionButton(onClick = onAddChannel) { Icon(Icons.Rounded.Add, "Add channel") } },
    ) { padding ->
        LazyColumn(Modifier.padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                // The subtitle is the zone name worked out above; the ZONES button only calls
                // onManageZones.
                SectionHeader("Channels", zoneName) { OutlinedButton(onClick = onManageZones) { Text("ZONES") } }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Signal label and value come ready-made from status and are shown unchanged.
                    ParameterCell(status.signalLabel, status.signalValue)
                    // A null battery shows "--"; 57 shows "57%".
                    ParameterCell("Battery", status.batteryPercent?.let { "$it%" } ?: "--")
                    ParameterCell("Scan", if (status.scanEnabled) "ON" else "OFF")
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per filter value in declaration order; tapping sets filter, and
                    // shown is recomputed on the next recomposition.
                    ChannelListFilter.entries.forEach { option ->
                        FilterChip(selected = filter == option, onClick = { filter = option }, label = { Text(option.name) })
                    }
                }
            }
            // The empty card is added below the header, status and filter rows, so the chips stay
            // reachable to change the filter.
            if (shown.isEmpty()) item { LinkdCard(Modifier.fillMaxWidth()) { Text("No channels match this filter.") } }
            // Rows are keyed by channel id, so ids must be unique within shown, because LazyColumn
            // rejects duplicate keys.
            items(shown, key = { it.id }) { channel ->
                LinkdCard(Modifier.fillMaxWidth().clickable { onSelectChannel(channel) }) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(channel.name, fontWeight = FontWeight.Bold)
                            // DMR rows show color code and receive slot, with "-" for nulls, e.g.
                            // "DMR CC1 TS2"; every other mode shows "FM".
                            Text(
                                "${formatFrequency(channel.rxFrequencyHz)} · ${if (channel.mode == RadioMode.DMR_TIER_II) "DMR CC${channel.colorCode ?: "-"} TS${channel.receiveTimeSlot ?: "-"}" else "FM"}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The pill appears only on the row whose id equals activeChannelId; a null
                        // active id marks no row.
                        if (channel.id == activeChannelId) StatusPill("ACTIVE", LinkdColors.success)
                        IconButton(onClick = { onToggleFavorite(channel) }) {
                            // Icon and description both follow channel.favorite; the caller does
                            // the toggle, and the row changes only when a new channels list
                            // arrives.
                            Icon(if (channel.favorite) Icons.Rounded.Star else Icons.Rounded.StarBorder, if (channel.favorite) "Remove favorite" else "Add favorite")
                        }
                        // Only the id is passed, so the caller has to look the channel up again to
                        // edit it.
                        OutlinedButton(onClick = { onEditChannel(channel.id) }) { Text("EDIT") }
                    }
                }
            }
            // Leaves room below the last card so the floating add button does not cover it.
            item { Spacer(Modifier.height(80.dp)) }
        }
    }
}

/** Editor for a new ([initial] null) or an existing channel. */
@Composable
fun ChannelEditorScreen(
    initial: RadioChannel?,
    zones: List<ChannelZoneChoice>,
    contacts: List<Contact>,
    rxGroups: List<RxGroupList>,
    privacyProfiles: List<PrivacyProfile>,
    capabilities: RadioCapabilities?,
    onCancel: () -> Unit,
    onSave: suspend (RadioChannel) -> EditorSaveResult,
    onDelete: (RadioChannel) -> Unit,
    profile: RadioProfile? = null,
    modifier: Modifier = Modifier,
) {
    // The draft is keyed to initial?.id: opening another channel rebuilds it, while recompositions
    // with the same id keep unsaved edits even if zones, profile or initial change.
    val editorDelegate = remember(initial?.id) {
        // A new channel goes into the first zone at that zone's nextPosition; with no zones the
        // zone id is empty and the position is 0.
        val fresh = ChannelEditorState(zoneId = zones.firstOrNull()?.id.orEmpty(), position = zones.firstOrNull()?.nextPosition ?: 0)
        mutableStateOf(
            // A new channel starts from the radio profile's defaults.
            initial?.toEditorState() ?: profile?.let {
                // The profile's default color code is turned into text because the draft keeps it
                // as a string, and its default slot is used for both receive and transmit.
                fresh.copy(power = it.defaultPower, colorCode = it.defaultColorCode.toString(), receiveTimeSlot = it.defaultSlot, transmitTimeSlot = it.defaultSlot)
            } ?: fresh,
        )
    }
    // Delegating to the remembered holder lets the remember key above decide when the draft
    // resets.
    var editor by editorDelegate
    // Keyed like the draft, so a stale validation message disappears when another channel is
    // opened.
    var localError by remember(initial?.id) { mutableStateOf<String?>(null) }
    // Not keyed, so an open delete dialog stays open across changes of initial while this
    // composable remains.
    var confirmDelete by remember { mutableStateOf(false) }
    // Save state is keyed by channel id, with one shared key for all new channels.
    val editorSave = rememberConfirmedEditorSaveState(initial?.id ?: "new-channel")
    // Read on each recomposition to choose the DMR or analog section; values of the hidden section
    // stay in the draft but toRadioChannel drops them.
    val dmr = editor.mode == RadioMode.DMR_TIER_II
    Scaffold(modifier = modifier.fillMaxSize(), bottomBar = {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Cancel is disabled while a save is running, like Save and Delete below.
            OutlinedButton(onClick = onCancel, enabled = !editorSave.isSaving, modifier = Modifier.weight(1f)) { Text("CANCEL") }
            // Order matters: clear the old save failure, build the candidate, validate locally,
            // and submit only a valid candidate to onSave.
            Button(onClick = {
                editorSave.clearFailure()
                val candidate = editor.toRadioChannel(initial)
                val validation = RadioValidation.channel(candidate, capabilities)
                if (validation.isValid) {
                    // Clearing the local message before submitting keeps an earlier validation
                    // error from showing next to a save in progress.
                    localError = null
                    // The suspending onSave runs inside editorSave; a failure comes back as
                    // editorSave.failureMessage, shown near the bottom.
                    editorSave.submit { onSave(candidate) }
                } else {
                    // Only the first issue is shown; this needs an invalid result to carry at
                    // least one issue, because first() throws on an empty list.
                    localError = validation.issues.first().message
                }
            }, enabled = !editorSave.isSaving, modifier = Modifier.weight(1f)) {
                // The label follows isSaving, which also disables both buttons.
                Text(if (editorSave.isSaving) "SAVING…" else "SAVE CHANNEL")
            }
        }
    }) { padding ->
        LazyColumn(Modifier.padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The title depends only on whether initial is null.
            item { SectionHeader(if (initial == null) "New channel" else "Edit channel") }
            // The name is kept untrimmed while typing and trimmed in toRadioChannel.
            item { OutlinedTextField(editor.name, { editor = editor.copy(name = it) }, Modifier.fillMaxWidth(), label = { Text("Channel name") }, singleLine = true) }
            item {
                Text("Zone", style = MaterialTheme.typography.labelLarge)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Choosing a zone resets the position: returning to the channel's original
                    // zone restores initial.position, and any other zone uses its nextPosition,
                    // e.g. position 3 in zone A, pick B with nextPosition 7 gives 7, pick A again
                    // gives 3.
                    items(zones, key = { it.id }) { zone ->
                        FilterChip(
                            selected = editor.zoneId == zone.id,
                            onClick = { editor = editor.copy(zoneId = zone.id, position = if (initial != null && zone.id == initial.zoneId) initial.position else zone.nextPosition) },
                            label = { Text(zone.name) },
                        )
                    }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Chips cover every mode; DMR_TIER_II is labelled "DMR" and every other mode
                    // "Analog FM".
                    RadioMode.entries.forEach { mode -> FilterChip(selected = editor.mode == mode, onClick = { editor = editor.copy(mode = mode) }, label = { Text(if (mode == RadioMode.DMR_TIER_II) "DMR" else "Analog FM") }) }
                }
            }
            // The raw text is stored and parsed only on save by mhzToHz, so "146.52" becomes
            // 146520000 Hz and text that is not a number becomes 0.
            item { OutlinedTextField(editor.rxFrequencyMhz, { editor = editor.copy(rxFrequencyMhz = it) }, Modifier.fillMaxWidth(), label = { Text("RX frequency (MHz)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true) }
            item { SwitchRow("Receive only", editor.receiveOnly) { editor = editor.copy(receiveOnly = it) } }
            // Hiding the field keeps its text in the draft, but while receive-only is on, the
            // saved transmit frequency is taken from the receive text.
            if (!editor.receiveOnly) item { OutlinedTextField(editor.txFrequencyMhz, { editor = editor.copy(txFrequencyMhz = it) }, Modifier.fillMaxWidth(), label = { Text("TX frequency (MHz)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Power chips cover every PowerLevel in declaration order.
                    PowerLevel.entries.forEach { level -> FilterChip(selected = editor.power == level, onClick = { editor = editor.copy(power = level) }, label = { Text(level.name) }) }
                }
            }
            if (dmr) {
                // Only digits are kept; an empty field saves as color code -1 through toIntOrNull.
                item { OutlinedTextField(editor.colorCode, { editor = editor.copy(colorCode = it.filter(Char::isDigit)) }, Modifier.fillMaxWidth(), label = { Text("Color code") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true) }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One choice sets both receive and transmit slot, so this editor cannot
                        // set them apart; the selected state is read from the receive slot.
                        listOf(1, 2).forEach { slot -> FilterChip(selected = editor.receiveTimeSlot == slot, onClick = { editor = editor.copy(receiveTimeSlot = slot, transmitTimeSlot = slot) }, label = { Text("Slot $slot") }) }
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Underscores in call type names are shown as spaces.
                        CallType.entries.forEach { type -> FilterChip(selected = editor.callType == type, onClick = { editor = editor.copy(callType = type) }, label = { Text(type.name.replace('_', ' ')) }) }
                    }
                }
                item {
                    Text("TX contact", style = MaterialTheme.typography.labelLarge)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tapping sets the contact and there is no deselect, unlike the group and
                        // privacy chips; a check icon marks the current contact.
                        items(contacts, key = { it.id }) { contact ->
                            AssistChip(
                                onClick = { editor = editor.copy(contactId = contact.id) },
                                label = { Text("${contact.name} ${contact.dmrId}") },
                                leadingIcon = if (contact.id == editor.contactId) { { Icon(Icons.Rounded.Check, null) } } else null,
                            )
                        }
                    }
                }
                item {
                    Text("RX group", style = MaterialTheme.typography.labelLarge)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tapping the selected group clears it to null; tapping another one
                        // replaces it.
                        items(rxGroups, key = { it.id }) { group ->
                            FilterChip(selected = editor.rxGroupListId == group.id, onClick = { editor = editor.copy(rxGroupListId = if (editor.rxGroupListId == group.id) null else group.id) }, label = { Text(group.name) })
                        }
                    }
                }
                // The privacy row is shown only when profiles exist, and its chips toggle to null
                // the same way as the group chips.
                if (privacyProfiles.isNotEmpty()) item {
                    Text("Privacy", style = MaterialTheme.typography.labelLarge)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(privacyProfiles, key = { it.id }) { profile ->
                            FilterChip(selected = editor.privacyProfileId == profile.id, onClick = { editor = editor.copy(privacyProfileId = if (editor.privacyProfileId == profile.id) null else profile.id) }, label = { Text(profile.name) })
                        }
                    }
                }
            } else {
                // Non-digits are stripped; input that leaves no digits, such as a cleared field,
                // is ignored, so the field returns to the old value. This field does no range
                // check.
                item { OutlinedTextField(editor.analogSquelch.toString(), { value -> value.filter(Char::isDigit).toIntOrNull()?.let { editor = editor.copy(analogSquelch = it) } }, Modifier.fillMaxWidth(), label = { Text("Squelch (0-9)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true) }
                // The tone row reports type and value together, so both draft fields are replaced
                // at once.
                item { ToneRow("RX tone", editor.analogRxToneType, editor.analogRxToneValue) { type, value -> editor = editor.copy(analogRxToneType = type, analogRxToneValue = value) } }
                item { ToneRow("TX tone", editor.analogTxToneType, editor.analogTxToneValue) { type, value -> editor = editor.copy(analogTxToneType = type, analogTxToneValue = value) } }
            }
            // Digits only; an empty field saves as 0 through toIntOrNull.
            item { OutlinedTextField(editor.timeoutSeconds, { editor = editor.copy(timeoutSeconds = it.filter(Char::isDigit)) }, Modifier.fillMaxWidth(), label = { Text("Transmit timeout (s)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true) }
            item { SwitchRow("Favorite", editor.favorite) { editor = editor.copy(favorite = it) } }
            // The local validation message and the save failure below come from separate sources
            // and are shown separately.
            localError?.let { message -> item { Text(message, color = LinkdColors.error) } }
            editorSave.failureMessage?.let { message -> item { LinkdCard(Modifier.fillMaxWidth()) { Text(message, color = LinkdColors.error) } } }
            // Delete exists only for saved channels and only opens the confirmation dialog.
            if (initial != null) item { OutlinedButton(onClick = { confirmDelete = true }, Modifier.fillMaxWidth(), enabled = !editorSave.isSaving) { Text("DELETE CHANNEL") } }
            item { Spacer(Modifier.height(8.dp)) }
        }
    }
    // Confirming calls onDelete without clearing confirmDelete; dismissing only closes the dialog.
    if (confirmDelete && initial != null) ConfirmDeleteDialog(initial.name, { onDelete(initial) }, { confirmDelete = false })
}

/**
 * The label takes the remaining width, which pushes the switch to the end of the row.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Changing the type keeps the current value text; the value field is hidden for NONE, and
 * toRadioChannel then drops the tone.
 */
@Composable
private fun ToneRow(label: String, type: AnalogTone.Type, value: String, onChange: (AnalogTone.Type, String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each type chip reports the current value with the new type.
            AnalogTone.Type.entries.forEach { option -> FilterChip(selected = type == option, onClick = { onChange(option, value) }, label = { Text(option.name.replace('_', ' ')) }) }
        }
        if (type != AnalogTone.Type.NONE) OutlinedTextField(value, { onChange(type, it) }, Modifier.fillMaxWidth(), label = { Text("$label value") }, singleLine = true)
    }
}

/**
 * The when has no else, so adding a ChannelListFilter value stops this from compiling until the
 * new value is handled.
 */
private fun RadioChannel.matchesChannelFilter(filter: ChannelListFilter): Boolean = when (filter) {
    ChannelListFilter.ALL -> true
    ChannelListFilter.FAVORITES -> favorite
    ChannelListFilter.DMR -> mode == RadioMode.DMR_TIER_II
    ChannelListFilter.ANALOG -> mode == RadioMode.ANALOG_FM
}

// MHz text with up to six decimals to hertz; text that is no number gives 0, which validation refuses.
private fun mhzToHz(text: String): Long =
    text.trim().toBigDecimalOrNull()?.movePointRight(6)?.toLong() ?: 0L

/**
 * Zero or negative hertz gives an empty field, so a frequency saved as 0 reopens blank.
 * stripTrailingZeros with toPlainString avoids exponent form: 146520000 gives "146.52" and
 * 400000000 gives "400".
 */
private fun hzToMhz(hz: Long): String =
    if (hz <= 0L) "" else BigDecimal.valueOf(hz).movePointLeft(6).stripTrailingZeros().toPlainString()

/**
 * Null DMR fields get editor defaults: color code "1", slots 1, call type GROUP; a missing tone
 * becomes NONE with empty text, and a null emergency profile becomes an empty string. id and
 * createdAt are copied so a save keeps the channel's identity.
 */
private fun RadioChannel.toEditorState(): ChannelEditorState = ChannelEditorState(
    id = id,
    zoneId = zoneId,
    position = position,
    name = name,
    mode = mode,
    rxFrequencyMhz = hzToMhz(rxFrequencyHz),
    txFrequencyMhz = hzToMhz(txFrequencyHz),
    receiveOnly = receiveOnly,
    bandwidth = bandwidth,
    power = power,
    admitCriteria = admitCriteria,
    scanListId = scanListId,
    colorCode = colorCode?.toString() ?: "1",
    receiveTimeSlot = receiveTimeSlot ?: 1,
    transmitTimeSlot = transmitTimeSlot ?: 1,
    radioProfileId = radioProfileId,
    contactId = contactId,
    rxGroupListId = rxGroupListId,
    callType = callType ?: CallType.GROUP,
    talkerAlias = talkerAlias,
    emergencyProfileId = emergencyProfileId.orEmpty(),
    channelMode = channelMode,
    analogRxToneType = analogRxTone?.type ?: AnalogTone.Type.NONE,
    analogRxToneValue = analogRxTone?.value.orEmpty(),
    analogTxToneType = analogTxTone?.type ?: AnalogTone.Type.NONE,
    analogTxToneValue = analogTxTone?.value.orEmpty(),
    analogSquelch = analogSquelch,
    analogMonitorEnabled = analogMonitorEnabled,
    timeoutSeconds = timeoutSeconds.toString(),
    timeoutPreAlertSeconds = timeoutPreAlertSeconds.toString(),
    busyChannelLockout = busyChannelLockout,
    gpsLogging = gpsLoggingEnabled,
    recording = recordingEnabled,
    privacyProfileId = privacyProfileId,
    favorite = favorite,
    createdAt = createdAt,
)

/**
 * Rebuilds a channel from the draft: for analog all DMR fields become null, for DMR both tones
 * become null, and createdAt prefers the original channel's value. updatedAt is set on every
 * build, including candidates that fail validation.
 */
private fun ChannelEditorState.toRadioChannel(initial: RadioChannel?): RadioChannel {
    val dmr = mode == RadioMode.DMR_TIER_II
    // No tone for DMR or for type NONE; the tone value is trimmed.
    fun tone(type: AnalogTone.Type, value: String) = if (dmr || type == AnalogTone.Type.NONE) null else AnalogTone(type, value.trim())
    // Example: analog, receive-only, rx "446.00625" gives 446006250 Hz for both rx and tx. mhzToHz
    // drops digits past six decimals, so "146.5200005" gives 146520000.
    return RadioChannel(
        id = id,
        zoneId = zoneId,
        name = name.trim(),
        position = position,
        mode = mode,
        rxFrequencyHz = mhzToHz(rxFrequencyMhz),
        // A receive-only channel keeps its receive frequency as transmit frequency.
        txFrequencyHz = if (receiveOnly) mhzToHz(rxFrequencyMhz) else mhzToHz(txFrequencyMhz),
        receiveOnly = receiveOnly,
        bandwidth = bandwidth,
        power = power,
        colorCode = if (dmr) colorCode.toIntOrNull() ?: -1 else null,
        receiveTimeSlot = if (dmr) receiveTimeSlot else null,
        transmitTimeSlot = if (dmr) transmitTimeSlot else null,
        radioProfileId = radioProfileId,
        contactId = if (dmr) contactId else null,
        rxGroupListId = if (dmr) rxGroupListId else null,
        callType = if (dmr) callType else null,
        talkerAlias = talkerAlias,
        emergencyProfileId = emergencyProfileId.ifBlank { null },
        analogRxTone = tone(analogRxToneType, analogRxToneValue),
        analogTxTone = tone(analogTxToneType, analogTxToneValue),
        analogSquelch = analogSquelch,
        analogMonitorEnabled = analogMonitorEnabled,
        scanListId = scanListId,
        privacyProfileId = if (dmr) privacyProfileId else null,
        admitCriteria = admitCriteria,
        busyChannelLockout = busyChannelLockout,
        timeoutSeconds = timeoutSeconds.toIntOrNull() ?: 0,
        timeoutPreAlertSeconds = timeoutPreAlertSeconds.toIntOrNull() ?: 0,
        channelMode = channelMode,
        gpsLoggingEnabled = gpsLogging,
        recordingEnabled = recording,
        favorite = favorite,
        createdAt = initial?.createdAt ?: createdAt,
        updatedAt = Instant.now(),
    )
}
