/*
 * Immutable snapshot of one analyzer reading, pairing frequency and mode with nullable
 * measurements and call details.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

/**
 * Only configuredChannelMode has a default; every other field must be passed.
 */
data class AnalyzerSample(
    val timestamp: Instant,
    val frequencyHz: Long,
    val mode: RadioMode,
    val configuredChannelMode: ChannelMode? = null,
    val rssiDbm: Int?,
    val berPercent: Double?,
    val colorCode: Int?,
    val activeSlot: Int?,
    val talkgroup: Int?,
    val sourceId: Int?,
    val callType: CallType?,
    val privacyDetected: Boolean,
    val talkerAlias: String?,
    val audioQualityPercent: Int?,
)
