package com.selsatia.dmr.core.identity

interface DeviceIdentitySigner {
  val binding: DeviceKeyBinding
  /**
   * Returns the device public key as DER-encoded SubjectPublicKeyInfo bytes.
   */
  fun publicKeySpkiDer(): ByteArray
  /** Signs the exact message bytes with the device key. */
  fun sign(message: ByteArray): ByteArray
}
