/*
 * Records the key-handling properties an adapter claims; accepted is true only when the acceptance
 * check passes and every flag is true.
 */
package com.selsatia.dmr.engine.cellular

data class CellularEphemeralKeyAdapterSupport(
    val acceptance: CellularAdapterAcceptance,
    val aesGcm: Boolean,
    val perCallEphemeralKeys: Boolean,
    val cryptographicRandomCallSalt: Boolean,
    val uniqueKeySaltPerSenderStream: Boolean,
    val senderAndReceiverSecrets: Boolean,
    val rawKeyLoggingDisabled: Boolean,
    val memoryOnlyKeyMaterial: Boolean
) {
    /**
     * A single false flag rejects the whole adapter, so any new flag only counts once added to
     * this chain.
     */
    fun accepted(): Boolean =
        acceptance.isAcceptedMediaComponent() &&
            aesGcm &&
            perCallEphemeralKeys &&
            cryptographicRandomCallSalt &&
            uniqueKeySaltPerSenderStream &&
            senderAndReceiverSecrets &&
            rawKeyLoggingDisabled &&
            memoryOnlyKeyMaterial
}
