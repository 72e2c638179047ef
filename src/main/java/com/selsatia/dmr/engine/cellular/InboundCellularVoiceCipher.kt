/*
 * Decrypts and authorizes inbound AES-GCM voice frames for one live call, returning either an
 * accepted plaintext frame or a coded rejection. Each frame passes structural, call-binding and
 * time checks first, then a replay-window preflight, then decryption, and only then a
 * replay-window commit. Key and call salt are held in nullable fields that close() zeroes and
 * clears, so any later decrypt returns CLOSED. The decrypt and close methods are synchronized, so
 * the preflight-decrypt-commit sequence runs as one step per instance.
 */
package com.selsatia.dmr.engine.cellular

import java.io.IOException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Stateful live-call receive authorizer.
 *
 * It zeroes the nonce, AAD and ciphertext copies immediately after
 * `Cipher.doFinal`. All structural and call-binding checks run before
 * decryption; AEAD authentication occurs before the sequence window is
 * mutated. Sequences older than the replay window are rejected.
 */
public class InboundCellularVoiceCipher private constructor(
    public val context: CellularVoiceCallContext,
    public val profile: NarrowbandOpusProfile,
    public val keyId: String,
    keyExpiresAtMs: Long,
    private val policy: CellularVoiceSecurityPolicy,
    private val replayWindow: CellularSequenceReplayWindow,
    private var keyBytes: ByteArray?,
    private var callSalt: ByteArray?,
) : AutoCloseable {
    private val keyExpiresAtMs: Long = keyExpiresAtMs

    @Synchronized
    @Throws(IOException::class)
    public fun decryptAndClose(
        frame: EncryptedCellularVoiceFrame,
        nowMs: Long,
    ): CellularVoiceFrameOpenResult {
        try {
            // A null key means close() already ran; the field is read into a local so the rest of
            // the call uses one reference.
            val keyCopy = keyBytes
                ?: return rejected(CellularVoiceFrameOpenCode.CLOSED)
            val activeSalt = callSalt
                ?: return rejected(CellularVoiceFrameOpenCode.CLOSED)
            // validateFrame returns null to continue, otherwise the rejection is returned as is.
            validateFrame(frame, nowMs, activeSalt)?.let { return it }

            when (replayWindow.preflight(frame.sequence)) {
                CellularReplayWindowDecision.DUPLICATE ->
                    return rejected(CellularVoiceFrameOpenCode.DUPLICATE)
                CellularReplayWindowDecision.TOO_OLD ->
                    return rejected(CellularVoiceFrameOpenCode.TOO_OLD)
                CellularReplayWindowDecision.INVALID ->
                    return rejected(CellularVoiceFrameOpenCode.STRUCTURE_INVALID)
                CellularReplayWindowDecision.FRESH -> Unit
            }

            // The frame never supplies a nonce; it is derived from the call salt and the frame's
            // sequence.
            val nonce = deriveNonce(activeSalt, frame.sequence)
            val aad = frame.canonicalAad()
            val protected = frame.copyCiphertextAndTag()
            // AEADBadTagException is caught before Throwable, so a bad tag maps to
            // AUTHENTICATION_FAILED while any other failure, including getInstance or init, maps
            // to CRYPTO_FAILURE.
            val plaintext: ByteArray = try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(keyCopy, "AES"),
                    GCMParameterSpec(128, nonce),
                )
                cipher.updateAAD(aad)
                cipher.doFinal(protected)
            } catch (e: AEADBadTagException) {
                return rejected(CellularVoiceFrameOpenCode.AUTHENTICATION_FAILED)
            } catch (e: Throwable) {
                return rejected(CellularVoiceFrameOpenCode.CRYPTO_FAILURE)
            } finally {
                // The finally block wipes the nonce, AAD and ciphertext copies on every path,
                // including the early returns from the catch blocks.
                nonce.fill(0)
                aad.fill(0)
                protected.fill(0)
            }
            // Empty plaintext is rejected too; with a maximum of 80, sizes 1 through 80 pass and
            // 81 is rejected.
            if (plaintext.size !in 1..profile.maximumEncodedFrameBytes) {
                plaintext.fill(0)
                return rejected(CellularVoiceFrameOpenCode.STRUCTURE_INVALID)
            }
            // Commit happens only after the tag verified, so unauthenticated frames never reach
            // commit; a non-FRESH answer here is reported as DUPLICATE.
            if (replayWindow.commit(frame.sequence) != CellularReplayWindowDecision.FRESH) {
                plaintext.fill(0)
                return rejected(CellularVoiceFrameOpenCode.DUPLICATE)
            }
            // The plaintext array is handed over without being zeroed; the returned frame takes
            // ownership of it.
            return CellularVoiceFrameOpenResult.Accepted(
                sequence = frame.sequence,
                timestampMs = frame.timestampMs,
                expiresAtMs = frame.expiresAtMs,
                plaintext = OwnedCellularEncodedVoiceFrame.takeOwned(profile, plaintext),
            )
        } finally {
            // The frame is closed on every path, accepted or rejected, so callers must not reuse
            // it afterwards.
            frame.close()
        }
    }

    /** Returns null when the frame may be decrypted, otherwise the rejection. */
    private fun validateFrame(
        frame: EncryptedCellularVoiceFrame,
        nowMs: Long,
        activeSalt: ByteArray,
    ): CellularVoiceFrameOpenResult? {
        // Any failure here is STRUCTURE_INVALID, and these checks run before the call-binding
        // checks below.
        if (frame.protocolVersion != policy.protocolVersion ||
            !validCellularOpaqueId(frame.keyId) ||
            !validCellularOpaqueId(frame.callId) ||
            frame.sourceRadioId !in 1 until 16776416 ||
            !frame.profile.isValid ||
            frame.sequence < 0L ||
            frame.timestampMs < 0L ||
            frame.expiresAtMs <= frame.timestampMs ||
            frame.encryptedByteCount !in 17 until 1292
        ) {
            return rejected(CellularVoiceFrameOpenCode.STRUCTURE_INVALID)
        }
        // Each field must equal this cipher's own key id, call context and profile, and the
        // embedded salt must match the active one.
        if (frame.keyId != keyId ||
            frame.callId != context.callId ||
            frame.sourceRadioId != context.sourceRadioId ||
            frame.address != context.address ||
            frame.profile != profile ||
            !frame.callSaltMatches(activeSalt)
        ) {
            return rejected(CellularVoiceFrameOpenCode.WRONG_CALL)
        }
        // Example: started 1000, now 5000, skew 300; a timestamp of 5300 passes and 5301 fails,
        // and expiresAtMs minus timestampMs must not exceed outboundFrameLifetimeMs.
        if (nowMs < context.startedAtMs ||
            nowMs >= context.expiresAtMs ||
            nowMs >= keyExpiresAtMs ||
            frame.timestampMs < context.startedAtMs ||
            frame.expiresAtMs > context.expiresAtMs ||
            frame.expiresAtMs > keyExpiresAtMs ||
            frame.timestampMs > safeAdd(nowMs, policy.maximumFutureSkewMs) ||
            nowMs >= frame.expiresAtMs ||
            frame.expiresAtMs - frame.timestampMs > policy.outboundFrameLifetimeMs
        ) {
            return rejected(CellularVoiceFrameOpenCode.NOT_CURRENT)
        }
        return null
    }

    /**
     * Calling close twice is harmless because the second call finds both fields null.
     */
    @Synchronized
    override fun close() {
        keyBytes?.fill(0)
        callSalt?.fill(0)
        keyBytes = null
        callSalt = null
    }

    public companion object {
        /**
         * Secrets are transferred before validation, so a validation failure clears the
         * transferred copy; secrets.close() runs whether the result succeeds or fails.
         */
        public fun open(
            context: CellularVoiceCallContext,
            profile: NarrowbandOpusProfile,
            secrets: OwnedCellularCallSecrets,
            policy: CellularVoiceSecurityPolicy = CellularVoiceSecurityPolicy(),
        ): Result<InboundCellularVoiceCipher> {
            var transferred: TransferredCellularCallSecrets? = null
            return runCatching {
                transferred = secrets.transfer()
                val owned = checkNotNull(transferred)
                validateCipherInputs(context, profile, secrets, policy)
                InboundCellularVoiceCipher(
                    context = context,
                    profile = profile,
                    keyId = secrets.keyId,
                    keyExpiresAtMs = secrets.expiresAtMs,
                    policy = policy,
                    replayWindow = CellularSequenceReplayWindow(policy.replayWindowSize),
                    keyBytes = owned.keyBytes,
                    callSalt = owned.callSalt,
                )
            }.also { result ->
                try {
                    if (result.isFailure) transferred?.clear()
                } finally {
                    secrets.close()
                }
            }
        }
    }
}

/**
 * Holds one acceptance value plus boolean flags, one per live-audio security property an adapter
 * reports supporting.
 */
public data class LiveAudioAdapterSupport(
    val acceptance: CellularAdapterAcceptance,
    val narrowbandOpus: Boolean,
    val endToEndEncryption: Boolean,
    val perCallEphemeralKeys: Boolean,
    val replayProtection: Boolean,
    val memoryOnlyAudio: Boolean,
    val payloadLoggingDisabled: Boolean,
    val audioPersistenceAbsent: Boolean,
    val exactTransmitContextBinding: Boolean,
    val revocableTransmitPermitEnforced: Boolean,
)
