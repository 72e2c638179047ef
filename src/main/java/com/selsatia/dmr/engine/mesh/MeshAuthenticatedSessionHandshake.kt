/*
 * Builds and checks signed hello messages for a pairwise mesh handshake, then turns a local and a
 * peer hello into a shared link key. createHello signs a hello carrying a fresh P-256 ephemeral
 * public key and a 32-byte nonce with the local production identity, and returns it with the
 * ephemeral key pair. The caller must keep that pending object and later pass it to authenticate
 * together with the peer's hello. authenticate runs authenticateIdentityAnnouncement on the peer
 * hello, checks the binding against the local hello, performs ECDH and derives a 32-byte key
 * salted by a hash of both signed hellos. Every failure comes back as a Result failure, usually
 * carrying a MeshSessionHandshakeException code.
 */
package com.selsatia.dmr.engine.mesh

import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import javax.crypto.KeyAgreement
import kotlin.math.min

/**
 * Holds no per-session state, so one instance can serve many handshakes; the SecureRandom is
 * shared by key generation and nonce creation.
 */
class MeshAuthenticatedSessionHandshake(
    private val credentialVerifier: MeshPeerCredentialVerifier,
    private val secureRandom: SecureRandom = SecureRandom(),
    private val maximumHelloLifetimeMs: Long = 30_000L,
    private val maximumClockSkewMs: Long = 5_000L,
) {
    init {
        // Rejects out-of-range settings at construction, so a zero or negative lifetime or an
        // unbounded skew can never widen the freshness window in validateHello.
        require(maximumHelloLifetimeMs in 1_000L..120_000L)
        require(maximumClockSkewMs in 0L..30_000L)
    }

    suspend fun createHello(
        identity: MeshDeviceIdentity,
        nowMs: Long,
    ): Result<PendingMeshSessionHello> = runCatching {
        // Only a ProductionMeshDeviceIdentity can sign a hello; any other identity fails with the
        // material-required code.
        val signingIdentity = identity as? ProductionMeshDeviceIdentity
            ?: throw MeshSessionHandshakeException("MESH_SESSION_IDENTITY_MATERIAL_REQUIRED")
        validateProductionIdentity(signingIdentity, nowMs)
        val keyPairGenerator = KeyPairGenerator.getInstance("EC")
        keyPairGenerator.initialize(ECGenParameterSpec("secp256r1"), secureRandom)
        val ephemeralKeyPair = keyPairGenerator.generateKeyPair()
        val nonce = ByteArray(32).also(secureRandom::nextBytes)
        // The expiry is the earlier of now plus the lifetime and the identity's own expiry, for
        // example min(1_000_000 + 30_000, 1_020_000) = 1_020_000; addExact throws on overflow, and
        // runCatching turns that into a failure.
        val unsignedHello = MeshSessionHello(
            protocolVersion = 1,
            networkId = signingIdentity.networkId,
            nodeId = signingIdentity.nodeId,
            radioId = signingIdentity.radioId,
            nodeRole = signingIdentity.nodeRole,
            credentialFingerprint = signingIdentity.credentialFingerprint,
            expiresAtMs = min(
                Math.addExact(nowMs, maximumHelloLifetimeMs),
                signingIdentity.expiresAt.toEpochMilli(),
            ),
            nonce = nonce,
            ephemeralPublicKeySpkiDer = ephemeralKeyPair.public.encoded,
            devicePublicKeySpkiDer = signingIdentity.publicKeySpkiDer,
            canonicalSignedCertificate = signingIdentity.canonicalSignedCertificate,
            signatureDer = EMPTY_BYTES,
        )
        // The signature is computed over the canonical unsigned encoding, which is the same input
        // authenticateIdentityAnnouncement verifies on the receiving side.
        val canonicalUnsignedHello = MeshSessionHelloCodec.canonicalUnsigned(unsignedHello)
        val signature = signingIdentity.sign(canonicalUnsignedHello).getOrElse {
            throw MeshSessionHandshakeException("MESH_SESSION_HELLO_INVALID", it)
        }
        // A peer's validateHello rejects non-canonical signatures, so a hello signed this way is
        // refused here instead of being sent and failing remotely.
        if (!isCanonicalP256Signature(signature)) {
            signature.fill(0)
            throw MeshSessionHandshakeException("MESH_SESSION_HELLO_INVALID")
        }
        val signedHello = copyHelloWithSignature(unsignedHello, signature)
        unsignedHello.clearCopies()
        signature.fill(0)
        nonce.fill(0)
        // The ephemeral private key lives only in this pending object and must be kept until
        // authenticate runs, or no link key can be derived.
        PendingMeshSessionHello(signedHello, ephemeralKeyPair)
    }

    suspend fun authenticate(
        pending: PendingMeshSessionHello,
        peerHello: MeshSessionHello,
        nowMs: Long,
    ): Result<MeshAuthenticatedPeerSession> = runCatching {
        val peerCredential = authenticateIdentityAnnouncement(peerHello, nowMs).getOrThrow()
        // Repeats the credential binding checks and adds two that need the local hello: the peer
        // must be in the same network, and a hello carrying the local node id is refused, so a
        // node never pairs with itself.
        if (
            peerCredential.networkId != peerHello.networkId ||
            peerCredential.nodeId != peerHello.nodeId ||
            peerCredential.radioId != peerHello.radioId ||
            peerCredential.nodeRole != peerHello.nodeRole ||
            peerCredential.credentialFingerprint != peerHello.credentialFingerprint ||
            peerCredential.expiresAtMs < peerHello.expiresAtMs ||
            peerCredential.revocationValidUntilMs <= nowMs ||
            !peerCredential.allowedTalkgroupIds.all(::validRadioAddress) ||
            peerCredential.verificationEvidenceId.isBlank() ||
            peerHello.networkId != pending.hello.networkId ||
            peerHello.nodeId == pending.hello.nodeId
        ) {
            throw MeshSessionHandshakeException("MESH_SESSION_PEER_BINDING_MISMATCH")
        }
        val peerEphemeralPublicKey = parseP256PublicKey(peerHello.ephemeralPublicKeySpkiDer)
        val sharedSecret = try {
            KeyAgreement.getInstance("ECDH").run {
                init(pending.ephemeralKeyPair.private)
                doPhase(peerEphemeralPublicKey, true)
                generateSecret()
            }
        } catch (error: Exception) {
            // Key agreement errors, for example a curve mismatch, are wrapped under a single code.
            throw MeshSessionHandshakeException("MESH_SESSION_KEY_AGREEMENT_FAILED", error)
        }
        // The outer finally wipes the shared secret whether key derivation succeeds or throws.
        try {
            val localHelloBytes = MeshSessionHelloCodec.canonicalSigned(pending.hello)
            val peerHelloBytes = MeshSessionHelloCodec.canonicalSigned(peerHello)
            // Order both hellos deterministically so each side derives the same transcript.
            val transcriptInput = if (
                compareLexicographically(localHelloBytes, peerHelloBytes) <= 0
            ) {
                localHelloBytes + peerHelloBytes
            } else {
                peerHelloBytes + localHelloBytes
            }
            // Hashing both signed hellos binds the derived key to their exact contents, so either
            // side ends up with a different key if any byte differs.
            val transcriptHash = MessageDigest.getInstance("SHA-256").digest(transcriptInput)
            // The fixed info label ties the derived key to this pairwise-link use.
            val linkKey = hkdfSha256(
                inputKeyMaterial = sharedSecret,
                salt = transcriptHash,
                info = "LINKD-MESH-PAIRWISE-LINK-V1".toByteArray(Charsets.US_ASCII),
                length = 32,
            )
            // The key and transcript buffers are zeroed right after construction, even if it
            // throws, so the cipher must hold its own copy of the key bytes if it needs them
            // later.
            try {
                MeshAuthenticatedPeerSession(
                    peer = peerCredential,
                    localNodeId = pending.hello.nodeId,
                    establishedAtMs = nowMs,
                    linkCipher = MemoryOnlyMeshLinkCipher(
                        keyBytes = linkKey,
                        localNodeId = pending.hello.nodeId,
                        remoteNodeId = peerHello.nodeId,
                    ),
                )
            } finally {
                linkKey.fill(0)
                localHelloBytes.fill(0)
                peerHelloBytes.fill(0)
                transcriptInput.fill(0)
            }
        } finally {
            sharedSecret.fill(0)
        }
    }

    /**
     * Checks in order: structure and freshness, the external credential verifier, the
     * field-by-field binding, then the signature. A hello can be checked on its own this way,
     * without starting a session.
     */
    suspend fun authenticateIdentityAnnouncement(
        hello: MeshSessionHello,
        nowMs: Long,
    ): Result<VerifiedMeshPeerCredential> = runCatching {
        validateHello(hello, nowMs)
        val credential = credentialVerifier.verify(hello, nowMs).getOrElse {
            throw MeshSessionHandshakeException("MESH_SESSION_PEER_CREDENTIAL_REJECTED", it)
        }
        // The credential must repeat every identity field of the hello, stay valid at least as
        // long as the hello, and still have current revocation data at nowMs.
        if (
            credential.networkId != hello.networkId ||
            credential.nodeId != hello.nodeId ||
            credential.radioId != hello.radioId ||
            credential.nodeRole != hello.nodeRole ||
            credential.credentialFingerprint != hello.credentialFingerprint ||
            credential.expiresAtMs < hello.expiresAtMs ||
            credential.revocationValidUntilMs <= nowMs ||
            !credential.allowedTalkgroupIds.all(::validRadioAddress) ||
            credential.verificationEvidenceId.isBlank()
        ) {
            throw MeshSessionHandshakeException("MESH_SESSION_PEER_BINDING_MISMATCH")
        }
        // validateHello has already matched this device key to the credential fingerprint, so a
        // valid signature ties the hello to the fingerprinted key.
        val peerPublicKey = parseP256PublicKey(hello.devicePublicKeySpkiDer)
        val signatureValid = try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(peerPublicKey)
                update(MeshSessionHelloCodec.canonicalUnsigned(hello))
                verify(hello.signatureDer)
            }
        } catch (error: Exception) {
            // Any exception during verification, such as malformed DER, counts as an invalid
            // signature and produces the signature-invalid code.
            false
        }
        if (!signatureValid) {
            throw MeshSessionHandshakeException("MESH_SESSION_PEER_SIGNATURE_INVALID")
        }
        credential
    }

    /**
     * Checks the local identity before anything is signed. Revocation data may not outlive the
     * identity's expiry, and the fingerprint must equal sha256Hex of the public key.
     */
    private fun validateProductionIdentity(
        identity: ProductionMeshDeviceIdentity,
        nowMs: Long,
    ) {
        if (
            nowMs < 0 ||
            !validNetworkId(identity.networkId) ||
            !validNodeId(identity.nodeId) ||
            !validRadioAddress(identity.radioId) ||
            !validFingerprint(identity.credentialFingerprint) ||
            identity.expiresAt.toEpochMilli() <= nowMs ||
            identity.revocationValidUntilMs <= nowMs ||
            identity.revocationValidUntilMs > identity.expiresAt.toEpochMilli() ||
            !identity.allowedTalkgroupIds.all(::validRadioAddress) ||
            identity.canonicalSignedCertificate.size !in 32..65_536 ||
            identity.publicKeySpkiDer.size !in 64..512 ||
            sha256Hex(identity.publicKeySpkiDer) != identity.credentialFingerprint
        ) {
            throw MeshSessionHandshakeException("MESH_SESSION_HELLO_INVALID")
        }
        // Called only so that an unparsable key throws here; the parsed key is discarded.
        parseP256PublicKey(identity.publicKeySpkiDer)
    }

    private fun validateHello(
        hello: MeshSessionHello,
        nowMs: Long,
    ) {
        if (
            hello.protocolVersion != 1 ||
            !validNetworkId(hello.networkId) ||
            !validNodeId(hello.nodeId) ||
            !validRadioAddress(hello.radioId) ||
            !validFingerprint(hello.credentialFingerprint) ||
            hello.nonce.size != 32 ||
            hello.ephemeralPublicKeySpkiDer.size !in 64..512 ||
            hello.devicePublicKeySpkiDer.size !in 64..512 ||
            hello.canonicalSignedCertificate.size !in 32..65_536 ||
            !isCanonicalP256Signature(hello.signatureDer) ||
            sha256Hex(hello.devicePublicKeySpkiDer) != hello.credentialFingerprint
        ) {
            throw MeshSessionHandshakeException("MESH_SESSION_HELLO_INVALID")
        }
        // The hello must expire after nowMs, but not more than lifetime plus skew ahead; with the
        // defaults that is 35_000 ms, so one expiring 36_000 ms after nowMs is rejected.
        if (
            nowMs < 0 ||
            hello.expiresAtMs <= nowMs ||
            hello.expiresAtMs - nowMs > maximumHelloLifetimeMs + maximumClockSkewMs
        ) {
            throw MeshSessionHandshakeException("MESH_SESSION_HELLO_NOT_CURRENT")
        }
    }

}
