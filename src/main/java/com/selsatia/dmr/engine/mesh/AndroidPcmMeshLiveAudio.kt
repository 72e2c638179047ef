/*
 * Captures microphone audio as fixed 16 kHz mono 16-bit PCM frames and plays incoming frames of
 * the same size through a voice-communication output stream. startTransmit builds and starts an
 * AudioRecord, then launches a coroutine on an IO scope that reads whole frames and passes a copy
 * of each to the caller's callback. It stops when the permit goes inactive, the job is cancelled,
 * or the endpoint closes. playPcmFrame creates an AudioTrack for a call id on first use and
 * replaces it when a different call id arrives, and stopReceive tears down the track for the
 * matching call. A mutex guards the recorder, job, player and call id everywhere except close,
 * which takes no lock and relies on locked sections rechecking the closed flag.
 */
package com.selsatia.dmr.engine.mesh

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AndroidPcmMeshLiveAudio(
    context: Context,
    private val playbackEnabled: Boolean,
) : MeshLiveAudioEndpoint {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed transmit job from cancelling the scope; only close cancels
     * it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    /**
     * Once set, this flag is never reset, so a closed endpoint rejects every later start or play.
     */
    private val closed = AtomicBoolean(false)

    private var recorder: AudioRecord? = null
    private var transmitJob: Job? = null
    private var player: AudioTrack? = null
    /**
     * Names the call whose frames the current player is playing; it is null whenever player is
     * null.
     */
    private var receivingCallId: String? = null

    override suspend fun startTransmit(
        permit: PttOperationPermit,
        onPcmFrame: suspend (ByteArray) -> Result<Unit>,
    ): Result<Unit> = runCatching {
        // The permit is only checked once here, but the read loop rechecks it, so revoking it
        // mid-transmission ends the job.
        require(permit.active.value) { "MESH_AUDIO_PTT_REVOKED" }
        check(!closed.get()) { "MESH_AUDIO_CLOSED" }
        check(
            appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED,
        ) { "MESH_ANDROID_MICROPHONE_PERMISSION_REQUIRED" }
        mutex.withLock {
            // Only one transmission may run at a time; the field is cleared by stopTransmit or by
            // the job's own finally block.
            check(transmitJob == null) { "MESH_AUDIO_TRANSMIT_ALREADY_ACTIVE" }
            val minimumBytes = AudioRecord.getMinBufferSize(
                SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            check(minimumBytes > 0) { "MESH_AUDIO_INPUT_UNAVAILABLE" }
            // The buffer holds at least four frames, for example 4 × 640 = 2560 bytes unless the
            // platform minimum is larger.
            val candidate = try {
                AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.MIC)
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE_HZ)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .build(),
                    )
                    .setBufferSizeInBytes(maxOf(minimumBytes, PCM_FRAME_BYTES * 4))
                    .build()
            } catch (exception: SecurityException) {
                throw IllegalStateException("MESH_ANDROID_MICROPHONE_PERMISSION_REQUIRED", exception)
            }
            // A recorder that fails to initialize or start is stopped and released before the
            // error leaves, and a SecurityException is reported as the permission error.
            try {
                check(candidate.state == AudioRecord.STATE_INITIALIZED) { "MESH_AUDIO_INPUT_UNAVAILABLE" }
                candidate.startRecording()
                check(candidate.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    "MESH_AUDIO_INPUT_START_FAILED"
                }
            } catch (throwable: Throwable) {
                runCatching { candidate.stop() }
                candidate.release()
                if (throwable is SecurityException) {
                    throw IllegalStateException("MESH_ANDROID_MICROPHONE_PERMISSION_REQUIRED", throwable)
                }
                throw throwable
            }
            recorder = candidate
            transmitJob = scope.launch {
                val frame = ByteArray(PCM_FRAME_BYTES)
                try {
                    while (isActive && permit.active.value && !closed.get()) {
                        var offset = 0
                        // Partial reads accumulate until the 640-byte frame is full, so reads of
                        // 300 and then 340 bytes yield one frame.
                        while (offset < frame.size && isActive && permit.active.value && !closed.get()) {
                            val read = candidate.read(frame, offset, frame.size - offset)
                            when {
                                read > 0 -> offset += read
                                // A non-positive read is tolerated only when
                                // isExpectedMeshAudioReadShutdown accepts the current state;
                                // otherwise the job fails and its finally block releases the
                                // recorder.
                                isExpectedMeshAudioReadShutdown(
                                    isActive,
                                    closed.get(),
                                    permit.active.value,
                                ) -> break
                                else -> throw IllegalStateException("MESH_AUDIO_INPUT_READ_FAILED")
                            }
                        }
                        // A frame left incomplete because the loop stopped early is dropped, not
                        // sent.
                        if (offset != frame.size || !permit.active.value || closed.get()) continue
                        // The callback gets its own copy, which is zeroed once it returns, so it
                        // must not keep the array; a failed result ends the loop through
                        // getOrThrow.
                        val candidateFrame = frame.copyOf()
                        try {
                            onPcmFrame(candidateFrame).getOrThrow()
                        } finally {
                            candidateFrame.fill(0)
                        }
                    }
                } finally {
                    // Runs on every exit, including cancellation and callback failure, so the
                    // recorder is always released by the job that owns it.
                    frame.fill(0)
                    runCatching { candidate.stop() }
                    candidate.release()
                    mutex.withLock {
                        // Identity checks keep this job from clearing a newer recorder or job
                        // stored by a later startTransmit.
                        if (recorder === candidate) recorder = null
                        if (transmitJob === coroutineContext[Job]) transmitJob = null
                    }
                }
            }
            // close() does not take the mutex, so a recorder stored after it ran is released here;
            // a job launched on the cancelled scope never runs its finally.
            if (closed.get()) {
                transmitJob?.cancel()
                transmitJob = null
                recorder = null
                runCatching { candidate.stop() }
                runCatching { candidate.release() }
                throw IllegalStateException("MESH_AUDIO_CLOSED")
            }
        }
    }

    override suspend fun stopTransmit(): Result<Unit> = runCatching {
        // Fields are swapped out under the lock so a new startTransmit can proceed at once;
        // cancellation is not awaited, so the old job's finally may still be running.
        val (job, active) = mutex.withLock {
            transmitJob.also { transmitJob = null } to recorder.also { recorder = null }
        }
        job?.cancel()
        active?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        Unit
    }

    override suspend fun playPcmFrame(callId: String, frame: ByteArray): Result<Unit> = runCatching {
        // Frames must be exactly PCM_FRAME_BYTES long; a wrong size or an invalid call id fails
        // with IllegalArgumentException inside the result.
        require(validOpaqueId(callId) && frame.size == PCM_FRAME_BYTES)
        check(!closed.get()) { "MESH_AUDIO_CLOSED" }
        // With playback disabled, valid frames are accepted and discarded.
        if (!playbackEnabled) return@runCatching
        val candidate = frame.copyOf()
        try {
            val activePlayer = mutex.withLock {
                // A frame for a different call replaces the player, so interleaved frames from two
                // calls would rebuild the track on every switch.
                if (receivingCallId != callId) {
                    player?.let {
                        runCatching { it.stop() }
                        it.release()
                    }
                    player = createPlayer()
                    receivingCallId = callId
                }
                // close() does not take the mutex, so a player stored after it ran is released here.
                if (closed.get()) {
                    player?.let {
                        runCatching { it.stop() }
                        runCatching { it.release() }
                    }
                    player = null
                    receivingCallId = null
                    throw IllegalStateException("MESH_AUDIO_CLOSED")
                }
                checkNotNull(player)
            }
            // The blocking write runs outside the lock, and any short write fails the call.
            withContext(Dispatchers.IO) {
                check(
                    activePlayer.write(
                        candidate,
                        0,
                        candidate.size,
                        AudioTrack.WRITE_BLOCKING,
                    ) == candidate.size,
                ) { "MESH_AUDIO_OUTPUT_WRITE_FAILED" }
            }
        } finally {
            candidate.fill(0)
        }
    }

    override suspend fun stopReceive(callId: String): Result<Unit> = runCatching {
        require(validOpaqueId(callId))
        mutex.withLock {
            // A stale or unknown call id makes this a successful no-op.
            if (receivingCallId == callId) {
                player?.let {
                    runCatching { it.stop() }
                    runCatching { it.flush() }
                    it.release()
                }
                player = null
                receivingCallId = null
            }
        }
    }

    /**
     * The buffer holds at least six frames, 3840 bytes, and play() is called before returning so
     * written frames start playing at once.
     */
    private fun createPlayer(): AudioTrack {
        val minimumBytes = AudioTrack.getMinBufferSize(
            SAMPLE_RATE_HZ,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        check(minimumBytes > 0) { "MESH_AUDIO_OUTPUT_UNAVAILABLE" }
        val output = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE_HZ)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(maxOf(minimumBytes, PCM_FRAME_BYTES * 6))
            .build()
        // An uninitialized track is released before the error so it does not leak.
        if (output.state != AudioTrack.STATE_INITIALIZED) {
            output.release()
            throw IllegalStateException("MESH_AUDIO_OUTPUT_UNAVAILABLE")
        }
        output.play()
        return output
    }

    override fun close() {
        // compareAndSet makes close idempotent; only the first caller tears things down.
        if (!closed.compareAndSet(false, true)) return
        transmitJob?.cancel()
        transmitJob = null
        recorder?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        recorder = null
        player?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        player = null
        receivingCallId = null
        // Cancelling the scope last means any job launched afterwards never runs.
        scope.cancel()
    }

    companion object {
        const val SAMPLE_RATE_HZ = 16_000
        /**
         * 16000 × 20 / 1000 gives 320 samples, which at 2 bytes each makes 640 bytes per frame.
         */
        const val FRAME_DURATION_MS = 20
        // One frame of 16-bit mono samples.
        const val PCM_FRAME_BYTES = SAMPLE_RATE_HZ * FRAME_DURATION_MS / 1_000 * Short.SIZE_BYTES
    }
}
