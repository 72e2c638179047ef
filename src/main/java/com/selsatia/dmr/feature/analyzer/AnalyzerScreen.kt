/*
 * Renders a passive RF analyzer screen from a list of samples, treating the first element as the
 * latest reading. AnalyzerScreen builds one scrolling column with a status header, then either a
 * waiting card or AnalyzerSummary for that latest sample, then an export button, up to 100 sample
 * rows and a disclaimer. AnalyzerSummary decides whether the latest sample may be saved and passes
 * it back through onSaveDraft, while export goes through onExportSession. Both composables use
 * formatSignal, so the capability flag decides everywhere whether a reading is shown as dBm or as
 * a raw magnitude. No state is held here; everything is derived from the parameters on each
 * recomposition.
 */
package com.selsatia.dmr.feature.analyzer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.model.AnalyzerSample
import com.selsatia.dmr.core.model.RadioCapabilities
import com.selsatia.dmr.core.model.RadioMode
import com.selsatia.dmr.core.ui.JetBrainsMono
import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.ParameterCell
import com.selsatia.dmr.core.ui.SectionHeader
import com.selsatia.dmr.core.ui.StatusPill
import com.selsatia.dmr.core.ui.formatFrequency
import kotlin.math.abs

@Composable
fun AnalyzerScreen(
    samples: List<AnalyzerSample>,
    capabilities: RadioCapabilities,
    onSaveDraft: (AnalyzerSample) -> Unit,
    onExportSession: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the first element is summarized, so the caller's list order decides what counts as
    // latest; an empty list gives null, which selects the waiting card and the LISTENING pill.
    val latest = samples.firstOrNull()
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SectionHeader("RF Analyzer", "Passive receive analysis only") {
                StatusPill(if (latest == null) "LISTENING" else "LATEST SAMPLE", if (latest == null) LinkdColors.textSecondary else LinkdColors.receive)
            }
        }
        item {
            if (latest == null) {
                LinkdCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Waiting for an authorized transmission")
                        // The hint depends only on capabilities.rawDmrMetadata, not on any sample,
                        // because no sample exists in this branch.
                        Text(
                            if (capabilities.rawDmrMetadata) "Color code, slot, talkgroup, and source metadata will appear here." else "The connected module does not expose decoded DMR metadata. Automatic color-code detection is disabled.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            } else {
                AnalyzerSummary(latest, capabilities, onSaveDraft)
            }
        }
        item { SectionHeader("Activity", "${samples.size} recent passive samples") }
        // Export is disabled while the list is empty, so onExportSession is only reachable once at
        // least one sample exists.
        item {
            OutlinedButton(
                onClick = onExportSession,
                modifier = Modifier.fillMaxWidth(),
                enabled = samples.isNotEmpty(),
            ) {
                Icon(Icons.Rounded.FileDownload, contentDescription = null)
                Text(stringResource(R.string.analyzer_export_session_aria))
            }
        }
        // Lazy list keys must be unique, so no two of the first 100 samples may share both
        // timestamp and sourceId; a null sourceId appears as "null" inside the key. Samples beyond
        // the first 100 are not rendered.
        items(samples.take(100), key = { "${it.timestamp}-${it.sourceId}" }) { sample ->
            LinkdCard {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Column {
                        Text(formatFrequency(sample.frequencyHz), style = MaterialTheme.typography.titleMedium)
                        Text(
                            "${sample.mode.name.replace('_', ' ')} · slot ${sample.activeSlot ?: "—"} · CC ${sample.colorCode ?: "—"}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // The row uses the same formatting as the summary's signal cell, so both agree
                    // on dBm versus raw display.
                    Text(formatSignal(sample.rssiDbm, capabilities.rssiDbmVerified), fontFamily = JetBrainsMono)
                }
            }
        }
        item {
            Text(
                stringResource(R.string.analyzer_disclaimer),
                color = LinkdColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(bottom = 16.dp),
            )
        }
    }
}

@Composable
private fun AnalyzerSummary(
    sample: AnalyzerSample,
    capabilities: RadioCapabilities,
    onSaveDraft: (AnalyzerSample) -> Unit,
) {
    // DMR Tier II drafts need every decoded field before they can be saved.
    val canSave = sample.mode != RadioMode.DMR_TIER_II || (
        sample.colorCode != null && sample.activeSlot != null && sample.talkgroup != null && sample.callType != null
    )
    LinkdCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(formatFrequency(sample.frequencyHz), style = MaterialTheme.typography.displaySmall)
            Text(
                "Configured path: ${sample.configuredChannelMode?.name?.replace('_', ' ') ?: "not reported"}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                ParameterCell("Mode", sample.mode.name.replace('_', ' '), modifier = Modifier.weight(1f))
                // The label switches to "Signal" when dBm is unverified, matching formatSignal's
                // "RAW" output for the same flag.
                ParameterCell(
                    if (capabilities.rssiDbmVerified) "RSSI" else "Signal",
                    formatSignal(sample.rssiDbm, capabilities.rssiDbmVerified),
                    modifier = Modifier.weight(1f),
                )
                // BER is shown with a percent sign appended as-is, with a dash when it was not
                // reported.
                ParameterCell("BER", sample.berPercent?.let { "$it%" } ?: "—", modifier = Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                ParameterCell("Decoded CC", sample.colorCode?.toString() ?: "Not decoded", modifier = Modifier.weight(1f))
                ParameterCell("Decoded slot", sample.activeSlot?.toString() ?: "Not decoded", modifier = Modifier.weight(1f))
                ParameterCell("Talkgroup", sample.talkgroup?.toString() ?: "—", modifier = Modifier.weight(1f))
                ParameterCell("Source", sample.sourceId?.toString() ?: "—", modifier = Modifier.weight(1f))
            }
            val callType = sample.callType?.name?.replace('_', ' ') ?: "not decoded"
            val privacy = if (sample.privacyDetected) "detected" else "not reported"
            // A blank or whitespace-only alias counts as absent, so the talker alias suffix is
            // left off the line below.
            val alias = sample.talkerAlias?.takeIf { it.isNotBlank() }
            Text(
                "Call type: $callType · Privacy: $privacy" + (alias?.let { " · Talker alias: $it" } ?: ""),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The value is read as a percentage and scaled to the indicator's 0–1 range, so 75
            // becomes 0.75; the whole block is skipped when quality is null.
            sample.audioQualityPercent?.let { quality ->
                Text("Estimated audio quality: $quality%")
                LinearProgressIndicator(progress = { quality / 100f }, modifier = Modifier.fillMaxWidth())
            }
            if (sample.privacyDetected) {
                Text("Privacy detected · no key recovery attempted", color = LinkdColors.warning)
            }
            // With canSave false the button is disabled and its label names the missing
            // requirement. For example, a Tier II sample with color code 1 and slot 2 but no
            // talkgroup cannot be saved, while any non–Tier II sample always can.
            Button(onClick = { onSaveDraft(sample) }, enabled = canSave) {
                Icon(Icons.Rounded.Save, contentDescription = null)
                Text(if (canSave) "SAVE AS DRAFT CHANNEL" else "DECODED DMR FIELDS REQUIRED")
            }
        }
    }
}

/**
 * Null readings become a dash. With calibratedDbm true, -87 becomes "-87 dBm". Otherwise the sign
 * is dropped and -87 becomes "RAW 87", so an uncalibrated value is never shown with a dBm unit.
 */
private fun formatSignal(reading: Int?, calibratedDbm: Boolean): String = when {
    reading == null -> "—"
    calibratedDbm -> "$reading dBm"
    else -> "RAW ${abs(reading)}"
}
