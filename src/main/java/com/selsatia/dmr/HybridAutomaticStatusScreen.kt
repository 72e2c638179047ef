/*
 * Renders a scrollable status screen for automatic transport selection, drawn entirely from one
 * HybridRuntimeStatus snapshot and holding no state of its own. One eligibility flag, taken from
 * the gate state, drives the header pill, the enable button and the policy card together. The two
 * buttons only invoke the caller's callbacks, so the screen changes only when the caller passes in
 * a new status. A private extension builds the headline path label from the selected transport and
 * its connection state.
 */
package com.selsatia.dmr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.SectionHeader
import com.selsatia.dmr.core.ui.StatusPill
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.hybrid.HybridAutomaticGateState
import com.selsatia.dmr.engine.hybrid.HybridRuntimeStatus
import com.selsatia.dmr.engine.hybrid.HybridSelectionMode

@Composable
fun HybridAutomaticStatusScreen(
    status: HybridRuntimeStatus,
    onEnableAutomatic: () -> Unit = {},
    onLockToRf: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Only a READY gate counts as eligible; every other gate state shows UNAVAILABLE, warning
    // colours and a disabled enable button.
    val eligible = status.gate.state == HybridAutomaticGateState.READY
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The list pads only horizontally, so this spacer supplies the top gap before the header.
        item { Spacer(Modifier.height(16.dp)) }
        item {
            SectionHeader(
                "Automatic mode",
                "RF-first transport selection"
            ) {
                StatusPill(
                    if (eligible) "ELIGIBLE" else "UNAVAILABLE",
                    if (eligible) LinkdColors.success else LinkdColors.warning
                )
            }
        }
        item {
            LinkdCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Rounded.SwapHoriz, null, tint = LinkdColors.primaryBlueBright)
                    Text("SELECTED PATH", color = LinkdColors.textSecondary)
                    Text(
                        status.selectedTransport.userLabel(status.selectedConnection),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        when (status.mode) {
                            HybridSelectionMode.RF_LOCKED -> "CJ-1 RF remains the independent primary radio path."
                            HybridSelectionMode.MANUAL -> "A real add-on was selected deliberately; all safety gates remain active."
                            HybridSelectionMode.AUTOMATIC -> "Automatic policy is enabled; live safety fences control every switch."
                        },
                        color = LinkdColors.textSecondary
                    )
                }
            }
        }
        item {
            // Enabled only when the gate is READY, no transition is in flight and the mode is not
            // already AUTOMATIC. For example, a READY gate in MANUAL mode with no transition
            // enables it, while the same status during a transition does not.
            Button(
                onClick = onEnableAutomatic,
                enabled = eligible && !status.transitionInFlight &&
                    status.mode != HybridSelectionMode.AUTOMATIC,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Enable automatic fallback/upgrade") }
        }
        item {
            // Stays enabled while there is something to lock, unless a transition is in flight.
            // RF_LOCKED mode with CELLULAR still selected keeps it enabled, while RF_LOCKED on
            // CJ1_RF disables it.
            OutlinedButton(
                onClick = onLockToRf,
                enabled = !status.transitionInFlight &&
                    (status.mode != HybridSelectionMode.RF_LOCKED ||
                        status.selectedTransport != CommunicationTransport.CJ1_RF),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Lock to CJ-1 RF only") }
        }
        item {
            LinkdCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Rounded.Lock, null, tint = LinkdColors.warning)
                    Text(
                        if (eligible) "POLICY ELIGIBLE" else "AUTOMATIC SWITCHING UNAVAILABLE",
                        color = if (eligible) LinkdColors.success else LinkdColors.warning,
                        fontWeight = FontWeight.Bold
                    )
                    Text(status.gate.message, color = LinkdColors.textSecondary)
                    // Shows the gate code as is, next to its message, so the two can be read
                    // together.
                    Text("STATUS ${status.gate.code}", color = LinkdColors.disabled)
                    Text(
                        "Cellular PTT and Offline Mesh stay installed and visible, but neither can replace CJ-1 RF or receive PTT while its real gate is incomplete.",
                        color = LinkdColors.textSecondary
                    )
                }
            }
        }
    }
}

/**
 * The label for the selected path. CONNECTED and DEGRADED both read "CONNECTED VIA <prefix>", so
 * CELLULAR while DEGRADED shows "CONNECTED VIA CELLULAR". Any other state appends its enum name
 * with underscores turned into spaces after the prefix.
 */
private fun CommunicationTransport.userLabel(connection: com.selsatia.dmr.engine.api.CommunicationConnectionState): String {
    // There is no else branch here, so adding a transport requires adding its prefix in this when.
    val prefix = when (this) {
        CommunicationTransport.CJ1_RF -> "CJ-1 RF"
        CommunicationTransport.CELLULAR -> "CELLULAR"
        CommunicationTransport.OFFLINE_DIRECT -> "OFFLINE DIRECT"
        CommunicationTransport.OFFLINE_MESH -> "OFFLINE MESH"
        CommunicationTransport.MESH_GATEWAY -> "MESH GATEWAY"
    }
    return when (connection) {
        com.selsatia.dmr.engine.api.CommunicationConnectionState.CONNECTED,
        com.selsatia.dmr.engine.api.CommunicationConnectionState.DEGRADED -> "CONNECTED VIA $prefix"
        else -> "$prefix - ${connection.name.replace('_', ' ')}"
    }
}
