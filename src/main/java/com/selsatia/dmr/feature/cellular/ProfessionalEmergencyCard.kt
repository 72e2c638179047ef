/*
 * Renders the emergency operations card from OperationsUiState and reports every user action
 * outward. Selection, priority and the begin, confirm and hold steps go through onIntent to the
 * reducer, while incident actions call the separate id callbacks. The lifecycle picks the single
 * action control shown. Each incident's status and the snapshot permissions decide which of its
 * buttons appear.
 */
package com.selsatia.dmr.feature.cellular

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.ui.LinkdColors

/**
 * Professional emergency (operations v1) on the cellular route: choose the destination and
 * priority, begin, confirm the destination, then hold 1.5–10 s to send; the incidents below are
 * acted on as the snapshot's permissions allow. Nothing shows until a snapshot lists destinations.
 */
@Composable
fun ProfessionalEmergencyCard(
    state: OperationsUiState,
    onIntent: (OperationsIntent) -> Unit,
    onAcknowledge: (String) -> Unit,
    onActivate: (String) -> Unit,
    onResolve: (String) -> Unit,
    onCancel: (String) -> Unit,
    onPreempt: (String) -> Unit,
) {
    // Returning before the Card leaves no empty frame while no destination is listed.
    if (state.destinations.isEmpty()) return
    Card(colors = CardDefaults.cardColors(containerColor = LinkdColors.surface), border = BorderStroke(1.dp, LinkdColors.border)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("EMERGENCY", fontWeight = FontWeight.Black)
            // Chip taps are only requests; the reducer ignores them while holding, so the
            // highlighted chip follows state rather than taps.
            state.destinations.forEach { destination ->
                FilterChip(
                    selected = destination.id == state.selectedDestinationId,
                    onClick = { onIntent(OperationsIntent.SelectDestination(destination.id)) },
                    label = { Text(destination.label) },
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // One chip per priority value in declaration order, labelled with its enum name.
                OperationsPriority.entries.forEach { priority ->
                    FilterChip(selected = priority == state.priority, onClick = { onIntent(OperationsIntent.SelectPriority(priority)) }, label = { Text(priority.name) })
                }
            }
            // Only CONFIRMING_DESTINATION and HOLDING get their own control; every other
            // lifecycle, including SENDING, CANCELLED and FAILED, shows the start button, enabled
            // only when canActivate.
            when (state.lifecycle) {
                OperationsLifecycle.CONFIRMING_DESTINATION -> Button(onClick = { onIntent(OperationsIntent.ConfirmHold) }, Modifier.fillMaxWidth()) {
                    // With no selected destination, the label reads just CONFIRM.
                    Text("CONFIRM ${state.selectedDestination?.label.orEmpty()}")
                }
                // pointerInput is keyed on state, so each new state restarts the gesture handler
                // with a fresh copy instead of the one captured at first composition.
                OperationsLifecycle.HOLDING -> Box(
                    Modifier.fillMaxWidth().height(72.dp).background(LinkdColors.transmit)
                        .semantics { contentDescription = "Hold to send emergency" }
                        .pointerInput(state, HoldGestureHandler(state, onIntent)),
                    contentAlignment = Alignment.Center,
                ) { Text("HOLD TO SEND", fontWeight = FontWeight.Bold) }
                else -> Button(onClick = { onIntent(OperationsIntent.BeginHold) }, Modifier.fillMaxWidth(), enabled = state.canActivate) {
                    Text("RAISE EMERGENCY")
                }
            }
            state.error?.let { Text(it, color = LinkdColors.error) }
            state.notice?.let { Text(it, color = LinkdColors.textSecondary) }
            // An incident counts as open while RAISED or ACKNOWLEDGED; ACTIVE is not open, so it
            // loses ACTIVATE and CANCEL but can still be resolved.
            state.incidents.forEach { incident ->
                val open = incident.status == OperationsIncidentStatus.RAISED || incident.status == OperationsIncidentStatus.ACKNOWLEDGED
                Text("${incident.priority} • ${incident.status} • ${incident.destination.label}", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // ACK shows only for RAISED incidents, so an acknowledger sees ACK, ACTIVATE
                    // and CANCEL together on a RAISED incident.
                    if (state.permissions.canAcknowledge && incident.status == OperationsIncidentStatus.RAISED) {
                        OutlinedButton(onClick = { onAcknowledge(incident.id) }) { Text("ACK") }
                    }
                    // Activation is gated by canAcknowledge.
                    if (state.permissions.canAcknowledge && open) OutlinedButton(onClick = { onActivate(incident.id) }) { Text("ACTIVATE") }
                    if (state.permissions.canResolve && (incident.status == OperationsIncidentStatus.ACKNOWLEDGED || incident.status == OperationsIncidentStatus.ACTIVE)) {
                        OutlinedButton(onClick = { onResolve(incident.id) }) { Text("RESOLVE") }
                    }
                    // The raiser can cancel an open incident even without acknowledge permission.
                    if ((incident.raisedByCurrentUser || state.permissions.canAcknowledge) && open) OutlinedButton(onClick = { onCancel(incident.id) }) { Text("CANCEL") }
                    // Preemption applies only to an ACTIVE incident of EMERGENCY priority and
                    // needs canPreemptFloor.
                    if (state.permissions.canPreemptFloor && incident.status == OperationsIncidentStatus.ACTIVE && incident.priority == OperationsPriority.EMERGENCY) {
                        OutlinedButton(onClick = { onPreempt(incident.id) }) { Text("PREEMPT") }
                    }
                }
            }
        }
    }
}
