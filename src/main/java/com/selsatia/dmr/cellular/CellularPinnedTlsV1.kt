/*
 * Builds a TLS 1.3 socket factory tied to one canonical IPv4 address, and provides the helpers
 * that check the address format and match it against a certificate's IP-address subject
 * alternative names. The factory checks the address first, then creates a trust manager from the
 * address and the trust policy. It initialises a TLSv1.3 SSLContext with that trust manager and no
 * key managers, and wraps the context's socket factory together with the address.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularTlsTrustPolicyV1
import java.net.InetAddress
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

private const val SERVER_AUTH_EKU = "1.3.6.1.5.5.7.3.1"

private const val ANY_EXTENDED_KEY_USAGE = "2.5.29.37.0"

/**
 * X509Certificate.getSubjectAlternativeNames reports an iPAddress GeneralName under tag 7.
 */
private const val IP_ADDRESS_SAN_TYPE = 7

fun cellularTls13SocketFactoryV1(
    expectedIpAddress: String,
    trustPolicy: CellularTlsTrustPolicyV1,
    random: SecureRandom = SecureRandom(),
): SSLSocketFactory {
    require(isCanonicalCellularIpv4V1(expectedIpAddress)) { "CELLULAR_TLS_IPV4_INVALID" }
    val trustManager = CellularPinnedTlsTrustManagerV1(expectedIpAddress, trustPolicy)
    val context = SSLContext.getInstance("TLSv1.3")
    context.init(null, arrayOf<TrustManager>(trustManager), random)
    return CellularTls13OnlySocketFactoryV1(context.socketFactory, expectedIpAddress)
}

// True when an IP-address SAN entry (string or raw bytes) equals the expected address exactly.
internal fun certificateHasExactCellularIpSanV1(certificate: X509Certificate, expectedIpAddress: String): Boolean {
    return (certificate.subjectAlternativeNames ?: emptyList())
        .any { entry ->
            entry.size >= 2 && entry[0] == IP_ADDRESS_SAN_TYPE && when (val value = entry[1]) {
                is String -> value == expectedIpAddress
                is ByteArray -> runCatching { InetAddress.getByAddress(value).hostAddress }.getOrNull() == expectedIpAddress
                else -> false
            }
        }
}

// Dotted-quad IPv4 with four decimal octets in 0..255 and no leading zeros.
fun isCanonicalCellularIpv4V1(value: String): Boolean {
    val parts = value.split('.')
    return parts.size == 4 && parts.all { part ->
        part.isNotEmpty() &&
            part.length <= 3 &&
            part.all(Char::isDigit) &&
            (part == "0" || !part.startsWith('0')) &&
            part.toIntOrNull() in 0..255
    }
}
