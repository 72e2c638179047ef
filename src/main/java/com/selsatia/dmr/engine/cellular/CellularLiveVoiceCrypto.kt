/*
 * Helpers for AES-GCM voice frame protection. They validate call inputs, build associated data
 * from a voice frame, derive per-frame nonces and move owned call secrets into a transferred form.
 * A nonce joins the 4-byte call salt with the 8-byte frame sequence, so under one key and salt
 * each sequence must be used once to keep nonces distinct.
 */
package com.selsatia.dmr.engine.cellular

private const val MAX_ENCRYPTED_FRAME_BYTES = 1291

private const val MAX_CELLULAR_RADIO_ADDRESS = 16776415
private const val AES_ALGORITHM = "AES"
private const val AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding"
private const val GCM_CALL_SALT_BYTES = 4
private const val GCM_NONCE_BYTES = 12
private const val GCM_TAG_BITS = 128
/**
 * 128 tag bits give 16 tag bytes.
 */
private const val GCM_TAG_BYTES = GCM_TAG_BITS / 8

/**
 * Transfers the secrets, runs the block on them and wraps the outcome in a Result. Any Throwable,
 * including a null transfer, clears the transferred copy, and the owned secrets are closed in
 * every case.
 */
private inline fun <T> consumeSecrets(
    secrets: OwnedCellularCallSecrets,
    block: (TransferredCellularCallSecrets) -> T
): Result<T> {
    var secure: TransferredCellularCallSecrets? = null
    return try {
        secure = secrets.transfer()
        checkNotNull(secure)
        Result.success(block(secure))
    } catch (failure: Throwable) {
        secure?.clear()
        Result.failure(failure)
    } finally {
        secrets.close()
    }
}

internal fun validateCipherInputs(
    context: CellularVoiceCallContext,
    profile: NarrowbandOpusProfile,
    secrets: OwnedCellularCallSecrets,
    policy: CellularVoiceSecurityPolicy
) {
    require(profile.isValid) { "CELLULAR_OPUS_PROFILE_INVALID" }
    require(secrets.context == context) { "CELLULAR_CALL_KEY_CONTEXT_MISMATCH" }
    // The lifetime must be positive and within policy: start 1000 and expiry 61000 give 60000 ms,
    // allowed only if the policy maximum is at least 60000.
    require(context.expiresAtMs > context.startedAtMs && context.expiresAtMs - context.startedAtMs <= policy.maximumCallLifetimeMs) {
        "CELLULAR_CALL_LIFETIME_INVALID"
    }
    require(secrets.expiresAtMs > context.startedAtMs) {
        "CELLULAR_CALL_KEY_EXPIRY_INVALID"
    }
}

/**
 * Maps the media address onto the codec's voice address type and fixes protocol version 1 for the
 * associated data.
 */
internal fun CellularMediaVoiceV1.canonicalVoiceAadV1(): ByteArray =
    CellularVoiceFrameCanonicalCodec.aad(
        protocolVersion = 1,
        keyId = keyId,
        callId = context.callId,
        sourceRadioId = context.sourceRadioId,
        address = when (val address = context.address) {
            is CellularMediaAddressV1.Group -> CellularVoiceAddress.Group(address.talkgroupId)
            is CellularMediaAddressV1.Private -> CellularVoiceAddress.Private(address.radioId)
        },
        profile = profile,
        sequence = sequence,
        timestampMs = timestampMs,
        expiresAtMs = expiresAtMs,
        callSalt = callSalt
    )

/**
 * The salt fills bytes 0 to 3 and the sequence fills bytes 4 to 11 big-endian; for example,
 * sequence 258 puts 0x01 at byte 10, 0x02 at byte 11 and zeros in the other sequence bytes.
 */
internal fun deriveNonce(callSalt: ByteArray, sequence: Long): ByteArray {
    require(callSalt.size == GCM_CALL_SALT_BYTES) { "CELLULAR_CALL_SALT_SIZE_INVALID" }
    require(sequence >= 0) { "CELLULAR_SEQUENCE_INVALID" }
    return ByteArray(GCM_NONCE_BYTES).also { nonce ->
        callSalt.copyInto(nonce, destinationOffset = 0, endIndex = GCM_CALL_SALT_BYTES)
        for (index in 0 until Long.SIZE_BYTES) {
            nonce[GCM_CALL_SALT_BYTES + index] =
                (sequence ushr ((Long.SIZE_BYTES - 1 - index) * Byte.SIZE_BITS)).toByte()
        }
    }
}

internal fun rejected(code: CellularVoiceFrameOpenCode) =
    CellularVoiceFrameOpenResult.Rejected(code)

/**
 * Saturates instead of wrapping: with increment 10, any value above Long.MAX_VALUE - 10 returns
 * Long.MAX_VALUE.
 */
internal fun safeAdd(value: Long, increment: Long): Long =
    if (value > Long.MAX_VALUE - increment) Long.MAX_VALUE else value + increment
