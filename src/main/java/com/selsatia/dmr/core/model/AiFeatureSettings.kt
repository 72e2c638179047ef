package com.selsatia.dmr.core.model

/**
 * Capability toggles for the optional AI layer.
 *
 * **Every flag defaults to off.**
 */
data class AiFeatureSettings(
    val noiseReduction: NoiseReductionLevel = NoiseReductionLevel.OFF,
    val transcriptionEnabled: Boolean = false,
    val translationEnabled: Boolean = false,
    val summariesEnabled: Boolean = false,
    val codeplugAssistantEnabled: Boolean = false,
    val diagnosticsAssistantEnabled: Boolean = false,
    val emergencyHighlightingEnabled: Boolean = false,
    val coverageMappingEnabled: Boolean = false,
    /**
     * Days to keep transcripts.
     */
    val transcriptRetentionDays: Int = 0,
)
