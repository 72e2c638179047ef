/*
 * Checks end-to-end media key setup for cellular calls. A sender builds a signed bundle that wraps
 * one call key per peer, and the recipient opens its envelope using ECDH with its agreement key.
 * All keys are fresh P-256 pairs, and the call contexts and the clock are fixed. The single peer
 * in bundle carries exactly the session, radio and route epoch that open claims locally. The
 * recipient key guard is state shared across opens: each test passes a fresh guard unless it is
 * checking replay. The tests cover agreement on the key, salt and key id, and refusal of a changed
 * recipient field, a changed key id and a repeated epoch.
 */
package com.selsatia.dmr.engine.cellular

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class CellularMediaE2eKeyEstablishmentV1Test {

    /**
     * Each call yields a new pair on the named curve secp256r1 from the platform EC provider.
     */
    private fun p256(): KeyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }
        .generateKeyPair()

    /**
     * The mask with 0xff stops negative bytes from sign-extending, so each byte gives exactly two
     * hex digits and the SHA-256 of the SPKI DER becomes a 64-character string.
     */
    private fun fingerprint(spki: ByteArray) = MessageDigest.getInstance("SHA-256").digest(spki)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private val senderIdentity = p256()
    private val recipientAgreement = p256()
    /**
     * Fixed at 1,000,000 ms, so every expiry in the test is exact arithmetic on this value.
     */
    private val now = 1_000_000L

    private val media = CellularMediaCallContextV1(
        networkId = "network-01",
        sourceSessionId = "sender-session-0001",
        callId = "call-000000000001",
        floorLeaseId = "lease-00000000001",
        floorTerm = 1,
        sourceRadioId = 1001,
        routeEpoch = 1,
        address = CellularMediaAddressV1.Group(9),
    )
    /**
     * The voice call ends at now + 60,000, which is shorter than the now + 120,000 that bundle
     * requests; the first test expects the bundle expiry to land on now + 60,000.
     */
    private val voice = CellularVoiceCallContext(
        callId = media.callId,
        sourceRadioId = 1001,
        address = CellularVoiceAddress.Group(9),
        startedAtMs = now,
        expiresAtMs = now + 60_000,
    )

    /**
     * Plays the recipient's agreement key: it publishes its SPKI and derives the raw ECDH secret
     * with whatever peer public key the envelope carries, decoded from X.509 SPKI DER.
     */
    private val agreementIdentity = object : CellularMediaAgreementIdentityV1 {
        override fun publicKeySpkiDer(): ByteArray = recipientAgreement.public.encoded

        override fun deriveSharedSecret(peerPublicKeySpkiDer: ByteArray): ByteArray =
            KeyAgreement.getInstance("ECDH").run {
                init(recipientAgreement.private)
                // Two-party ECDH has a single phase, so this is also the last phase.
                doPhase(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(peerPublicKeySpkiDer)), true)
                generateSecret()
            }
    }

    /**
     * The recipient's device identity is a throwaway key unrelated to the agreement key; only
     * e2eAgreementSpkiDer has to match agreementIdentity for the envelope to open.
     */
    private fun bundle(keyEpoch: Int = 1): CellularMediaSenderKeyBundleV1 {
        val recipientIdentity = p256().public.encoded
        return CellularMediaE2eKeyEstablishmentV1.createSenderBundle(
            context = media,
            voiceContext = voice,
            peers = listOf(
                CellularMediaPeerV1(
                    sessionId = "recipient-session-01",
                    radioId = 2002,
                    routeEpoch = 1,
                    connectionExpiresAtMs = now + 120_000,
                    deviceIdentitySpkiDer = recipientIdentity,
                    deviceIdentityFingerprintSha256 = fingerprint(recipientIdentity),
                    e2eAgreementSpkiDer = recipientAgreement.public.encoded,
                ),
            ),
            deviceSigner = object : CellularMediaDeviceSignerV1 {
                // Signs with the sender identity's private key, whose public key and fingerprint
                // are passed below as the sender identity.
                override fun sign(message: ByteArray): ByteArray = Signature.getInstance("SHA256withECDSA").run {
                    initSign(senderIdentity.private)
                    update(message)
                    sign()
                }
            },
            senderAuthenticationContextId = "sender-auth-context-01",
            senderCertificateId = "sender-certificate-01",
            senderDeviceIdentitySpkiDer = senderIdentity.public.encoded,
            senderDeviceIdentityFingerprintSha256 = fingerprint(senderIdentity.public.encoded),
            keyEpoch = keyEpoch,
            nowMs = now,
            requestedExpiresAtMs = now + 120_000,
        ).getOrThrow()
    }

    /**
     * The local session, radio 2002 and route epoch 1 match the peer in bundle, and now + 1 falls
     * within the key lifetime.
     */
    private fun open(envelope: CellularMediaKeyEnvelopeV1, guard: CellularMediaRecipientKeyEpochGuardV1) =
        CellularMediaE2eKeyEstablishmentV1.openRecipientSecrets(
            envelope = envelope,
            voiceContext = voice,
            localSessionId = "recipient-session-01",
            localRadioId = 2002,
            localRouteEpoch = 1,
            agreementIdentity = agreementIdentity,
            recipientKeyGuard = guard,
            nowMs = now + 1,
        )

    @Test
    fun recipientOpensTheSameCallKeyTheSenderHolds() {
        val sent = bundle()
        // The key lifetime is capped at 60 s.
        assertEquals(now + 60_000, sent.expiresAtMs)
        // A fresh guard holds no earlier epoch, so this open is not treated as a replay.
        val opened = open(sent.envelopes.single(), CellularMediaRecipientKeyEpochGuardV1()).getOrThrow()
        // Both sides go through transfer so that the raw key bytes and call salt can be compared
        // byte for byte.
        val senderSecrets = sent.secrets.transfer()
        val recipientSecrets = opened.takeSecrets().transfer()
        assertArrayEquals(senderSecrets.keyBytes, recipientSecrets.keyBytes)
        assertArrayEquals(senderSecrets.callSalt, recipientSecrets.callSalt)
        assertEquals(sent.keyId, opened.acceptedContext.keyId)
    }

    @Test
    fun alteredOrReplayedEnvelopesAreRefused() {
        val envelope = bundle().envelopes.single()
        // Only the route epoch changes, to 2, while the recipient still claims epoch 1; the
        // expected code is the recipient mismatch, not a signature failure.
        val tampered = envelope.copy(recipientRouteEpoch = 2)
        assertEquals(
            "CELLULAR_MEDIA_KEY_RECIPIENT_MISMATCH",
            open(tampered, CellularMediaRecipientKeyEpochGuardV1()).exceptionOrNull()?.message,
        )
        // Swaps the last character of the key id for a different one (A becomes B, anything else
        // becomes A), so the length stays the same but the signed content differs.
        val forged = envelope.copy(keyId = envelope.keyId.dropLast(1) + if (envelope.keyId.last() == 'A') "B" else "A")
        assertEquals(
            "CELLULAR_MEDIA_KEY_SIGNATURE_INVALID",
            open(forged, CellularMediaRecipientKeyEpochGuardV1()).exceptionOrNull()?.message,
        )
        // One guard is shared by two opens: the first accepts epoch 1 and records it, and the
        // second open of the same envelope is refused as a replay.
        val guard = CellularMediaRecipientKeyEpochGuardV1()
        open(envelope, guard).getOrThrow()
        assertEquals("CELLULAR_MEDIA_KEY_EPOCH_REPLAYED", open(envelope, guard).exceptionOrNull()?.message)
    }
}
