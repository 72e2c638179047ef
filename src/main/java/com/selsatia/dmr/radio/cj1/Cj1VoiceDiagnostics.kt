/*
 * Collects per-direction voice health statistics from raw UART reads and decoded PCM frames, and
 * logs a summary at most once per second. Both observe methods update counters and then call
 * emitIfDue. emitIfDue logs and resets the counters once an interval has passed since the last
 * summary, so a quiet interval logs nothing until the next observation arrives. logFramingCounters
 * logs a parser counter snapshot straight away and keeps no state.
 */
package com.selsatia.dmr.radio.cj1

import android.os.SystemClock
import android.util.Log

internal class Cj1VoiceDiagnostics(
    private val direction: String,
) {
    private var intervalStartMillis = SystemClock.elapsedRealtime()
    private var uartReads = 0
    private var uartBytes = 0
    private var minimumRead = Int.MAX_VALUE
    private var maximumRead = 0
    private var headerCount = 0
    /**
     * Holds the last four bytes seen. It is never reset, so a header split across two reads, or
     * across a summary, is still counted.
     */
    private var rollingHeader = 0
    private var pcmFrames = 0
    private var pcmSamples = 0
    private var absoluteSampleTotal = 0L
    private var clippedSamples = 0

    fun observeUartRead(source: ByteArray, length: Int) {
        uartReads += 1
        uartBytes += length
        minimumRead = minOf(minimumRead, length)
        maximumRead = maxOf(maximumRead, length)
        // Each byte shifted in pushes the oldest byte off the top of the Int, so the value matches
        // once the four header bytes have arrived in order.
        repeat(length) { index ->
            rollingHeader = (rollingHeader shl 8) or source[index].toInt().and(0xff)
            if (rollingHeader == VOICE_HEADER) {
                headerCount += 1
            }
        }
        emitIfDue()
    }

    fun observePcm(source: ByteArray) {
        pcmFrames += 1
        var index = 0
        while (index + 1 < source.size) {
            // Samples are 16-bit little-endian: the low byte is masked and the high byte keeps its
            // sign, so bytes 00 80 give -32768. An odd trailing byte is skipped.
            val sample = (
                source[index].toInt().and(0xff) or
                    (source[index + 1].toInt() shl 8)
                ).toShort()
            absoluteSampleTotal += kotlin.math.abs(sample.toLong())
            if (sample <= CLIPPED_LOW || sample >= CLIPPED_HIGH) clippedSamples += 1
            pcmSamples += 1
            index += 2
        }
        emitIfDue()
    }

    fun logFramingCounters(
        mode: Cj1ReceiveFramingMode,
        counters: Cj1VoiceFrameParserCounters,
    ) {
        if (!counters.hasActivity) return
        Log.i(
            "LinkdCj1VoiceHealth",
            "$direction framing: mode=$mode " +
                "validatedRecords=${counters.validatedRecords} " +
                "rejectedBoundaries=${counters.rejectedBoundaries} " +
                "resynchronizations=${counters.resynchronizations} " +
                "resyncDiscardedBytes=${counters.resyncDiscardedBytes} " +
                "tailWithheldRecords=${counters.tailWithheldRecords} " +
                "tailDroppedBytes=${counters.tailDroppedBytes}",
        )
    }

    private fun emitIfDue() {
        val now = SystemClock.elapsedRealtime()
        if (now - intervalStartMillis < DIAGNOSTIC_INTERVAL_MS) return

        // Both values use integer math over this interval only. For example, 25 clipped samples
        // out of 8,000 give clippedPermille 3.
        val meanAbs = if (pcmSamples == 0) 0L else absoluteSampleTotal / pcmSamples
        val clippedPermille = if (pcmSamples == 0) 0L else clippedSamples * 1000L / pcmSamples
        // If there were no UART reads this interval, minimumRead still holds its sentinel, so the
        // range prints 0 as its lower bound.
        Log.i(
            "LinkdCj1VoiceHealth",
            "$direction health: uartBytes=$uartBytes uartReads=$uartReads " +
                "readRange=${if (minimumRead == Int.MAX_VALUE) 0 else minimumRead}..$maximumRead " +
                "headers=$headerCount pcmFrames=$pcmFrames meanAbs=$meanAbs " +
                "clippedPermille=$clippedPermille",
        )

        intervalStartMillis = now
        uartReads = 0
        uartBytes = 0
        minimumRead = Int.MAX_VALUE
        maximumRead = 0
        headerCount = 0
        pcmFrames = 0
        pcmSamples = 0
        absoluteSampleTotal = 0
        clippedSamples = 0
    }

    private companion object {
        const val DIAGNOSTIC_INTERVAL_MS = 1_000L
        // Header bytes BB 00 00 A0 read as a big-endian int.
        const val VOICE_HEADER = -1157627744
        const val CLIPPED_HIGH = 32_700
        const val CLIPPED_LOW = -32_700
    }
}
