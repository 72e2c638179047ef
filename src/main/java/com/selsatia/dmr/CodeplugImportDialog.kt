/*
 * Shows the codeplug import flow as a modal dialog chosen from the current CodeplugImportState,
 * and shows nothing while idle or choosing a file. The preview step lists per-collection diff
 * counts, warning banners and a privacy notice built from the preview's counters. Its confirm
 * button either imports or stops the radio, depending on replacementReady. The caller owns every
 * state change; these composables only forward the cancel, stop and confirm callbacks. Export
 * times are shown in UTC through one shared formatter.
 */
package com.selsatia.dmr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.data.CodeplugCollectionDiff
import com.selsatia.dmr.data.CodeplugImportPreview
import com.selsatia.dmr.data.CodeplugImportState
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Each branch of the when emits at most one AlertDialog, so only one import dialog can be on
 * screen at a time.
 */
@Composable
fun CodeplugImportDialog(
    state: CodeplugImportState,
    replacementReady: Boolean,
    onStopRadio: () -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    when (state) {
        // These two states emit no UI; mapping them to Unit keeps every state of the when handled.
        CodeplugImportState.Idle,
        CodeplugImportState.ChoosingFile -> Unit

        // Loading can be dismissed or cancelled, but its confirm slot is empty because there is
        // nothing to confirm yet.
        CodeplugImportState.Loading -> AlertDialog(
            onDismissRequest = onCancel,
            title = { Text("Opening Codeplug") },
            text = { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp); Text("Validating the local import file…") } },
            confirmButton = {},
            dismissButton = { TextButton(onCancel) { Text("Cancel") } }
        )

        is CodeplugImportState.Preview -> PreviewDialog(
            preview = state.summary,
            replacementReady = replacementReady,
            onStopRadio = onStopRadio,
            onCancel = onCancel,
            onConfirm = onConfirm
        )

        is CodeplugImportState.Applying -> AlertDialog(
            onDismissRequest = {},
            title = { Text("Replacing Local Data") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // No progress value is passed, so the bar is indeterminate. The Applying
                    // dialog's onDismissRequest is empty and it has no buttons, so outside taps
                    // and back presses are ignored until the state leaves Applying.
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text("Do not close Linkd until replacement completes. If validation or save fails, existing data remains unchanged.")
                }
            },
            confirmButton = {}
        )

        is CodeplugImportState.Error -> AlertDialog(
            onDismissRequest = onCancel,
            title = { Text("Import Not Applied") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The message comes from the Error state; the sentence below it is fixed text
                    // and is not derived from the failure.
                    Text(state.message)
                    Text("No local radio settings were changed.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            },
            confirmButton = { TextButton(onCancel) { Text("Close") } }
        )
    }
}

/**
 * Builds the confirmation step from a CodeplugImportPreview. The confirm slot routes to onConfirm
 * or onStopRadio, so the import can only be confirmed while replacementReady is true.
 */
