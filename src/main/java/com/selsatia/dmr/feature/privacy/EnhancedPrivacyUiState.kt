/*
 * Immutable screen state whose defaults describe an unavailable, unauthorized, disconnected radio
 * with auto-restore enabled and no operation in flight.
 */
package com.selsatia.dmr.feature.privacy

/**
 * Assigned and active profile ids are kept as separate fields, each null when unset, and the
 * default status text matches available being false.
 */
data class EnhancedPrivacyUiState(
    val available: Boolean = false,
    val deviceAuthorized: Boolean = false,
    val assignedProfileId: String? = null,
    val activeProfileId: String? = null,
    val currentChannelName: String? = null,
    val currentChannelIsDmr: Boolean = false,
    val currentChannelEligible: Boolean = false,
    val connected: Boolean = false,
    val hardwareActive: Boolean = false,
    val encryptedTransmitAuthorized: Boolean = false,
    val autoRestoreEnabled: Boolean = true,
    val operationInFlight: Boolean = false,
    val status: String =
        "Enhanced Privacy is unavailable on this radio.",
)
