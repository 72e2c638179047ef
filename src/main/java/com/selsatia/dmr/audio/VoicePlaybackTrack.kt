package com.selsatia.dmr.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

/** A playing 16-bit mono voice-call stream at [sampleRateHz] with a [bufferBytes] buffer. */
internal fun startVoicePlaybackTrack(sampleRateHz: Int, bufferBytes: Int): AudioTrack =
    AudioTrack.Builder()
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        .setAudioFormat(
            AudioFormat.Builder()
                .setSampleRate(sampleRateHz)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build(),
        )
        .setBufferSizeInBytes(bufferBytes)
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build()
        .also { it.play() }
