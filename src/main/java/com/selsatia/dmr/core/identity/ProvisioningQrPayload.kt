package com.selsatia.dmr.core.identity

/**
 * Holds a parsed QR code's fields and keeps the secret array it is given, which callers read only
 * as fresh copies. close() zeroes that array, after which secretIsCleared returns true and copies
 * are all zeros; toString redacts the secret.
 */
class ProvisioningQrPayload internal constructor(
    val grantId: String,
    secretUtf8: ByteArray,
    val expiresAtMs: Long,
    val issuer: String,
    val networkId: String,
) : AutoCloseable {
    private val mutableSecretUtf8 = secretUtf8

    internal fun copySecretUtf8(): ByteArray = mutableSecretUtf8.copyOf()

    internal fun secretIsCleared(): Boolean = mutableSecretUtf8.all { it == 0.toByte() }

    override fun close() {
        mutableSecretUtf8.fill(0)
    }

    override fun toString(): String =
        "ProvisioningQrPayload(grantId=$grantId, oneTimeSecret=[REDACTED], expiresAtMs=$expiresAtMs, issuer=$issuer, networkId=$networkId)"
}
