/*
 * Checks CoreMeshPeerCredentialVerifier, which turns a mesh session hello into a peer credential.
 * It checks the hello's embedded device certificate against the hello's own claims and consults a
 * revocation check. In this test the issuer check accepts exactly the fixed signature bytes. The
 * revocation answer is a mutable field, so a test can switch it to failure. The certificate is
 * built from the claims through canonicalClaimsJson and canonicalCertificateEnvelope, and the
 * hello takes its node id from that certificate. Hello and certificate therefore agree unless a
 * test overrides the radio id or role.
 */
package com.selsatia.dmr.di

import com.selsatia.dmr.core.identity.CertificateIssuerVerifier
import com.selsatia.dmr.core.identity.DeviceCertificateClaims
import com.selsatia.dmr.core.identity.DeviceRole
import com.selsatia.dmr.core.identity.IssuerTrustConfiguration
import com.selsatia.dmr.core.identity.SignedDeviceCertificateVerifier
import com.selsatia.dmr.core.identity.canonicalCertificateEnvelope
import com.selsatia.dmr.core.identity.canonicalClaimsJson
import com.selsatia.dmr.engine.mesh.MeshNodeRole
import com.selsatia.dmr.engine.mesh.MeshSessionHello
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreMeshPeerCredentialVerifierTest {
    private val issuerKey = ByteArray(44) { 7 }
    /**
     * The last argument is sha256Mesh of the same key bytes given just before it.
     */
    private val trust = IssuerTrustConfiguration(
        "linkd-issuer", "linkd-network-1", "issuer-key-1", "Ed25519", "Ed25519", issuerKey, sha256Mesh(issuerKey),
    )
    private val signature = ByteArray(64) { 1 }
    private val fingerprint = "a".repeat(64)
    /**
     * Claims for radio 3100001 with talkgroups 9 and 91 and the USER role. The fingerprint is the
     * same 64-character value the hello reports.
     */
    private val claims = DeviceCertificateClaims(
        "certificate-0001", "linkd-issuer", "linkd-network-1", 3_100_001, "Unit 1", "EC", "P-256",
        fingerprint, listOf(9L, 91L), false, DeviceRole.USER, 1_000L, 10_000_000L, 1L,
    )
    private val certificate = canonicalCertificateEnvelope(
        "Ed25519", base64Url(canonicalClaimsJson(claims).toByteArray()), base64Url(signature),
    ).toByteArray()
    /**
     * The revocation evidence crl-7 is valid until 5,000,000 ms, and the credential takes that as
     * revocationValidUntilMs.
     */
    private var revocation: Result<MeshRevocationEvidence> = Result.success(MeshRevocationEvidence("crl-7", 5_000_000L))
    private val verifier = CoreMeshPeerCredentialVerifier(
        SignedDeviceCertificateVerifier(object : CertificateIssuerVerifier {
            // Accepts a signature only when it equals the test's fixed signature bytes. The
            // algorithm, trust and message are not consulted.
            override fun verify(
                certificateAlgorithm: String,
                trust: IssuerTrustConfiguration,
                canonicalSignatureMessage: ByteArray,
                signature: ByteArray,
            ) = signature.contentEquals(this@CoreMeshPeerCredentialVerifierTest.signature)
        }),
        trust,
        object : MeshCertificateRevocationVerifier {
            override suspend fun verifyCurrent(certificateId: String, revocationEpoch: Long, nowMs: Long) = revocation
        },
    )

    /**
     * The node id is derived from the certificate itself, so only the radio id and role vary
     * between tests.
     */
    private fun hello(radioId: Int = 3_100_001, role: MeshNodeRole = MeshNodeRole.USER) = MeshSessionHello(
        1, "linkd-network-1", meshNodeIdForSignedCertificate(certificate), radioId, role, fingerprint, 9_000_000L,
        ByteArray(32), ByteArray(91), ByteArray(91), certificate, ByteArray(70),
    )

    @Test
    fun aPeerMatchingItsCertificateIsAcceptedUntilTheRevocationEvidenceExpires() = runBlocking {
        // At 2000 ms the credential carries the certificate's radio id and its talkgroups
        // converted to Ints. Its evidence id joins the issuer key id and the CRL id with a colon.
        val credential = verifier.verify(hello(), 2_000L).getOrThrow()
        assertEquals(3_100_001, credential.radioId)
        assertEquals(setOf(9, 91), credential.allowedTalkgroupIds)
        assertEquals(5_000_000L, credential.revocationValidUntilMs)
        assertEquals("issuer-key-1:crl-7", credential.verificationEvidenceId)
    }

    @Test
    fun aHelloDisagreeingWithItsCertificateOrARevokedCertificateIsRefused() = runBlocking {
        // A hello claiming radio 3100002, while its certificate names 3100001, fails with the
        // binding error.
        assertEquals("MESH_PEER_CERTIFICATE_BINDING_INVALID", verifier.verify(hello(radioId = 3_100_002), 2_000L).exceptionOrNull()?.message)
        // Claiming GATEWAY while the certificate says USER also fails.
        assertTrue(verifier.verify(hello(role = MeshNodeRole.GATEWAY), 2_000L).isFailure)
        // Once the revocation check fails, its own error message becomes the verification failure.
        revocation = Result.failure(IllegalStateException("MESH_PEER_CERTIFICATE_REVOKED"))
        assertEquals("MESH_PEER_CERTIFICATE_REVOKED", verifier.verify(hello(), 2_000L).exceptionOrNull()?.message)
    }

    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
