/*
 * Defines a key agreement identity that publishes its public key as SPKI DER bytes and derives a
 * shared secret from a peer's SPKI DER public key. The @Throws lists expose the checked key store
 * and crypto exceptions to Java callers.
 */
package com.selsatia.dmr.engine.cellular

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.spec.InvalidKeySpecException
import java.security.spec.InvalidParameterSpecException

interface CellularMediaAgreementIdentityV1 {
    @Throws(
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        InvalidParameterSpecException::class
    )
    /**
     * Returns the public key as DER-encoded X.509 SubjectPublicKeyInfo.
     */
    fun publicKeySpkiDer(): ByteArray

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        InvalidKeySpecException::class,
        InvalidParameterSpecException::class
    )
    /**
     * Takes the peer key in the same SPKI DER form that publicKeySpkiDer returns, and declares
     * InvalidKeyException and InvalidKeySpecException in addition to that method's exceptions.
     */
    fun deriveSharedSecret(peerPublicKeySpkiDer: ByteArray): ByteArray
}
