/*
 * Manages Enhanced Privacy for the current channel: turning it on or off, authorizing encrypted
 * PTT, editing saved keys, showing stored profile evidence and running the owner-test lab. Nothing
 * but an unlock button is shown until metadataAuthorized is true. Four dialogs (key editor, delete
 * confirmation, lab provisioning, TX authorization) are driven by local state. The editor and
 * delete state are MutableState holders passed to the per-profile item, so a profile row can open
 * them. Key material entered in the dialogs goes to the callbacks as a ByteArray, and the screen
 * stores none of it.
 */
package com.selsatia.dmr.feature.privacy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.model.PrivacyProfile
import com.selsatia.dmr.core.model.RadioCapabilities
import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.SectionHeader

/** Enhanced Privacy keys of the current channel, the evidence of stored profiles and the owner-test lab. */
@Composable
fun PrivacyScreen(
    state: EnhancedPrivacyUiState,
    profiles: List<EnhancedPrivacyProfileUi>,
    canEditProfiles: Boolean,
    metadataAuthorized: Boolean,
    storedProfiles: List<PrivacyProfile>,
    capabilities: RadioCapabilities?,
    gate: PrivacyGateState,
    labAvailable: Boolean,
    onAuthenticate: () -> Unit,
    onUseProfile: (String) -> Unit,
    onTurnPrivacyOff: () -> Unit,
    onAuthorizeEncryptedTransmit: () -> Unit,
    onSaveProfile: (profileId: String?, alias: String, keyId: Int, keyMaterial: ByteArray) -> Unit,
    onDeleteProfile: (String) -> Unit,
    onEnableLab: (keyId: Int, keyMaterial: ByteArray) -> Unit,
    onClearLab: () -> Unit,
    onClearLabAndDeleteKey: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // These three are plain MutableState objects rather than delegates so
    // EnhancedPrivacyProfileItem can set them. A null editingProfileId means the editor adds a new
    // key.
    val editingProfileId = remember { mutableStateOf<String?>(null) }
    val showEditor = remember { mutableStateOf(false) }
    val pendingDeleteId = remember { mutableStateOf<String?>(null) }
    var showLabProvisioning by remember { mutableStateOf(false) }
    var showTxAuthorization by remember { mutableStateOf(false) }
    LazyColumn(modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Before authorization, only the header, the unlock button and the trailing spacer are
        // shown.
        if (!metadataAuthorized) {
            item(content = privacySectionHeader)
            item { Button(onClick = onAuthenticate, Modifier.fillMaxWidth()) { Text("UNLOCK") } }
        } else {
            item { SectionHeader("Enhanced Privacy", state.currentChannelName ?: "No channel") }
            item {
                LinkdCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(state.status)
                        val assigned = state.assignedProfileId
                        // The branches are checked in order. Privacy active on the hardware shows
                        // turn-off. Otherwise an assigned profile shows turn-on. Otherwise any
                        // saved keys show a disabled prompt, and with no keys nothing is shown.
                        when {
                            state.hardwareActive -> OutlinedButton(onClick = onTurnPrivacyOff, Modifier.fillMaxWidth(), enabled = !state.operationInFlight, content = turnPrivacyOffLabel)
                            // Turn-on also requires that the current channel is eligible.
                            assigned != null -> Button(onClick = { onUseProfile(assigned) }, Modifier.fillMaxWidth(), enabled = !state.operationInFlight && state.currentChannelEligible, content = turnPrivacyOnLabel)
                            profiles.isNotEmpty() -> OutlinedButton(onClick = {}, Modifier.fillMaxWidth(), enabled = false, content = chooseSavedKeyLabel)
                        }
                        // This appears once privacy is active on the hardware but encrypted
                        // transmit is not yet authorized.
                        if (state.hardwareActive && !state.encryptedTransmitAuthorized) {
                            OutlinedButton(onClick = { showTxAuthorization = true }, Modifier.fillMaxWidth(), enabled = !state.operationInFlight) { Text("AUTHORIZE ENCRYPTED PTT") }
                        }
                    }
                }
            }
            if (profiles.isEmpty()) item(content = noPrivacyProfilesCard)
            val profileItem = EnhancedPrivacyProfileItem(profiles, state, onUseProfile, canEditProfiles, editingProfileId, showEditor, pendingDeleteId)
            // profileItem(this, index) calls the item's LazyItemScope invoke with this list item's
            // scope. Rows are keyed by profile id.
            items(profiles.size, key = { profiles[it].id }) { index -> profileItem(this, index) }
            // Clearing editingProfileId first makes the editor open as a new key, not the last one
            // edited.
            if (canEditProfiles) item {
                Button(
                    onClick = { editingProfileId.value = null; showEditor.value = true },
                    Modifier.fillMaxWidth(),
                    enabled = !state.operationInFlight,
                    content = if (profiles.isEmpty()) addEnhancedKeyLabel else addKeyLabel,
                )
            }
            // The stored-profile evidence section appears only when there are stored profiles.
            if (storedProfiles.isNotEmpty()) {
                item(content = activeEvidenceSectionHeader)
                val storedItem = PrivacyProfileItem(storedProfiles, capabilities, gate)
                items(storedProfiles.size, key = { storedProfiles[it].id }) { index -> storedItem(this, index) }
            }
            // The lab headers, buttons and matrix appear only when labAvailable is true.
            if (labAvailable) {
                item(content = boundSpareSectionHeader)
                item(content = isolatedLabSectionHeader)
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { showLabProvisioning = true }, Modifier.fillMaxWidth(), enabled = !state.operationInFlight, content = enableArc4Label)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = onClearLab, Modifier.weight(1f), enabled = !state.operationInFlight, content = clearArc4Label)
                            OutlinedButton(onClick = onClearLabAndDeleteKey, Modifier.weight(1f), enabled = !state.operationInFlight, content = clearRadioAndDeleteLabel)
                        }
                    }
                }
                item(content = requiredLabMatrixHeader)
                item(content = labMatrixCard)
            }
        }
        // The closing spacer is added in both the locked and unlocked layouts.
        item(content = spacerLarge1)
    }
    if (showEditor.value) {
        // If the id is null or no longer in profiles, the editor opens blank with key ID 1. Saving
        // then passes a null profile id, so it is treated as a new key.
        val editing = profiles.firstOrNull { it.id == editingProfileId.value }
        Arc4PrivacyProfileDialog(
            initialAlias = editing?.name.orEmpty(),
            initialKeyId = editing?.keyId ?: 1,
            onDismiss = { showEditor.value = false },
            onSave = { alias, keyId, keyMaterial ->
                showEditor.value = false
                onSaveProfile(editing?.id, alias, keyId, keyMaterial)
            },
        )
    }
    // If the profile disappeared before confirmation, the title falls back to "saved key".
    // Confirming clears the pending id before calling onDeleteProfile.
    pendingDeleteId.value?.let { profileId ->
        AlertDialog(
            onDismissRequest = { pendingDeleteId.value = null },
            title = { Text("Delete ${profiles.firstOrNull { it.id == profileId }?.name ?: "saved key"}?") },
            text = radioClearedWarningText,
            confirmButton = { Button(onClick = { pendingDeleteId.value = null; onDeleteProfile(profileId) }, content = clearAndDeleteLabel) },
            dismissButton = { OutlinedButton(onClick = { pendingDeleteId.value = null }, content = cancelLabel) },
        )
    }
    if (showLabProvisioning) {
        // Provisioning always starts at key ID 1, and the dialog closes before onEnableLab runs.
        OwnerTestArc4ProvisioningDialog(
            initialKeyId = 1,
            onDismiss = { showLabProvisioning = false },
            onProvision = { keyId, keyMaterial -> showLabProvisioning = false; onEnableLab(keyId, keyMaterial) },
        )
    }
    if (showTxAuthorization) {
        // onAuthorize is passed straight through, and showTxAuthorization is cleared only by
        // onDismiss.
        OwnerTestArc4TxAuthorizationDialog(onDismiss = { showTxAuthorization = false }, onAuthorize = onAuthorizeEncryptedTransmit)
    }
}
