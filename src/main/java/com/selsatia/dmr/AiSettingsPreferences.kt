/*
 * Copies an AiFeatureSettings value into an open DataStore preferences edit, one Boolean key per
 * feature, with the keys held as constants on AppViewModel.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.MutablePreferences

import com.selsatia.dmr.core.model.AiFeatureSettings
import com.selsatia.dmr.core.model.NoiseReductionLevel

fun MutablePreferences.applyAiSettings(settings: AiFeatureSettings) {
    // Transcription, translation and summaries are always stored as disabled.
    this[AppViewModel.NOISE_REDUCTION] = settings.noiseReduction != NoiseReductionLevel.OFF
    this[AppViewModel.TRANSCRIPTION] = false
    this[AppViewModel.TRANSLATION] = false
    this[AppViewModel.SUMMARIES] = false
    this[AppViewModel.CODEPLUG_ASSISTANT] = settings.codeplugAssistantEnabled
    this[AppViewModel.DIAGNOSTICS_ASSISTANT] = settings.diagnosticsAssistantEnabled
    this[AppViewModel.EMERGENCY_HIGHLIGHT] = settings.emergencyHighlightingEnabled
    this[AppViewModel.COVERAGE_MAPPING] = settings.coverageMappingEnabled
}
