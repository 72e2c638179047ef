/*
 * Buffers incoming 16-bit PCM audio from a LiveKit track into segments and uploads each finished
 * segment as an archive. onData checks each callback, copies its bytes and, under the lock,
 * appends them to the current segment. A new segment starts when the format changes or when the
 * policy's byte or duration limit would be exceeded. A segment can only start while the indicator
 * is shown. Finishing a segment joins its chunks, hashes them and launches an upload with bounded
 * exponential backoff. close finishes the last segment and hides the indicator, after which
 * callbacks and metadata updates are dropped.
 */
package com.selsatia.dmr.account

import java.nio.ByteBuffer
import java.time.Instant
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livekit.org.webrtc.AudioTrackSink

// LiveKit invokes onData on its audio callback thread. Under the lock it only copies bytes into memory and
// schedules the upload on the given scope; it never waits on the upload itself.
internal class AccountIncomingArchivePcmSink(
    private val sessionToken: String,
    private val authorizationLeaseId: String,
    private val talkgroupId: String,
    private val receiverDeviceId: String,
    private val senderParticipantIdentity: String,
    private val rfSource: Boolean = false,
    rfSourceId: Int? = null,
    rfTargetId: Int? = null,
    private val policy: AccountIncomingArchiveAuthorization,
    private val indicator: AccountIncomingArchiveIndicator,
    private val scope: CoroutineScope,
    private val uploader: AccountIncomingArchiveUploader
) : AutoCloseable, AudioTrackSink {
    /**
     * One run of audio with a fixed rate and channel count; totalBytes and totalFrames keep the
     * chunk sums so limits are checked without walking the deque.
     */
    private data class Segment(
        val archiveId: String,
        val startedAt: Instant,
        val sampleRateHz: Int,
        val channelCount: Int,
        var totalBytes: Int = 0,
        var totalFrames: Long = 0,
        val chunks: ArrayDeque<ByteArray> = ArrayDeque()
    )

    private val lock = Any()
    private val closed = AtomicBoolean(false)
    /**
     * Token from indicator.show(), kept across segments so the indicator is shown once and hidden
     * only by close; null means not shown.
     */
    private var indicatorGeneration: Long? = null
    private var segment: Segment? = null
    /**
     * Read when a segment finishes, so each archive carries the RF ids current at that moment, not
     * at its start.
     */
    private var currentRfSourceId: Int? = rfSourceId
    private var currentRfTargetId: Int? = rfTargetId

    // Ignored for non-RF sources; once closed the values are no longer updated.
    fun updateRfMetadata(sourceId: Int?, targetId: Int?) {
        if (!rfSource) return
        if (sourceId != null) {
            // require throws before the lock is taken, so an invalid id leaves both stored values
            // unchanged; non-RF sinks return earlier without checking.
            require(sourceId in 1 until 16_776_416) { "CJ1_RF_SOURCE_ID_INVALID" }
        }
        if (targetId != null) {
            require(targetId in 1 until 16_777_216) { "CJ1_RF_TARGET_ID_INVALID" }
        }
        synchronized(lock) {
            if (!closed.get()) {
                currentRfSourceId = sourceId
                currentRfTargetId = targetId
            }
        }
    }

    override fun onData(
        audioData: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        numberOfChannels: Int,
        numberOfFrames: Int,
        absoluteCaptureTimestampMs: Long
    ) {
        if (closed.get() || bitsPerSample != 16 || sampleRate !in 8_000..96_000 ||
            numberOfChannels !in 1..2 || numberOfFrames !in 1..4_800
        ) return
        // Computed as Long for 16-bit samples, e.g. 480 stereo frames give 480 * 2 * 2 = 1920
        // bytes.
        val callbackBytes = numberOfFrames.toLong() * numberOfChannels * 2L
        if (callbackBytes <= 0L || callbackBytes > MAXIMUM_CALLBACK_BYTES) return
        val available = audioData.remaining()
        // The buffer must hold exactly the expected bytes; duplicate() reads them without moving
        // the caller's buffer position.
        if (available != callbackBytes.toInt()) return
        val copy = ByteArray(available).also { audioData.duplicate().get(it) }
        synchronized(lock) {
            // Checked again under the lock because close may have run since the first check; the
            // copy is zeroed before it is dropped.
            if (closed.get()) {
                copy.fill(0)
                return
            }
            val active = segment
            // A format change ends the current segment so each archive has a single rate and
            // channel count.
            if (active != null &&
                (active.sampleRateHz != sampleRate || active.channelCount != numberOfChannels)
            ) finishLocked(active)
            // beginLocked returns null when the indicator cannot be shown, and this callback's
            // audio is discarded.
            val target = segment ?: beginLocked(sampleRate, numberOfChannels) ?: run {
                copy.fill(0)
                return
            }
            // Duration limit as frames, e.g. 30 000 ms at 48 000 Hz gives 1 440 000 frames.
            val maximumFrames = policy.maximumDurationMillis * target.sampleRateHz / 1_000L
            if (target.totalBytes + available > policy.maximumPcmBytes ||
                target.totalFrames + numberOfFrames > maximumFrames
            ) {
                // The full segment is flushed and this chunk opens the next one; the chunk itself
                // is not checked against the limits.
                finishLocked(target)
                val replacement = beginLocked(sampleRate, numberOfChannels) ?: run {
                    copy.fill(0)
                    return
                }
                replacement.chunks.addLast(copy)
                replacement.totalBytes += available
                replacement.totalFrames += numberOfFrames
                return
            }
            target.chunks.addLast(copy)
            target.totalBytes += available
            target.totalFrames += numberOfFrames
        }
    }

    override fun close() {
        // compareAndSet lets only the first caller flush and hide; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        synchronized(lock) {
            segment?.let(::finishLocked)
            segment = null
            indicatorGeneration?.let(indicator::hide)
            indicatorGeneration = null
        }
    }

    private fun beginLocked(sampleRateHz: Int, channelCount: Int): Segment? {
        if (indicatorGeneration == null) {
            indicatorGeneration = indicator.show() ?: return null
        }
        return Segment(UUID.randomUUID().toString(), Instant.now(), sampleRateHz, channelCount).also { segment = it }
    }

    private fun finishLocked(value: Segment) {
        // Identity check clears the field only if it still refers to this segment.
        if (segment === value) segment = null
        // A segment with no audio produces no upload.
        if (value.totalBytes <= 0) return
        val pcm = ByteArray(value.totalBytes)
        value.chunks.fold(0) { cursor, chunk ->
            chunk.copyInto(pcm, cursor)
            chunk.fill(0)
            cursor + chunk.size
        }
        value.chunks.clear()
        // End time comes from the frame count, not the wall clock, e.g. 48 000 frames at 48 000 Hz
        // give 1 000 000 000 ns.
        val durationNanos = value.totalFrames * NANOS_PER_SECOND / value.sampleRateHz
        val archive = AccountIncomingArchive(
            archiveId = value.archiveId,
            talkgroupId = talkgroupId,
            receiverDeviceId = receiverDeviceId,
            senderParticipantIdentity = senderParticipantIdentity,
            rfSource = rfSource,
            rfSourceId = currentRfSourceId,
            rfTargetId = currentRfTargetId,
            startedAt = value.startedAt,
            endedAt = value.startedAt.plusNanos(durationNanos),
            sampleRateHz = value.sampleRateHz,
            channelCount = value.channelCount,
            bitsPerSample = 16,
            pcmSha256 = sha256Hex(pcm),
            pcm = pcm
        )
        // Upload runs outside the lock; finally zeroes the PCM whether the upload succeeds, gives
        // up or is cancelled.
        scope.launch {
            try {
                uploadWithBoundedRetry(archive)
            } finally {
                archive.pcm.fill(0)
            }
        }
    }

    private suspend fun uploadWithBoundedRetry(archive: AccountIncomingArchive) {
        var delayMillis = INITIAL_RETRY_DELAY_MILLIS
        // Up to five attempts with waits of 1, 2, 4 and 8 seconds between them; any 4xx stops at
        // once, and a failure on the last attempt is dropped silently.
        repeat(MAXIMUM_UPLOAD_ATTEMPTS) { attempt ->
            try {
                uploader.upload(sessionToken, authorizationLeaseId, archive)
                return
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so the coroutine stops rather than retrying.
                throw cause
            } catch (cause: AccountApiException) {
                val deterministicReject = cause.httpStatus in 400..499
                if (deterministicReject || attempt == MAXIMUM_UPLOAD_ATTEMPTS - 1) return
            } catch (cause: Throwable) {
                if (attempt == MAXIMUM_UPLOAD_ATTEMPTS - 1) return
            }
            delay(delayMillis)
            // Doubling is capped at the maximum delay.
            delayMillis = (delayMillis * 2).coerceAtMost(MAXIMUM_RETRY_DELAY_MILLIS)
        }
    }

    private companion object {
        const val MAXIMUM_CALLBACK_BYTES = 32_768L
        const val INITIAL_RETRY_DELAY_MILLIS = 1_000L
        const val MAXIMUM_RETRY_DELAY_MILLIS = 8_000L
        const val MAXIMUM_UPLOAD_ATTEMPTS = 5
        const val NANOS_PER_SECOND = 1_000_000_000L
    }
}
