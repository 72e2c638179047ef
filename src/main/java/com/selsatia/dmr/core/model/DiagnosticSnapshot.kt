/*
 * Carries one timestamped diagnostic reading, with module state as a plain string and every field
 * after it nullable and unchecked.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

data class DiagnosticSnapshot(
    val id: String,
    val timestamp: Instant,
    val moduleState: String,
    val firmwareVersion: String?,
    val temperatureCelsius: Double?,
    val batteryPercent: Int?,
    val rssiDbm: Int?,
    val berPercent: Double?,
    val lastErrorCode: String?,
    val lastErrorMessage: String?
)
