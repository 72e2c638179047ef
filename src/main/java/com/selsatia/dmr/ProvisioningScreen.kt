/*
 * Renders the device provisioning screen as one scrolling list of cards. Everything shown comes
 * from a ProvisioningPresentation snapshot plus two callbacks. Two flags derived at the top gate
 * the status pill and both action buttons: whether the runtime is READY, and whether a redeem is
 * in flight. The identity card appears only when the snapshot carries an identity, and the outcome
 * item only for a Failed or Provisioned operation. The screen keeps no state of its own: the
 * caller passes a new presentation to change it, and the buttons only forward to onImportPayload
 * and onScanQr.
 */
package com.selsatia.dmr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selsatia.dmr.core.identity.ProvisioningRuntimeState
import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.StatusPill

import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Built once at file level. withZone lets zone-less values such as an Instant be formatted with
 * the pattern's z field. ZoneId.systemDefault() is read when the formatter is created, so a later
 * change to the device zone is not reflected.
 */
private val IDENTITY_DATE_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z").withZone(ZoneId.systemDefault())

@Composable
internal fun ProvisioningScreen(
    presentation: ProvisioningPresentation,
    onScanQr: () -> Unit,
    onImportPayload: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Provisioning counts as available only in the READY state. Any other runtime state disables
    // both buttons and selects the UNAVAILABLE text below.
    val provisioningAvailable = presentation.runtimeStatus.state == ProvisioningRuntimeState.READY
    // Only Redeeming counts as in progress. After Failed or Provisioned the buttons are enabled
    // again if the runtime is READY.
    val operationInProgress = presentation.operation is ProvisioningOperationState.Redeeming
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text(
                "Device provisioning",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
        }
        item {
            LinkdCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Provisioning gate", fontWeight = FontWeight.SemiBold)
                        // Branch order matters: a redeem in progress shows REDEEMING even while
                        // READY also holds. The pill colour depends only on provisioningAvailable,
                        // so REDEEMING on a READY runtime uses the success colour.
                        StatusPill(
                            when {
                                operationInProgress -> "REDEEMING"
                                provisioningAvailable -> "READY"
                                else -> "UNAVAILABLE"
                            },
                            if (provisioningAvailable) LinkdColors.success else LinkdColors.warning,
                        )
                    }
                    Text(
                        if (provisioningAvailable) {
                            "The owner endpoint, pinned issuer trust, and production transport are installed."
                        } else {
                            "UNAVAILABLE — owner endpoint, pinned trust, real backend transport, and acceptance evidence are required. A one-time code cannot be consumed here."
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // The identity card is added only when currentIdentity is non-null. Otherwise the list
        // goes straight from the gate card to the QR card.
        presentation.currentIdentity?.let { identity ->
            item {
                LinkdCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text("Verified device identity", fontWeight = FontWeight.SemiBold)
                        Text("${identity.alias} · Radio ID ${identity.radioId}")
                        // The role's enum name is shown with underscores turned into spaces, so a
                        // name like A_B reads as "A B".
                        Text(
                            "${identity.role.name.replace('_', ' ')} · ${identity.authorizedTalkgroupCount} authorized talkgroups",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Only the revoked flag changes this line. It appends " · REVOKED" and
                        // switches the colour to error. An expiry time in the past is still shown
                        // in the normal variant colour.
                        Text(
                            "Expires ${IDENTITY_DATE_FORMAT.format(identity.expiresAt)}" +
                                if (identity.revoked) " · REVOKED" else "",
                            color = if (identity.revoked) {
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                        )
                    }
                }
            }
        }
        item {
            LinkdCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("One-time QR", fontWeight = FontWeight.SemiBold)
                    Text(
                        "The local importer accepts only a canonical payload up to 1 KB, retains no document access, and never displays or logs its secret.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The payload importer does not depend on camera availability.
                    Button(
                        onClick = onImportPayload,
                        enabled = provisioningAvailable && !operationInProgress,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Import escaped QR payload") }
                    // Scanning also needs scanStatus.available, so import can be enabled while
                    // scan stays disabled. Both buttons are disabled during a redeem, so neither
                    // action can start a second one.
                    OutlinedButton(
                        onClick = onScanQr,
                        enabled = provisioningAvailable &&
                            presentation.scanStatus.available &&
                            !operationInProgress,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Scan one-time QR") }
                    // Explain why camera scanning is disabled.
                    if (!presentation.scanStatus.available) {
                        // Shown whenever scanning is unavailable, independent of the runtime
                        // state. The button above is disabled in the same case.
                        Text(
                            "Camera scan UNAVAILABLE — the bundled offline decoder and CJ-1 camera path have not passed device tests. No Play-services scanner is used.",
                            color = LinkdColors.warning,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        // Used as a statement inside the list builder. Idle and Redeeming add no item, so an
        // outcome only appears once an operation has failed or finished.
        when (val operation = presentation.operation) {
            ProvisioningOperationState.Idle,
            ProvisioningOperationState.Redeeming,
            -> Unit
            is ProvisioningOperationState.Failed -> item {
                LinkdCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text("Provisioning stopped", fontWeight = FontWeight.SemiBold)
                        Text(operation.message, color = MaterialTheme.colorScheme.error)
                        // When grantMayBeConsumed is set, a do-not-retry warning is added. Without
                        // it only the failure message is shown.
                        if (operation.grantMayBeConsumed) {
                            Text(
                                "Do not retry this QR. Request a new one-time code.",
                                color = LinkdColors.warning,
                            )
                        }
                    }
                }
            }
            is ProvisioningOperationState.Provisioned -> item {
                // Success is a plain text line rather than a card. It takes alias and radioId from
                // the operation itself, not from currentIdentity, so it can show even when no
                // identity card is present.
                Text(
                    "Signed identity installed for ${operation.alias} (Radio ID ${operation.radioId}).",
                    color = LinkdColors.success,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // This static card is always added last, whatever the runtime or operation state.
        item {
            LinkdCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text("What this does not do", fontWeight = FontWeight.SemiBold)
                    Text("• It does not submit a Self Service request; use the visible landing-page QR for that path.")
                    Text("• It does not store the QR, knowledge of the QR, or the Owner Key.")
                    Text("• It does not trust a server-supplied prior-public-key list or choose a transport.")
                    Text(
                        "Release readiness still requires external acceptance evidence; this screen does not certify remote hardware.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
