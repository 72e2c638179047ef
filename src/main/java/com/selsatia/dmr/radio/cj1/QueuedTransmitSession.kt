/*
 * Paces one transmit session on the calling thread, which stays blocked until bridge.transmitting
 * turns false or the thread is interrupted. Each 10 ms slot takes a PCM frame, either through the
 * gateway selector in gateway mode or by polling the queue directly otherwise. The frame is
 * written to the UART connection and, when present, to the monitor AudioTrack, then zeroed.
 * Completing started releases awaitTransmitStart. Level, queue-depth, underflow and gap counters
 * build up over a one-second window, are logged together, and are then reset, while each skipped
 * or successful write is also reported to diagnostics.
 */
package com.selsatia.dmr.radio.cj1

import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.util.Locale
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.CompletableDeferred

internal fun runQueuedTransmitSession(
    started: CompletableDeferred<Unit>,
    isGatewayTransmit: Boolean,
    activeFrames: Cj1GatewayPcmQueue,
    bridge: AndroidCj1VoiceBridge,
    diagnostics: Cj1VoiceTxSessionDiagnostics,
    activeConnection: Cj1UartConnection,
    activePlayer: android.media.AudioTrack?
) {
    // Give the queue pump urgent audio scheduling priority.
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
    // Submit one 160-byte frame to the UART on a monotonic 10 ms schedule.
    started.complete(Unit)
    val gatewayFrameSelector = if (isGatewayTransmit) Cj1GatewayTxFrameSelector(
        4,
        160
    ) else null
    // Deadlines use monotonic elapsedRealtime, so wall-clock changes do not shift the pacing.
    var nextFrameAtMs = SystemClock.elapsedRealtime()
    // Baseline so the first logged droppedFrames counts only drops after this point.
    var lastDroppedFrames = activeFrames.snapshot().droppedFrames
    var windowStartedAtMs = nextFrameAtMs
    var queueMinimum = Int.MAX_VALUE
    var queueMaximum = 0
    var gapMaximumMs = 0L
    var underflows = 0
    var startupSilenceFrames = 0
    var mediaFrames = 0
    var silenceGapFrames = 0
    var concealedGapFrames = 0
    var skippedUartFrames = 0
    var sampleAbsoluteTotal = 0L
    var sampleSquareTotal = 0L
    var samplePeak = 0L
    var sampleCount = 0
    var clippingSamples = 0
    var monitorShortWrites = 0
    var monitorWrittenFrames = 0
    // The first recorded gap is measured from session start.
    var lastUartWriteStartedAtMs = windowStartedAtMs
    while (bridge.transmitting.get() && !Thread.currentThread().isInterrupted) {
        // Sleeps until about 1 ms before the deadline, then yields in a spin for the rest,
        // spending CPU for tighter timing than sleep gives alone.
        val waitMilliseconds = nextFrameAtMs - SystemClock.elapsedRealtime()
        if (waitMilliseconds > 1L) Thread.sleep(waitMilliseconds - 1L)
        while (
            bridge.transmitting.get() &&
            SystemClock.elapsedRealtime() < nextFrameAtMs
        ) {
            Thread.yield()
        }
        // Re-checked after waiting so that a stop during the wait sends no further frame.
        if (!bridge.transmitting.get()) break

        val queueSnapshot = activeFrames.snapshot()
        queueMinimum = min(queueMinimum, queueSnapshot.depth)
        queueMaximum = max(queueMaximum, queueSnapshot.depth)

        // Gateway transmit takes frames only from the selector; otherwise
        // frames are polled straight from the queue.
        val gatewaySelection =
            gatewayFrameSelector?.next(activeFrames)
        val isStartupSilence =
            gatewaySelection?.startupSilence == true
        val isSourceUnderflow =
            gatewaySelection?.sourceUnderflow == true
        // Gateway mode never falls back to poll, so a selection without a frame yields null.
        val frame = gatewaySelection?.frame ?: if (isGatewayTransmit) {
            null
        } else {
            activeFrames.poll()
        }
        // Example: a deadline of 1000 advances to 1010. If now is 1025, 1010 is below 1015, so the
        // next deadline becomes 1035 instead of late slots firing back to back. At 1015 the
        // deadline stays 1010 and the next slot fires without waiting.
        nextFrameAtMs += 10L
        val now = SystemClock.elapsedRealtime()
        if (nextFrameAtMs < now - 10L) {
            nextFrameAtMs = now + 10L
        }
        // A null frame flagged as startup silence is counted, but then fails requireNotNull below,
        // which ends the session with IllegalArgumentException.
        if (frame == null) {
            if (isStartupSilence) {
                startupSilenceFrames++
            } else {
                // Only gateway selections carry the underflow flag. An empty poll in direct mode
                // counts only as a skipped write.
                if (isSourceUnderflow) underflows++
                skippedUartFrames++
                diagnostics.observeSkippedUartWrite()
                // Resync the schedule to the next frame slot after a skipped write.
                nextFrameAtMs = SystemClock.elapsedRealtime() +
                    10L
                // Skipping leaves lastUartWriteStartedAtMs unchanged, so the next recorded gap
                // spans the skipped slots.
                continue
            }
        } else if (isSourceUnderflow) {
            // A frame supplied during an underflow is counted as concealed when the selector used
            // its gap reference, and as silence otherwise.
            underflows++
            if (gatewaySelection?.usedGapReference == true) {
                concealedGapFrames++
            } else {
                silenceGapFrames++
            }
        } else if (isStartupSilence) {
            startupSilenceFrames++
        } else {
            mediaFrames++
        }
        if (frame != null) {
            // Samples are decoded as little-endian signed 16-bit values, and an odd trailing byte
            // is ignored. Example: bytes 0x00 and 0x80 give -32768, whose magnitude 32768 fits in
            // the Long totals and counts as clipping.
            var offset = 0
            while (offset + 1 < frame.size) {
                val sample = ((frame[offset].toInt() and 0xFF) or
                    ((frame[offset + 1].toInt() and 0xFF) shl 8)).toShort()
                val sampleValue = sample.toLong()
                val magnitude = if (sample < 0) -sampleValue else sampleValue
                sampleAbsoluteTotal += magnitude
                sampleSquareTotal += sampleValue * sampleValue
                samplePeak = max(samplePeak, magnitude)
                if (sample == Short.MIN_VALUE || sample == Short.MAX_VALUE) {
                    clippingSamples++
                }
                sampleCount++
                offset += 2
            }
        }

        requireNotNull(frame) {
            "CJ-1 startup silence selection was unexpectedly empty."
        }
        val writeAttemptedAtMs = SystemClock.elapsedRealtime()
        val previousWriteGap = writeAttemptedAtMs -
            lastUartWriteStartedAtMs
        gapMaximumMs = max(gapMaximumMs, previousWriteGap)
        try {
            // If this write throws, the monitor and diagnostics steps are skipped and the
            // exception leaves the loop, though the finally block still zeroes the frame.
            activeConnection.write(
                frame,
                0,
                160,
                250
            )
            // Monitor writes never block. A thrown exception maps to ERROR_INVALID_OPERATION and
            // counts as a short write, and a null player counts nothing.
            val written1 = activePlayer?.let {
                runCatching {
                    it.write(
                        frame,
                        0,
                        160,
                        AudioTrack.WRITE_NON_BLOCKING
                    )
                }.getOrDefault(AudioTrack.ERROR_INVALID_OPERATION)
            }
            if (written1 == 160) {
                monitorWrittenFrames++
            } else if (written1 != null) {
                monitorShortWrites++
            }
        } finally {
            // The frame taken from the queue or selector is cleared here whether or not the writes
            // succeed.
            frame.fill(0)
        }
        // Reported only after the UART write returns without throwing.
        diagnostics.observeSuccessfulUartWrite(
            previousWriteGap
        )
        val statsNow = SystemClock.elapsedRealtime()
        if (statsNow - windowStartedAtMs >= 1_000L) {
            val absoluteMean = if (sampleCount == 0) 0L
            else sampleAbsoluteTotal / sampleCount
            // Example: an RMS of 3276.7 gives 20·log10(0.1) = -20.0 dBFS. A peak of 32767 gives
            // 0.0, and a peak of 32768 also rounds to 0.0.
            val rmsDbfs = if (sampleCount == 0) {
                "-inf"
            } else {
                val rms = sqrt(sampleSquareTotal.toDouble() / sampleCount)
                String.format(
                    Locale.US,
                    "%.1f",
                    20.0 * log10(rms / Short.MAX_VALUE.toDouble())
                )
            }
            val peakDbfs = if (samplePeak == 0L) {
                "-inf"
            } else {
                String.format(
                    Locale.US,
                    "%.1f",
                    20.0 * log10(samplePeak.toDouble() / Short.MAX_VALUE.toDouble())
                )
            }
            val stats = activeFrames.snapshot()
            // Drops are reported as the difference since the last window, not as the queue's
            // running total.
            val droppedDelta = stats.droppedFrames - lastDroppedFrames
            if (queueMinimum == Int.MAX_VALUE) {
                queueMinimum = stats.depth
            }
            Log.i(
                "LinkdRfCellAudio",
                "UART mediaFrames=$mediaFrames " +
                    "startupSilenceFrames=$startupSilenceFrames " +
                    "underflows=$underflows skippedWrites=$skippedUartFrames " +
                    "concealedGapFrames=$concealedGapFrames " +
                    "silenceGapFrames=$silenceGapFrames " +
                    "droppedFrames=$droppedDelta " +
                    "queueDepth=${stats.depth} queueRange=${queueMinimum}..$queueMaximum " +
                    "meanAbs=$absoluteMean rmsDbfs=$rmsDbfs " +
                    "peakDbfs=$peakDbfs clippedSamples=$clippingSamples " +
                    "maximumGapMs=$gapMaximumMs " +
                    "monitorFrames=$monitorWrittenFrames " +
                    "monitorShortWrites=$monitorShortWrites"
            )
            // Resetting every window counter makes each log line describe only the last second.
            lastDroppedFrames = stats.droppedFrames
            gapMaximumMs = 0L
            windowStartedAtMs = statsNow
            queueMinimum = Int.MAX_VALUE
            queueMaximum = 0
            underflows = 0
            startupSilenceFrames = 0
            mediaFrames = 0
            silenceGapFrames = 0
            concealedGapFrames = 0
            skippedUartFrames = 0
            sampleAbsoluteTotal = 0L
            sampleSquareTotal = 0L
            samplePeak = 0L
            sampleCount = 0
            clippingSamples = 0
            monitorShortWrites = 0
            monitorWrittenFrames = 0
        }
        // Set only after a write attempt, so gaps measure the time from one attempted write to the
        // next.
        lastUartWriteStartedAtMs = writeAttemptedAtMs
    }
}
