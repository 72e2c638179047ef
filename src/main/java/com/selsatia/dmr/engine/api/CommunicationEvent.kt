/*
 * Carries one engine notification as a flat record in which every field except type and transport
 * is optional.
 */
package com.selsatia.dmr.engine.api

import java.time.Instant

data class CommunicationEvent(
    val type: CommunicationEventType,
    val timestamp: Instant = Instant.now(),
    val transport: CommunicationTransport,
    val channelId: String? = null,
    val sourceRadioId: Int? = null,
    val callType: CommunicationCallType? = null,
    val destinationTalkgroupId: Int? = null,
    val destinationRadioId: Int? = null,
    val slot: Int? = null,
    val colorCode: Int? = null,
    val durationMs: Long? = null,
    val signalDbm: Int? = null,
    val relayRegion: String? = null,
    val hopCount: Int? = null,
    val detailCode: String? = null
)
