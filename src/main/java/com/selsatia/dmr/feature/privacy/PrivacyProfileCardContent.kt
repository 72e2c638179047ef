/*
 * Lays out one saved privacy key card and decides which of its actions are allowed. The card reads
 * the profile and the shared UI state, and picks one status pill and one explanation line by
 * priority order. Use passes the profile id to the supplied callback. Edit and Delete only write
 * into MutableState holders owned by the caller (the editing id, the editor visibility and the
 * pending delete id), and the caller acts on them. Use enablement comes from a plain function that
 * the button reads.
 */
package com.selsatia.dmr.feature.privacy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.StatusPill

/** Body of one saved Enhanced Privacy key card: status, evidence, and use/edit/delete actions. */
@Composable
internal fun PrivacyProfileCardContent(
    profile: EnhancedPrivacyProfileUi,
    state: EnhancedPrivacyUiState,
    active: Boolean,
    onUseProfile: (String) -> Unit,
    assigned: Boolean,
    canEditProfiles: Boolean,
    editingProfileId: MutableState<String?>,
    showEditor: MutableState<Boolean>,
    pendingDeleteId: MutableState<String?>,
) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    profile.name,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Checks run in order, so an active key shows ACTIVE even when it is unusable, and
                // a usable, unassigned, inactive key shows no pill at all.
                when {
                    active -> StatusPill("ACTIVE", LinkdColors.success)
                    !profile.usable -> StatusPill("UNUSABLE", LinkdColors.error)
                    assigned -> StatusPill("ASSIGNED", LinkdColors.warning)
                }
            }
            EvidenceRow("Algorithm", "Enhanced Privacy / ARC4-40")
            // A null key ID is shown as Unavailable.
            EvidenceRow("Key ID", profile.keyId?.toString() ?: "Unavailable")
            Text(
                when {
                    // Missing key material is reported first, so a key that has no stored material
                    // and is also unusable gets this text rather than its unusable reason.
                    !profile.keyStored -> "Key material is unavailable. Replace this saved key to use it."
                    // Falls back to a generic message when no reason is given.
                    !profile.usable -> profile.unavailableReason ?: "This key cannot be used on this CJ-1."
                    else -> "Key value: secured by Android Keystore and never displayed."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The click lambda is remembered per callback and profile, so it is rebuilt only when
            // either of them changes.
            Button(
                onClick = remember(onUseProfile, profile) { { onUseProfile(profile.id) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = enhancedPrivacyProfileUseEnabled(state, profile, active),
            ) {
                Text(
                    when {
                        active -> "Active"
                        state.operationInFlight -> "Please wait"
                        !profile.usable -> "Unavailable"
                        assigned -> "Use assigned key"
                        else -> "Use this key"
                    }
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Edit is gated only by canEditProfiles, unlike Delete, which is gated by
                // operationInFlight.
                OutlinedButton(
                    onClick = remember(profile) {
                        {
                            // The id is set before the editor is shown, so it is already in place
                            // when showEditor turns true.
                            editingProfileId.value = profile.id
                            showEditor.value = true
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = canEditProfiles,
                ) {
                    Text("Edit")
                }
                // Delete only records the id as pending; nothing is removed here, and the button
                // is disabled while an operation is in flight.
                OutlinedButton(
                    onClick = remember(profile) { { pendingDeleteId.value = profile.id } },
                    modifier = Modifier.weight(1f),
                    enabled = !state.operationInFlight,
                ) {
                    Text("Delete")
                }
            }
        }
}

// Use is offered, as the button label tells, only for a usable key that is not already active
// while no operation is in flight.
internal fun enhancedPrivacyProfileUseEnabled(
    state: EnhancedPrivacyUiState,
    profile: EnhancedPrivacyProfileUi,
    active: Boolean,
): Boolean = !active && !state.operationInFlight && profile.usable

/** One label/value line of privacy evidence. */
@Composable
internal fun EvidenceRow(label: String, value: String) {
    // After the 12 dp gap, the label and the value split the remaining width 45 to 55, and long
    // text wraps within its share.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            label,
            modifier = Modifier.weight(0.45f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(value, modifier = Modifier.weight(0.55f), style = MaterialTheme.typography.bodySmall)
    }
}
