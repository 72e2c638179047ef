/*
 * Checks a provisioning server's TLS chain by examining only its first certificate. That
 * certificate must be within its validity dates, must not be a CA, must name the expected IP as an
 * IP SAN, and must match a SHA-256 public-key pin. Any failure throws CertificateException, which
 * aborts the handshake.
 */
package com.selsatia.dmr.core.identity

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Accepts only a provisioning server leaf certificate that is current, not a CA, names the
 * policy's IP address as its IP SAN and carries one of the pinned SubjectPublicKeyInfo hashes.
 */
internal class PinnedProvisioningTrustManagerV1(
    private val trustPolicy: ProvisioningTlsTrustPolicyV1,
) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw CertificateException("PROVISIONING_TLS_CLIENT_TRUST_UNSUPPORTED")
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val peer = chain?.firstOrNull() ?: throw CertificateException("PROVISIONING_TLS_PEER_CERTIFICATE_REQUIRED")
        try {
            peer.checkValidity()
            // basicConstraints is -1 for a non-CA certificate, so any value of zero or more means
            // a CA leaf.
            if (peer.basicConstraints >= 0) throw CertificateException("PROVISIONING_TLS_LEAF_CA_FORBIDDEN")
            if (!certificateHasExactIpSan(peer, trustPolicy.expectedIpAddress)) {
                throw CertificateException("PROVISIONING_TLS_IP_SAN_MISMATCH")
            }
            // The pin covers the encoded public key rather than the whole certificate, so a
            // reissued certificate with the same key still matches.
            val spki = MessageDigest.getInstance("SHA-256").digest(peer.publicKey.encoded)
            val actual = try {
                // This produces lowercase hex, so policy pins must be lowercase for the set lookup
                // to match.
                spki.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
            } finally {
                spki.fill(0)
            }
            if (actual !in trustPolicy.certificateSpkiSha256Pins) {
                throw CertificateException("PROVISIONING_TLS_PIN_MISMATCH")
            }
        } catch (error: CertificateException) {
            throw error
        } catch (error: Exception) {
            throw CertificateException("PROVISIONING_TLS_CERTIFICATE_INVALID", error)
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
