/*
 * Renders the settings list as one lazy column of status, navigation, radio options and CJ-1
 * feature controls, taking all state as parameters and sending every change out through callbacks.
 * Retention, programmable buttons and radio sounds are edited in dialogs that keep a local draft,
 * seeded from the current value when the dialog opens. Only SAVE passes the draft to its callback;
 * dismissing or CANCEL drops it. Deleting local data needs a second tap in a confirmation dialog.
 * Feature buttons are enabled from the presentation's flags, most of them also needing an
 * available, non-busy session.
 */
package com.selsatia.dmr.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.model.ChannelAnnouncementMode
import com.selsatia.dmr.core.model.Cj1DisplayMode
import com.selsatia.dmr.core.model.MetadataRetentionPolicy
import com.selsatia.dmr.core.model.ProgrammableButtonSettings
import com.selsatia.dmr.core.model.ProgrammableRadioAction
import com.selsatia.dmr.core.model.RadioCueSettings
import com.selsatia.dmr.core.model.RadioSoundProfile
import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.ParameterCell
import com.selsatia.dmr.core.ui.SectionHeader
import kotlinx.coroutines.CoroutineScope

/** The CJ-1 feature control buttons, each bound to its view-model call by the caller. */
class Cj1FeatureControlActions(
    val onChangeTransport: () -> Unit,
    val onToggleNearby: () -> Unit,
    val onCyclePhysicalProfile: () -> Unit,
    val onCycleAudioRoute: () -> Unit,
    val onToggleBluetoothPtt: () -> Unit,
    val onToggleDiagnosticPolicy: () -> Unit,
    val onApplyNextSignedConfiguration: () -> Unit,
    val onRejectNextConfiguration: () -> Unit,
    val onRollbackSignedConfiguration: () -> Unit,
    val onRetryConfigurationReceipt: () -> Unit,
    val onReportState: () -> Unit,
    val onSendSafeDiagnostics: () -> Unit,
)

/**
 * Stateless apart from four dialog flags and the dialog drafts, so every value shown, such as the
 * lock switch, display chip or retention label, changes only once the caller feeds the updated
 * parameter back in. The dialogs are composed after the LazyColumn and only while their flag is
 * true, so at most the opened ones exist at a time.
 */
