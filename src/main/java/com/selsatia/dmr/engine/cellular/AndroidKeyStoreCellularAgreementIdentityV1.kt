/*
 * Keeps one P-256 ECDH private key in the Android Keystore under a checked alias and exposes its
 * public key and agreement secrets. Both public methods get the key through entry(), which loads
 * it or creates it on first use, then pass it through validateEntry(), which requires an EC key
 * with no exportable encoding. The synchronized methods keep key creation and agreement from
 * interleaving on the shared keyStore.
 */
package com.selsatia.dmr.engine.cellular

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec
import javax.crypto.KeyAgreement

/** Android Keystore-backed cellular media key-agreement identity. */
class AndroidKeyStoreCellularAgreementIdentityV1(
    private val alias: String = "linkd_dmr_cellular_agreement_p256_v1",
) : CellularMediaAgreementIdentityV1 {
    /**
     * AndroidKeyStore must be loaded with a null parameter before any entry can be read.
     */
    private val keyStore: KeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
    init {
        require(Regex("[A-Za-z0-9._-]{1,128}").matches(alias)) { "CELLULAR_AGREEMENT_ALIAS_INVALID" }
    }
    @Synchronized override fun publicKeySpkiDer(): ByteArray =
        validateEntry(entry()).certificate.publicKey.encoded.copyOf()
    @Synchronized override fun deriveSharedSecret(peerPublicKeySpkiDer: ByteArray): ByteArray {
        require(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { "CELLULAR_KEY_AGREEMENT_REQUIRES_ANDROID_12" }
        val peerPublicKey = decodeP256PublicKey(peerPublicKeySpkiDer)
        val privateKey = validateEntry(entry()).privateKey
        require(privateKey.format == null) { "CELLULAR_AGREEMENT_KEY_EXPORTABLE" }
        return KeyAgreement.getInstance(AGREEMENT_ALGORITHM).apply {
            init(privateKey)
            doPhase(peerPublicKey, true)
        }.generateSecret().also { secret ->
            require(secret.size in MIN_SHARED_SECRET_BYTES until MAX_SHARED_SECRET_BYTES) {
                "CELLULAR_SHARED_SECRET_INVALID"
            }
        }
    }
    private fun entry(): KeyStore.PrivateKeyEntry {
        (keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry)?.let { return it }
        // An existing entry is returned before this check, so older Android versions can still
        // read a key that was created earlier.
        require(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            "CELLULAR_KEY_AGREEMENT_REQUIRES_ANDROID_12"
        }
        // An alias that is already in use but holds no private key entry is rejected, not
        // overwritten.
        require(!keyStore.containsAlias(alias)) { "CELLULAR_AGREEMENT_ENTRY_INVALID" }
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE_PROVIDER).apply {
            initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_AGREE_KEY).apply {
                setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                setDigests(KeyProperties.DIGEST_SHA256)
            }.build())
            generateKeyPair()
        }
        // The entry is read again from the store because it supplies the certificate that
        // publicKeySpkiDer() needs.
        return keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry
            ?: error("CELLULAR_AGREEMENT_ENTRY_INVALID")
    }
    private fun validateEntry(entry: KeyStore.PrivateKeyEntry): KeyStore.PrivateKeyEntry {
        require(
            entry.privateKey.algorithm == KeyProperties.KEY_ALGORITHM_EC &&
                entry.privateKey.format == null,
        ) { "CELLULAR_AGREEMENT_KEY_INVALID" }
        validateP256PublicKey(entry.certificate.publicKey)
        return entry
    }
    private companion object {
        const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        const val AGREEMENT_ALGORITHM = "ECDH"
        /**
         * Because the check uses until, sizes from 16 to 128 bytes pass, for example a 32-byte
         * P-256 secret.
         */
        const val MIN_SHARED_SECRET_BYTES = 16
        const val MAX_SHARED_SECRET_BYTES = 129
    }
}
