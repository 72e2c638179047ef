/*
 * Immutable status snapshot; batteryPercent is nullable, so consumers must handle null.
 */
package com.selsatia.dmr.feature.channels

data class ChannelStatusUiState(
    val signalLabel: String,
    val signalValue: String,
    val batteryPercent: Int?,
    val scanEnabled: Boolean,
)
