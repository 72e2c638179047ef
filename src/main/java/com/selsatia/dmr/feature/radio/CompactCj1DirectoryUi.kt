/*
 * Shows a compact group directory dialog and a separate incoming call alert dialog in Compose,
 * both driven by one UniversalRadioExperienceUiState. The directory lists, in order, an admin
 * recovery notice, pending outgoing call alerts, active radios and restricted radios. Choosing an
 * admin action on a member stores a pending target, and that target replaces the list with a
 * confirmation dialog that needs a typed acknowledgement before onAdminAction runs. Every action
 * leaves through a caller-supplied callback, and a null callback hides its button. Button labels
 * and confirmation texts for each action type come from two private when-mappings.
 */
package com.selsatia.dmr.feature.radio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.model.LinkdAdminActionType
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.UniversalActiveRadioUi
import com.selsatia.dmr.core.ui.UniversalRadioExperienceUiState
import com.selsatia.dmr.core.ui.operatorDeviceLabel
import com.selsatia.dmr.core.ui.rfDmrProfileLabel

/**
 * Compact group directory. Admin actions go through a confirmation dialog
 * that requires a short reason before the request is sent.
 */
@Composable
fun CompactCj1DirectoryDialog(
    visible: Boolean,
    experience: UniversalRadioExperienceUiState,
    onDismiss: () -> Unit,
    onSendCallAlert: ((String) -> Unit)?,
    onCancelCallAlert: ((String) -> Unit)?,
    onAdminAction: ((String, LinkdAdminActionType, String, String, Int?) -> Unit)?,
    onReconcileAdminAction: (() -> Unit)?,
    onRetryAdminAction: (() -> Unit)?,
) {
    // Keyed by groupId, so switching groups drops any pending target. It is not saveable, so a
    // configuration change also returns the user to the list.
    var target by remember(experience.groupId) { mutableStateOf<CompactAdminTarget?>(null) }
    // Saveable, so typed text survives recreation, and it resets on a new groupId. Each time a
    // target is picked the text is cleared as well, so one acknowledgement never carries over to a
    // different action.
    var confirmationAcknowledged by rememberSaveable(experience.groupId) { mutableStateOf("") }
    // Admin mutations need a handler and a known group, and they are blocked while a recovery is
    // pending. With a recovery present, the member rows show no admin buttons and SEND stays
    // disabled.
    val mutationAvailable = onAdminAction != null && experience.groupId != null && experience.adminRecovery == null
    // The state above is read before this early return, so a hidden dialog keeps its pending
    // target and text for as long as this call stays in composition.
    if (!visible) return
    // Copying the delegated var into a val lets the null check below smart-cast it for the
    // lambdas.
    val pendingTarget = target
    if (pendingTarget != null) {
        // Dismissing or cancelling only clears target, which returns to the directory list. SEND
        // calls onAdminAction with the trimmed text, passes 3600 seconds only for SUSPEND, then
        // clears target and closes the whole directory through onDismiss.
        AlertDialog(
            onDismissRequest = { target = null },
            title = {
                Text(
                    if (pendingTarget.bannedSubject) "Restore membership"
                    else "Confirm ${compactLabel(pendingTarget.action)}",
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "${pendingTarget.displayName} • Linkd Radio ID ${pendingTarget.linkdRadioId}",
                        fontWeight = FontWeight.Bold,
                    )
                    // Restricted entries (bannedSubject) get a fixed restore text instead of the
                    // per-action confirmation.
                    Text(
                        if (pendingTarget.bannedSubject)
                            "This restores the server-recorded prior non-owner membership and removes the ban. If capacity is full, nothing changes."
                        else compactConfirmation(pendingTarget.action),
                    )
                    // Input is cut to 300 characters, and SEND needs 3 to 300 characters after
                    // trimming. For example, "  ok  " trims to "ok" with length 2, so SEND stays
                    // disabled until a third non-blank character is added.
                    OutlinedTextField(
                        value = confirmationAcknowledged,
                        onValueChange = { confirmationAcknowledged = it.take(300) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("I confirm this immediate action") },
                        supportingText = { Text("Required before the request is sent") },
                    )
                }
            },
            confirmButton = {
                Button(
                    enabled = mutationAvailable && confirmationAcknowledged.trim().length in 3..300,
                    onClick = {
                        onAdminAction?.invoke(
                            pendingTarget.talkgroupId,
                            pendingTarget.action,
                            pendingTarget.userId,
                            confirmationAcknowledged.trim(),
                            // One-hour suspension, in seconds.
                            if (pendingTarget.action == LinkdAdminActionType.SUSPEND) 3_600 else null,
                        )
                        target = null
                        onDismiss()
                    },
                ) { Text("SEND") }
            },
            dismissButton = { TextButton(onClick = { target = null }) { Text("CANCEL") } },
        )
    } else {
        // All items share one LazyColumn capped at 360dp, and keys must be unique across it. The
        // "admin-recovery", "outgoing-", "active-" and "restricted-" prefixes keep an alert id
        // from colliding with a user id, and keep the same user from colliding across the active
        // and restricted sections.
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("SERVER-AUTHORIZED GROUP DIRECTORY") },
            text = {
                LazyColumn(
                    modifier = Modifier.heightIn(max = 360.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // This item appears only while adminRecovery is non-null, which is the same
                    // condition that turns mutationAvailable off.
                    experience.adminRecovery?.let { recovery ->
                        item(key = "admin-recovery") {
                            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(
                                    "ADMIN ACTION RECOVERY",
                                    color = LinkdColors.warning,
                                    fontWeight = FontWeight.Black,
                                )
                                // Null labels are skipped and the rest are joined. For example,
                                // action "BAN", target null and group "G" give "BAN • G". If all
                                // three are null, no summary line is drawn.
                                listOfNotNull(
                                    recovery.actionLabel,
                                    recovery.targetLabel,
                                    recovery.groupLabel,
                                ).takeIf { it.isNotEmpty() }?.let {
                                    Text(it.joinToString(" • "), fontWeight = FontWeight.Bold)
                                }
                                Text(recovery.message)
                                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // Reconcile is offered whenever a handler exists. Retry,
                                    // below, additionally needs recovery.retryAvailable.
                                    onReconcileAdminAction?.let {
                                        OutlinedButton(onClick = it, modifier = Modifier.fillMaxWidth()) {
                                            Text("RECONCILE AUTHORITY")
                                        }
                                    }
                                    if (recovery.retryAvailable) {
                                        onRetryAdminAction?.let {
                                            Button(onClick = it, modifier = Modifier.fillMaxWidth()) {
                                                Text("REQUEST NEW RECOVERY SHEET")
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Each outgoing alert row shows a CANCEL button only when onCancelCallAlert is
                    // supplied, and it passes the alert id.
                    items(
                        experience.outgoingCallAlerts,
                        key = { alert -> "outgoing-${alert.id}" },
                    ) { alert ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Outgoing alerts are listed only while PENDING, so each can be cancelled.
                            Text("Call alert → ${alert.target.displayName}: PENDING")
                            onCancelCallAlert?.let { cancel ->
                                TextButton(onClick = { cancel(alert.id) }) { Text("CANCEL") }
                            }
                        }
                    }
                    // The empty notice covers only activeRadios, so restricted radios can still be
                    // listed below it.
                    if (experience.activeRadios.isEmpty()) item(key = "no-active-linkd-radios") {
                        Text("No active Linkd Radio sessions are currently listed.")
                    }
                    // Call alerts are offered per radio only when canSendCallAlert is true. takeIf
                    // turns the whole admin lambda into null when mutations are unavailable, which
                    // hides every admin button in the row. groupId.orEmpty() is only a fallback,
                    // since mutationAvailable already requires a non-null groupId.
                    items(experience.activeRadios, key = { radio -> "active-${radio.identity.userId}" }) { radio ->
                        CompactCj1DirectoryMember(
                            radio = radio,
                            onSendCallAlert = if (radio.canSendCallAlert) onSendCallAlert else null,
                            onAdmin = { action: LinkdAdminActionType ->
                                confirmationAcknowledged = ""
                                target = CompactAdminTarget(
                                    talkgroupId = experience.groupId.orEmpty(),
                                    userId = radio.identity.userId,
                                    displayName = radio.identity.displayName,
                                    linkdRadioId = radio.identity.linkdRadioId,
                                    action = action,
                                    bannedSubject = false,
                                )
                            }.takeIf { mutationAvailable },
                        )
                    }
                    // Restricted radios offer a single RESTORE action. It is marked bannedSubject,
                    // which switches the confirmation title and text to the membership-restore
                    // wording.
                    items(
                        experience.restrictedRadios,
                        key = { radio -> "restricted-${radio.identity.userId}" },
                    ) { radio ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                radio.identity.displayName,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The restore button is hidden entirely rather than disabled when
                            // mutations are unavailable.
                            if (mutationAvailable) {
                                TextButton(onClick = {
                                    confirmationAcknowledged = ""
                                    target = CompactAdminTarget(
                                        talkgroupId = experience.groupId.orEmpty(),
                                        userId = radio.identity.userId,
                                        displayName = radio.identity.displayName,
                                        linkdRadioId = radio.identity.linkdRadioId,
                                        action = LinkdAdminActionType.RESTORE,
                                        bannedSubject = true,
                                    )
                                }) { Text("RESTORE MEMBERSHIP") }
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = onDismiss) { Text("CLOSE") } },
        )
    }
}

/**
 * One active member, with name, ID, device label, role and an optional RF DMR profile on the left
 * and presence on the right, followed by its action buttons.
 */
@Composable
private fun CompactCj1DirectoryMember(
    radio: UniversalActiveRadioUi,
    onSendCallAlert: ((String) -> Unit)?,
    onAdmin: ((LinkdAdminActionType) -> Unit)?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The weight lets this column take the remaining width, so a long name is ellipsized
            // while the presence label stays visible.
            Column(Modifier.weight(1f)) {
                Text(radio.identity.displayName, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    "ID ${radio.identity.linkdRadioId} • ${radio.identity.operatorDeviceLabel()} • ${radio.roleLabel}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The profile line appears only when rfDmrProfileLabel returns non-null.
                radio.identity.rfDmrProfileLabel()?.let {
                    Text(it, color = LinkdColors.warning, style = MaterialTheme.typography.labelSmall)
                }
            }
            // Presence uses the receive colour while the radio is talking and the success colour
            // otherwise.
            Text(
                radio.presenceLabel,
                color = if (radio.talking) LinkdColors.receive else LinkdColors.success,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // This repeats the caller's canSendCallAlert check, so the row stays correct even if it is
        // passed a handler directly.
        if (radio.canSendCallAlert && onSendCallAlert != null) {
            OutlinedButton(onClick = { onSendCallAlert(radio.identity.userId) }) {
                Text("SEND CALL ALERT")
            }
        }
        // Draws one button per allowed action, in list order. A null onAdmin draws none, and an
        // empty list draws none.
        radio.allowedAdminActions.forEach { action ->
            onAdmin?.let { dispatch ->
                TextButton(onClick = { dispatch(action) }) { Text(compactLabel(action)) }
            }
        }
    }
}

/**
 * Gives the button text in member rows and the "Confirm …" title of the confirmation dialog. As an
 * expression with no else branch, this when must cover every action type.
 */
private fun compactLabel(action: LinkdAdminActionType): String = when (action) {
    LinkdAdminActionType.REMOVE -> "REMOVE FROM GROUP"
    LinkdAdminActionType.SUSPEND -> "SUSPEND CELLULAR 1H"
    LinkdAdminActionType.REVOKE_CELLULAR -> "END CELLULAR SESSIONS"
    LinkdAdminActionType.BAN -> "BAN FROM GROUP"
    LinkdAdminActionType.RESTORE -> "RESTORE SUSPENDED ACCESS"
}

/**
 * Gives the body text of the confirmation dialog for active members only. Restricted entries use
 * the fixed restore text instead.
 */
private fun compactConfirmation(action: LinkdAdminActionType): String = when (action) {
    LinkdAdminActionType.REMOVE -> "Remove this account from the group?"
    LinkdAdminActionType.SUSPEND -> "Suspend cellular access for one hour?"
    LinkdAdminActionType.REVOKE_CELLULAR -> "End this account's active cellular sessions?"
    LinkdAdminActionType.BAN -> "Remove and ban this account from the group?"
    LinkdAdminActionType.RESTORE -> "Clear this server-listed suspension?"
}

/** Shows the first incoming call alert, if any, with accept and dismiss actions. */
@Composable
fun CompactCj1IncomingCallAlertDialog(
    experience: UniversalRadioExperienceUiState,
    onAccept: ((String) -> Unit)?,
    onDecline: ((String) -> Unit)?,
) {
    // Only the first incoming alert is shown. The next one appears only after the caller removes
    // this one from incomingCallAlerts.
    val alert = experience.incomingCallAlerts.firstOrNull() ?: return
    // onDismissRequest does nothing, so back presses and outside taps cannot close the dialog.
    // Without either callback it could never be closed, so nothing is shown.
    if (onAccept == null && onDecline == null) return
    AlertDialog(
        onDismissRequest = {},
        title = { Text("SIGNED PRIVATE CALL ALERT") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(alert.sender.displayName, fontWeight = FontWeight.Bold)
                // Shows the sender's Linkd Radio ID and device label under the sender's name.
                Text("Linkd Radio ID ${alert.sender.linkdRadioId} • ${alert.sender.operatorDeviceLabel()}")
                // Both ACCEPT ALERT and DISMISS only pass alert.id to the caller. This dialog
                // itself starts no voice and grants no private call.
                Text("This ring does not start voice or grant a private call.")
            }
        },
        confirmButton = {
            onAccept?.let { Button(onClick = { it(alert.id) }) { Text("ACCEPT ALERT") } }
        },
        dismissButton = {
            onDecline?.let { TextButton(onClick = { it(alert.id) }) { Text("DISMISS") } }
        },
    )
}
