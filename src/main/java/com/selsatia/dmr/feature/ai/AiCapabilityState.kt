/*
 * Holds three flags for which local engines are installed, each false by default.
 */
package com.selsatia.dmr.feature.ai

data class AiCapabilityState(
    val localAudioEngineInstalled: Boolean = false,
    val localSpeechEngineInstalled: Boolean = false,
    val localLanguageEngineInstalled: Boolean = false,
)
