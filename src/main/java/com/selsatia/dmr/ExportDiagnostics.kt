/*
 * Encodes the current diagnostics state to JSON, writes it to a URI on the IO dispatcher, and
 * reports the outcome as a message through the view model.
 */
package com.selsatia.dmr

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.State
import com.selsatia.dmr.core.model.DiagnosticsAssistanceReport
import com.selsatia.dmr.core.model.IntegratedTransportDiagnostics
import com.selsatia.dmr.core.model.RadioDiagnostics
import com.selsatia.dmr.data.DiagnosticsJsonCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportDiagnostics(
    diagnostics: State<RadioDiagnostics?>,
    diagnosticsAssistanceReport: State<DiagnosticsAssistanceReport?>,
    integratedDiagnostics: State<IntegratedTransportDiagnostics?>,
    context: Context,
    uri: Uri,
    viewModel: AppViewModel,
) {
    // Encoding and writing share one runCatching, so an encoding error also ends in the failure
    // message.
    runCatching {
        // Reads each State value once, at call time; any of the three may be null.
        val json = DiagnosticsJsonCodec.encode(
            diagnostics.value,
            diagnosticsAssistanceReport.value,
            integratedDiagnostics.value,
        )
        withContext(Dispatchers.IO) { writeDiagnosticsJson(context, uri, json) }
    }
        .onSuccess { viewModel.postMessage("Sanitized diagnostics exported.") }
        .onFailure { viewModel.postMessage("Diagnostic export failed: ${it.message}") }
}
