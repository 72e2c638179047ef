/*
 * Keeps a P-256 EC key in the Android Keystore under one alias and uses it to supply the device
 * public key and SHA-256 ECDSA signatures. Both public methods first call getOrCreateEntry, which
 * generates the key on first use, and then validateEntry, which checks the algorithm, the curve
 * and the public key encoding. Both methods are synchronized, so key creation and signing do not
 * interleave across threads.
 */
package com.selsatia.dmr.core.identity

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

class AndroidKeyStoreDeviceIdentitySigner(
  private val alias: String = DEFAULT_DEVICE_KEY_ALIAS,
) : DeviceIdentitySigner {
  override val binding: DeviceKeyBinding = DeviceKeyBinding("EC", "P-256")
  /**
   * The Keystore must be loaded before any lookup; it is created once per signer and shared by
   * both public methods.
   */
  private val keyStore: KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

  init {
    // Rejects the alias at construction unless it is 1 to 128 letters, digits, dots, underscores
    // or hyphens; the default alias passes.
    if (!Regex("[A-Za-z0-9._-]{1,128}").matches(alias)) identityFailure("DEVICE_KEY_ALIAS_INVALID")
  }

  /**
   * Returns a fresh copy of the validated key's X.509 encoding.
   */
  @Synchronized override fun publicKeySpkiDer(): ByteArray = validateEntry(getOrCreateEntry()).encoded?.copyOf() ?: identityFailure("DEVICE_PUBLIC_KEY_INVALID")

  @Synchronized override fun sign(message: ByteArray): ByteArray {
    // A message of 0 or 4097 bytes fails before the Keystore is touched.
    if (message.isEmpty() || message.size > MAX_SIGNABLE_MESSAGE_BYTES) identityFailure("DEVICE_PROOF_MESSAGE_INVALID")
    val entry = getOrCreateEntry().also(::validateEntry)
    // Keystore-held keys report no encoding format, so a non-null format means the key material is
    // exportable and signing is refused.
    if (entry.privateKey.format != null) identityFailure("DEVICE_PRIVATE_KEY_EXPORTABLE")
    val signature = try {
      Signature.getInstance("SHA256withECDSA").run { initSign(entry.privateKey); update(message); sign() }
    } catch (e: Exception) { identityFailure("DEVICE_PROOF_SIGNING_FAILED", e) }
    return try {
      signature.also { requireCanonicalP256EcdsaSignature(it) }
    } catch (error: Throwable) {
      // Wipe a rejected signature before propagating the failure.
      signature.fill(0)
      throw error
    }
  }

  private fun getOrCreateEntry(): KeyStore.PrivateKeyEntry {
    val existing = keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry
    if (existing != null) return existing
    // The alias exists but holds something other than a private key entry, so this fails instead
    // of generating a new key over it.
    if (keyStore.containsAlias(alias)) identityFailure("DEVICE_KEY_ENTRY_INVALID")
    try {
      val purposes = KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
      val generator = KeyPairGenerator.getInstance("EC", ANDROID_KEYSTORE)
      generator.initialize(
        KeyGenParameterSpec.Builder(alias, purposes)
          .setAlgorithmParameterSpec(ECGenParameterSpec(P256_JCA_NAME))
          .setDigests(KeyProperties.DIGEST_SHA256)
          .build(),
      )
      generator.generateKeyPair()
    } catch (e: Exception) {
      identityFailure("DEVICE_KEY_GENERATION_FAILED", e)
    }
    return keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry ?: identityFailure("DEVICE_KEY_ENTRY_INVALID")
  }

  private fun validateEntry(entry: KeyStore.PrivateKeyEntry): ECPublicKey {
    if (entry.privateKey.algorithm != "EC") identityFailure("DEVICE_KEY_ALGORITHM_INVALID")
    val publicKey = entry.certificate.publicKey as? ECPublicKey ?: identityFailure("DEVICE_PUBLIC_KEY_INVALID")
    if (!hasExactP256Parameters(publicKey) || publicKey.algorithm != "EC" || publicKey.format != "X.509") {
      identityFailure("DEVICE_KEY_CURVE_INVALID")
    }
    val der = publicKey.encoded ?: identityFailure("DEVICE_PUBLIC_KEY_INVALID")
    if (der.size !in 32..4096) identityFailure("DEVICE_PUBLIC_KEY_INVALID")
    return publicKey
  }

  companion object {
    const val DEFAULT_DEVICE_KEY_ALIAS = "linkd_dmr_device_identity_p256_v1"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val P256_JCA_NAME = "secp256r1"
    private const val MAX_SIGNABLE_MESSAGE_BYTES = 4096
  }
}
