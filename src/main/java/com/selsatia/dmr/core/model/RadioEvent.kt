/*
 * Immutable record of one radio event; only type must be given, and every other field has a
 * default, mostly null for values not supplied.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

/**
 * The timestamp defaults to the moment of construction and transport defaults to CJ1_RF; as a data
 * class, equality and copy include the timestamp.
 */
data class RadioEvent(
    val type: RadioEventType,
    val timestamp: Instant = Instant.now(),
    val channelId: String? = null,
    val sourceId: Int? = null,
    val resolvedSourceName: String? = null,
    val sourceWasSaved: Boolean? = null,
    val transport: RadioEventTransport = RadioEventTransport.CJ1_RF,
    val targetId: Int? = null,
    val callType: CallType? = null,
    val message: String? = null,
    /** Optional analyzer payload carried by this event. */
    val analyzerSample: AnalyzerSample? = null,
    val talkgroup: Int? = null,
    val slot: Int? = null,
    val colorCode: Int? = null,
    val rssiDbm: Int? = null,
    val berPercent: Double? = null,
    val durationMs: Long? = null,
    val privacyDetected: Boolean? = null,
    val relayRegion: String? = null,
    val hopCount: Int? = null,
    val eventId: String? = null,
)
