/*
 * Checks authenticated mesh envelopes from origin to validation. An origin draft is signed with
 * P-256 ECDSA and sealed with the key fingerprint. MeshHopForwarder then turns it into a transit
 * draft, which the signed extension signs again with the same key. The validator checks signatures
 * through verifier and records message ids in its own replay cache. The tests cover acceptance and
 * then replay, a forged origin signature, expiry, and hop forwarding that spends the hop limit and
 * refuses loops.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MeshEnvelopeTest {
    private val keys = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }
        .generateKeyPair()
    /**
     * Hex SHA-256 of the public key SPKI, used both as the sealing fingerprint and as the key
     * fingerprint that verifier reports.
     */
    private val fingerprint = sha256Hex(keys.public.encoded)
    /**
     * A fixed clock, so the 60,000 ms expiry can be hit exactly.
     */
    private val now = 1_700_000_000_000L

    // Checks the ECDSA signature with the one key this test signs with.
    private val verifier = object : MeshEnvelopeSignatureVerifier {
        // runCatching turns any exception from the signature check, such as on badly formed
        // signature bytes, into a failed Result.
        override fun verify(request: MeshSignatureVerificationRequest) = runCatching {
            val valid = Signature.getInstance("SHA256withECDSA").run {
                initVerify(keys.public)
                update(request.canonicalEnvelope)
                verify(request.signature)
            }
            // The claimed node and radio ids are copied into the bound fields, so the binding
            // always matches here and only status depends on the signature; validity runs 1 hour
            // from now.
            MeshCredentialVerification(
                status = if (valid) MeshCredentialVerificationStatus.VERIFIED else MeshCredentialVerificationStatus.SIGNATURE_INVALID,
                credentialFingerprint = request.credentialFingerprint,
                publicKeyFingerprintSha256 = fingerprint,
                boundNodeId = request.claimedNodeId,
                boundOriginRadioId = request.claimedOriginRadioId,
                boundRole = MeshNodeRole.USER,
                validUntilMs = now + 3_600_000L,
                verificationEvidenceId = "credential-evidence-1",
            )
        }
    }

    /**
     * Encodes the DER ECDSA signature as URL-safe Base64 without padding.
     */
    private fun sign(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(
        Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private)
            update(bytes)
            sign()
        },
    )

    /**
     * Builds a group text message to talkgroup 9 that lives 60 s; with forgedSignature, the
     * signature covers other bytes, so it is well formed but does not match the canonical content.
     */
    private fun origin(initialHopLimit: Int, forgedSignature: Boolean = false): MeshOriginEnvelope {
        val draft = MeshOriginEnvelopeDraft(
            networkId = "linkd-field-net",
            messageId = "message-0000000001",
            callId = "call-000000000001",
            sourceNodeId = "node-alpha-1",
            sourceRadioId = 1001,
            callType = CommunicationCallType.GROUP,
            destinationTalkgroupId = 9,
            destinationRadioId = null,
            messageKind = MeshMessageKind.TEXT,
            sequence = 1L,
            timestampMs = now,
            expiresAtMs = now + 60_000L,
            initialHopLimit = initialHopLimit,
            payloadSha256 = sha256Hex("hello".toByteArray()),
        )
        val signed = if (forgedSignature) "other".toByteArray() else draft.canonicalBytes(fingerprint)
        return draft.seal(fingerprint, sign(signed))
    }

    /**
     * Each transit draft is signed over its own canonical bytes, as each hop must do before
     * validation.
     */
    private fun MeshTransitEnvelopeDraft.signed(): MeshTransitEnvelope =
        seal(fingerprint, sign(canonicalBytes(fingerprint)))

    /**
     * Each validator gets a new replay cache, so a fresh validator has seen no messages yet.
     */
    private fun validator() = AuthenticatedMeshEnvelopeValidator(verifier, MeshReplayCache())

    @Test
    fun signedEnvelopeIsAcceptedOnceThenRejectedAsReplay() {
        // Hop limit 2 and route epoch 1; the same envelope goes to one validator twice.
        val envelope = MeshHopForwarder.originate(origin(initialHopLimit = 2), routeEpoch = 1L).getOrThrow().signed()
        val validator = validator()

        assertTrue(validator.validate(envelope, now) is MeshEnvelopeValidationResult.Accepted)
        // The same envelope 1 ms later is refused as a replay, not as expired.
        assertEquals(
            MeshEnvelopeValidationResult.Rejected(MeshEnvelopeValidationCode.REPLAYED),
            validator.validate(envelope, now + 1L),
        )
    }

    @Test
    fun forgedSignatureAndExpiredEnvelopeAreRejected() {
        val forged = MeshHopForwarder.originate(origin(2, forgedSignature = true), 1L).getOrThrow().signed()
        val genuine = MeshHopForwarder.originate(origin(2), 1L).getOrThrow().signed()

        assertEquals(
            MeshEnvelopeValidationResult.Rejected(MeshEnvelopeValidationCode.ORIGIN_SIGNATURE_INVALID),
            validator().validate(forged, now),
        )
        // Validated at exactly now + 60,000, the expiry instant, the envelope is no longer
        // current.
        assertEquals(
            MeshEnvelopeValidationResult.Rejected(MeshEnvelopeValidationCode.NOT_CURRENT),
            validator().validate(genuine, now + 60_000L),
        )
    }

    @Test
    fun forwardingSpendsTheHopLimitAndRefusesLoops() {
        // With a hop limit of 1, one forward is possible and a second is not.
        val first = validator().validate(MeshHopForwarder.originate(origin(initialHopLimit = 1), 1L).getOrThrow().signed(), now)
            as MeshEnvelopeValidationResult.Accepted

        // Forwarding from a node to itself is refused as a loop.
        val loop = MeshHopForwarder.prepareForward(first.authenticated, "node-alpha-1", "node-alpha-1")
        assertEquals("MESH_PATH_LOOP_REJECTED", loop.exceptionOrNull()?.message)

        // The next node validates the forwarded envelope with its own replay cache.
        val forwarded = MeshHopForwarder.prepareForward(first.authenticated, "node-alpha-1", "node-bravo-2").getOrThrow().signed()
        val second = validator().validate(forwarded, now) as MeshEnvelopeValidationResult.Accepted
        // One forward spends the single hop, leaving 0, and the path records both nodes in order.
        assertEquals(0, forwarded.remainingHopLimit)
        assertEquals(listOf("node-alpha-1", "node-bravo-2"), forwarded.path)

        // With 0 hops left, a further forward fails before any signing.
        val exhausted = MeshHopForwarder.prepareForward(second.authenticated, "node-bravo-2", "node-charlie-3")
        assertEquals("MESH_HOP_LIMIT_EXHAUSTED", exhausted.exceptionOrNull()?.message)
    }

    /**
     * Java's formatter adds 256 to a negative Byte under %x, so each byte still prints as two
     * lower-case hex digits.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
