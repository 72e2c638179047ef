/*
 * Builds an operations card from one OperationsV2UiState and sends every tap back through
 * callbacks, keyed by property, plan, incident or assignment id. It keeps no state of its own, so
 * what it shows changes only when the caller passes a new state. The busy flag disables every
 * button at once. Snapshot permissions decide whether the check-in start button and the assign and
 * release buttons appear at all.
 */
package com.selsatia.dmr.feature.cellular

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.ui.LinkdColors

/**
 * The callbacks are only invoked from button clicks, never during composition. onAssign and
 * onReleaseAssignment default to no-ops, so callers without assignment support can leave them out.
 */
@Composable
fun ProfessionalOperationsV2Screen(
    state: OperationsV2UiState,
    onSetStatus: (String, OperationsV2UnitStatus) -> Unit,
    onStartCheckIn: (String) -> Unit,
    onManualCheckIn: (String) -> Unit,
    onStopCheckIn: (String) -> Unit,
    onLoadTimeline: (String) -> Unit,
    onAssign: (String, String) -> Unit = { _, _ -> },
    onReleaseAssignment: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Both guards exit before the Card is emitted, so an unavailable state or a missing snapshot
    // renders nothing, not even the error text.
    if (!state.available) return
    val snapshot = state.snapshot ?: return
    // Only the first own status is read. An empty list makes the label show UNKNOWN.
    val ownStatus = state.ownStatuses.firstOrNull()
    val ownPropertyId = state.ownEligiblePropertyId
    // Only the first plan in the ACTIVE state counts. Whether one exists picks the start-button
    // branch or the in-progress branch below.
    val activePlan = state.ownPlans.firstOrNull { plan ->
        plan.state == OperationsV2CheckInPlanState.ACTIVE
    }

    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = LinkdColors.surface),
        border = BorderStroke(1.dp, LinkdColors.border)
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("OPERATIONS V2", fontWeight = FontWeight.Black)
            Text(
                "Accountability and manual check-in are metadata only.",
                color = LinkdColors.textSecondary
            )
            val status = ownStatus?.status ?: OperationsV2UnitStatus.UNKNOWN
            Text("MY STATUS: $status", fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only these three statuses are offered, so UNKNOWN can be shown but never chosen.
                // The buttons are disabled without an eligible property id, and the let in onClick
                // checks the id again.
                listOf(
                    OperationsV2UnitStatus.AVAILABLE,
                    OperationsV2UnitStatus.BUSY,
                    OperationsV2UnitStatus.OFF_SHIFT
                ).forEach { next ->
                    OutlinedButton(
                        onClick = {
                            ownPropertyId?.let { onSetStatus(it, next) }
                        },
                        enabled = !state.busy && ownPropertyId != null
                    ) { Text(next.name) }
                }
            }
            if (activePlan == null) {
                // The start button appears only when there is both an own eligible property id and
                // the canManageOwnCheckIns permission. If either is missing, the branch draws
                // nothing.
                ownPropertyId
                    ?.takeIf { snapshot.permissions.canManageOwnCheckIns }
                    ?.let { propertyId ->
                        Button(
                            onClick = { onStartCheckIn(propertyId) },
                            enabled = !state.busy
                        ) { Text("START MANUAL CHECK-IN") }
                    }
            } else {
                Text(
                    "CHECK-IN: ${activePlan.status}",
                    fontWeight = FontWeight.Bold
                )
                // A null lastManualCheckInAt is shown as the word UNKNOWN instead of being left
                // blank.
                Text(
                    "Last manual check-in received: " +
                        (activePlan.lastManualCheckInAt ?: "UNKNOWN"),
                    color = LinkdColors.textSecondary
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Manual check-in and stop act on the active plan's id, not on the property id
                    // used to start the plan.
                    Button(
                        onClick = { onManualCheckIn(activePlan.id) },
                        enabled = !state.busy
                    ) { Text("MANUAL CHECK-IN") }
                    OutlinedButton(
                        onClick = { onStopCheckIn(activePlan.id) },
                        enabled = !state.busy
                    ) { Text("STOP") }
                }
            }
            if (state.ownAssignments.isNotEmpty()) {
                Text("MY ASSIGNMENTS", fontWeight = FontWeight.Bold)
                state.ownAssignments.forEach { assignment ->
                    Text(
                        "${assignment.state} • ${assignment.assignedAt}",
                        color = LinkdColors.textSecondary
                    )
                }
            }
            if (snapshot.incidents.isNotEmpty()) {
                Text("INCIDENT TIMELINE", fontWeight = FontWeight.Bold)
                snapshot.incidents.forEach { incident ->
                    Text(
                        "${incident.priority} • ${incident.state}",
                        color = LinkdColors.textSecondary
                    )
                    // Candidates are matched to each incident by incidentId. For example, two
                    // candidates for incident A and none for B give A two ASSIGN buttons and B
                    // none.
                    if (snapshot.permissions.canAssign) {
                        snapshot.assignmentCandidates
                            .filter { it.incidentId == incident.id }
                            .forEach { candidate ->
                                OutlinedButton(
                                    onClick = { onAssign(incident.id, candidate.userId) },
                                    enabled = !state.busy
                                ) {
                                    // take(8) shows at most the first eight characters of the user
                                    // id. Shorter ids are shown whole.
                                    Text("ASSIGN ${candidate.userId.take(8)}")
                                }
                            }
                        // Only assignments still in the ASSIGNED state get a release button. Other
                        // states are not listed here.
                        incident.assignments
                            .filter { it.state == OperationsV2AssignmentState.ASSIGNED }
                            .forEach { assignment ->
                                OutlinedButton(
                                    onClick = { onReleaseAssignment(assignment.id) },
                                    enabled = !state.busy
                                ) {
                                    Text("RELEASE ${assignment.userId.take(8)}")
                                }
                            }
                    }
                    OutlinedButton(
                        onClick = { onLoadTimeline(incident.id) },
                        enabled = !state.busy
                    ) { Text("LOAD NON-MESSAGE TIMELINE") }
                    // Timelines are looked up by incident id. An incident whose timeline has not
                    // been loaded yet gets an empty list, so it shows only the load button.
                    state.timelines[incident.id]
                        .orEmpty()
                        .forEach { event ->
                            Text(
                                "${event.eventType} • ${event.createdAt}",
                                color = LinkdColors.textSecondary
                            )
                        }
                }
            }
            // Any error text is drawn last, under all the incidents, and only when a snapshot
            // exists.
            state.error?.let { Text(it, color = LinkdColors.error) }
        }
    }
}
