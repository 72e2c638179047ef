/*
 * Drives the signed configuration verifier with envelopes the test signs itself using a freshly
 * generated Ed25519 key, then checks the replay dispositions it accepts and the error codes of the
 * envelopes it refuses. The replay store is backed by Room over an in-memory database, so nonce
 * use persists across verify calls within one test. Each envelope is first built unsigned. Its
 * signature message comes from signedConfigurationSignatureMessage, is signed with the private key
 * and is copied into the envelope. The trust settings list that key's public encoding under the
 * key id the envelopes use.
 */
package com.selsatia.dmr.core.identity

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.selsatia.dmr.core.database.LinkdDatabase
import com.selsatia.dmr.core.database.RoomSignedConfigurationReplayStore
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignedConfigurationVerifierTest {
    private val database = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(),
        LinkdDatabase::class.java,
    ).allowMainThreadQueries().build()
    private val verifier = SignedConfigurationVerifier(RoomSignedConfigurationReplayStore(database))
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    /**
     * The audience, device id and key id here match what envelope() writes. The lifetime cap is 24
     * hours (86_400_000 ms) and the allowed clock skew is 30 seconds.
     */
    private val trust = SignedConfigurationTrust(
        expectedAudience = "linkd-cj1",
        expectedDeviceId = "device-1",
        trustedEd25519KeysById = mapOf("org-key-1" to keys.public.encoded),
        maximumLifetimeMs = 86_400_000L,
        allowedClockSkewMs = 30_000L,
    )
    /**
     * This is the fixed verification time. envelope() issues one minute before it and expires one
     * hour after it, a 61 minute lifetime that is well inside the 24 hour cap.
     */
    private val now = Instant.parse("2026-03-01T12:00:00Z").toEpochMilli()

    @After
    fun close() = database.close()

    /**
     * Every envelope has the same id and, by default, the same nonce. Two envelopes that differ
     * only in payload therefore present the same nonce to the replay store.
     */
    private fun envelope(payload: String, nonce: String = "AAAAAAAAAAAAAAAAAAAAAA"): SignedConfigurationEnvelope {
        val unsigned = SignedConfigurationEnvelope(
            version = 1,
            id = "0b7f6b4e-2c4d-4b8a-9e3f-1a2b3c4d5e6f",
            keyId = "org-key-1",
            audience = "linkd-cj1",
            nonce = nonce,
            issuedAt = "2026-03-01T11:59:00Z",
            notBefore = "2026-03-01T11:59:00Z",
            expiresAt = "2026-03-01T13:00:00Z",
            canonicalPayloadUtf8 = payload.toByteArray(),
            signature = ByteArray(0),
        )
        // Signs the bytes that signedConfigurationSignatureMessage returns for the unsigned
        // envelope, and the function then returns a copy that carries this signature.
        val signature = Signature.getInstance("Ed25519").run {
            initSign(keys.private)
            update(signedConfigurationSignatureMessage(unsigned))
            sign()
        }
        return unsigned.copy(signature = signature)
    }

    /**
     * Runs a suspending verify call to completion and returns the code of the
     * SignedConfigurationException it throws. If the call returns normally or throws another
     * exception type, the assertion fails.
     */
    private fun failureCode(block: suspend () -> Unit): String =
        assertThrows(SignedConfigurationException::class.java) { runBlocking { block() } }.code

    @Test
    fun firstUseThenExactRetryThenReplayIsRefused() = runBlocking {
        val first = envelope("""{"channel":1}""")
        // The first verification of the nonce is reported as FIRST_VERIFICATION.
        assertEquals(SignedConfigurationReplayDisposition.FIRST_VERIFICATION, verifier.verify(first, trust, now).replayDisposition)
        // Presenting the identical envelope a second time is accepted as EXACT_RETRY rather than
        // refused.
        assertEquals(SignedConfigurationReplayDisposition.EXACT_RETRY, verifier.verify(first, trust, now).replayDisposition)
        // A different payload under the same id and nonce is refused as a replay. A retry is only
        // accepted when it matches the first envelope exactly, not merely its nonce.
        assertEquals("SIGNED_CONFIG_REPLAYED", failureCode { verifier.verify(envelope("""{"channel":2}"""), trust, now) })
    }

    @Test
    fun forgedOrNonCanonicalEnvelopesAreRefusedWithoutUsingTheNonce() = runBlocking {
        val signed = envelope("""{"channel":1}""")
        // Adding one to the first signature byte (toByte wraps on overflow) gives a signature that
        // no longer verifies.
        val forged = signed.copy(signature = signed.signature.copyOf().also { it[0] = (it[0] + 1).toByte() })
        assertEquals("SIGNED_CONFIG_SIGNATURE_INVALID", failureCode { verifier.verify(forged, trust, now) })
        // This payload is validly signed but lists key b before key a, and it is refused as
        // non-canonical. A good signature alone does not get a payload accepted.
        assertEquals("SIGNED_CONFIG_PAYLOAD_NONCANONICAL", failureCode { verifier.verify(envelope("""{"b":1,"a":2}"""), trust, now) })
        // Two hours after now is one hour past expiresAt, far beyond the 30 second skew allowance.
        assertEquals("SIGNED_CONFIG_EXPIRED", failureCode { verifier.verify(signed, trust, now + 7_200_000L) })
        // None of the three refused envelopes used up the shared default nonce, since the genuine
        // envelope still verifies for the first time afterward.
        assertEquals(SignedConfigurationReplayDisposition.FIRST_VERIFICATION, verifier.verify(signed, trust, now).replayDisposition)
    }
}
