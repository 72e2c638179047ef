/*
 * Turns any Throwable into a one-line summary made of its class name plus a shortened, masked
 * message.
 */
package com.selsatia.dmr.radio.cj1

/** Produces a short, redacted failure description. */
fun Throwable.safeCj1FailureSummary(): String {
    // Anonymous classes have a blank simpleName, so a fixed label is used in its place.
    val type = this::class.java.simpleName.ifBlank { "CJ-1 transport failure" }
    // Example: "Bad\ntoken: abc" becomes "Bad token=[REDACTED]"; the message is cut to 240
    // characters before tabs, newlines and secrets are replaced.
    val message = message
        ?.take(240)
        ?.replace(Regex("[\\r\\n\\t]"), " ")
        ?.replace(Regex("""(?i)(key|secret|token)\s*[:=]\s*\S+"""), "$1=[REDACTED]")
        ?.trim()
        .orEmpty()
    return if (message.isBlank()) type else "$type: $message"
}
