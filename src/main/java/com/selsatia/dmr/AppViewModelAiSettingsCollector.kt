/*
 * Maps each DataStore preferences snapshot to a complete AiFeatureSettings and forwards it to the
 * wrapped downstream collector. It produces one output for every input and keeps no state between
 * emissions.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.Preferences
import com.selsatia.dmr.core.model.AiFeatureSettings
import com.selsatia.dmr.core.model.NoiseReductionLevel
import kotlinx.coroutines.flow.FlowCollector

class AppViewModelAiSettingsCollector(
    private val downstream: FlowCollector<AiFeatureSettings>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val transformed = downstream.run {
            // Three features are always false and the last argument is always 0, whatever is
            // stored. Absent keys read as false.
            AiFeatureSettings(
            noiseReduction = if (value[AppViewModel.NOISE_REDUCTION] ?: false) {
                NoiseReductionLevel.STANDARD
            } else {
                NoiseReductionLevel.OFF
            },
            transcriptionEnabled = false,
            translationEnabled = false,
            summariesEnabled = false,
            codeplugAssistantEnabled = value[AppViewModel.CODEPLUG_ASSISTANT] ?: false,
            diagnosticsAssistantEnabled = value[AppViewModel.DIAGNOSTICS_ASSISTANT] ?: false,
            emergencyHighlightingEnabled = value[AppViewModel.EMERGENCY_HIGHLIGHT] ?: false,
            coverageMappingEnabled = value[AppViewModel.COVERAGE_MAPPING] ?: false,
            transcriptRetentionDays = 0,
            )
        }
        // emit suspends until the downstream collector has handled the value, so a slow consumer
        // holds back the preferences collection feeding this one.
        downstream.emit(transformed)
    }
}
