/*
 * Bundles the inputs TransmitGate reads; defaults assume no thermal fault or timeout lockout and a
 * 5 percent battery floor.
 */
package com.selsatia.dmr.core.model

data class TransmitContext(
    val state: RadioState,
    val capabilities: RadioCapabilities,
    val channel: RadioChannel?,
    val channelValidation: ValidationResult,
    val privacyValidation: ValidationResult? = null,
    val pttHeld: Boolean,
    val thermalFault: Boolean = false,
    val minimumBatteryPercent: Int = 5,
    val timeoutLockout: Boolean = false,
)
