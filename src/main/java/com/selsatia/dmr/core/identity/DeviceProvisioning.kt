/*
 * Rejects SPKI-encoded public key bytes unless they parse as an EC key with exact P-256
 * parameters.
 */
package com.selsatia.dmr.core.identity

import java.security.KeyFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec

internal fun validateP256PublicKeySpki(spkiDer: ByteArray) {
    // The size bounds are checked before parsing, so out-of-range input never reaches KeyFactory.
    if (spkiDer.size !in 32..4_096) identityFailure("DEVICE_PUBLIC_KEY_INVALID")
    val publicKey = try {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spkiDer)) as? ECPublicKey
    } catch (error: Exception) {
        identityFailure("DEVICE_PUBLIC_KEY_INVALID", error)
    } ?: identityFailure("DEVICE_PUBLIC_KEY_INVALID")
    if (!hasExactP256Parameters(publicKey)) identityFailure("DEVICE_KEY_CURVE_INVALID")
}
