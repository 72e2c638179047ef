/*
 * Turns a connection state, an optional diagnostic snapshot and recent events into a report of
 * rule-based findings using fixed thresholds. review appends to a single list in order: connection
 * state first, then each non-null snapshot value, then the count of recent disconnects. If nothing
 * was added, it adds a single INFO all-clear. The list is then sorted with findingOrder, so errors
 * lead the report whatever order the checks ran in.
 */
package com.selsatia.dmr.core.model

import java.util.Locale

object LocalDiagnosticsAssistant {
    fun review(
        diagnostics: RadioDiagnostics?,
        state: RadioState,
        recentEvents: List<RadioEvent>,
    ): DiagnosticsAssistanceReport = DiagnosticsAssistanceReport(
        buildList {
            // Every ConnectionState has a branch. CONNECTED adds nothing, while CONNECTING and
            // INITIALIZING share one INFO finding.
            when (state.connection) {
                ConnectionState.DISCONNECTED -> add(
                    finding("RADIO_DISCONNECTED", AssistanceSeverity.WARNING, "The radio is disconnected", "The app does not currently have an active local CJ-1 transport session.", "Check the physical connection, then use Connect or Reconnect once."),
                )
                ConnectionState.CONNECTING, ConnectionState.INITIALIZING -> add(
                    finding("RADIO_CONNECTING", AssistanceSeverity.INFO, "Radio initialization is still in progress", "Identity and diagnostic values may remain unavailable until initialization finishes.", "Wait for initialization; reconnect only if the state does not advance."),
                )
                ConnectionState.FAULT -> add(
                    finding("RADIO_CONNECTION_FAULT", AssistanceSeverity.ERROR, "The local radio connection is faulted", "The transport or CJ-1 command session reported a fault.", "Release PTT, reconnect once, and export this sanitized report if the fault returns."),
                )
                ConnectionState.CONNECTED -> Unit
            }
            // A missing snapshot yields this one warning and skips every value check below. The
            // connection and disconnect checks still run.
            if (diagnostics == null) {
                add(finding("DIAGNOSTICS_UNAVAILABLE", AssistanceSeverity.WARNING, "No diagnostic snapshot is available", "The app has not received a diagnostic snapshot from the current local radio session.", "Use Refresh diagnostics; if it remains unavailable, reconnect the radio once."))
            } else {
                // Recoverability chooses both the severity and the wording. Only the error's code
                // is used, and it is passed through safeDiagnosticCode before reaching the title.
                diagnostics.lastError?.let { error ->
                    add(finding("RADIO_ERROR_REPORTED", if (error.recoverable) AssistanceSeverity.WARNING else AssistanceSeverity.ERROR, "Radio reported error ${error.code.safeDiagnosticCode()}", if (error.recoverable) "The controller marked this error as recoverable. Free-form device text is excluded from assistance and exports." else "The controller did not mark this error as recoverable. Free-form device text is excluded from assistance and exports.", if (error.recoverable) "Release PTT and reconnect once; export the sanitized report if the same code returns." else "Stop transmitting, disconnect the radio, and give the sanitized error code to authorized support."))
                }
                diagnostics.berPercent?.let { ber ->
                    when {
                        // The higher threshold is tested first, so each value gets at most one BER
                        // finding. For example, 6.2 gives BER_HIGH, 3.4 gives BER_ELEVATED with
                        // "3.4%", and 1.5 adds nothing.
                        ber >= 5.0 -> add(finding("BER_HIGH", AssistanceSeverity.ERROR, "Bit error rate is high", "The reported BER is ${ber.formatDecimal()}%, which can make DMR audio or decoding unreliable.", "Move to a known-good location, confirm antenna seating and channel settings, then compare another received call."))
                        ber >= 2.0 -> add(finding("BER_ELEVATED", AssistanceSeverity.WARNING, "Bit error rate is elevated", "The reported BER is ${ber.formatDecimal()}%.", "Compare signal conditions and verify color code, slot, and frequency against the authorized codeplug."))
                    }
                }
                diagnostics.rssiDbm?.let { rssi ->
                    if (!diagnostics.rssiDbmVerified) {
                        add(finding("SIGNAL_VALUE_UNCALIBRATED", AssistanceSeverity.INFO, "Signal value is not calibrated as dBm", "The CJ-1 integration has not verified that the reported value is calibrated RSSI in dBm.", "Use it only as a relative reading until hardware calibration evidence is recorded."))
                    } else if (rssi <= -120) {
                        add(finding("SIGNAL_VERY_WEAK", AssistanceSeverity.ERROR, "Verified signal is very weak", "The calibrated reading is $rssi dBm.", "Check the antenna connection and move to a known-good receive location before comparing audio quality."))
                    } else if (rssi <= -110) {
                        add(finding("SIGNAL_WEAK", AssistanceSeverity.WARNING, "Verified signal is weak", "The calibrated reading is $rssi dBm.", "Compare reception in a known-good location and check the antenna connection."))
                    }
                }
                // Both audio paths share one check, and a null level adds no finding.
                addAudioFinding("microphone", diagnostics.microphoneLevel)
                addAudioFinding("speaker", diagnostics.speakerLevel)
                diagnostics.batteryPercent?.let { battery ->
                    when {
                        // A value of 5 or below is an error, below 15 is a warning, and 15 and
                        // above adds nothing. For example, 12 gives BATTERY_LOW.
                        battery <= 5 -> add(finding("BATTERY_CRITICAL", AssistanceSeverity.ERROR, "Battery is at the transmit safety threshold", "The reported battery level is $battery%.", "Stop transmitting and charge the CJ-1 before continuing."))
                        battery < 15 -> add(finding("BATTERY_LOW", AssistanceSeverity.WARNING, "Battery is low", "The reported battery level is $battery%.", "Charge the CJ-1 before extended radio use."))
                    }
                }
                diagnostics.temperatureCelsius?.let { temperature ->
                    when {
                        // 60.0 °C and above is an error, 50.0 up to 60.0 is a warning, and cooler
                        // readings add nothing.
                        temperature >= 60.0 -> add(finding("TEMPERATURE_CRITICAL", AssistanceSeverity.ERROR, "Radio temperature is high", "The reported temperature is ${temperature.formatDecimal()} °C.", "Release PTT, stop radio use, and let the device cool in a safe location."))
                        temperature >= 50.0 -> add(finding("TEMPERATURE_ELEVATED", AssistanceSeverity.WARNING, "Radio temperature is elevated", "The reported temperature is ${temperature.formatDecimal()} °C.", "Reduce transmit duty cycle and monitor the temperature before continuing."))
                    }
                }
                diagnostics.lastCommandLatencyMs?.let { latency ->
                    when {
                        // 2000 ms or more is an error, 500 up to 2000 is a warning, and faster
                        // commands add nothing.
                        latency >= 2_000L -> add(finding("COMMAND_LATENCY_HIGH", AssistanceSeverity.ERROR, "Radio commands are responding very slowly", "The last measured command took $latency ms.", "Release PTT, reconnect once, and check the physical transport connection."))
                        latency >= 500L -> add(finding("COMMAND_LATENCY_ELEVATED", AssistanceSeverity.WARNING, "Radio command latency is elevated", "The last measured command took $latency ms.", "Avoid rapid retries; check the physical connection if delays continue."))
                    }
                }
                // Fires only when the snapshot reports TX while its own PTT flag is released. PTT
                // pressed without TX adds nothing here.
                if (diagnostics.txActive && !diagnostics.pttPressed) {
                    add(finding("TX_WITHOUT_APP_PTT", AssistanceSeverity.ERROR, "Transmit is active without an app PTT request", "The diagnostic snapshot reports TX active while the app PTT state is released.", "Use Disconnect immediately and verify that RF transmit stops before further testing."))
                }
            }
            // Counts DISCONNECTED events in whatever list the caller supplies, regardless of their
            // age. Three or more produce one warning that states the count.
            val disconnectCount = recentEvents.count { it.type == RadioEventType.DISCONNECTED }
            if (disconnectCount >= 3) {
                add(finding("REPEATED_DISCONNECTS", AssistanceSeverity.WARNING, "The radio has disconnected repeatedly", "$disconnectCount disconnect events appear in the recent in-memory activity window.", "Check the physical connector and power, reconnect once, then export a sanitized report if it repeats."))
            }
            // isEmpty sees every finding added so far, including INFO ones such as
            // RADIO_CONNECTING or SIGNAL_VALUE_UNCALIBRATED. The all-clear is therefore added only
            // when no check fired.
            if (isEmpty()) {
                add(finding("DIAGNOSTICS_REVIEW_CLEAR", AssistanceSeverity.INFO, "No deterministic diagnostic problems found", "The available snapshot did not cross any local warning threshold.", "This does not prove RF, audio, PTT, or interoperability; complete the CJ-1 hardware test matrix."))
            }
        }.sortedWith(findingOrder),
    )

    /**
     * The path name builds both the code and the text. For example, "speaker" at 0.01 gives
     * SPEAKER_LEVEL_NEAR_SILENCE, reported as "1.0%". Levels at or below 0.02 or at or above 0.98
     * warn, and levels in between add nothing.
     */
    private fun MutableList<AssistanceFinding>.addAudioFinding(path: String, level: Double?) {
        val value = level ?: return
        val readable = path.replaceFirstChar { it.uppercase(Locale.ROOT) }
        if (value <= 0.02) {
            add(finding("${path.uppercase(Locale.ROOT)}_LEVEL_NEAR_SILENCE", AssistanceSeverity.WARNING, "$readable level is near silence", "The reported $path level is ${(value * 100).formatDecimal()}%.", "Check volume, accessory seating, and the authorized audio path without changing system security settings."))
        } else if (value >= 0.98) {
            add(finding("${path.uppercase(Locale.ROOT)}_LEVEL_CLIPPING", AssistanceSeverity.WARNING, "$readable level may be clipping", "The reported $path level is ${(value * 100).formatDecimal()}%.", "Lower the applicable audio level slightly and compare with a known-good local test."))
        }
    }
}
