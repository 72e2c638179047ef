/*
 * Tests CellularPinnedTlsTrustManagerV1 with a self-signed relay certificate loaded from a test
 * resource. A manager is built for one IP address and a set of pins. It must accept a server chain
 * only when the leaf key matches a pin and the leaf's IP SAN matches that address. Each refusal is
 * a CertificateException with a distinct message.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularTlsTrustPolicyV1
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CellularPinnedTlsTrustManagerV1Test {

    // Self-signed leaf: IP SAN 127.0.0.1, digitalSignature, serverAuth.
    private val relay: X509Certificate = javaClass.getResourceAsStream("/cellular/relay-127.0.0.1.pem")!!.use {
        CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
    }
    /**
     * The pin is the lowercase hex SHA-256 of the encoded public key, 64 characters. The mask
     * keeps negative bytes from printing as more than two hex digits.
     */
    private val relayPin = MessageDigest.getInstance("SHA-256").digest(relay.publicKey.encoded)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun manager(ip: String, pins: Set<String>) =
        CellularPinnedTlsTrustManagerV1(ip, CellularTlsTrustPolicyV1("relay-policy", pins))

    @Test
    fun pinnedLeafForTheExpectedAddressIsAccepted() {
        // Returning without an exception is the acceptance.
        manager("127.0.0.1", setOf(relayPin)).checkServerTrusted(arrayOf(relay), "ECDHE_ECDSA")
    }

    @Test
    fun unpinnedKeyWrongAddressMissingChainAndClientChainsAreRefused() {
        fun refusal(block: () -> Unit) = assertThrows(CertificateException::class.java) { block() }.message

        assertEquals(
            "CELLULAR_TLS_PIN_MISMATCH",
            refusal { manager("127.0.0.1", setOf("0".repeat(64))).checkServerTrusted(arrayOf(relay), "ECDHE_ECDSA") },
        )
        assertEquals(
            "CELLULAR_TLS_IP_SAN_MISMATCH",
            refusal { manager("127.0.0.2", setOf(relayPin)).checkServerTrusted(arrayOf(relay), "ECDHE_ECDSA") },
        )
        assertEquals(
            "CELLULAR_TLS_PEER_CERTIFICATE_REQUIRED",
            refusal { manager("127.0.0.1", setOf(relayPin)).checkServerTrusted(emptyArray(), "ECDHE_ECDSA") },
        )
        assertEquals(
            "CELLULAR_TLS_CLIENT_TRUST_UNSUPPORTED",
            refusal { manager("127.0.0.1", setOf(relayPin)).checkClientTrusted(arrayOf(relay), "ECDHE_ECDSA") },
        )
    }

    @Test
    fun nonCanonicalAddressIsRejectedAtConstruction() {
        // An octet with leading zeros is refused when the manager is built, before any handshake.
        assertThrows(IllegalArgumentException::class.java) { manager("127.000.0.1", setOf(relayPin)) }
    }
}
