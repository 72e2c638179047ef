/*
 * Encrypts outbound encoded voice frames for one call with AES-GCM, returning frames that carry
 * call metadata, sequence, timestamps, call salt and ciphertext with tag. open takes over the call
 * secrets, validates inputs, and closes the supplied secrets whether or not it succeeds. Each
 * encryptAndClose call uses the next sequence number, derives the nonce from the call salt and
 * that number, binds the frame metadata as additional authenticated data, and closes the plaintext
 * frame. close wipes and drops the key and salt, so any later encryption fails; both methods are
 * synchronized, so sequence allocation and closing never interleave.
 */
package com.selsatia.dmr.engine.cellular

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

class OutboundCellularVoiceCipher private constructor(
    val context: CellularVoiceCallContext,
    val profile: NarrowbandOpusProfile,
    val keyId: String,
    private val keyExpiresAtMs: Long,
    private val policy: CellularVoiceSecurityPolicy,
    private var keyBytes: ByteArray?,
    private var callSalt: ByteArray?
) : AutoCloseable {
    /**
     * Next sequence number to hand out; sequenceExhausted is set once Long.MAX_VALUE has been used
     * or the cipher is closed.
     */
    private var nextSequence: Long = 0L
    private var sequenceExhausted = false

    /**
     * A frame is accepted only when nowMs lies from the call start up to, but not including, the
     * earlier of the call and key expiry times.
     */
    @Synchronized
    fun encryptAndClose(
        plaintext: OwnedCellularEncodedVoiceFrame,
        nowMs: Long
    ): Result<EncryptedCellularVoiceFrame> {
        val result = runCatching {
            val activeKey = keyBytes ?: error("CELLULAR_VOICE_CIPHER_CLOSED")
            val salt = callSalt ?: error("CELLULAR_VOICE_CIPHER_CLOSED")
            require(plaintext.profile == profile) { "CELLULAR_VOICE_PROFILE_MISMATCH" }
            require(nowMs >= context.startedAtMs) { "CELLULAR_FRAME_TIME_INVALID" }
            require(nowMs < context.expiresAtMs && nowMs < keyExpiresAtMs) { "CELLULAR_CALL_EXPIRED" }
            require(!sequenceExhausted) { "CELLULAR_SEQUENCE_EXHAUSTED" }

            // The number is reserved before encryption, so a later failure still consumes it and
            // no sequence, and thus no nonce input, is handed out twice.
            val sequence = nextSequence
            // The frame at Long.MAX_VALUE is still encrypted; only frames after it are refused.
            if (sequence == Long.MAX_VALUE) {
                sequenceExhausted = true
            } else {
                nextSequence = sequence + 1L
            }

            // Expiry is the earliest of now plus the policy frame lifetime, call expiry and key
            // expiry; for example, now 1000, lifetime 500 and call expiry 1200 give 1200.
            val plausibleExpiry = safeAdd(nowMs, policy.outboundFrameLifetimeMs)
            val expiry = min(plausibleExpiry, min(context.expiresAtMs, keyExpiresAtMs))
            require(expiry > nowMs) { "CELLULAR_FRAME_EXPIRY_INVALID" }
            val nonce = deriveNonce(salt, sequence)
            // Because the AAD covers the fields stored in the returned frame, changing any of them
            // makes GCM tag verification fail.
            val aad = CellularVoiceFrameCanonicalCodec.aad(
                protocolVersion = policy.protocolVersion,
                keyId = keyId,
                callId = context.callId,
                sourceRadioId = context.sourceRadioId,
                address = context.address,
                profile = profile,
                sequence = sequence,
                timestampMs = nowMs,
                expiresAtMs = expiry,
                callSalt = salt
            )
            var ciphertext: ByteArray? = null
            try {
                // With a 128-bit tag, doFinal returns the ciphertext with the tag appended.
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.ENCRYPT_MODE,
                    SecretKeySpec(activeKey, "AES"),
                    GCMParameterSpec(128, nonce)
                )
                cipher.updateAAD(aad)
                ciphertext = cipher.doFinal(plaintext.borrowedBytes())
                EncryptedCellularVoiceFrame(
                    protocolVersion = policy.protocolVersion,
                    keyId = keyId,
                    callId = context.callId,
                    sourceRadioId = context.sourceRadioId,
                    address = context.address,
                    profile = profile,
                    sequence = sequence,
                    timestampMs = nowMs,
                    expiresAtMs = expiry,
                    callSalt = salt,
                    ciphertextAndTag = ciphertext
                )
            } finally {
                // The working buffers are wiped whether or not encryption succeeded.
                nonce.fill(0)
                aad.fill(0)
                ciphertext?.fill(0)
            }
        }
        // The plaintext is closed on success and on failure, so the caller must not use it
        // afterwards.
        plaintext.close()
        return result
    }

    @Synchronized
    override fun close() {
        // Calling close again finds both fields null and changes nothing.
        keyBytes?.fill(0)
        callSalt?.fill(0)
        keyBytes = null
        callSalt = null
        sequenceExhausted = true
    }

    companion object {
        fun open(
            context: CellularVoiceCallContext,
            profile: NarrowbandOpusProfile,
            secrets: OwnedCellularCallSecrets,
            policy: CellularVoiceSecurityPolicy = CellularVoiceSecurityPolicy()
        ): Result<OutboundCellularVoiceCipher> {
            // Kept outside runCatching so onFailure can still clear the moved key material if
            // validation or construction fails.
            var transferred: TransferredCellularCallSecrets? = null
            return runCatching {
                transferred = secrets.transfer()
                val keys = checkNotNull(transferred)
                validateCipherInputs(context, profile, secrets, policy)
                OutboundCellularVoiceCipher(
                    context = context,
                    profile = profile,
                    keyId = secrets.keyId,
                    keyExpiresAtMs = secrets.expiresAtMs,
                    policy = policy,
                    keyBytes = keys.keyBytes,
                    callSalt = keys.callSalt
                )
            }.onFailure { transferred?.clear() }.also { secrets.close() }
        }
    }
}
