/*
 * Checks the authenticated mesh session handshake. Two identities are held in memory, each with a
 * freshly generated P-256 key pair. The handshake is built around a verifier that hands back
 * enrolled credentials by node id. Each node creates a hello, then authenticates its own created
 * hello against the peer's announced hello at the same timestamp. The first test shows that the
 * two resulting link ciphers interoperate. The second test pins the error codes for a credential
 * that disagrees with the hello, an unenrolled node and a stale hello.
 */
package com.selsatia.dmr.engine.mesh

import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class MeshSessionHandshakeTest {
    /**
     * Captured once per test instance (JUnit 4 builds a new instance for each test method). Every
     * expiry, revocation window and hello timestamp below is derived from it, so both sides of a
     * handshake agree on the time.
     */
    private val now = System.currentTimeMillis()

    /**
     * Inner rather than nested because it reads the outer `now` for its expiry and revocation
     * fields. Each instance generates a key pair at construction, so two identities never share
     * signing keys.
     */
    private inner class TestIdentity(
        override val nodeId: String,
        override val radioId: Int,
        override val networkId: String = "linkd-field-net",
    ) : ProductionMeshDeviceIdentity {
        private val keys = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
        override val publicKeySpkiDer: ByteArray = keys.public.encoded
        // Lowercase hex of SHA-256 over the SPKI DER public key. The 32-byte digest gives 64
        // characters, and "%02x" pads bytes below 16 to two digits.
        override val credentialFingerprint: String =
            MessageDigest.getInstance("SHA-256").digest(publicKeySpkiDer).joinToString("") { "%02x".format(it) }
        // Expires one hour after `now`, while the revocation check below stays valid for only 30
        // minutes.
        override val expiresAt: Instant = Instant.ofEpochMilli(now + 3_600_000L)
        override val nodeRole = MeshNodeRole.USER
        override val allowedTalkgroupIds = setOf(9)
        override val privateCallsAllowed = false
        override val revocationValidUntilMs = now + 1_800_000L
        override val canonicalSignedCertificate = ByteArray(64) { it.toByte() }

        // Signs the challenge with the private key using SHA256withECDSA. runCatching turns any
        // provider exception into a failed Result instead of throwing out of the handshake.
        override suspend fun sign(challenge: ByteArray): Result<ByteArray> = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initSign(keys.private)
                update(challenge)
                sign()
            }
        }

        override suspend fun close(): Result<Unit> = Result.success(Unit)

        // Builds the enrolled credential from this identity's own fields. The radioId parameter
        // lets a test enrol a credential whose radio id differs from the one the identity
        // announces in its hello.
        fun credential(radioId: Int = this.radioId) = VerifiedMeshPeerCredential(
            networkId, nodeId, radioId, nodeRole, credentialFingerprint, expiresAt.toEpochMilli(),
            revocationValidUntilMs, allowedTalkgroupIds, privateCallsAllowed, "evidence-$nodeId",
        )
    }

    // Issues the credentials of the enrolled nodes by node id.
    private class EnrolledCredentials(private val byNode: Map<String, VerifiedMeshPeerCredential>) :
        MeshPeerCredentialVerifier {
        /**
         * Looks the credential up by hello.nodeId alone and ignores nowMs and every other hello
         * field. Any hello from an enrolled node id therefore gets a credential, so mismatches
         * must be caught by the handshake's own binding checks. Unknown ids fail with
         * MESH_PEER_NOT_ENROLLED.
         */
        override suspend fun verify(hello: MeshSessionHello, nowMs: Long): Result<VerifiedMeshPeerCredential> =
            byNode[hello.nodeId]?.let { Result.success(it) }
                ?: Result.failure(IllegalStateException("MESH_PEER_NOT_ENROLLED"))
    }

    /**
     * Distinct node ids and radio ids (1001 and 1002), so a peer swapped for the local node would
     * be visible in the assertions.
     */
    private val alpha = TestIdentity("node-alpha-1", 1001)
    private val bravo = TestIdentity("node-bravo-2", 1002)

    @Test
    fun helloExchangeGivesBothNodesOneLinkKey() = runBlocking {
        val handshake = MeshAuthenticatedSessionHandshake(
            EnrolledCredentials(mapOf(alpha.nodeId to alpha.credential(), bravo.nodeId to bravo.credential())),
        )
        val alphaHello = handshake.createHello(alpha, now).getOrThrow()
        val bravoHello = handshake.createHello(bravo, now).getOrThrow()

        // Each side passes its own created hello plus the other side's announced hello. Alpha's
        // view and bravo's view are computed separately but must end with matching link keys.
        val atAlpha = handshake.authenticate(alphaHello, bravoHello.hello, now).getOrThrow()
        val atBravo = handshake.authenticate(bravoHello, alphaHello.hello, now).getOrThrow()

        assertEquals(bravo.nodeId, atAlpha.peer.nodeId)
        // Encrypting at alpha and decrypting at bravo only round-trips if both sides derived the
        // same link key from the exchange.
        val frame = atAlpha.linkCipher.encrypt("key-up".toByteArray()).getOrThrow()
        assertArrayEquals("key-up".toByteArray(), atBravo.linkCipher.decrypt(frame).getOrThrow())
    }

    @Test
    fun peerCredentialMustMatchTheHello() = runBlocking {
        // The enrolled credential names another radio id than the one bravo announces.
        val handshake = MeshAuthenticatedSessionHandshake(
            EnrolledCredentials(mapOf(alpha.nodeId to alpha.credential(), bravo.nodeId to bravo.credential(radioId = 2002))),
        )
        val alphaHello = handshake.createHello(alpha, now).getOrThrow()
        val bravoHello = handshake.createHello(bravo, now).getOrThrow()

        // The verifier does return bravo's credential here; the failure comes from its radio id
        // 2002 not matching the 1002 in bravo's hello.
        val mismatch = handshake.authenticate(alphaHello, bravoHello.hello, now).exceptionOrNull()
        assertEquals("MESH_SESSION_PEER_BINDING_MISMATCH", (mismatch as MeshSessionHandshakeException).code)

        // Charlie builds a valid signed hello but is absent from the enrolled map. The verifier's
        // failure surfaces as the handshake's own code, not as MESH_PEER_NOT_ENROLLED.
        val stranger = TestIdentity("node-charlie-3", 1003)
        val unknown = handshake.authenticate(alphaHello, handshake.createHello(stranger, now).getOrThrow().hello, now)
        assertEquals("MESH_SESSION_PEER_CREDENTIAL_REJECTED", (unknown.exceptionOrNull() as MeshSessionHandshakeException).code)

        // The same hellos, authenticated 60 seconds after they were created, are rejected as no
        // longer current, so the freshness window is shorter than a minute.
        val late = handshake.authenticate(alphaHello, bravoHello.hello, now + 60_000L)
        assertEquals("MESH_SESSION_HELLO_NOT_CURRENT", (late.exceptionOrNull() as MeshSessionHandshakeException).code)
    }
}
