package com.selsatia.dmr.cellular

import kotlin.text.Regex

private fun cellularAudioCode(failure: Throwable): String {
    // Only messages of 3 to 96 upper-case letters, digits or underscores pass through as codes;
    // anything else becomes the generic code.
    return failure.message?.takeIf { it.matches(Regex("[A-Z0-9_]{3,96}")) }
        ?: "CELLULAR_AUDIO_IO_FAILED"
}

internal fun isExpectedCellularAudioReadShutdown(
    captureActive: Boolean,
    endpointClosed: Boolean,
    permitActive: Boolean,
): Boolean {
    return !captureActive || endpointClosed || !permitActive
}