@Composable
fun SettingsScreen(
    system: SystemIntegrationState,
    batteryOptimizationIgnored: Boolean,
    featureControls: Cj1FeatureControlPresentation,
    featureActions: Cj1FeatureControlActions,
    metadataRetentionPolicy: MetadataRetentionPolicy,
    programmableButtons: ProgrammableButtonSettings,
    radioCueSettings: RadioCueSettings,
    radioLockEnabled: Boolean,
    displayMode: Cj1DisplayMode,
    onRefreshSystemIntegration: suspend (CoroutineScope) -> Unit,
    onApplyActiveChannel: () -> Unit,
    onUpdateMetadataRetentionPolicy: (MetadataRetentionPolicy) -> Unit,
    onUpdateProgrammableButtonSettings: (ProgrammableButtonSettings) -> Unit,
    onUpdateRadioCueSettings: (RadioCueSettings) -> Unit,
    onUpdateRadioLockEnabled: (Boolean) -> Unit,
    onUpdateDisplayMode: (Cj1DisplayMode) -> Unit,
    onBeginPttCalibration: () -> Unit,
    onCancelPttCalibration: () -> Unit,
    onClearPttMapping: () -> Unit,
    onImportCodeplug: () -> Unit,
    onDeleteAllLocalData: () -> Unit,
    onOpen: (SettingsDestination) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Battery optimisation and service state are read again each time the screen opens.
    LaunchedEffect(Unit, block = onRefreshSystemIntegration)
    // Each flag opens one dialog. They use remember rather than rememberSaveable, so they fall
    // back to false when this composable leaves composition or the activity is recreated.
    var confirmDelete by remember { mutableStateOf(false) }
    var editRetention by remember { mutableStateOf(false) }
    var editButtons by remember { mutableStateOf(false) }
    var editSounds by remember { mutableStateOf(false) }
    // Each item is composed lazily, so cards far down, such as the feature controls or the delete
    // button, are not composed until scrolled into view; UI tests scroll before looking for them.
    LazyColumn(modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { SectionHeader("Settings", "Version ${system.appVersion}") }
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Icon(Icons.Rounded.Radio, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Text("Real RF is local to the CJ-1. No account, registration, Wi-Fi, LTE, cloud backend, or DMR-over-IP is required.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
        item {
            LinkdCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Each boolean maps to one of two fixed words, e.g. daemonAvailable false
                        // shows "UNAVAILABLE".
                        ParameterCell("Radio service", if (system.radioServiceRunning) "RUNNING" else "STOPPED")
                        ParameterCell("Daemon", if (system.daemonAvailable) "AVAILABLE" else "UNAVAILABLE")
                        ParameterCell("Battery opt.", if (batteryOptimizationIgnored) "IGNORED" else "ACTIVE")
                    }
                    Text(system.hardwareAccessSummary, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The warning line is added only when rootRequired is true; otherwise the card
                    // ends with the access summary.
                    if (system.rootRequired) Text("Root access is required for the hardware path.", color = LinkdColors.warning)
                }
            }
        }
        item {
            // Calls the caller's action directly with no confirmation or enabled state, so
            // repeated taps each call it again; a UI test counts one extra channel write per tap.
            Button(onClick = onApplyActiveChannel, Modifier.fillMaxWidth()) {
                Icon(Icons.Rounded.Save, null)
                Text(text = "SAVE ACTIVE CHANNEL TO RADIO", modifier = Modifier.padding(start = 8.dp), fontWeight = FontWeight.Bold)
            }
        }
        item {
            Column {
                // One button per SettingsDestination entry in declaration order, each passing its
                // own entry to onOpen, so a new enum entry appears here with no change to this
                // screen. The import entry always comes after all destinations.
                SettingsDestination.entries.forEach { destination -> TextButton(onClick = { onOpen(destination) }) { Text(destination.label) } }
                TextButton(onClick = onImportCodeplug) { Text("Import codeplug file") }
            }
        }
        item { SectionHeader("Radio") }
        // The switch calls the callback at once; there is no draft or SAVE step for the lock.
        item { SettingSwitch("Radio lock", radioLockEnabled, onUpdateRadioLockEnabled) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Display", Modifier.weight(1f))
                // One chip per display mode labelled with the enum's name. Tapping the already
                // selected chip still calls onUpdateDisplayMode with the same mode.
                Cj1DisplayMode.entries.forEach { mode -> FilterChip(selected = displayMode == mode, onClick = { onUpdateDisplayMode(mode) }, label = { Text(mode.name) }) }
            }
        }
        // The label comes from the private label() helper at the end of the file, e.g. "Call and
        // radio event history: Off" when retentionDays is null.
        item { OutlinedButton(onClick = { editRetention = true }, Modifier.fillMaxWidth()) { Text("Call and radio event history: ${metadataRetentionPolicy.label()}") } }
        item { OutlinedButton(onClick = { editButtons = true }, Modifier.fillMaxWidth()) { Text("Programmable radio buttons") } }
        // Reflects only the enabled flag, not the other cue options edited in the dialog.
        item { OutlinedButton(onClick = { editSounds = true }, Modifier.fillMaxWidth()) { Text("Optional radio sounds: ${if (radioCueSettings.enabled) "ON" else "OFF"}") } }
        item {
            LinkdCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Physical PTT key", fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // These three call their callbacks with no enabled state or confirmation,
                        // including CLEAR MAPPING.
                        OutlinedButton(onClick = onBeginPttCalibration) { Text("CALIBRATE") }
                        OutlinedButton(onClick = onCancelPttCalibration) { Text("CANCEL") }
                        OutlinedButton(onClick = onClearPttMapping) { Text("CLEAR MAPPING", color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        }
        // The header's second text is the presentation's notice, shown as given.
        item { SectionHeader("CJ-1 features", featureControls.notice) }
        item { Cj1FeatureControls(featureControls, featureActions) }
        item { Spacer(Modifier.height(18.dp)) }
        item {
            // Only raises confirmDelete; nothing is deleted until the dialog's button is pressed.
            OutlinedButton(onClick = { confirmDelete = true }, Modifier.fillMaxWidth()) {
                Text(text = "DELETE LOCAL DATA", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
            }
        }
        item { Spacer(Modifier.height(18.dp)) }
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete all local data?") },
            text = { Text("Channels, contacts, history, saved keys and settings on this device are erased.") },
            confirmButton = { Button(onClick = { confirmDelete = false; onDeleteAllLocalData() }) { Text("DELETE LOCAL DATA") } },
            dismissButton = { OutlinedButton(onClick = { confirmDelete = false }) { Text("CANCEL") } },
        )
    }
    if (editRetention) {
        // remember has no key, so the choice is seeded once when the dialog enters composition and
        // is dropped when it closes. Reopening seeds again from the current policy, and a policy
        // change arriving while the dialog is open does not reset the pending choice.
        var choice by remember { mutableStateOf(metadataRetentionPolicy) }
        AlertDialog(
            onDismissRequest = { editRetention = false },
            title = { Text("Call and radio event history") },
            text = {
                Column { MetadataRetentionPolicy.entries.forEach { policy -> FilterChip(selected = choice == policy, onClick = { choice = policy }, label = { Text(policy.label()) }) } }
            },
            confirmButton = { Button(onClick = { editRetention = false; onUpdateMetadataRetentionPolicy(choice) }) { Text("SAVE") } },
            dismissButton = { OutlinedButton(onClick = { editRetention = false }) { Text("CANCEL") } },
        )
    }
    if (editButtons) {
        // Same draft pattern as the retention dialog: a copy of the current button settings that
        // only SAVE hands to onUpdateProgrammableButtonSettings.
        var draft by remember { mutableStateOf(programmableButtons) }
        AlertDialog(
            onDismissRequest = { editButtons = false },
            title = { Text("Programmable radio buttons") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each row edits exactly one field through copy, so picking an action for one
                    // button and press length leaves the other three untouched.
                    ActionChoice("Button 1 short", draft.buttonOneShort) { draft = draft.copy(buttonOneShort = it) }
                    ActionChoice("Button 1 long", draft.buttonOneLong) { draft = draft.copy(buttonOneLong = it) }
                    ActionChoice("Button 2 short", draft.buttonTwoShort) { draft = draft.copy(buttonTwoShort = it) }
                    ActionChoice("Button 2 long", draft.buttonTwoLong) { draft = draft.copy(buttonTwoLong = it) }
                }
            },
            confirmButton = { Button(onClick = { editButtons = false; onUpdateProgrammableButtonSettings(draft) }) { Text("SAVE") } },
            dismissButton = { OutlinedButton(onClick = { editButtons = false }) { Text("CANCEL") } },
        )
    }
    if (editSounds) {
        // The sounds draft covers every RadioCueSettings field edited below. Cancelling discards
        // all of them at once, including the enabled switch.
        var draft by remember { mutableStateOf(radioCueSettings) }
        AlertDialog(
            onDismissRequest = { editSounds = false },
            title = { Text("Optional radio sounds") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    SettingSwitch("Radio sounds", draft.enabled) { draft = draft.copy(enabled = it) }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Chip labels are the enum names with underscores turned into spaces, e.g.
                        // "A_B" shows as "A B".
                        RadioSoundProfile.entries.forEach { profile -> FilterChip(selected = draft.profile == profile, onClick = { draft = draft.copy(profile = profile) }, label = { Text(profile.name.replace('_', ' ')) }) }
                    }
                    SettingSwitch("PTT feedback", draft.pttFeedbackEnabled) { draft = draft.copy(pttFeedbackEnabled = it) }
                    SettingSwitch("Call alerts", draft.callAlertEnabled) { draft = draft.copy(callAlertEnabled = it) }
                    SettingSwitch("Scan cues", draft.scanEnabled) { draft = draft.copy(scanEnabled = it) }
                    SettingSwitch("Spoken scan result", draft.spokenScanResultEnabled) { draft = draft.copy(spokenScanResultEnabled = it) }
                    Text("Channel announcement")
                    // Unlike the profile chips, these are placed straight in the column, so each
                    // mode takes its own line.
                    ChannelAnnouncementMode.entries.forEach { mode -> FilterChip(selected = draft.channelAnnouncementMode == mode, onClick = { draft = draft.copy(channelAnnouncementMode = mode) }, label = { Text(mode.name.replace('_', ' ')) }) }
                    SettingSwitch("Selector wraps around", draft.selectorWrapAround) { draft = draft.copy(selectorWrapAround = it) }
                    SettingSwitch("Selector favorites only", draft.selectorFavoritesOnly) { draft = draft.copy(selectorFavoritesOnly = it) }
                }
            },
            confirmButton = { Button(onClick = { editSounds = false; onUpdateRadioCueSettings(draft) }) { Text("SAVE") } },
            dismissButton = { OutlinedButton(onClick = { editSounds = false }) { Text("CANCEL") } },
        )
    }
}