@Composable
private fun PreviewDialog(
    preview: CodeplugImportPreview,
    replacementReady: Boolean,
    onStopRadio: () -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Replace Local Radio Data?") },
        confirmButton = {
            // Until the radio is stopped, the confirm slot stops it instead of importing.
            TextButton(if (replacementReady) onConfirm else onStopRadio) {
                Text(if (replacementReady) "CONFIRM IMPORT" else "STOP RADIO")
            }
        },
        dismissButton = {
            TextButton(onCancel) { Text("Cancel") }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                // The banner only advises: the confirm button stays active even when this flag is
                // set.
                if (preview.localConfigurationChangedSincePreview) {
                    Surface(
                        shape = MaterialTheme.shapes.small,
                        color = LinkdColors.warning.copy(alpha = .14f)
                    ) {
                        Text(
                            "Local radio settings changed after this file was selected. Build a new preview before confirming.",
                            modifier = Modifier.padding(10.dp),
                            color = LinkdColors.warning
                        )
                    }
                }

                Text(preview.profileName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // The export time is formatted with IMPORT_TIME_FORMAT, so it is always shown in
                // UTC whatever the device's time zone is.
                Text(
                    "Exported ${IMPORT_TIME_FORMAT.format(preview.exportedAt)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )

                // This 1dp spacer, added to the column's 9dp spacing, sets the diff rows a little
                // further apart from the header.
                Spacer(Modifier.height(1.dp))
                // The six collections are always listed in this fixed order, one row per
                // collection diff.
                ImportDiffRow("Profiles", preview.profiles)
                ImportDiffRow("Zones", preview.zones)
                ImportDiffRow("Channels", preview.channels)
                ImportDiffRow("Contacts", preview.contacts)
                ImportDiffRow("RX groups", preview.rxGroups)
                ImportDiffRow("Scan lists", preview.scanLists)

                HorizontalDivider()
                // The sentence depends only on hasConfigurationChanges, not on the per-row counts
                // shown above.
                Text(
                    if (preview.hasConfigurationChanges) {
                        "Confirming replaces the current local radio configuration with this file."
                    } else {
                        "The saved radio configuration matches this file."
                    },
                    style = MaterialTheme.typography.bodySmall
                )

                // This warning shows whenever replacementReady is false, the same condition that
                // turns the confirm button into STOP RADIO.
                if (!replacementReady) {
                    Surface(
                        shape = MaterialTheme.shapes.small,
                        color = LinkdColors.warning.copy(alpha = .14f)
                    ) {
                        Text(
                            "Stop monitoring and disconnect live phone audio before replacing local data.",
                            modifier = Modifier.padding(10.dp),
                            color = LinkdColors.warning
                        )
                    }
                }

                // The privacy box is always shown, even when every count is zero, in which case it
                // reads "0 existing privacy assignments will be cleared." and so on.
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = LinkdColors.warning.copy(alpha = .14f)
                ) {
                    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Privacy safety", color = LinkdColors.warning, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                        Text(
                            privacyNotice(preview),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                Text(
                    "This import stays entirely on this device.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}

/**
 * The label sits on the left and the count summary on the right, and the summary is tinted with
 * the primary color only when the diff has changes.
 */
@Composable
private fun ImportDiffRow(
    label: String,
    diff: CodeplugCollectionDiff
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontWeight = FontWeight.Medium)
        Text(
            description(diff),
            color = if (diff.hasChanges) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

private fun description(diff: CodeplugCollectionDiff): String {
    // With no changes, only the incoming total is shown, for example "12 total · no changes".
    if (!diff.hasChanges) return "${diff.incomingTotal} total · no changes"
    // For example, incomingTotal 12, added 2, changed 1 and removed 0 gives "12 total · +2  ~1
    // −0"; zero counts are still printed.
    return "${diff.incomingTotal} total · +${diff.added}  ~${diff.changed}  −${diff.removed}"
}

/**
 * Joins three count sentences and a fixed closing sentence with single spaces. Each sentence uses
 * the singular wording only when its count is exactly 1 and the plural for every other value,
 * including 0. For example, cleared 1, removed 0 and discarded 3 gives "1 existing privacy
 * assignment will be cleared. 0 assignments in the selected file were removed during validation. 3
 * privacy metadata entries…".
 */
private fun privacyNotice(preview: CodeplugImportPreview): String {
    val cleared = preview.existingPrivacyAssignmentsCleared
    val invalidSelected = preview.incomingPrivacyAssignmentsRemoved
    val unmatchedMetadata = preview.incomingPrivacyMetadataDiscarded
    return "${
        if (cleared == 1) "1 existing privacy assignment will be cleared."
        else "$cleared existing privacy assignments will be cleared."
    } ${
        if (invalidSelected == 1) "1 assignment in the selected file was removed during validation."
        else "$invalidSelected assignments in the selected file were removed during validation."
    } ${
        if (unmatchedMetadata == 1) "1 privacy metadata entry in the file is review-only and will not be imported."
        else "$unmatchedMetadata privacy metadata entries in the file are review-only and will not be imported."
    } Privacy keys are never imported."
}

/**
 * The pattern shows minutes and adds a literal "UTC" suffix. withZone gives the formatter a UTC
 * zone to apply when it formats a time value.
 */
private val IMPORT_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'").withZone(ZoneOffset.UTC)
