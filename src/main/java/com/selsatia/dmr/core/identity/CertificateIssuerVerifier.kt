/*
 * Checks an issuer signature over canonical certificate bytes using trust settings.
 */
package com.selsatia.dmr.core.identity

interface CertificateIssuerVerifier {
  fun verify(certificateAlgorithm: String, trust: IssuerTrustConfiguration, canonicalSignatureMessage: ByteArray, signature: ByteArray): Boolean
}
