package com.selsatia.dmr.ptt

import com.selsatia.dmr.core.model.PrivacyAlgorithm
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.ValidationIssue
import com.selsatia.dmr.core.model.ValidationResult
import com.selsatia.dmr.core.model.ValidationSeverity
import com.selsatia.dmr.platform.DeviceHealthSnapshot
import com.selsatia.dmr.radio.api.RadioPrivacySessionState

private const val MINIMUM_TRANSMIT_BATTERY_PERCENT = 5

/**
 * Returns null when no privacy session is active. Otherwise the result is clean
 * only when the owner-test ARC4 transmit path is compiled in and the session is
 * ARC4, hardware-confirmed, authorized and bound to [channel].
 */
fun ownerTestArc4PrivacyTransmitValidation(
    ownerTestArc4TransmitCompiled: Boolean,
    channel: RadioChannel?,
    session: RadioPrivacySessionState,
): ValidationResult? {
    // Without an active session privacy rules don't apply: null, not an empty result.
    if (!session.active) return null
    // Every condition must hold. A null channel fails even when the session is otherwise ready.
    val encryptedTransmitReady = ownerTestArc4TransmitCompiled &&
        session.algorithm == PrivacyAlgorithm.ARC4_40 &&
        session.hardwareWriteConfirmed &&
        session.encryptedTransmitAuthorized &&
        channel != null &&
        session.channelId == channel.id
    return if (encryptedTransmitReady) {
        ValidationResult()
    } else {
        ValidationResult(
            listOf(
                ValidationIssue(
                    "privacy",
                    "Encrypted PTT needs an acknowledged ARC4 session and " +
                        "an active radio-service authorization.",
                    ValidationSeverity.ERROR,
                ),
            ),
        )
    }
}

/**
 * For example, "Battery low." becomes "Battery low. Release every PTT control before transmitting
 * again."
 */
internal fun releaseToArmMessage(reason: String): String = "$reason Release every PTT control before transmitting again."

/**
 * Returns why transmit must stop: a severe thermal condition or a battery level
 * below [MINIMUM_TRANSMIT_BATTERY_PERCENT]; null when neither applies.
 */
internal fun DeviceHealthSnapshot.liveTransmitInterlockReason(): String? = when {
    // Checked first, so the thermal message wins when both conditions apply.
    blocksTransmit ->
        "Transmit stopped because Android reported a severe thermal condition."
    // An unknown battery level never trips the interlock; 4 stops transmit, 5 does not.
    batteryPercent != null &&
        batteryPercent < MINIMUM_TRANSMIT_BATTERY_PERCENT ->
        "Transmit stopped because the battery fell below the transmit threshold."
    else -> null
}
