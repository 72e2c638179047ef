/*
 * Renders a read-only diagnostics page from the live RadioState, the optional RadioDiagnostics,
 * the integrated transport diagnostics and an optional assistance report. A refresh is requested
 * once when the screen enters composition. Every nullable source falls back to placeholder text,
 * so the page still draws before any reading arrives. The buttons at the bottom only forward to
 * the caller's callbacks, and the private Line helper lays out each label and value pair.
 */
package com.selsatia.dmr.feature.diagnostics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.HealthAndSafety
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.model.AssistanceSeverity
import com.selsatia.dmr.core.model.DiagnosticsAssistanceReport
import com.selsatia.dmr.core.model.IntegratedTransportDiagnostics
import com.selsatia.dmr.core.model.RadioDiagnostics
import com.selsatia.dmr.core.model.RadioState
import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.SectionHeader

/**
 * The screen keeps no state of its own. Anything new shown here has to come in through its
 * parameters.
 */
@Composable
fun DiagnosticsScreen(
    radioState: RadioState,
    diagnostics: RadioDiagnostics?,
    integrated: IntegratedTransportDiagnostics?,
    assistanceReport: DiagnosticsAssistanceReport?,
    onRefresh: () -> Unit,
    onValidateActiveChannel: () -> Unit,
    onReconnect: () -> Unit,
    onRestartService: () -> Unit,
    onExport: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The radio is read once when the screen opens.
    LaunchedEffect(Unit) { onRefresh() }
    // The sections are, in order: live state, privacy visibility, integrated transports,
    // assistance findings, then the action buttons.
    LazyColumn(modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { SectionHeader("Live radio state") }
        item {
            LinkdCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Connection and operation states are shown as raw enum names.
                    Line("Connection", radioState.connection.name)
                    Line("Operation", radioState.operation.name)
                    Line("Channel", radioState.currentChannel?.name ?: "None")
                    // Manufacturer and model are joined with a space, and "Unknown" is shown when
                    // there are no diagnostics or no identity.
                    Line("Radio", diagnostics?.identity?.let { "${it.manufacturer} ${it.model}" } ?: "Unknown")
                    Line("Module firmware", diagnostics?.identity?.moduleFirmware ?: "Unknown")
                    Line("Transport", diagnostics?.transportPath ?: "None")
                    Line("Baud rate", diagnostics?.baudRate?.toString() ?: "--")
                    // The three booleans are printed in the order of the label, for example "true
                    // / false / false".
                    Line("PTT / RX / TX", diagnostics?.let { "${it.pttPressed} / ${it.rxActive} / ${it.txActive}" } ?: "--")
                    // Inside the let, diagnostics is already known to be non-null. A reading of
                    // -87 that is not verified shows as "-87 dBm (unverified)".
                    Line("RSSI", diagnostics?.rssiDbm?.let { "$it dBm${if (diagnostics.rssiDbmVerified) "" else " (unverified)"}" } ?: "--")
                    Line("BER", diagnostics?.berPercent?.let { "$it %" } ?: "--")
                    Line("Battery", diagnostics?.batteryPercent?.let { "$it %" } ?: "--")
                    Line("Temperature", diagnostics?.temperatureCelsius?.let { "$it °C" } ?: "--")
                    Line("Command latency", diagnostics?.lastCommandLatencyMs?.let { "$it ms" } ?: "--")
                    (diagnostics?.lastError ?: radioState.lastError)?.let { Text("${it.code}: ${it.message}", color = LinkdColors.error) }
                }
            }
        }
        item { SectionHeader("Privacy command visibility") }
        item {
            LinkdCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Comparing with == true makes missing diagnostics and an explicit false both
                    // read "Not reported".
                    Line("Privacy command", if (diagnostics?.privacyCommandSupported == true) "Supported" else "Not reported")
                    Line("Key ID", if (diagnostics?.privacyKeyIdSupported == true) "Supported" else "Not reported")
                    Line("Algorithm", diagnostics?.privacyAlgorithm?.name ?: "None")
                    // This value has three states: null shows "None", true shows "Succeeded" and
                    // false shows "Failed".
                    Line("Last privacy write", diagnostics?.lastPrivacyWriteSucceeded?.let { if (it) "Succeeded" else "Failed" } ?: "None")
                }
            }
        }
        item { SectionHeader("Integrated transports") }
        item {
            LinkdCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Without integrated diagnostics, none of the transport lines are drawn.
                    if (integrated == null) Text("No transport diagnostics yet.") else {
                        Line("Selected engine", integrated.selectedEngine)
                        // Each of these lines pairs a mode or connection with its gate string,
                        // separated by " · ".
                        Line("Automatic", "${integrated.automaticMode} · ${integrated.automaticGate}")
                        Line("Cellular", "${integrated.cellularConnection} · ${integrated.cellularGate}")
                        Line("Mesh", "${integrated.meshConnection} · ${integrated.offlineMeshGate}")
                        Line("Offline direct", integrated.offlineDirectGate)
                        Line("Field relay", integrated.fieldRelayGate)
                        Line("Gateway", integrated.gatewayGate)
                        Line("Mesh neighbors", integrated.authenticatedMeshNeighbors.toString())
                    }
                }
            }
        }
        // Findings appear only when a report exists. They are added without keys, so list state
        // follows position.
        assistanceReport?.let { report ->
            items(report.findings) { finding ->
                LinkdCard(Modifier.fillMaxWidth()) {
                    // ERROR findings use the error colour. Every other severity uses the warning
                    // colour.
                    Text(finding.title, fontWeight = FontWeight.Bold, color = if (finding.severity == AssistanceSeverity.ERROR) LinkdColors.error else LinkdColors.warning)
                    Text(finding.explanation, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(finding.recommendation, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each button only calls its callback. The screen does not disable them while an
                // action is running.
                OutlinedButton(onClick = onValidateActiveChannel, Modifier.fillMaxWidth()) {
                    Icon(Icons.Rounded.HealthAndSafety, contentDescription = null)
                    Text("VALIDATE ACTIVE APP CHANNEL")
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onRefresh, Modifier.weight(1f)) { Icon(Icons.Rounded.Refresh, contentDescription = null); Text("REFRESH") }
                    OutlinedButton(onClick = onReconnect, Modifier.weight(1f)) { Icon(Icons.Rounded.HealthAndSafety, contentDescription = null); Text("RECONNECT") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onRestartService, Modifier.weight(1f)) { Icon(Icons.Rounded.RestartAlt, contentDescription = null); Text("RESTART SERVICE") }
                    OutlinedButton(onClick = onExport, Modifier.weight(1f)) { Icon(Icons.Rounded.Download, contentDescription = null); Text("EXPORT") }
                }
            }
        }
        // Trailing space after the last buttons.
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * The label takes 45% and the value 55% of the width left after the 12 dp gap, so values line up
 * in one column.
 */
@Composable
private fun Line(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, Modifier.weight(0.45f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text(value, Modifier.weight(0.55f), style = MaterialTheme.typography.bodySmall)
    }
}
