/*
 * Renders a scrollable screen of local assistance toggles and the reports behind them, built as
 * one LazyColumn of cards. State is hoisted: the screen only reads the AiFeatureSettings it is
 * given, and each toggle hands a copied settings value to onSettingsChanged, so a switch moves
 * only once the caller passes that value back in. The codeplug and diagnostics sections are
 * composed only while their assistant flag is on, and a null report in either shows a "preparing"
 * placeholder instead of counts. Summary pills and finding cards both go through severityColor, so
 * each severity has the same color everywhere on the screen.
 */
package com.selsatia.dmr.feature.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.model.AiFeatureSettings
import com.selsatia.dmr.core.model.AssistanceFinding
import com.selsatia.dmr.core.model.AssistanceSeverity
import com.selsatia.dmr.core.model.ChannelExplanation
import com.selsatia.dmr.core.model.CodeplugReviewReport
import com.selsatia.dmr.core.model.DiagnosticsAssistanceReport
import com.selsatia.dmr.core.model.NoiseReductionLevel
import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.LinkdColors
import com.selsatia.dmr.core.ui.StatusPill

/**
 * Stateless entry point: the three report parameters default to null, so a caller that omits them
 * gets placeholders and no finding cards.
 */
@Composable
fun AiFeaturesScreen(
    settings: AiFeatureSettings,
    capabilities: AiCapabilityState,
    onSettingsChanged: (AiFeatureSettings) -> Unit,
    modifier: Modifier = Modifier,
    codeplugReport: CodeplugReviewReport? = null,
    diagnosticsReport: DiagnosticsAssistanceReport? = null,
    channelExplanation: ChannelExplanation? = null,
) {
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("AI features", style = MaterialTheme.typography.headlineSmall) }
        item { LinkdCard(Modifier.fillMaxWidth()) {
            Text("No account, subscription, external API, cloud inference, or generated on-device intelligence is required.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        } }
        item { Text("Audio assistance", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp)) }
        // Checked for any level other than OFF, and switching on always picks STANDARD rather than
        // an earlier level. The switch and its description both depend on
        // localAudioEngineInstalled, so without the engine the row is disabled and explains why.
        item { FeatureToggle("Noise reduction", if (capabilities.localAudioEngineInstalled) "Reduce steady background noise on received audio." else "Unavailable: no verified local audio engine is installed.", settings.noiseReduction != NoiseReductionLevel.OFF, capabilities.localAudioEngineInstalled) { onSettingsChanged(settings.copy(noiseReduction = if(it)NoiseReductionLevel.STANDARD else NoiseReductionLevel.OFF)) } }
        // Passing false for both checked and enabled keeps this switch off and untouchable
        // whatever settings.transcriptionEnabled holds.
        item { FeatureToggle("Local transcription", "Unavailable in this release: no call recording or transcript storage path is packaged.", false, false) { onSettingsChanged(settings.copy(transcriptionEnabled = it)) } }
        item { FeatureToggle("Local translation", "Unavailable in this release: transcripts are not retained.", false, false) { onSettingsChanged(settings.copy(translationEnabled = it)) } }
        item { Text("Automatic support suggestions", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp)) }
        item { FeatureToggle("Codeplug review assistant", "Checks saved settings and references locally. Review only; it never writes changes.", settings.codeplugAssistantEnabled, true) { onSettingsChanged(settings.copy(codeplugAssistantEnabled = it)) } }
        // Everything in this block is composed only while the flag is on, so turning the assistant
        // off removes the summary, explanation and finding cards from the list.
        if (settings.codeplugAssistantEnabled) {
            item { CodeplugReportSummary(codeplugReport) }
            // The explanation card exists only when a ChannelExplanation is supplied, and it
            // appears only inside the codeplug section.
            channelExplanation?.let { item { ChannelExplanationCard(it) } }
            // The key joins index and finding code, so repeated codes stay unique: code X at
            // positions 0 and 3 gives "codeplug-0-X" and "codeplug-3-X". The prefix keeps these
            // keys apart from the diagnostics keys in the same LazyColumn, and a null report
            // yields no cards through orEmpty.
            itemsIndexed(codeplugReport?.findings.orEmpty(), key = { index, finding -> "codeplug-$index-${finding.code}" }) { _, finding -> AssistanceFindingCard(finding) }
        }
        item { FeatureToggle("Diagnostics assistant", "Explains local radio health using fixed, non-destructive troubleshooting rules.", settings.diagnosticsAssistantEnabled, true) { onSettingsChanged(settings.copy(diagnosticsAssistantEnabled = it)) } }
        if (settings.diagnosticsAssistantEnabled) {
            item { DiagnosticsReportSummary(diagnosticsReport) }
            // Same keying scheme as the codeplug findings, with its own prefix, so one code can
            // appear in both sections without a key collision.
            itemsIndexed(diagnosticsReport?.findings.orEmpty(), key = { index, finding -> "diagnostics-$index-${finding.code}" }) { _, finding -> AssistanceFindingCard(finding) }
        }
        item { Text("Future summaries", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp)) }
        item { FeatureToggle("Call summaries", "Unavailable in this release: no audio or transcript history is retained.", false, false) { onSettingsChanged(settings.copy(summariesEnabled = it)) } }
        // Checked comes from settings while enabled is false, and FeatureToggle combines the two,
        // so a stored true still shows as off here.
        item { FeatureToggle("Emergency highlighting", "Unavailable: no verified local emergency-keyword engine is packaged.", settings.emergencyHighlightingEnabled, false) { onSettingsChanged(settings.copy(emergencyHighlightingEnabled = it)) } }
        item { FeatureToggle("Coverage mapping", "Unavailable: RF/GPS field validation and location support are not complete.", settings.coverageMappingEnabled, false) { onSettingsChanged(settings.copy(coverageMappingEnabled = it)) } }
        item { Text("Assistants only suggest; they never change radio settings on their own.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * With a null report only the title and a placeholder line show; otherwise the reviewed counts and
 * the error and warning pills appear.
 */
@Composable
private fun CodeplugReportSummary(report: CodeplugReviewReport?) = LinkdCard(Modifier.fillMaxWidth()) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Current codeplug review", style = MaterialTheme.typography.titleMedium)
        if (report == null) {
            Text("Preparing a read-only report from the local codeplug…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            Text("${report.reviewedChannelCount} channels · ${report.reviewedZoneCount} zones · ${report.reviewedContactCount} contacts", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Counts come straight from the report's own fields and are not recomputed from
                // its findings list.
                StatusPill("${report.errorCount} ERRORS", severityColor(AssistanceSeverity.ERROR))
                StatusPill("${report.warningCount} WARNINGS", severityColor(AssistanceSeverity.WARNING))
            }
        }
    }
}

