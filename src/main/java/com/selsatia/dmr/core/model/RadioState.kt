/*
 * Immutable snapshot of a radio's connection, operation, current channel, signal readings and
 * active call details. Every field has a default, so RadioState() gives a disconnected, idle state
 * with nothing recorded.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

/**
 * Nullable readings default to null, which stays distinct from a measured zero.
 */
data class RadioState(
    val connection: ConnectionState = ConnectionState.DISCONNECTED,
    val operation: OperationState = OperationState.IDLE,
    val currentChannel: RadioChannel? = null,
    val activeScanListId: String? = null,
    val scanTalkbackEnabled: Boolean = false,
    val rssiDbm: Int? = null,
    val berPercent: Double? = null,
    val sourceId: Int? = null,
    val destinationId: Int? = null,
    val activeCallType: CallType? = null,
    val activeSlot: Int? = null,
    val detectedColorCode: Int? = null,
    val privacyDetected: Boolean = false,
    val channelBusy: Boolean = false,
    val batteryPercent: Int? = null,
    val temperatureCelsius: Double? = null,
    val txStartedAt: Instant? = null,
    val lastError: RadioError? = null,
)
