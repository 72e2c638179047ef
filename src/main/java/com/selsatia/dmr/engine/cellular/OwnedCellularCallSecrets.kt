/*
 * Takes private copies of a call key and salt, validates them and wipes the caller's arrays. The
 * secrets then leave the instance either once through transfer or zeroed by close. Both paths null
 * the fields under the instance lock, so after either one, transfer throws and close does nothing.
 */
package com.selsatia.dmr.engine.cellular

class OwnedCellularCallSecrets private constructor(
    val context: CellularVoiceCallContext,
    val keyId: String,
    val expiresAtMs: Long,
    private var ownedKeyBytes: ByteArray?,
    private var ownedCallSalt: ByteArray?,
) : AutoCloseable {
    // Hands the secret buffers over to the caller; this instance no longer owns them afterwards.
    @Synchronized
    internal fun transfer(): TransferredCellularCallSecrets {
        // Throws IllegalStateException once the secrets were transferred or closed, so they can be
        // handed out at most once.
        val keyBytes = checkNotNull(ownedKeyBytes) { "CELLULAR_CALL_SECRETS_CLOSED" }
        val callSalt = checkNotNull(ownedCallSalt) { "CELLULAR_CALL_SECRETS_CLOSED" }
        // Cleared without wiping, because the receiver now uses these same arrays and a later
        // close must not zero them.
        ownedKeyBytes = null
        ownedCallSalt = null
        return TransferredCellularCallSecrets(keyBytes, callSalt)
    }

    @Synchronized
    override fun close() {
        ownedKeyBytes?.fill(0)
        ownedCallSalt?.fill(0)
        ownedKeyBytes = null
        ownedCallSalt = null
    }

    companion object {
        fun copyAndClear(
            context: CellularVoiceCallContext,
            keyId: String,
            expiresAtMs: Long,
            keyBytes: ByteArray,
            callSalt: ByteArray,
        ): Result<OwnedCellularCallSecrets> {
            // Declared outside runCatching so the failure handler can reach copies made before a
            // check failed.
            var copiedKey: ByteArray? = null
            var copiedSalt: ByteArray? = null
            return runCatching {
                val ownedKey = keyBytes.copyOf().also { copiedKey = it }
                val ownedSalt = callSalt.copyOf().also { copiedSalt = it }
                require(validCellularOpaqueId(keyId)) { "CELLULAR_KEY_ID_INVALID" }
                require(ownedKey.size == 16 || ownedKey.size == 32) { "CELLULAR_AES_KEY_SIZE_INVALID" }
                require(ownedSalt.size == 4) { "CELLULAR_CALL_SALT_SIZE_INVALID" }
                require(expiresAtMs > context.startedAtMs) { "CELLULAR_CALL_KEY_EXPIRY_INVALID" }
                OwnedCellularCallSecrets(context, keyId, expiresAtMs, ownedKey, ownedSalt)
            }.onFailure {
                // Copies that were not handed to a new instance are wiped as well.
                copiedKey?.fill(0)
                copiedSalt?.fill(0)
            }.also {
                // Runs on success and failure alike, so the caller's arrays are zeroed in every
                // case.
                keyBytes.fill(0)
                callSalt.fill(0)
            }
        }
    }
}
