/*
 * Helpers shared by the diagnostics assistant. One builder normalizes a finding's related ids, one
 * comparator fixes the report order, and small formatters turn enums, field names, error codes and
 * numbers into report text.
 */
package com.selsatia.dmr.core.model

import java.util.Locale

/**
 * ERROR sorts first, then WARNING, then INFO. Ties fall back to code and then title, so the order
 * is stable for equal severities.
 */
internal val findingOrder = compareBy<AssistanceFinding>(
    { finding ->
        when (finding.severity) {
            AssistanceSeverity.ERROR -> 0
            AssistanceSeverity.WARNING -> 1
            AssistanceSeverity.INFO -> 2
        }
    },
    { it.code },
    { it.title },
)

/**
 * Related record ids lose blank entries and duplicates, then are sorted, so equal inputs produce
 * equal findings.
 */
internal fun finding(
    code: String,
    severity: AssistanceSeverity,
    title: String,
    explanation: String,
    recommendation: String,
    relatedRecordIds: List<String> = emptyList(),
): AssistanceFinding = AssistanceFinding(
    code = code,
    severity = severity,
    title = title,
    explanation = explanation,
    recommendation = recommendation,
    relatedIds = relatedRecordIds.filter(String::isNotBlank).distinct().sorted(),
)

internal fun RadioChannel.displayName(): String = name.ifBlank { "Unnamed channel" }

internal fun CallType?.readable(): String = when (this) {
    CallType.GROUP -> "a group call"
    CallType.PRIVATE -> "a private call"
    CallType.ALL_CALL -> "an all-call"
    null -> "no call type"
}

internal fun Bandwidth.readable(): String = when (this) {
    Bandwidth.NARROW_12_5_KHZ -> "12.5 kHz"
    Bandwidth.WIDE_25_KHZ -> "25 kHz"
}

/**
 * Splits camelCase and underscores into lowercase words; for example, "lastCommandLatencyMs"
 * becomes "last command latency ms".
 */
internal fun String.readableField(): String = replace(Regex("([a-z0-9])([A-Z])"), "$1 $2")
    .replace('_', ' ')
    .lowercase(Locale.ROOT)

/**
 * Only a code of 1 to 48 letters, digits, underscores, dots or hyphens is kept, uppercased ("e-12"
 * becomes "E-12"). Any other code is replaced by UNRECOGNIZED.
 */
internal fun String.safeDiagnosticCode(): String = takeIf { it.matches(Regex("[A-Za-z0-9_.-]{1,48}")) }
    ?.uppercase(Locale.ROOT)
    ?: "UNRECOGNIZED"

/** Formats a frequency in Hertz as megahertz with five decimal places. */
internal fun Long.formatFrequency(): String = String.format(Locale.US, "%.5f", toDouble() / 1_000_000.0)

/** Formats a value with one decimal place. */
internal fun Double.formatDecimal(): String = String.format(Locale.US, "%.1f", this)
