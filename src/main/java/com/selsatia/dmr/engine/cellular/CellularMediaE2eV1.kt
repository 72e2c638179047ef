/*
 * Checks that EC public keys lie on P-256, builds a NUL-separated scope string from a key
 * envelope, and checks that a media call context matches a voice call context. decodeP256PublicKey
 * parses SPKI DER, then validateP256PublicKey compares the key with secp256r1 parameters from
 * p256Parameters. Failures throw with a CELLULAR_MEDIA_* message.
 */
package com.selsatia.dmr.engine.cellular

import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.security.auth.Destroyable

internal fun decodeP256PublicKey(spkiDer: ByteArray): ECPublicKey {
    // This bound only rejects empty or oversized input early; malformed DER still throws from
    // generatePublic.
    require(spkiDer.size in 32..512) { "CELLULAR_MEDIA_PUBLIC_KEY_INVALID" }
    return validateP256PublicKey(KeyFactory.getInstance("EC")
        .generatePublic(X509EncodedKeySpec(spkiDer)))
}

internal fun validateP256PublicKey(key: PublicKey): ECPublicKey {
    val value = key as? ECPublicKey ?: error("CELLULAR_MEDIA_PUBLIC_KEY_INVALID")
    val expected = p256Parameters()
    // Checking curve, generator, order and cofactor ties the key to secp256r1, so a key on any
    // other EC curve fails.
    require(value.algorithm == "EC" &&
        value.format == "X.509" &&
        value.params.curve == expected.curve &&
        value.params.generator == expected.generator &&
        value.params.order == expected.order &&
        value.params.cofactor == expected.cofactor
    ) { "CELLULAR_MEDIA_PUBLIC_KEY_INVALID" }
    return value
}

/**
 * Fields go in a fixed order, each followed by NUL, so the same inputs always give the same
 * string.
 */
internal fun recipientKeyScope(envelope: CellularMediaKeyEnvelopeV1): String = buildString {
    val context = envelope.context
    append(context.networkId).append('\u0000')
    append(context.sourceSessionId).append('\u0000')
    append(context.callId).append('\u0000')
    append(context.floorLeaseId).append('\u0000')
    append(context.floorTerm).append('\u0000')
    append(context.sourceRadioId).append('\u0000')
    append(context.routeEpoch).append('\u0000')
    // The G or P tag keeps group talkgroup 9 ("G9") apart from private radio 9 ("P9").
    when (val address = context.address) {
        is CellularMediaAddressV1.Group -> append('G').append(address.talkgroupId)
        is CellularMediaAddressV1.Private -> append('P').append(address.radioId)
    }
    append('\u0000').append(envelope.senderAuthenticationContextId)
    append('\u0000').append(envelope.senderCertificateId)
    append('\u0000').append(envelope.senderDeviceIdentityFingerprintSha256)
    append('\u0000').append(envelope.recipientSessionId)
    append('\u0000').append(envelope.recipientRadioId)
    append('\u0000').append(envelope.recipientRouteEpoch)
}

private fun p256Parameters(): ECParameterSpec = AlgorithmParameters.getInstance("EC")
    .apply { init(ECGenParameterSpec("secp256r1")) }
    .getParameterSpec(ECParameterSpec::class.java)

/**
 * Only call ID, source radio and address are compared; an address must match in both kind and
 * number, so group 5 never matches private 5.
 */
internal fun validateVoiceContext(media: CellularMediaCallContextV1, voice: CellularVoiceCallContext) {
    require(media.callId == voice.callId &&
        media.sourceRadioId == voice.sourceRadioId &&
        when (val address = media.address) {
            is CellularMediaAddressV1.Group -> voice.address == CellularVoiceAddress.Group(address.talkgroupId)
            is CellularMediaAddressV1.Private -> voice.address == CellularVoiceAddress.Private(address.radioId)
        }
    ) { "CELLULAR_MEDIA_VOICE_CONTEXT_MISMATCH" }
}

/**
 * Destroys the private key only if it is Destroyable; runCatching swallows any exception, so
 * callers see no failure.
 */
internal fun destroyPrivate(pair: KeyPair) { runCatching { (pair.private as? Destroyable)?.destroy() } }
internal fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
/**
 * Masking to 0..255 prints negative bytes as two hex digits, so -1 becomes "ff".
 */
internal fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
