/*
 * Turns live radio diagnostics and radio state into a DiagnosticSnapshot that keeps only bounded,
 * redacted values. create takes each reading from diagnostics first and falls back to radioState,
 * drops non-finite numbers, and sends free text through sanitizedFreeText and error codes through
 * sanitizeErrorCode.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.DiagnosticSnapshot
import com.selsatia.dmr.core.model.RadioDiagnostics
import com.selsatia.dmr.core.model.RadioState
import com.selsatia.dmr.core.security.SensitiveDataRedactor
import java.time.Instant
import java.util.Locale

object DiagnosticSnapshotSanitizer {
    private const val MAX_ERROR_MESSAGE_LENGTH = 512
    private const val MAX_FIRMWARE_LENGTH = 96
    /**
     * The whole string must match: 1 to 48 letters, digits, underscores, dots or hyphens, so any
     * space or longer value fails.
     */
    private val safeErrorCode = Regex("[A-Za-z0-9_.-]{1,48}")
    /**
     * Cc covers control characters such as tab and newline, and Cf covers invisible format
     * characters such as zero-width spaces.
     */
    private val controlCharacters = Regex("[\\p{Cc}\\p{Cf}]+")
    private val repeatedWhitespace = Regex("\\s+")

    fun create(
        diagnostics: RadioDiagnostics,
        radioState: RadioState,
        id: String,
        timestamp: Instant,
    ): DiagnosticSnapshot {
        // The whole error object comes from one source, so the code and the message never mix
        // diagnostics with radioState.
        val lastError = diagnostics.lastError ?: radioState.lastError
        return DiagnosticSnapshot(
            id = id,
            timestamp = timestamp,
            moduleState = radioState.connection.name,
            firmwareVersion = diagnostics.identity?.moduleFirmware
                ?.let { sanitizedFreeText(it, MAX_FIRMWARE_LENGTH) },
            temperatureCelsius = (diagnostics.temperatureCelsius ?: radioState.temperatureCelsius)
                ?.takeIf { it.isFinite() },
            batteryPercent = diagnostics.batteryPercent ?: radioState.batteryPercent,
            rssiDbm = diagnostics.rssiDbm ?: radioState.rssiDbm,
            berPercent = (diagnostics.berPercent ?: radioState.berPercent)?.takeIf { it.isFinite() },
            lastErrorCode = lastError?.code?.let(::sanitizeErrorCode),
            lastErrorMessage = lastError?.message?.let { sanitizedFreeText(it, MAX_ERROR_MESSAGE_LENGTH) },
        )
    }

    /**
     * Example: "e_timeout" becomes "E_TIMEOUT", while "bad code!" fails the pattern and becomes
     * "UNRECOGNIZED"; Locale.ROOT keeps the uppercasing the same whatever the device locale is.
     */
    internal fun sanitizeErrorCode(raw: String): String =
        raw
            .takeIf(safeErrorCode::matches)
            ?.uppercase(Locale.ROOT)
            ?: "UNRECOGNIZED"

    // Redacts sensitive data, flattens control characters and whitespace, and caps the length.
    private fun sanitizedFreeText(text: String, maxLength: Int): String? =
        SensitiveDataRedactor.redact(text)
            .replace(controlCharacters, " ")
            .replace(repeatedWhitespace, " ")
            .trim()
            .take(maxLength)
            .takeIf { it.isNotBlank() }
}
