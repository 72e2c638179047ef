/*
 * Checks a mesh peer's session hello before the peer is accepted. The signed certificate is
 * verified first, then its claims are compared with the hello, then current revocation evidence is
 * fetched. Only after these pass are talkgroup ids narrowed to Int and the accepted credential
 * built.
 */
package com.selsatia.dmr.di

import com.selsatia.dmr.core.identity.DeviceKeyBinding
import com.selsatia.dmr.core.identity.IssuerTrustConfiguration
import com.selsatia.dmr.core.identity.SignedDeviceCertificateVerifier
import com.selsatia.dmr.engine.mesh.MeshPeerCredentialVerifier
import com.selsatia.dmr.engine.mesh.MeshSessionHello
import com.selsatia.dmr.engine.mesh.VerifiedMeshPeerCredential

/**
 * Production Mesh credential verifier.
 *
 * Verifies the peer's signed device certificate, checks that the certificate claims match the
 * session hello, and requires current revocation evidence before the peer is accepted.
 */
class CoreMeshPeerCredentialVerifier(
    private val certificateVerifier: SignedDeviceCertificateVerifier,
    trust: IssuerTrustConfiguration,
    private val revocationVerifier: MeshCertificateRevocationVerifier,
    private val nowMs: () -> Long = System::currentTimeMillis,
) : MeshPeerCredentialVerifier {
    // Own copy of the issuer key bytes so later changes to the caller's array have no effect.
    private val trust = trust.copy(
        trustedIssuerPublicKeySpkiDer = trust.trustedIssuerPublicKeySpkiDer.copyOf(),
    )

    /**
     * runCatching turns each thrown failure (certificate verifier errors, failed check calls, or
     * getOrThrow on the revocation result) into a failed Result, and the check messages become the
     * failure messages.
     */
    override suspend fun verify(hello: MeshSessionHello, nowMs: Long): Result<VerifiedMeshPeerCredential> = runCatching {
        val verified = certificateVerifier.verify(
            canonicalCertificateUtf8 = hello.canonicalSignedCertificate,
            trust = trust,
            expectedDeviceKey = DeviceKeyBinding("EC", "P-256"),
            expectedDeviceKeyFingerprintSha256 = hello.credentialFingerprint,
            nowMs = nowMs,
        )
        val claims = verified.claims
        // The node id is derived from the certificate text rather than read from the claims, and
        // the hello must carry exactly that id.
        val derivedNodeId = meshNodeIdForSignedCertificate(hello.canonicalSignedCertificate)
        // All five fields must agree, and a single mismatch fails the whole verification.
        check(
            claims.networkId == hello.networkId &&
                hello.nodeId == derivedNodeId &&
                claims.radioId == hello.radioId &&
                claims.role.toMeshRole() == hello.nodeRole &&
                claims.devicePublicKeySpkiSha256 == hello.credentialFingerprint
        ) { "MESH_PEER_CERTIFICATE_BINDING_INVALID" }

        val revocation = revocationVerifier.verifyCurrent(
            certificateId = claims.certificateId,
            revocationEpoch = claims.revocationEpoch,
            nowMs = nowMs,
        ).getOrThrow()
        // Evidence whose validUntilMs equals nowMs is rejected, because it must still be valid
        // after this moment.
        check(revocation.evidenceId.isNotBlank() && revocation.validUntilMs > nowMs) {
            "MESH_PEER_REVOCATION_EVIDENCE_INVALID"
        }
        // Each id must be in the range 1 to 2147483647, so 0 or 2147483648 fails the verification.
        // LinkedHashSet keeps claim order and drops duplicates.
        val talkgroups = claims.allowedTalkgroupIds.mapTo(LinkedHashSet()) { value ->
            check(value in 1L..Int.MAX_VALUE.toLong()) { "MESH_PEER_TALKGROUP_AUTHORIZATION_INVALID" }
            value.toInt()
        }
        // revocationValidUntilMs takes the earlier limit: a certificate expiry of 5000 and
        // evidence valid until 3000 give 3000. The evidence id joins the issuer key id and the
        // evidence id with a colon.
        VerifiedMeshPeerCredential(
            networkId = claims.networkId,
            nodeId = hello.nodeId,
            radioId = claims.radioId,
            nodeRole = claims.role.toMeshRole(),
            credentialFingerprint = claims.devicePublicKeySpkiSha256,
            expiresAtMs = claims.expiresAtMs,
            revocationValidUntilMs = minOf(claims.expiresAtMs, revocation.validUntilMs),
            allowedTalkgroupIds = talkgroups,
            privateCallsAllowed = claims.privateCallsAllowed,
            verificationEvidenceId = "${verified.trustedIssuerKeyId}:${revocation.evidenceId}",
        )
    }
}
