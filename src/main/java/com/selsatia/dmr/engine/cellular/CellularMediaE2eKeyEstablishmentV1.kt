/*
 * Builds and opens per-recipient envelopes that carry a fresh 32-byte call key and a 4-byte suffix
 * for a cellular media call. The sender generates one P-256 ephemeral pair and runs ECDH against
 * each peer's agreement key. It derives an AES-256 wrap key with HKDF over the wrappingInfo byte
 * string, seals the 36 bytes with AES-GCM using that same string as AAD, and has the device signer
 * sign each envelope. The recipient checks addressing, lifetime, fingerprint and signature,
 * rebuilds the same string from the envelope's fields, and unwraps inside the key epoch guard's
 * open call. Both sides hand the key to OwnedCellularCallSecrets and zero their intermediate
 * buffers in finally blocks.
 */
package com.selsatia.dmr.engine.cellular

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/**
 * The only state is the shared random source; public methods return Result, and their failures are
 * exceptions whose messages are fixed codes.
 */
object CellularMediaE2eKeyEstablishmentV1 {

    /**
     * Upper bound on key lifetime in milliseconds: the sender clamps expiry to now plus this, and
     * the recipient rejects envelopes whose expiry lies further than this beyond its own clock.
     */
    private const val MAXIMUM_KEY_LIFETIME_MS = 60_000L
    /**
     * One SecureRandom feeds key ids, call keys, suffixes, wrap nonces and ephemeral key pair
     * generation.
     */
    private val random = SecureRandom()

