/*
 * Turns a frame's call context into one fixed byte layout. Strings and the salt carry an Int
 * length prefix, and numbers use DataOutputStream's big-endian form. Fields follow a set order, so
 * two sides produce equal bytes only when every field matches. Reordering any write or changing
 * its width changes the output.
 */
package com.selsatia.dmr.engine.cellular

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

internal object CellularVoiceFrameCanonicalCodec {
    // Builds the length-prefixed additional authenticated data that binds a frame to its call context.
    fun aad(
        protocolVersion: Int,
        keyId: String,
        callId: String,
        sourceRadioId: Int,
        address: CellularVoiceAddress,
        profile: NarrowbandOpusProfile,
        sequence: Long,
        timestampMs: Long,
        expiresAtMs: Long,
        callSalt: ByteArray
    ): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { data ->
            data.writeUtf8("LINKD-CELLULAR-LIVE-VOICE-AES-GCM-FRAME-V1")
            data.writeInt(protocolVersion)
            data.writeUtf8(keyId)
            data.writeUtf8(callId)
            data.writeInt(sourceRadioId)
            // A tag byte (1 for group, 2 for private) precedes the id, so a talkgroup and a radio
            // with the same number still give different bytes.
            when (address) {
                is CellularVoiceAddress.Group -> {
                    data.writeByte(1)
                    data.writeInt(address.talkgroupId)
                }
                is CellularVoiceAddress.Private -> {
                    data.writeByte(2)
                    data.writeInt(address.radioId)
                }
            }
            data.writeInt(profile.sampleRateHz)
            data.writeInt(profile.channelCount)
            data.writeInt(profile.frameDurationMs)
            data.writeInt(profile.targetBitrateBitsPerSecond)
            data.writeInt(profile.maximumEncodedFrameBytes)
            data.writeBoolean(profile.inBandForwardErrorCorrection)
            data.writeBoolean(profile.discontinuousTransmission)
            data.writeLong(sequence)
            data.writeLong(timestampMs)
            data.writeLong(expiresAtMs)
            // The salt is length-prefixed like the strings, so its boundary is explicit.
            data.writeInt(callSalt.size)
            data.write(callSalt)
        }
        // This is read after use has flushed and closed the DataOutputStream, so every buffered
        // write is included.
        return output.toByteArray()
    }

    /**
     * The Int length prefix keeps adjacent strings apart: "a" then "bc" encodes differently from
     * "ab" then "c".
     */
    private fun DataOutputStream.writeUtf8(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeInt(bytes.size)
        write(bytes)
    }
}
