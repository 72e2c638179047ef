/*
 * Captures microphone audio in frame-sized chunks on an IO coroutine and passes each chunk as an
 * owned PCM frame to a callback. It also plays received frames on one AudioTrack per call. A mutex
 * makes start, stop, playback and receive-stop run one at a time, so record, captureJob, track and
 * playingCallId only change under the lock, while the capture loop reads the volatile flags
 * without it. A second startTransmit fails until stopTransmit has cleared the recorder, and
 * playAndClose opens a track lazily and replaces it when the call id changes. close returns at
 * once and tears down capture and playback on the scope before cancelling that scope.
 */
package com.selsatia.dmr.cellular

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import com.selsatia.dmr.audio.startVoicePlaybackTrack
import com.selsatia.dmr.engine.cellular.AndroidMediaCodecNarrowbandOpusAdapterV1
import com.selsatia.dmr.engine.cellular.CellularTransmitOperationPermit
import com.selsatia.dmr.engine.cellular.NarrowbandOpusProfile
import com.selsatia.dmr.engine.cellular.OwnedCellularPcmFrame
import kotlin.coroutines.cancellation.CancellationException
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Microphone capture and speaker playback of PCM16 mono frames of the narrowband profile; frames
 * live in memory only.
 */
internal class AndroidCellularLivePcmEndpointV1(
    private val context: Context,
    private val profile: NarrowbandOpusProfile = AndroidMediaCodecNarrowbandOpusAdapterV1.PRODUCTION_NARROWBAND_PROFILE,
) : CellularLivePcmEndpointV1 {
    /**
     * Guards record, captureJob, track and playingCallId; every public suspend method takes it,
     * and close takes it through stopTransmit and its own release step.
     */
    private val mutex = Mutex()
    /**
     * SupervisorJob stops one failed child from cancelling the scope; close cancels the whole
     * scope as its last step.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Volatile because the capture coroutine reads this flag and captureActive outside the mutex.
     */
    @Volatile private var closed = false
    @Volatile private var captureActive = false
    private var record: AudioRecord? = null
    private var captureJob: Job? = null
    private var track: AudioTrack? = null
    private var playingCallId: String? = null

    override suspend fun startTransmit(
        permit: CellularTransmitOperationPermit,
        onFrame: suspend (OwnedCellularPcmFrame) -> Result<Unit>,
        onFault: suspend (String) -> Unit,
    ): Result<Unit> = mutex.withLock {
        runCatching {
            // record stays non-null for as long as capture runs, so this check is what rejects a
            // double start.
            check(!closed && record == null) { "CELLULAR_AUDIO_CAPTURE_ALREADY_ACTIVE" }
            // The permit is checked here and again on each loop pass, so revoking it ends capture
            // at the next frame boundary.
            require(permit.active.value) { "CELLULAR_AUDIO_PTT_REVOKED" }
            check(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                "CELLULAR_AUDIO_PERMISSION_MISSING"
            }
            val minimum = AudioRecord.getMinBufferSize(profile.sampleRateHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            check(minimum > 0) { "CELLULAR_AUDIO_CAPTURE_UNAVAILABLE" }
            // The buffer holds at least four frames of 16-bit samples, unless the platform minimum
            // is larger; if samplesPerFrame were 160, that would be 160 * 2 * 4 = 1280 bytes.
            val capture = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                profile.sampleRateHz,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minimum, profile.samplesPerFrame * 2 * 4),
            )
            // A recorder that failed to initialize is released before the error is raised, because
            // it is never stored in record.
            if (capture.state != AudioRecord.STATE_INITIALIZED) {
                capture.release()
                error("CELLULAR_AUDIO_CAPTURE_UNAVAILABLE")
            }
            capture.startRecording()
            record = capture
            captureActive = true
            captureJob = scope.launch {
                val samples = ShortArray(profile.samplesPerFrame)
                try {
                    while (captureActive && permit.active.value) {
                        var read = 0
                        // A read can return fewer samples than requested, so the loop fills the
                        // frame piece by piece; a zero or negative count throws into the catch
                        // below.
                        while (read < samples.size) {
                            val count = capture.read(samples, read, samples.size - read)
                            check(count > 0) { "CELLULAR_AUDIO_CAPTURE_READ_FAILED" }
                            read += count
                        }
                        // If building the frame or the onFrame result fails, getOrThrow throws,
                        // the loop ends and the fault path runs.
                        onFrame(OwnedCellularPcmFrame.copyOf(profile, samples).getOrThrow()).getOrThrow()
                    }
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so that cancelAndJoin in stopTransmit finishes
                    // without a fault being reported.
                    throw cancelled
                } catch (failure: Throwable) {
                    // A read cut short by stop, close or a revoked permit is not a fault.
                    if (!isExpectedCellularAudioReadShutdown(captureActive, closed, permit.active.value)) {
                        onFault(cellularAudioCode(failure))
                    }
                } finally {
                    // Zeroes the last captured audio left in the buffer, whichever way the loop
                    // ended.
                    samples.fill(0)
                }
            }
        }
    }

    override suspend fun stopTransmit(): Result<Unit> = mutex.withLock {
        runCatching<Unit> {
            // Clearing the flag first makes the loop exit and marks a read failure caused by
            // stop() as expected.
            captureActive = false
            val capture = record
            val job = captureJob
            // The fields are cleared before teardown, so a throw from stop or join still leaves
            // record null and lets startTransmit run again.
            record = null
            captureJob = null
            // stop() ends a blocked read before the capture job is joined.
            capture?.stop()
            job?.cancelAndJoin()
            // The recorder is released only after the job has finished, so no read is still using
            // it.
            capture?.release()
        }
    }

    override suspend fun playAndClose(callId: String, frame: OwnedCellularPcmFrame): Result<Unit> = mutex.withLock {
        runCatching {
            try {
                check(!closed) { "CELLULAR_AUDIO_ENDPOINT_CLOSED" }
                // A different call id drops the previous call's track; the same id reuses the open
                // track.
                if (playingCallId != callId) releaseTrackLocked()
                val output = track ?: openTrack().also {
                    track = it
                    playingCallId = callId
                }
                val samples = frame.copySamples()
                try {
                    check(output.write(samples, 0, samples.size) == samples.size) { "CELLULAR_AUDIO_PLAYBACK_FAILED" }
                } finally {
                    samples.fill(0)
                }
            } finally {
                // The frame is closed in every case, including a closed endpoint or a failed
                // write.
                frame.close()
            }
        }
    }

    override suspend fun stopReceive(callId: String?): Result<Unit> = mutex.withLock {
        runCatching {
            // A null callId releases whatever track is open; otherwise only the track of the
            // matching call is released.
            if (callId == null || callId == playingCallId) releaseTrackLocked()
        }
    }

    /**
     * Does not suspend: the flags change at once, while the teardown runs later on the scope.
     */
    override fun close() {
        closed = true
        captureActive = false
        scope.launch {
            stopTransmit()
            mutex.withLock { releaseTrackLocked() }
            scope.cancel()
        }
    }

    private fun openTrack(): AudioTrack {
        val minimum = AudioTrack.getMinBufferSize(profile.sampleRateHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        check(minimum > 0) { "CELLULAR_AUDIO_PLAYBACK_UNAVAILABLE" }
        return startVoicePlaybackTrack(profile.sampleRateHz, minimum)
    }

    private fun releaseTrackLocked() {
        // A failing stop() is ignored so that release() still runs.
        track?.let { runCatching { it.stop() }; it.release() }
        track = null
        playingCallId = null
    }
}

private fun cellularAudioCode(failure: Throwable): String {
    // Keeps the message only if it is 3 to 96 uppercase letters, digits or underscores, such as
    // CELLULAR_AUDIO_CAPTURE_READ_FAILED; any other platform text becomes the generic code.
    return failure.message?.takeIf { it.matches(Regex("[A-Z0-9_]{3,96}")) }
        ?: "CELLULAR_AUDIO_IO_FAILED"
}

internal fun isExpectedCellularAudioReadShutdown(
    captureActive: Boolean,
    endpointClosed: Boolean,
    permitActive: Boolean,
): Boolean {
    // True if capture was stopped, the endpoint was closed or the permit was revoked; any one of
    // these is enough.
    return !captureActive || endpointClosed || !permitActive
}
