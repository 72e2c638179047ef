/*
 * Puts the local diagnostics review behind a feature setting, so a report is produced only when
 * that setting is on.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.AiFeatureSettings
import com.selsatia.dmr.core.model.DiagnosticsAssistanceReport
import com.selsatia.dmr.core.model.LocalDiagnosticsAssistant
import com.selsatia.dmr.core.model.RadioDiagnostics
import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.model.RadioState

/** Runs [LocalDiagnosticsAssistant] when the diagnostics assistant is enabled in [settings]; otherwise returns null. */
fun diagnosticsAssistanceReport(
    diagnostics: RadioDiagnostics,
    state: RadioState,
    events: List<RadioEvent>,
    settings: AiFeatureSettings,
): DiagnosticsAssistanceReport? = if (settings.diagnosticsAssistantEnabled) {
    // The review gets diagnostics, state and events as passed; settings is read only for its
    // enabled flag.
    LocalDiagnosticsAssistant.review(diagnostics, state, events)
} else {
    // When disabled, the result is null rather than an empty report, so callers must handle a
    // missing report.
    null
}