    fun createSenderBundle(
        context: CellularMediaCallContextV1,
        voiceContext: CellularVoiceCallContext,
        peers: List<CellularMediaPeerV1>,
        deviceSigner: CellularMediaDeviceSignerV1,
        senderAuthenticationContextId: String,
        senderCertificateId: String,
        senderDeviceIdentitySpkiDer: ByteArray,
        senderDeviceIdentityFingerprintSha256: String,
        keyEpoch: Int,
        nowMs: Long,
        requestedExpiresAtMs: Long
    ): Result<CellularMediaSenderKeyBundleV1> = runCatching {
        // These checks run before any key material is generated, so a rejected request creates no
        // secrets that would need clearing.
        validateVoiceContext(context, voiceContext)
        require(keyEpoch > 0 && nowMs >= 0 && requestedExpiresAtMs > nowMs) {
            "CELLULAR_MEDIA_KEY_WINDOW_INVALID"
        }
        require(
            validCellularOpaqueId(senderAuthenticationContextId) &&
                validCellularOpaqueId(senderCertificateId)
        ) { "CELLULAR_MEDIA_SENDER_IDENTITY_INVALID" }
        // The supplied fingerprint must equal the SHA-256 of the identity SPKI as rendered by
        // hex(); the recipient repeats this exact comparison.
        require(
            MessageDigest.getInstance("SHA-256")
                .digest(senderDeviceIdentitySpkiDer)
                .hex() == senderDeviceIdentityFingerprintSha256
        ) { "CELLULAR_MEDIA_SENDER_IDENTITY_INVALID" }
        // This key checks each signature from deviceSigner below, so the signer must use the
        // private half of this identity key.
        val senderPublicKey = decodeP256PublicKey(senderDeviceIdentitySpkiDer)
        // Allows 1 to 256 recipients; an empty list and an oversized one fail with the same code.
        require(peers.isNotEmpty() && peers.size <= 256) { "CELLULAR_MEDIA_RECIPIENTS_REQUIRED" }
        // Example: nowMs 1000 and requestedExpiresAtMs 100000 give 61000, the cap; a request for
        // 30000 stays 30000.
        val expiresAtMs = minOf(requestedExpiresAtMs, nowMs + MAXIMUM_KEY_LIFETIME_MS)
        val keyId = "key_" + base64Url(randomBytes(24))
        // These 36 bytes are the payload each recipient unwraps; the same values go into every
        // envelope of this bundle.
        val callKey = randomBytes(32)
        val callSuffix = randomBytes(4)
        // One ephemeral P-256 pair serves all recipients; each ECDH result still differs because
        // each peer's public key differs.
        val senderAgreementGenerator = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"), random)
        }
        val senderAgreementPair = senderAgreementGenerator.generateKeyPair()
        validateP256PublicKey(senderAgreementPair.public)
        val senderAgreementSpkiDer = senderAgreementPair.public.encoded.copyOf()
        val envelopes = ArrayList<CellularMediaKeyEnvelopeV1>()
        // Stays null until copyAndClear succeeds, so the catch block closes secrets only if they
        // were actually created.
        var secrets: OwnedCellularCallSecrets? = null
        val bundle = try {
            // Recipients are keyed by session, radio and route epoch; two peers sharing all three
            // shrink the distinct list and fail the size check.
            val seenSinks = peers.distinctBy { Triple(it.sessionId, it.radioId, it.routeEpoch) }
            require(seenSinks.size == peers.size) { "CELLULAR_MEDIA_RECIPIENT_DUPLICATE" }
            for (peer in peers) {
                // The first peer whose connection has expired aborts the whole bundle, and the
                // catch block closes the envelopes already built.
                require(peer.connectionExpiresAtMs > nowMs) { "CELLULAR_MEDIA_RECIPIENT_EXPIRED" }
                val recipientPublicKey = decodeP256PublicKey(peer.e2eAgreementSpkiDer)
                val sharedSecret = deriveEphemeralSecret(
                    privateKey = senderAgreementPair.private,
                    peer = recipientPublicKey
                )
                // The same bytes serve as HKDF info and GCM AAD, binding both the wrap key and the
                // ciphertext to every listed field; the recipient must rebuild them identically
                // from the envelope.
                val info = wrappingInfo(
                    context = context,
                    senderAuthenticationContextId = senderAuthenticationContextId,
                    senderCertificateId = senderCertificateId,
                    senderDeviceIdentitySpkiDer = senderDeviceIdentitySpkiDer,
                    senderDeviceIdentityFingerprintSha256 =
                        senderDeviceIdentityFingerprintSha256,
                    recipientSessionId = peer.sessionId,
                    recipientRadioId = peer.radioId,
                    recipientRouteEpoch = peer.routeEpoch,
                    keyId = keyId,
                    keyEpoch = keyEpoch,
                    expiresAtMs = expiresAtMs,
                    senderEphemeralSpkiDer = senderAgreementSpkiDer
                )
                // 32 output bytes give an AES-256 key.
                val wrapKey = hkdfSha256(sharedSecret, info, 32)
                // A fresh 12-byte nonce per envelope, stored in the envelope so the recipient can
                // decrypt.
                val wrapNonce = randomBytes(12)
                val keyPlaintext = callKey + callSuffix
                var encryptedMaterial: ByteArray? = null
                try {
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(
                        Cipher.ENCRYPT_MODE,
                        SecretKeySpec(wrapKey, "AES"),
                        GCMParameterSpec(128, wrapNonce)
                    )
                    cipher.updateAAD(info)
                    encryptedMaterial = cipher.doFinal(keyPlaintext)
                    // GCM output is ciphertext followed by the 16-byte tag: 36 plaintext bytes
                    // give 52, split below into bytes 0..36 and 36..52.
                    require(encryptedMaterial.size == keyPlaintext.size + 16) {
                        "CELLULAR_MEDIA_KEY_WRAP_INVALID"
                    }
                    // Unsigned envelope; the real signature is filled in once the signing bytes are signed.
                    val unsigned = CellularMediaKeyEnvelopeV1(
                        context = context,
                        senderAuthenticationContextId = senderAuthenticationContextId,
                        senderCertificateId = senderCertificateId,
                        senderDeviceIdentitySpkiDer = senderDeviceIdentitySpkiDer.copyOf(),
                        senderDeviceIdentityFingerprintSha256 =
                            senderDeviceIdentityFingerprintSha256,
                        recipientSessionId = peer.sessionId,
                        recipientRadioId = peer.radioId,
                        recipientRouteEpoch = peer.routeEpoch,
                        keyId = keyId,
                        keyEpoch = keyEpoch,
                        expiresAtMs = expiresAtMs,
                        senderEphemeralSpkiDer = senderAgreementSpkiDer.copyOf(),
                        wrapNonce = wrapNonce.copyOf(),
                        wrappedCallKey = encryptedMaterial.copyOfRange(
                            0,
                            keyPlaintext.size
                        ),
                        authenticationTag = encryptedMaterial.copyOfRange(
                            keyPlaintext.size,
                            encryptedMaterial.size
                        ),
                        contextSignatureDer = ByteArray(8)
                    )
                    // Signing bytes are derived from the unsigned envelope and cleared in the
                    // finally block whether signing succeeds or throws.
                    val signingBytes = CellularMediaWireCodecV1
                        .keyEnvelopeSigningBytes(unsigned)
                    val signature = try {
                        val value = deviceSigner.sign(signingBytes)
                        // The signature must be 8 to 72 bytes and verify as SHA256withECDSA under
                        // the sender identity key, so a signer holding a different key fails here
                        // rather than at each recipient.
                        require(
                            value.size in 8..72 &&
                                Signature.getInstance("SHA256withECDSA").run {
                                    initVerify(senderPublicKey)
                                    update(signingBytes)
                                    verify(value)
                                }
                        ) { "CELLULAR_MEDIA_KEY_SIGNATURE_INVALID" }
                        value
                    } finally {
                        signingBytes.fill(0)
                    }
                    // Every array in the kept envelope is a fresh copyOf, so closing the unsigned
                    // envelope next acts only on its own arrays.
                    envelopes.add(
                        unsigned.copy(
                            senderDeviceIdentitySpkiDer =
                                unsigned.senderDeviceIdentitySpkiDer.copyOf(),
                            senderEphemeralSpkiDer =
                                unsigned.senderEphemeralSpkiDer.copyOf(),
                            wrapNonce = unsigned.wrapNonce.copyOf(),
                            wrappedCallKey = unsigned.wrappedCallKey.copyOf(),
                            authenticationTag = unsigned.authenticationTag.copyOf(),
                            contextSignatureDer = signature.copyOf()
                        )
                    )
                    unsigned.close()
                    signature.fill(0)
                } finally {
                    // Runs for each peer whether wrapping succeeded or threw, so no shared secret,
                    // wrap key or plaintext copy outlives its iteration.
                    sharedSecret.fill(0)
                    info.fill(0)
                    wrapKey.fill(0)
                    wrapNonce.fill(0)
                    keyPlaintext.fill(0)
                    encryptedMaterial?.fill(0)
                }
            }
            // Built only after every envelope exists; if building the bundle then fails, the catch
            // block closes these secrets.
            secrets = OwnedCellularCallSecrets.copyAndClear(
                voiceContext,
                keyId,
                expiresAtMs,
                callKey,
                callSuffix
            ).getOrThrow()
            CellularMediaSenderKeyBundleV1(
                keyId = keyId,
                keyEpoch = keyEpoch,
                expiresAtMs = expiresAtMs,
                envelopes = envelopes.toList(),
                secrets = secrets
            )
        } catch (error: Throwable) {
            // Release whatever was already handed out before failing.
            secrets?.close()
            // Closing each envelope covers failures after some recipients were processed; the
            // error is rethrown so runCatching returns it as a failure.
            envelopes.forEach { it.close() }
            throw error
        } finally {
            // Runs on success and failure alike, wiping the local call key, suffix, ephemeral SPKI
            // and private key; only what was copied into envelopes and secrets remains.
            callKey.fill(0)
            callSuffix.fill(0)
            senderAgreementSpkiDer.fill(0)
            destroyPrivate(senderAgreementPair)
        }
        bundle
    }

    fun openRecipientSecrets(
        envelope: CellularMediaKeyEnvelopeV1,
        voiceContext: CellularVoiceCallContext,
        localSessionId: String,
        localRadioId: Int,
        localRouteEpoch: Long,
        agreementIdentity: CellularMediaAgreementIdentityV1,
        recipientKeyGuard: CellularMediaRecipientKeyEpochGuardV1,
        nowMs: Long
    ): Result<CellularMediaOpenedRecipientKeyV1> = runCatching {
        // All checks, signature verification and unwrapping run inside the block given to the
        // guard's open call, and the block ends with the owned secrets it built.
        val secrets = recipientKeyGuard.open(envelope, nowMs) {
            validateVoiceContext(envelope.context, voiceContext)
            // Rejects envelopes for another session, radio or route epoch, already expired,
            // expiring more than 60000 ms after nowMs, or whose fingerprint does not match the
            // identity SPKI; with nowMs 1000, expiry 61000 passes but 61001 fails.
            require(
                envelope.recipientSessionId == localSessionId &&
                    envelope.recipientRadioId == localRadioId &&
                    envelope.recipientRouteEpoch == localRouteEpoch &&
                    envelope.expiresAtMs > nowMs &&
                    envelope.expiresAtMs - nowMs <= MAXIMUM_KEY_LIFETIME_MS &&
                    validCellularOpaqueId(envelope.senderAuthenticationContextId) &&
                    validCellularOpaqueId(envelope.senderCertificateId) &&
                    MessageDigest.getInstance("SHA-256")
                        .digest(envelope.senderDeviceIdentitySpkiDer)
                        .hex() == envelope.senderDeviceIdentityFingerprintSha256
            ) { "CELLULAR_MEDIA_KEY_RECIPIENT_MISMATCH" }
            // The signature is verified before any ECDH or decryption, so an envelope not signed
            // by its stated identity key never reaches the agreement identity.
            val senderKey = decodeP256PublicKey(envelope.senderDeviceIdentitySpkiDer)
            val signingBytes = CellularMediaWireCodecV1
                .keyEnvelopeSigningBytes(envelope)
            try {
                require(
                    Signature.getInstance("SHA256withECDSA").run {
                        initVerify(senderKey)
                        update(signingBytes)
                        verify(envelope.contextSignatureDer)
                    }
                ) { "CELLULAR_MEDIA_KEY_SIGNATURE_INVALID" }
            } finally {
                signingBytes.fill(0)
            }
            // The local agreement identity does ECDH with the sender's ephemeral public key, the
            // counterpart of deriveEphemeralSecret on the sender side.
            val sharedSecret = agreementIdentity.deriveSharedSecret(envelope.senderEphemeralSpkiDer)
            val info = wrappingInfo(
                context = envelope.context,
                senderAuthenticationContextId = envelope.senderAuthenticationContextId,
                senderCertificateId = envelope.senderCertificateId,
                senderDeviceIdentitySpkiDer = envelope.senderDeviceIdentitySpkiDer,
                senderDeviceIdentityFingerprintSha256 =
                    envelope.senderDeviceIdentityFingerprintSha256,
                recipientSessionId = envelope.recipientSessionId,
                recipientRadioId = envelope.recipientRadioId,
                recipientRouteEpoch = envelope.recipientRouteEpoch,
                keyId = envelope.keyId,
                keyEpoch = envelope.keyEpoch,
                expiresAtMs = envelope.expiresAtMs,
                senderEphemeralSpkiDer = envelope.senderEphemeralSpkiDer
            )
            val wrapKey = hkdfSha256(sharedSecret, info, 32)
            // Reassembles the ciphertext-then-tag layout that the sender split apart.
            val encryptedMaterial = envelope.wrappedCallKey +
                envelope.authenticationTag
            var keyMaterial: ByteArray? = null
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(wrapKey, "AES"),
                    GCMParameterSpec(128, envelope.wrapNonce)
                )
                cipher.updateAAD(info)
                // doFinal throws if the tag does not verify, which happens when info, the nonce or
                // the ciphertext differs from what the sender sealed.
                keyMaterial = cipher.doFinal(encryptedMaterial)
                // Anything other than 36 bytes is rejected before slicing.
                require(keyMaterial.size == 36) {
                    "CELLULAR_MEDIA_CALL_KEY_INVALID"
                }
                // 32-byte call key followed by a 4-byte nonce suffix.
                val callKey = keyMaterial.copyOfRange(0, 32)
                val callSuffix = keyMaterial.copyOfRange(32, 36)
                // This value ends the guarded block and becomes secrets above.
                OwnedCellularCallSecrets.copyAndClear(
                    voiceContext,
                    envelope.keyId,
                    envelope.expiresAtMs,
                    callKey,
                    callSuffix
                ).getOrThrow()
            } finally {
                // This cleanup also runs when tag verification throws.
                sharedSecret.fill(0)
                info.fill(0)
                wrapKey.fill(0)
                encryptedMaterial.fill(0)
                keyMaterial?.fill(0)
            }
        }
        // The accepted context repeats the envelope's call context, key id, epoch and expiry
        // alongside the owned secrets.
        CellularMediaOpenedRecipientKeyV1(
            acceptedContext = CellularMediaAcceptedKeyContextV1(
                context = envelope.context,
                keyId = envelope.keyId,
                keyEpoch = envelope.keyEpoch,
                keyExpiresAtMs = envelope.expiresAtMs
            ),
            ownedSecrets = secrets
        )
    }

    /**
     * Serializes context, sender identity, recipient, key id, epoch, expiry and ephemeral key into
     * one deterministic byte string; both sides call it, so any change to field order or encoding
     * must hold for sender and recipient alike.
     */
    private fun wrappingInfo(
        context: CellularMediaCallContextV1,
        senderAuthenticationContextId: String,
        senderCertificateId: String,
        senderDeviceIdentitySpkiDer: ByteArray,
        senderDeviceIdentityFingerprintSha256: String,
        recipientSessionId: String,
        recipientRadioId: Int,
        recipientRouteEpoch: Long,
        keyId: String,
        keyEpoch: Int,
        expiresAtMs: Long,
        senderEphemeralSpkiDer: ByteArray
    ): ByteArray = ByteArrayOutputStream().apply {
        // A fixed ASCII label ending in a zero byte starts the string.
        write("Linkd-DMR-media-key-wrap-v1\u0000".toByteArray(Charsets.US_ASCII))
        writeText(context.networkId)
        writeText(context.sourceSessionId)
        writeText(context.callId)
        writeText(context.floorLeaseId)
        // Integer fields are widened to Long so each occupies exactly 8 bytes.
        writeLong(context.floorTerm.toLong())
        writeLong(context.sourceRadioId.toLong())
        writeLong(context.routeEpoch.toLong())
        // A one-byte tag, 1 for group and 2 for private, precedes the 8-byte id so the two address
        // kinds cannot produce the same bytes.
        when (val address = context.address) {
            is CellularMediaAddressV1.Group -> {
                write(1)
                writeLong(address.talkgroupId.toLong())
            }
            is CellularMediaAddressV1.Private -> {
                write(2)
                writeLong(address.radioId.toLong())
            }
        }
        writeText(senderAuthenticationContextId)
        writeText(senderCertificateId)
        writeLengthPrefixed(senderDeviceIdentitySpkiDer)
        writeText(senderDeviceIdentityFingerprintSha256)
        writeText(recipientSessionId)
        writeLong(recipientRadioId.toLong())
        writeLong(recipientRouteEpoch)
        writeText(keyId)
        writeLong(keyEpoch.toLong())
        writeLong(expiresAtMs)
        writeLengthPrefixed(senderEphemeralSpkiDer)
    }.toByteArray()

    // Length-prefixed (unsigned 16-bit, big-endian) field.
    private fun ByteArrayOutputStream.writeLengthPrefixed(value: ByteArray) {
        // Longer values would not fit the two-byte prefix.
        require(value.size <= 0xffff)
        // Example: a 300-byte value is prefixed with 0x01 0x2C.
        write(ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(value.size.toShort()).array())
        write(value)
    }

    /**
     * Example: "abc" encodes as 00 03 61 62 63.
     */
    private fun ByteArrayOutputStream.writeText(value: String) =
        writeLengthPrefixed(value.toByteArray(Charsets.UTF_8))

    private fun ByteArrayOutputStream.writeLong(value: Long) {
        // Example: 5 becomes seven zero bytes followed by 0x05.
        write(ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(value).array())
    }

    // HKDF-SHA256 with an all-zero salt and a single expand block.
    private fun hkdfSha256(
        secret: ByteArray,
        info: ByteArray,
        outputBytes: Int
    ): ByteArray {
        // One HMAC-SHA256 block yields 32 bytes, which caps the output length.
        require(outputBytes in 1..32)
        val zeroSalt = ByteArray(32)
        // Extract step: HMAC keyed with the salt over the input secret gives the pseudorandom key.
        val pseudoRandomKey = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(zeroSalt, "HmacSHA256"))
            doFinal(secret)
        }
        return try {
            // Expand step computes HMAC(prk, info followed by byte 0x01) and truncates it to
            // outputBytes.
            Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(pseudoRandomKey, "HmacSHA256"))
                update(info)
                update(1)
                doFinal().copyOf(outputBytes)
            }
        } finally {
            zeroSalt.fill(0)
            pseudoRandomKey.fill(0)
        }
    }

    /**
     * Runs one ECDH phase between the given private and public key and returns the raw shared
     * secret, which callers zero after use.
     */
    private fun deriveEphemeralSecret(
        privateKey: PrivateKey,
        peer: PublicKey
    ): ByteArray = KeyAgreement.getInstance("ECDH").run {
        init(privateKey)
        doPhase(peer, true)
        generateSecret()
    }

    /**
     * Returns a new array on each call, so callers can zero it without affecting other values.
     */
    private fun randomBytes(size: Int): ByteArray = ByteArray(size).also { random.nextBytes(it) }
}
