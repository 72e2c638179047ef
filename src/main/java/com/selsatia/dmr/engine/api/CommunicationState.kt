/*
 * Holds one snapshot of a link's status, with every property declared val; only transport must be
 * given, and the rest default to DISCONNECTED, IDLE, CLEAR, false or null.
 */
package com.selsatia.dmr.engine.api

/**
 * Because this is a data class, updates go through copy(), which keeps every field not named.
 * Equality compares all fields, so two snapshots that differ only in signalDbm are unequal.
 */
data class CommunicationState(
    val transport: CommunicationTransport,
    val connection: CommunicationConnectionState = CommunicationConnectionState.DISCONNECTED,
    val operation: CommunicationOperationState = CommunicationOperationState.IDLE,
    val localRadioId: Int? = null,
    val selectedChannelId: String? = null,
    val sourceRadioId: Int? = null,
    val activeCallType: CommunicationCallType? = null,
    val destinationTalkgroupId: Int? = null,
    val destinationRadioId: Int? = null,
    val activeSlot: Int? = null,
    val colorCode: Int? = null,
    val signalDbm: Int? = null,
    val qualityPercent: Int? = null,
    val batteryPercent: Int? = null,
    val latencyMs: Long? = null,
    val jitterMs: Long? = null,
    val packetLossPercent: Double? = null,
    val relayRegion: String? = null,
    val hopCount: Int? = null,
    val neighborCount: Int? = null,
    val privacy: CommunicationPrivacyState = CommunicationPrivacyState.CLEAR,
    val pttLocked: Boolean = false,
    val lastErrorCode: String? = null
)
