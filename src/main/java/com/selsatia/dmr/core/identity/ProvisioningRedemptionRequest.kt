package com.selsatia.dmr.core.identity

/**
 * Carries what a device sends to redeem a provisioning grant: grant id, one-time secret, its
 * public key as SPKI DER with algorithm and curve names, and a DER signature. close() zeroes the
 * three byte arrays in place, and toString shows only the string fields.
 */
class ProvisioningRedemptionRequest internal constructor(
    val grantId: String,
    val oneTimeSecretUtf8: ByteArray,
    val devicePublicKeySpkiDer: ByteArray,
    val deviceKeyAlgorithm: String,
    val deviceKeyCurve: String,
    val deviceProofSignatureDer: ByteArray,
) : AutoCloseable {
    override fun close() {
        oneTimeSecretUtf8.fill(0)
        devicePublicKeySpkiDer.fill(0)
        deviceProofSignatureDer.fill(0)
    }

    override fun toString(): String =
        "ProvisioningRedemptionRequest(grantId=$grantId, oneTimeSecret=[REDACTED], devicePublicKey=[PUBLIC SPKI], deviceKeyAlgorithm=$deviceKeyAlgorithm, deviceKeyCurve=$deviceKeyCurve, deviceProofSignature=[PUBLIC SIGNATURE])"
}