/** Screens opened from the settings list; each route is its own string. */
enum class SettingsDestination(val route: String, val label: String) {
    /**
     * Declaration order is the order of the buttons in the settings list. The labels are the
     * visible text that UI tests click, e.g. "Radio profile", "Analyzer" and "Diagnostics", so
     * renaming one changes what those lookups must find.
     */
    RADIO_PROFILE("radio-profile", "Radio profile"),
    ZONES("zones", "Zones"),
    TALKGROUPS("talkgroups", "Talkgroups"),
    PRIVACY("privacy", "Privacy"),
    TRANSPORT("transport", "Transport selection"),
    MESH("mesh", "Offline mesh"),
    ACCOUNT("account", "Account"),
    PROVISIONING("provisioning", "Provisioning"),
    AI("ai", "AI features"),
    ANALYZER("analyzer", "Analyzer"),
    DIAGNOSTICS("diagnostics", "Diagnostics"),
}

/**
 * Shows the presentation's status lines and error, then the action buttons. Each button is enabled
 * from its own capability flag, and most also need idle.
 */
@Composable
private fun Cj1FeatureControls(presentation: Cj1FeatureControlPresentation, actions: Cj1FeatureControlActions) {
    // Example: sessionAvailable true and busy false gives true; either no session or a busy one
    // disables every button that checks idle.
    val idle = presentation.sessionAvailable && !presentation.busy
    LinkdCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            FeatureLine("Dispatcher", presentation.dispatcherLite)
            FeatureLine("Transport", presentation.transportHandoff)
            FeatureLine("Nearby", presentation.nearbyCoordination)
            FeatureLine("Physical controls", presentation.physicalControls)
            FeatureLine("Bluetooth PTT", presentation.bluetoothPttAudio)
            // Combines two values into one line, e.g. a pending count of 2 appends "(2 pending)".
            FeatureLine("Configuration", "${presentation.signedConfiguration} (${presentation.pendingSignedConfigurations} pending)")
            FeatureLine("Diagnostics", presentation.fieldDiagnostics)
            // The error line is shown only when error is non-null.
            presentation.error?.let { Text(it, color = LinkdColors.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FeatureButton("CHANGE TRANSPORT", presentation.canChangeTransport && idle, actions.onChangeTransport)
                FeatureButton("TOGGLE NEARBY", presentation.canToggleNearbyDirect && idle, actions.onToggleNearby)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The physical profile, audio route and diagnostic policy buttons check only busy,
                // so they stay enabled without an available session.
                FeatureButton("PHYSICAL PROFILE", !presentation.busy, actions.onCyclePhysicalProfile)
                FeatureButton("AUDIO ROUTE", !presentation.busy, actions.onCycleAudioRoute)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FeatureButton("BLUETOOTH PTT", presentation.canToggleBluetoothPtt && idle, actions.onToggleBluetoothPtt)
                FeatureButton("DIAGNOSTIC POLICY", !presentation.busy, actions.onToggleDiagnosticPolicy)
            }
            OutlinedButton(onClick = actions.onApplyNextSignedConfiguration, Modifier.fillMaxWidth(), enabled = presentation.canApplySignedConfiguration && idle) { Text("VERIFY & APPLY NEXT SIGNED CONFIGURATION") }
            // Rejecting is gated on the pending count, not a capability flag: with 0 pending it is
            // disabled even when idle.
            OutlinedButton(onClick = actions.onRejectNextConfiguration, Modifier.fillMaxWidth(), enabled = presentation.pendingSignedConfigurations > 0 && idle) { Text("REJECT NEXT CONFIGURATION") }
            OutlinedButton(onClick = actions.onRollbackSignedConfiguration, Modifier.fillMaxWidth(), enabled = presentation.canRollbackConfiguration && idle) { Text("ROLL BACK LAST SIGNED CONFIGURATION") }
            // The retry button is composed only while a receipt is pending, and it is disabled
            // while not idle.
            if (presentation.hasPendingConfigurationReceipt) OutlinedButton(onClick = actions.onRetryConfigurationReceipt, Modifier.fillMaxWidth(), enabled = idle) { Text("RETRY CONFIGURATION RECEIPT") }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FeatureButton("REPORT STATE", presentation.canReportState && idle, actions.onReportState)
                FeatureButton("SEND SAFE DIAGNOSTICS", presentation.canSubmitDiagnostics && idle, actions.onSendSafeDiagnostics)
            }
        }
    }
}

@Composable
private fun FeatureLine(label: String, value: String) {
    // The label takes 40% and the value 60% of the row width, so long values wrap inside their
    // share.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, Modifier.weight(0.4f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text(value, Modifier.weight(0.6f), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Declared on RowScope so it can use weight(1f): the two buttons in each row split its width
 * equally. It can only be called inside a Row.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.FeatureButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, Modifier.weight(1f), enabled = enabled) { Text(text = label, textAlign = TextAlign.Center) }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun ActionChoice(label: String, selected: ProgrammableRadioAction, onSelect: (ProgrammableRadioAction) -> Unit) {
    Text(label, fontWeight = FontWeight.Bold)
    ProgrammableRadioAction.entries.chunked(3).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            row.forEach { action -> FilterChip(selected = selected == action, onClick = { onSelect(action) }, label = { Text(action.name.replace('_', ' ')) }) }
        }
    }
}

/**
 * A null retentionDays shows "Off", and 30 shows "30 days". UI tests match these exact strings
 * when turning call history on.
 */
private fun MetadataRetentionPolicy.label(): String = retentionDays?.let { "$it days" } ?: "Off"
