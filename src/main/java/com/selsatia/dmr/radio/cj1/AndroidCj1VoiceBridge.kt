/*
 * Connects Android audio to a CJ-1 voice UART. open() connects the UART, creates a playback track
 * and starts a receive thread. That thread parses UART bytes into PCM, routes each frame to the
 * archive sink and the speaker, and tracks bursts by idle time. startTransmit() asserts the PTT
 * gate and starts a microphone session: a capture thread fills a bounded PCM queue, and a pump
 * thread sends it over the same connection. The lifecycle mutex orders open, start, stop and
 * close, while the worker threads share the connection field, the transmitting flag and the state
 * flows.
 */
package com.selsatia.dmr.radio.cj1

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Process
import android.os.SystemClock
import com.selsatia.dmr.audio.startVoicePlaybackTrack
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * CJ-1 voice over its voice UART: received PCM goes to the speaker and the archive sink,
 * microphone PCM is pumped to the UART in 160-byte frames while transmitting.
 */
class AndroidCj1VoiceBridge(
    private val context: Context,
    private val framingMode: Cj1ReceiveFramingMode = Cj1ReceiveFramingMode.STOCK_CONTINUOUS,
    private val vendorRuntimeAuthorized: Boolean = false,
    private val incomingRfArchiveSink: Cj1IncomingRfArchiveSink = DisabledCj1IncomingRfArchiveSink,
    private val connectionFactory: Cj1UartConnectionFactory = Cj1UartConnectionFactory {
        /**
         * The default factory opens VOICE_DEVICE_PATH at VOICE_BAUD_RATE each time open() needs a
         * connection.
         */
        openAndroidCj1UartConnection(VOICE_DEVICE_PATH, VOICE_BAUD_RATE)
    },
    private val pttGate: Cj1PttGate = AndroidCj1PttGate,
) : Cj1VoiceBridge {
    // Becomes true only at the end of a successful open(). It becomes false on close() or when
    // either worker thread fails the voice path.
    private val mutableIsOpen = MutableStateFlow(false)
    override val isOpen: StateFlow<Boolean> = mutableIsOpen.asStateFlow()
    // Keeps the first failure summary since the last open(), which resets it. Later failures do
    // not overwrite it.
    private val mutableLastFailureSummary = MutableStateFlow<String?>(null)
    override val lastFailureSummary: StateFlow<String?> = mutableLastFailureSummary.asStateFlow()
    // Every failure is also emitted here. Summaries emitted while no one collects are lost. Once 8
    // summaries are buffered for a slow collector, tryEmit returns false instead of waiting.
    private val mutableVoicePathFailures = MutableSharedFlow<String>(extraBufferCapacity = 8)
    override val voicePathFailures: Flow<String> = mutableVoicePathFailures.asSharedFlow()

    /** The transmit pump runs while this is set. */
    internal val transmitting = AtomicBoolean(false)

    // Serializes open, startTransmit, stopTransmit and close. confirmTransmit, releaseTransmitGate
    // and the worker threads do not take it.
    private val lifecycle = Mutex()
    // Volatile because the receive thread polls it to decide whether to keep running, and
    // failVoicePath clears it from a worker thread.
    @Volatile private var connection: Cj1UartConnection? = null
    // The fields below are written only while lifecycle is held.
    private var receiveThread: Thread? = null
    private var speaker: AudioTrack? = null
    private var recorder: AudioRecord? = null
    private var captureThread: Thread? = null
    private var pumpThread: Thread? = null
    // The current transmit session's queue and diagnostics. stopSessionLocked logs a final
    // snapshot and clears both.
    private var txFrames: Cj1GatewayPcmQueue? = null
    private var txDiagnostics: Cj1VoiceTxSessionDiagnostics? = null

    // Returns at once if already open. Before opening, it waits up to JOIN_TIMEOUT_MS for any
    // receive thread left behind and releases its speaker, because failVoicePath closes the
    // connection but leaves those two in place.
    override suspend fun open(): Result<Unit> = runCatching {
        lifecycle.withLock {
            if (mutableIsOpen.value) return@withLock
            // check throws IllegalStateException, which runCatching turns into a failed Result.
            check(vendorRuntimeAuthorized) { "The CJ-1 voice path is not authorized on this device." }
            mutableLastFailureSummary.value = null
            // Joining blocks the thread, so it runs on the IO dispatcher rather than the caller's
            // thread.
            withContext(Dispatchers.IO) { receiveThread?.join(JOIN_TIMEOUT_MS) }
            receiveThread = null
            speaker?.release()
            speaker = null
            // The UART opens on the IO dispatcher. If opening fails, there is no speaker or thread
            // yet to clean up.
            val opened = withContext(Dispatchers.IO) { connectionFactory.open() }
            // If the track cannot be created, the newly opened connection is closed before
            // rethrowing, so a failed open holds no UART.
            val player = try {
                createSpeaker()
            } catch (error: Throwable) {
                runCatching { opened.close() }
                throw error
            }
            // The connection is published before the receive thread starts, because the loop runs
            // only while connection === opened.
            connection = opened
            speaker = player
            receiveThread = thread(name = "LinkdCj1VoiceRx") { receiveLoop(opened, player) }
            mutableIsOpen.value = true
        }
    }

    // Requires an open connection, no running session and the RECORD_AUDIO permission. Each failed
    // check becomes a failed Result.
    override suspend fun startTransmit(): Result<Unit> = runCatching {
        lifecycle.withLock {
            val opened = checkNotNull(connection) { "The CJ-1 voice path is closed." }
            check(!transmitting.get()) { "CJ-1 voice transmit is already running." }
            check(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                "Microphone permission is required to transmit."
            }
            // Clears any session state left over after a failure cleared transmitting and the
            // worker threads ended on their own.
            stopSessionLocked()
            // The gate is asserted before the microphone starts. If the session then fails to
            // start, it is torn down here, but the gate is released only by the separate
            // releaseTransmitGate call.
            withContext(Dispatchers.IO) { pttGate.assertTransmit() }
            try {
                startMicrophoneSession(opened)
            } catch (error: Throwable) {
                stopSessionLocked()
                throw error
            }
        }
    }

    // Does not take the lock. It fails once the pump thread has ended or a failure has cleared
    // transmitting.
    override suspend fun confirmTransmit(): Result<Unit> = runCatching {
        check(transmitting.get() && pumpThread?.isAlive == true) { "CJ-1 voice transmit did not start." }
    }

    override suspend fun stopTransmit(): Result<Unit> = runCatching {
        lifecycle.withLock { stopSessionLocked() }
    }

    // Independent of the lock, the session and the connection.
    override suspend fun releaseTransmitGate(): Result<Unit> = runCatching {
        withContext(Dispatchers.IO) { pttGate.release() }
    }

    // Stops any session, then clears connection so the receive loop exits. It waits up to
    // JOIN_TIMEOUT_MS for that thread, and only then releases the speaker and closes the UART.
    // Because connection is cleared before the join, the loop's catch block does not report this
    // close as a failure.
    override suspend fun close(): Result<Unit> = runCatching {
        lifecycle.withLock {
            stopSessionLocked()
            val opened = connection
            connection = null
            withContext(Dispatchers.IO) { receiveThread?.join(JOIN_TIMEOUT_MS) }
            receiveThread = null
            speaker?.release()
            speaker = null
            mutableIsOpen.value = false
            opened?.close()
        }
    }

    // Opens the microphone at the profile's sample rate, mono and 16-bit, with a buffer size the
    // profile derives from the platform minimum.
    private suspend fun startMicrophoneSession(opened: Cj1UartConnection) {
        val minimum = AudioRecord.getMinBufferSize(
            Cj1ComJot26516DirectMicrophoneProfile.SAMPLE_RATE_HZ,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            Cj1ComJot26516DirectMicrophoneProfile.SAMPLE_RATE_HZ,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            Cj1ComJot26516DirectMicrophoneProfile.recorderBufferBytes(minimum),
        )
        recorder = record
        // recorder is stored before this check, so a microphone that failed to open is still
        // released by stopSessionLocked in startTransmit's catch.
        check(record.state == AudioRecord.STATE_INITIALIZED) { "The microphone could not be opened." }
        // The queue holds TX_QUEUE_FRAMES frames of FRAME_BYTES each.
        val frames = Cj1GatewayPcmQueue(TX_QUEUE_FRAMES, 1, FRAME_BYTES)
        val diagnostics = Cj1VoiceTxSessionDiagnostics(Cj1VoiceTxSource.MICROPHONE)
        val started = CompletableDeferred<Unit>()
        txFrames = frames
        txDiagnostics = diagnostics
        // transmitting is set before recording and before both threads start, because each loop
        // runs only while it is true.
        transmitting.set(true)
        record.startRecording()
        captureThread = thread(name = "LinkdCj1VoiceCapture") { captureLoop(record, frames, diagnostics) }
        // The pump writes to the same UART the receive thread reads. If the pump throws, started
        // completes exceptionally so the waiting caller sees the error. The voice path is failed
        // only if transmitting is still set, so an error that follows a stop is not reported.
        pumpThread = thread(name = "LinkdCj1VoiceTx") {
            try {
                runQueuedTransmitSession(started, false, frames, this, diagnostics, opened, null)
            } catch (error: Throwable) {
                started.completeExceptionally(error)
                if (transmitting.get()) failVoicePath(opened, error)
            }
        }
        // Suspends, while still holding the lifecycle lock, until the pump signals a start or a
        // failure.
        awaitTransmitStart(started)
    }

    // Only reads that fill a whole FRAME_BYTES frame are queued. Zero and partial reads are
    // counted and the loop reads again. A negative result is an AudioRecord error code; it ends
    // capture without failing the voice path.
    private fun captureLoop(record: AudioRecord, frames: Cj1GatewayPcmQueue, diagnostics: Cj1VoiceTxSessionDiagnostics) {
        val frame = ByteArray(FRAME_BYTES)
        while (transmitting.get()) {
            val read = record.read(frame, 0, frame.size)
            when {
                read == frame.size -> {
                    diagnostics.observeAudioRecordFrame(frame)
                    frames.offer(frame)
                }
                read == 0 -> diagnostics.observeAudioRecordZeroRead()
                read < 0 -> {
                    diagnostics.observeAudioRecordNegativeRead()
                    break
                }
                else -> diagnostics.observeAudioRecordPartialRead()
            }
        }
        // The reused frame buffer is zeroed on exit so captured audio does not linger in memory.
        frame.fill(0)
    }

    // Can be called with no session, because each step skips nulls. Clearing transmitting first
    // lets both loops end at their next check. The threads are joined for up to JOIN_TIMEOUT_MS
    // each before the queue is logged and cleared.
    private fun stopSessionLocked() {
        transmitting.set(false)
        recorder?.let { record ->
            runCatching { record.stop() }
            record.release()
        }
        recorder = null
        captureThread?.join(JOIN_TIMEOUT_MS)
        pumpThread?.join(JOIN_TIMEOUT_MS)
        captureThread = null
        pumpThread = null
        txFrames?.let { frames ->
            txDiagnostics?.logFinal(frames.snapshot())
            frames.clear()
        }
        txFrames = null
        txDiagnostics = null
    }

    // Runs at urgent-audio priority. Each UART read waits up to READ_TIMEOUT_MS. An empty read
    // lets the burst tracker end the current burst after RECEIVE_IDLE_MS without bytes, and the
    // first bytes after that notify the archive sink that a new burst started.
    private fun receiveLoop(opened: Cj1UartConnection, player: AudioTrack) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        val parser = Cj1VoiceFrameParser(framingMode)
        val router = Cj1ReceivePcmRouter()
        val bursts = Cj1ReceiveBurstTracker(RECEIVE_IDLE_MS)
        val diagnostics = Cj1VoiceDiagnostics("RX")
        val buffer = ByteArray(READ_BYTES)
        try {
            // Identity check: the loop stops as soon as close() or failVoicePath clears
            // connection, or open() replaces it.
            while (connection === opened) {
                val read = opened.read(buffer, 0, buffer.size, READ_TIMEOUT_MS)
                val now = SystemClock.elapsedRealtime()
                if (read <= 0) {
                    if (bursts.onIdle(now)) endBurst(parser, diagnostics)
                    continue
                }
                if (bursts.onBytes(now)) incomingRfArchiveSink.onReceiveStarted()
                diagnostics.observeUartRead(buffer, read)
                // One read can yield zero, one or several PCM frames, depending on the framing
                // mode and how many bytes arrived.
                parser.accept(buffer, read).forEach { pcm ->
                    diagnostics.observePcm(pcm)
                    val routes = router.route(pcm)
                    // Each parsed frame is zeroed once routed, and the speaker copy is zeroed once
                    // written.
                    pcm.fill(0)
                    incomingRfArchiveSink.onReceivePcm(routes.gatewayPcm)
                    // A non-blocking write returns early when the track buffer is full, so the
                    // rest of that frame is dropped instead of stalling UART reads.
                    player.write(routes.speakerPcm, 0, routes.speakerPcm.size, AudioTrack.WRITE_NON_BLOCKING)
                    routes.speakerPcm.fill(0)
                }
            }
        } catch (error: Throwable) {
            // An error is reported only if this connection is still current, so errors caused by
            // close() or a newer open() are ignored.
            if (connection === opened) failVoicePath(opened, error)
        } finally {
            buffer.fill(0)
            // Any open burst is closed on exit, so the archive sink receives onReceiveEnded even
            // when the loop ends by error or by close.
            if (bursts.forceEnd()) endBurst(parser, diagnostics)
        }
    }

    // Flushes the parser's burst state, logs its framing counters for the configured mode and
    // tells the archive sink the burst ended.
    private fun endBurst(parser: Cj1VoiceFrameParser, diagnostics: Cj1VoiceDiagnostics) {
        parser.endBurst()
        diagnostics.logFramingCounters(framingMode, parser.drainCounters())
        incomingRfArchiveSink.onReceiveEnded()
    }

    /** Keeps the first cause, reports it, and leaves the bridge closed. */
    private fun failVoicePath(opened: Cj1UartConnection, error: Throwable) {
        // Runs on a worker thread without the lock. connection is cleared only if it still refers
        // to this connection, so an older session cannot clear a newer one. The failing connection
        // is closed in every case, and close errors are ignored.
        val summary = error.safeCj1FailureSummary()
        if (mutableLastFailureSummary.value == null) mutableLastFailureSummary.value = summary
        mutableVoicePathFailures.tryEmit(summary)
        // Clearing transmitting also ends capture and lets the pump stop.
        transmitting.set(false)
        if (connection === opened) connection = null
        runCatching { opened.close() }
        mutableIsOpen.value = false
    }

    // Playback uses the microphone profile's sample rate. The buffer is the larger of the platform
    // minimum and the whole transmit queue: with 160-byte frames that is at least 8 × 160 = 1280
    // bytes.
    private fun createSpeaker(): AudioTrack {
        val sampleRate = Cj1ComJot26516DirectMicrophoneProfile.SAMPLE_RATE_HZ
        val minimum = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        return startVoicePlaybackTrack(sampleRate, maxOf(minimum, FRAME_BYTES * TX_QUEUE_FRAMES))
    }

    private companion object {
        const val VOICE_DEVICE_PATH = "/dev/ttyS0"
        const val VOICE_BAUD_RATE = 230_400
        const val FRAME_BYTES = Cj1ComJot26516DirectMicrophoneProfile.PCM_FRAME_BYTES
        const val TX_QUEUE_FRAMES = 8
        const val READ_BYTES = 512
        /**
         * Bounds each blocking UART read, and so how quickly the receive loop notices a close.
         */
        const val READ_TIMEOUT_MS = 50
        /**
         * A gap without received bytes longer than this ends the current receive burst.
         */
        const val RECEIVE_IDLE_MS = 250L
        /**
         * The upper bound for each thread join. A thread still running after it is left to finish
         * on its own and is not interrupted.
         */
        const val JOIN_TIMEOUT_MS = 500L
    }
}
