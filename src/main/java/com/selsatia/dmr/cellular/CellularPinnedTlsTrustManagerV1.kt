/*
 * Accepts a TLS server only if its leaf certificate fits one fixed canonical IPv4 address and a
 * SHA-256 SPKI pin. checkServerTrusted runs its checks in order and stops at the first failure.
 * Client trust is always refused and no issuers are advertised.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularTlsTrustPolicyV1
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class CellularPinnedTlsTrustManagerV1(
    private val expectedIpAddress: String,
    private val trustPolicy: CellularTlsTrustPolicyV1,
) : X509TrustManager {
    init {
        require(isCanonicalCellularIpv4V1(expectedIpAddress)) { "CELLULAR_TLS_IPV4_INVALID" }
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw CertificateException("CELLULAR_TLS_CLIENT_TRUST_UNSUPPORTED")
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Only the first chain element is examined; a null or empty chain fails at once.
        val peer = chain?.firstOrNull() ?: throw CertificateException("CELLULAR_TLS_PEER_CERTIFICATE_REQUIRED")
        try {
            peer.checkValidity()
            // getBasicConstraints returns -1 for a non-CA certificate, so zero or more marks a CA
            // leaf.
            if (peer.basicConstraints >= 0) {
                throw CertificateException("CELLULAR_TLS_LEAF_CA_FORBIDDEN")
            }
            // A missing extension passes; when present, bit 0 (digitalSignature) must be set.
            peer.keyUsage?.let { usage ->
                if (usage.size == 0 || !usage[0]) {
                    throw CertificateException("CELLULAR_TLS_DIGITAL_SIGNATURE_REQUIRED")
                }
            }
            // Skipped when absent. Otherwise it must list the server-auth OID or the other listed
            // OID.
            peer.extendedKeyUsage?.let { usage ->
                val serverAuth = "1.3.6.1.5.5.7.3.1"
                if (!usage.contains(serverAuth) && !usage.contains("2.5.29.37.0")) {
                    throw CertificateException("CELLULAR_TLS_SERVER_AUTH_REQUIRED")
                }
            }
            if (!certificateHasExactCellularIpSanV1(peer, expectedIpAddress)) {
                throw CertificateException("CELLULAR_TLS_IP_SAN_MISMATCH")
            }
            // The pin is lowercase hex of the SHA-256 over the encoded public key.
            val spki = MessageDigest.getInstance("SHA-256").digest(peer.publicKey.encoded)
            val actual = try {
                spki.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
            } finally {
                spki.fill(0)
            }
            if (actual !in trustPolicy.certificateSpkiSha256Pins) {
                throw CertificateException("CELLULAR_TLS_PIN_MISMATCH")
            }
        } catch (error: CertificateException) {
            throw error
        } catch (error: Exception) {
            throw CertificateException("CELLULAR_TLS_CERTIFICATE_INVALID", error)
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
