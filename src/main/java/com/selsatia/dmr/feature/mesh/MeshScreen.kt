/*
 * Shows the offline mesh status taken from IntegratedTransportDiagnostics, with a push-to-talk pad
 * beneath it. Until diagnostics arrive, the card shows a placeholder and the header reads "Not
 * started". Press and release gestures on the pad go through PttPointerInputHandler to
 * onPttPressed and onPttReleased.
 */
package com.selsatia.dmr.feature.mesh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.model.IntegratedTransportDiagnostics
import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.ParameterCell
import com.selsatia.dmr.core.ui.PttPad
import com.selsatia.dmr.core.ui.SectionHeader

/** Offline mesh ("mesh"): mesh status from the transport diagnostics and hold-to-talk. */
@Composable
fun MeshScreen(
    transports: IntegratedTransportDiagnostics?,
    pttReady: Boolean,
    transmitting: Boolean,
    onPttPressed: () -> Unit,
    onPttReleased: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The header subtitle is the mesh connection text, or "Not started" when there are no
        // diagnostics.
        item { SectionHeader("Offline mesh", transports?.meshConnection ?: "Not started") }
        item {
            LinkdCard(Modifier.fillMaxWidth()) {
                // When there are no diagnostics yet, the card shows a single placeholder line.
                if (transports == null) Text("No mesh status yet.") else {
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        ParameterCell("Neighbors", transports.authenticatedMeshNeighbors.toString())
                        // With no route, the hop count shows "--".
                        ParameterCell("Hops", transports.meshRouteHopCount?.toString() ?: "--")
                        ParameterCell("Gateway", if (transports.meshGatewayPresent) "YES" else "NO")
                    }
                    Text("Direct: ${transports.offlineDirectGate}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text("Mesh: ${transports.offlineMeshGate}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text("Floor: ${transports.meshFloorController}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The diagnostic code is shown in the warning colour, and only when there is
                    // one.
                    transports.meshDiagnosticCode?.let { Text(it, color = LinkdColors.warning) }
                }
            }
        }
        item {
            // The pointerInput block restarts only when pttReady changes. A handler created on a
            // later recomposition, for example with new callbacks, replaces the running one only
            // after pttReady changes.
            PttPad(
                "Mesh push to talk", "PUSH TO TALK", pttReady, transmitting,
                Modifier.pointerInput(pttReady, PttPointerInputHandler(pttReady, onPttPressed, onPttReleased)),
            )
        }
    }
}
