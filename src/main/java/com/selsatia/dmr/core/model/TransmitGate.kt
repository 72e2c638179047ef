/*
 * Decides whether a transmit may start by gathering every blocking problem from the radio state,
 * selected channel, push-to-talk, safety flags and privacy check into one ValidationResult. Each
 * failed check adds an ERROR issue instead of stopping, so callers can show every reason at once.
 * Only a missing channel returns early.
 */
package com.selsatia.dmr.core.model

object TransmitGate {
    fun validate(context: TransmitContext): ValidationResult {
        val issues = mutableListOf<ValidationIssue>()
        val channel = context.channel

        if (context.state.connection != ConnectionState.CONNECTED) {
            issues += ValidationIssue("connection", "The radio is not connected.", ValidationSeverity.ERROR)
        }
        // Scanning is allowed only when a scan list is active and talkback is enabled; for
        // example, SCANNING with talkback but no list still blocks.
        val talkbackOverScan = context.state.operation == OperationState.SCANNING &&
            context.state.activeScanListId != null &&
            context.state.scanTalkbackEnabled
        if (context.state.operation != OperationState.IDLE &&
            !talkbackOverScan
        ) {
            issues += ValidationIssue("operation", "The radio must be idle before transmitting.", ValidationSeverity.ERROR)
        }
        if (channel == null) {
            issues += ValidationIssue("channel", "No channel is selected.", ValidationSeverity.ERROR)
            // Later checks need channel fields, so stop here; connection and operation issues
            // already added are kept.
            return ValidationResult(issues)
        }

        // Warnings from the channel check are dropped so they never block transmit.
        issues += context.channelValidation.issues.filter { it.severity == ValidationSeverity.ERROR }
        if (channel.receiveOnly) {
            issues += ValidationIssue("receiveOnly", "The selected channel is receive-only.", ValidationSeverity.ERROR)
        }
        if (!context.pttHeld) {
            issues += ValidationIssue("ptt", "Push-to-talk must remain held.", ValidationSeverity.ERROR)
        }
        if (context.thermalFault) {
            issues += ValidationIssue("temperature", "Transmit is blocked by a thermal fault.", ValidationSeverity.ERROR)
        }
        // An unknown battery level skips this check; with the default floor of 5, a reading of 4
        // blocks and 5 passes.
        context.state.batteryPercent?.let { battery ->
            if (battery < context.minimumBatteryPercent) {
                issues += ValidationIssue("battery", "Battery level is below the transmit threshold.", ValidationSeverity.ERROR)
            }
        }
        if (context.timeoutLockout) {
            issues += ValidationIssue(
                "timeout",
                "Transmit is temporarily locked after the timeout timer expired.",
                ValidationSeverity.ERROR,
            )
        }
        if (channel.requiresClearChannelForTransmit() && context.state.channelBusy) {
            issues += ValidationIssue("busy", "The channel is busy.", ValidationSeverity.ERROR)
        }
        // Privacy is checked when the channel names a profile or any privacy validation was
        // supplied.
        if (channel.privacyProfileId != null || context.privacyValidation != null) {
            val privacyIssues = context.privacyValidation
                ?.takeIf { !it.isValid }
                ?.issues
                ?.filter { it.severity == ValidationSeverity.ERROR }
                .orEmpty()
            // A missing or failed privacy validation always blocks; fall back to a generic issue if none were reported.
            if (context.privacyValidation?.isValid != true) {
                issues += privacyIssues.ifEmpty {
                    listOf(ValidationIssue("privacy", "The privacy profile has not passed transmit validation.", ValidationSeverity.ERROR))
                }
            }
        }

        return ValidationResult(issues)
    }
}
