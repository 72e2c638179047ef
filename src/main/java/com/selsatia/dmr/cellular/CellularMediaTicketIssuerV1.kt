/*
 * Issues a signed, short-lived media authentication ticket for a cellular session. issue checks
 * that the session, relay binding and verified identity agree and are unexpired, and that the
 * signer's EC P-256 key matches the session fingerprint. It then builds a ticket with a random
 * nonce and the agreement key, encodes it with the wire codec and signs it. The returned proof
 * owns the encoded ticket and its signature.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.core.identity.DeviceIdentitySigner
import com.selsatia.dmr.engine.cellular.CellularMediaAgreementIdentityV1
import com.selsatia.dmr.engine.cellular.CellularMediaAuthenticationTicketV1
import com.selsatia.dmr.engine.cellular.CellularMediaWireCodecV1
import com.selsatia.dmr.engine.cellular.VerifiedCellularIdentity
import java.security.SecureRandom
import java.time.Clock
import java.util.Base64

class CellularMediaTicketIssuerV1(
    private val signer: DeviceIdentitySigner,
    private val agreementIdentity: CellularMediaAgreementIdentityV1,
    private val clock: Clock = Clock.systemUTC(),
    private val random: SecureRandom = SecureRandom(),
) {
    /**
     * Runs inside runCatching, so every failed require and any thrown codec or signer error comes
     * back as Result.failure instead of propagating.
     */
    fun issue(
        session: CellularControlSessionV1,
        binding: CellularAuthorizedRelayBindingV1,
        identity: VerifiedCellularIdentity,
    ): Result<OwnedCellularMediaTicketProofV1> = runCatching {
        val nowMs = clock.millis()
        // Session, binding and identity must name the same session, network, radio and
        // certificate. Each expiry must lie strictly after now, and a revoked identity is
        // rejected.
        require(
            nowMs >= 0 &&
                session.sessionId == binding.sessionId &&
                session.networkId == binding.networkId &&
                identity.radioId == session.radioId &&
                identity.certificateId == session.certificateId &&
                !identity.revoked &&
                identity.publicKeyFingerprintSha256 == session.devicePublicKeySpkiSha256 &&
                nowMs < session.expiresAt.toEpochMilli() &&
                nowMs < binding.expiresAt.toEpochMilli() &&
                nowMs < identity.expiresAt.toEpochMilli(),
        ) { "CELLULAR_MEDIA_TICKET_SCOPE_INVALID" }
        require(
            signer.binding.algorithm == "EC" &&
                signer.binding.curve == "P-256",
        ) { "CELLULAR_MEDIA_DEVICE_KEY_INVALID" }
        // The DER public key is hashed and compared with the session's SPKI fingerprint, then
        // zeroed in finally whether or not the check passes.
        val publicKey = signer.publicKeySpkiDer()
        try {
            require(
                publicKey.size in 32..512 &&
                    sha256Hex(publicKey) == session.devicePublicKeySpkiSha256,
            ) { "CELLULAR_MEDIA_DEVICE_KEY_MISMATCH" }
        } finally {
            publicKey.fill(0)
        }
        val agreement = agreementIdentity.publicKeySpkiDer()
        // 24 random bytes encode to exactly 32 base64url characters without padding, and the raw
        // bytes are zeroed afterwards.
        val nonceBytes = ByteArray(24)
        random.nextBytes(nonceBytes)
        val nonce = try {
            Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes)
        } finally {
            nonceBytes.fill(0)
        }
        // Lifetime is capped at 30 s and by the earliest scope expiry. With now 1_000_000 and a
        // session ending at 1_010_000, expiresAt is 1_010_000.
        val expiresAt = minOf(
            Math.addExact(nowMs, MAXIMUM_TICKET_LIFETIME_MS),
            session.expiresAt.toEpochMilli(),
            binding.expiresAt.toEpochMilli(),
            identity.expiresAt.toEpochMilli(),
        )
        // The ticket needs more than 2 s of use, so a session ending at now+1_500 fails here. The
        // message block runs only on failure and zeroes the agreement key first.
        require(expiresAt > nowMs + MINIMUM_TICKET_USE_WINDOW_MS) {
            agreement.fill(0)
            "CELLULAR_MEDIA_TICKET_WINDOW_TOO_SHORT"
        }
        val ticket = CellularMediaAuthenticationTicketV1(
            sessionId = session.sessionId,
            certificateId = session.certificateId,
            networkId = session.networkId,
            radioId = session.radioId,
            relayId = binding.relayId,
            issuedAtMs = nowMs,
            expiresAtMs = expiresAt,
            nonce = nonce,
            e2eAgreementSpkiDer = agreement,
        )
        var encoded: ByteArray? = null
        var signature: ByteArray? = null
        // On success the encoded ticket and signature are handed to the proof; only failures wipe them.
        val proof = try {
            encoded = CellularMediaWireCodecV1.encodeTicket(ticket)
            signature = signer.sign(encoded)
            require(signature.size in 8..72) { "CELLULAR_MEDIA_TICKET_SIGNATURE_INVALID" }
            OwnedCellularMediaTicketProofV1(ticketBytes = encoded, signatureDer = signature)
        } catch (error: Throwable) {
            ticket.close()
            encoded?.fill(0)
            signature?.fill(0)
            throw error
        }
        // The ticket is closed on both paths, while the proof keeps the encoded bytes and the
        // signature.
        ticket.close()
        proof
    }

    private companion object {
        const val MAXIMUM_TICKET_LIFETIME_MS: Long = 30 * 1000L
        const val MINIMUM_TICKET_USE_WINDOW_MS: Long = 2 * 1000L
    }
}
