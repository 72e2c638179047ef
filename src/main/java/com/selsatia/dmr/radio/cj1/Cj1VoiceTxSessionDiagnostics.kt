/*
 * Collects counters for one voice transmit session: audio read outcomes, captured PCM loudness,
 * UART write outcomes and the largest scheduling gap, and reports them in a single info log line.
 * The observe methods can be called from different threads because every counter is atomic and no
 * lock is shared. logFinal takes a queue snapshot from the caller and reads each counter
 * separately, so the logged values are not one consistent snapshot if observers are still running.
 * The session clock starts when the object is built, so elapsedMs covers the time from
 * construction to the first logFinal call.
 */
package com.selsatia.dmr.radio.cj1

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

internal class Cj1VoiceTxSessionDiagnostics(private val source: Cj1VoiceTxSource) {
    private val sessionStartedAtMillis = SystemClock.elapsedRealtime()
    /**
     * Guards logFinal so the summary is written at most once per session, even if several threads
     * call it.
     */
    private val finalized = AtomicBoolean(false)
    private val audioRecordFullReads = AtomicLong()
    private val audioRecordZeroReads = AtomicLong()
    private val audioRecordNegativeReads = AtomicLong()
    private val audioRecordPartialReads = AtomicLong()
    private val capturedFrames = AtomicLong()
    private val capturedSamples = AtomicLong()
    private val capturedAbsoluteSampleTotal = AtomicLong()
    private val skippedUartWrites = AtomicLong()
    private val successfulUartWrites = AtomicLong()
    private val maximumGapMillis = AtomicLong()

    fun observeAudioRecordFrame(frame: ByteArray) {
        audioRecordFullReads.incrementAndGet()
        capturedFrames.incrementAndGet()
        var index = 0
        var samples = 0L
        var absoluteTotal = 0L
        // Frames hold signed 16-bit little-endian PCM samples.
        while (index + 1 < frame.size) {
            // The low byte is masked, but the high byte keeps its sign when shifted; for example
            // bytes 0x00, 0x80 give 0x8000, which toShort turns into -32768 and abs into 32768. A
            // trailing odd byte is ignored by the loop condition.
            val sample = ((frame[index].toInt() and 0xFF) or
                (frame[index + 1].toInt() shl 8)).toShort().toInt()
            absoluteTotal += abs(sample.toLong())
            samples++
            index += 2
        }
        // The totals are added once per frame rather than once per sample, which keeps atomic
        // traffic low.
        capturedSamples.addAndGet(samples)
        capturedAbsoluteSampleTotal.addAndGet(absoluteTotal)
    }

    fun observeAudioRecordZeroRead() {
        audioRecordZeroReads.incrementAndGet()
    }

    fun observeAudioRecordNegativeRead() {
        audioRecordNegativeReads.incrementAndGet()
    }

    fun observeAudioRecordPartialRead() {
        audioRecordPartialReads.incrementAndGet()
    }

    fun observeSkippedUartWrite() {
        skippedUartWrites.incrementAndGet()
    }

    fun observeSuccessfulUartWrite(schedulingGapMillis: Long) {
        successfulUartWrites.incrementAndGet()
        // Negative gaps are clamped to zero, so the maximum can never go below its starting value
        // of 0.
        updateMaximum(maximumGapMillis, schedulingGapMillis.coerceAtLeast(0L))
    }

    fun logFinal(queue: Cj1GatewayPcmQueueSnapshot) {
        // Only the first caller wins the compare-and-set; every later call returns without
        // logging.
        if (!finalized.compareAndSet(false, true)) {
            return
        }
        val samples = capturedSamples.get()
        // Integer division, so for example a total of 10 over 4 samples logs 2; with no samples
        // the mean is reported as 0 instead of dividing by zero.
        val meanAbsoluteSample = if (samples == 0L) 0L else capturedAbsoluteSampleTotal.get() / samples
        val elapsedMillis = SystemClock.elapsedRealtime() - sessionStartedAtMillis
        Log.i(
            "LinkdCj1VoiceHealth",
            "TX final: source=$source " +
                "audioRecordFullReads=${audioRecordFullReads.get()} " +
                "audioRecordZeroReads=${audioRecordZeroReads.get()} " +
                "audioRecordNegativeReads=${audioRecordNegativeReads.get()} " +
                "audioRecordPartialReads=${audioRecordPartialReads.get()} " +
                "capturedFrames=${capturedFrames.get()} capturedSamples=$samples " +
                "capturedMeanAbs=$meanAbsoluteSample queueOffered=${queue.offeredFrames} " +
                "queueDropped=${queue.droppedFrames} queueDepth=${queue.depth} " +
                "skippedUartWrites=${skippedUartWrites.get()} " +
                "successfulUartWrites=${successfulUartWrites.get()} " +
                "maximumGapMs=${maximumGapMillis.get()} elapsedMs=$elapsedMillis",
        )
    }

    private fun updateMaximum(target: AtomicLong, value: Long) {
        while (true) {
            val current = target.get()
            // Lock-free maximum: the loop ends when the stored value is already at least as large,
            // or when the swap succeeds; if another thread changed the value in between, it
            // retries against the new value.
            if (value <= current || target.compareAndSet(current, value)) {
                break
            }
        }
    }
}
