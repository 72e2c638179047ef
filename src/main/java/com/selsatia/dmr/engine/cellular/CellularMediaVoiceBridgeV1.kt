/*
 * Converts voice frames between the encrypted frame type and the wire message. Outbound, the frame
 * must match the call context, its ciphertext is split into a payload and a trailing 16-byte tag,
 * and the source frame is closed. Inbound, the wire fields are checked against the accepted key,
 * and a new frame is built from copies before the wire message is closed.
 */
package com.selsatia.dmr.engine.cellular

object CellularMediaVoiceBridgeV1 {
    /** Consumes its input and the temporary copies derived from it on failure. */
    fun toWireAndClose(
        context: CellularMediaCallContextV1,
        encrypted: EncryptedCellularVoiceFrame,
        hopLimit: Int,
    ): Result<CellularMediaVoiceV1> {
        // These hold the copies made so far, so the failure path can wipe just those that exist.
        var ownedSalt: ByteArray? = null
        var ownedPayload: ByteArray? = null
        var ownedTag: ByteArray? = null
        return runCatching {
            require(hopLimit in 1..16) { "CELLULAR_MEDIA_VOICE_CONTEXT_MISMATCH" }
            require(
                encrypted.protocolVersion == 1 &&
                    encrypted.callId == context.callId &&
                    encrypted.sourceRadioId == context.sourceRadioId &&
                    encrypted.address == context.address.toVoiceAddress()
            ) { "CELLULAR_MEDIA_VOICE_CONTEXT_MISMATCH" }
            val salt = encrypted.copyCallSalt().also { ownedSalt = it }
            val body = encrypted.copyCiphertextAndTag()
            try {
                require(body.size > 16) { "CELLULAR_MEDIA_VOICE_CIPHERTEXT_INVALID" }
                // The last 16 bytes are the tag: a 40-byte body yields a 24-byte payload and a
                // 16-byte tag.
                val payload = body.copyOfRange(0, body.size - 16).also { ownedPayload = it }
                val tag = body.copyOfRange(body.size - 16, body.size).also { ownedTag = it }
                CellularMediaVoiceV1(
                    context,
                    encrypted.sequence,
                    encrypted.timestampMs,
                    encrypted.expiresAtMs,
                    hopLimit,
                    encrypted.keyId,
                    encrypted.profile,
                    salt,
                    payload,
                    tag,
                )
            } finally {
                // The intermediate body is wiped on both paths, since the payload and tag are
                // separate copies.
                body.fill(0)
            }
        }.also {
            encrypted.close()
            // On success the copies belong to the returned message and are left intact.
            if (it.isFailure) {
                ownedSalt?.fill(0)
                ownedPayload?.fill(0)
                ownedTag?.fill(0)
            }
        }
    }

    /** Closes the wire frame whether or not the conversion succeeds; the result holds its own copies. */
    fun fromWireAndClose(
        voice: CellularMediaVoiceV1,
        acceptedKey: CellularMediaAcceptedKeyContextV1,
    ): Result<EncryptedCellularVoiceFrame> = runCatching {
        // The frame may not outlive the accepted key, and the salt and tag must be 4 and 16 bytes
        // long.
        require(
            voice.context == acceptedKey.context &&
                voice.keyId == acceptedKey.keyId &&
                voice.expiresAtMs <= acceptedKey.keyExpiresAtMs &&
                voice.profile.isValid &&
                voice.callSalt.size == 4 &&
                voice.authenticationTag.size == 16
        ) { "CELLULAR_MEDIA_VOICE_SIGNED_CONTEXT_MISMATCH" }
        EncryptedCellularVoiceFrame.copyAndClear(
            protocolVersion = 1,
            keyId = voice.keyId,
            callId = voice.context.callId,
            sourceRadioId = voice.context.sourceRadioId,
            address = voice.context.address.toVoiceAddress(),
            profile = voice.profile,
            sequence = voice.sequence,
            timestampMs = voice.timestampMs,
            expiresAtMs = voice.expiresAtMs,
            callSalt = voice.callSalt.copyOf(),
            ciphertextAndTag = voice.encryptedPayload + voice.authenticationTag,
        ).getOrThrow()
    }.also { voice.close() }
}
