package com.selsatia.dmr.feature.channels

/**
 * Channel-scoped privacy authorization flags and stored profile options.
 */
data class ChannelPrivacyUiState(
    val metadataAuthorized: Boolean = false,
    val authenticationInProgress: Boolean = false,
    val enhancedPrivacyAvailable: Boolean = false,
    val deviceAuthorized: Boolean = false,
    val hardwareActive: Boolean = false,
    val encryptedTransmitAuthorized: Boolean = false,
    val operationInFlight: Boolean = false,
    val profiles: List<ChannelPrivacyProfileOption> = emptyList(),
)
