/*
 * Holds one immutable snapshot of a radio's identity, link, signal, audio, power, error and
 * privacy-capability readings, where a null field carries no reading.
 */
package com.selsatia.dmr.core.model

/**
 * Only rssiDbmVerified has a default, so callers that omit it get false, and every other field
 * must be passed.
 */
data class RadioDiagnostics(
    val identity: RadioIdentity?,
    val transportPath: String?,
    val baudRate: Int?,
    val pttPressed: Boolean,
    val rxActive: Boolean,
    val txActive: Boolean,
    val rssiDbm: Int?,
    val berPercent: Double?,
    val microphoneLevel: Double?,
    val speakerLevel: Double?,
    val batteryPercent: Int?,
    val temperatureCelsius: Double?,
    val lastError: RadioError?,
    val lastCommandLatencyMs: Long?,
    val privacyCommandSupported: Boolean,
    val privacyKeyIdSupported: Boolean,
    val privacyAlgorithm: PrivacyAlgorithm?,
    val lastPrivacyWriteSucceeded: Boolean?,
    val rssiDbmVerified: Boolean = false
)