/**
 * Same null-or-report split as the codeplug summary, without reviewed counts, plus a note about
 * the export found under Diagnostics.
 */
@Composable
private fun DiagnosticsReportSummary(report: DiagnosticsAssistanceReport?) = LinkdCard(Modifier.fillMaxWidth()) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Current diagnostic review", style = MaterialTheme.typography.titleMedium)
        if (report == null) Text("Preparing a report from the latest local snapshot…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatusPill("${report.errorCount} ERRORS", severityColor(AssistanceSeverity.ERROR))
                StatusPill("${report.warningCount} WARNINGS", severityColor(AssistanceSeverity.WARNING))
            }
            Text("Sanitized export is available from Diagnostics. Free-form device errors and privacy material are excluded.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Prefixes the title with "In plain language:" and shows each entry of lines as its own text row,
 * in order.
 */
@Composable
private fun ChannelExplanationCard(explanation: ChannelExplanation) = LinkdCard(Modifier.fillMaxWidth()) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("In plain language: ${explanation.title}", style = MaterialTheme.typography.titleMedium)
        explanation.lines.forEach { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
    }
}

/**
 * Internal visibility lets other files in the module reuse this card. The pill shows the enum
 * constant's name, such as WARNING, tinted by severityColor.
 */
@Composable
internal fun AssistanceFindingCard(finding: AssistanceFinding) = LinkdCard(Modifier.fillMaxWidth()) {
    val color = severityColor(finding.severity)
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A weight of 1f gives the title all width the pill does not need, which keeps the
            // pill at the row's end even for long titles.
            Text(finding.title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            StatusPill(finding.severity.name, color)
        }
        Text(finding.explanation, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // The recommendation uses the severity color, so an ERROR finding's next step is drawn in
        // LinkdColors.error.
        Text("Next: ${finding.recommendation}", color = color, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Used as an expression, this when must cover every AssistanceSeverity constant, so adding a
 * severity stops compilation until it gets a color here.
 */
private fun severityColor(severity: AssistanceSeverity) = when (severity) {
    AssistanceSeverity.INFO -> LinkdColors.primaryBlueBright
    AssistanceSeverity.WARNING -> LinkdColors.warning
    AssistanceSeverity.ERROR -> LinkdColors.error
}

/**
 * A single card row shared by every setting: the icon, title and description stay on the left, and
 * the switch sits at the right end.
 */
@Composable
private fun FeatureToggle(title: String, description: String, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) = LinkdCard(Modifier.fillMaxWidth()) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon takes the primary color only for enabled rows and the muted variant otherwise,
        // so even a row that is off shows whether it can be changed.
        Icon(Icons.Rounded.AutoAwesome, null, tint = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        // Using checked && enabled means a disabled row always shows off even when its stored
        // value is true, and a disabled Switch does not call onCheckedChange.
        Switch(checked = checked && enabled, enabled = enabled, onCheckedChange = onCheckedChange)
    }
}
