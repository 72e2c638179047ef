/*
 * Admits a key envelope only once per recipient key scope and remembers what it admitted. Each
 * call drops records whose expiry has passed and checks the envelope against its scope's record.
 * It then runs the caller's operation and only afterwards stores the raised epoch and the added
 * key id, all under the instance lock.
 */
package com.selsatia.dmr.engine.cellular

/** Rejects key envelopes that are expired or whose epoch or key id was already accepted for the same recipient key scope. */
class CellularMediaRecipientKeyEpochGuardV1(private val maximumContexts: Int = 256) {
    init {
        require(maximumContexts in 1..1024) { "CELLULAR_MEDIA_KEY_GUARD_CAPACITY_INVALID" }
    }

    private val accepted = LinkedHashMap<String, Accepted>()

    @Synchronized
    internal fun <T> open(
        envelope: CellularMediaKeyEnvelopeV1,
        nowMs: Long,
        operation: () -> T,
    ): T {
        accepted.entries.removeAll { it.value.expiresAtMs <= nowMs }
        val scope = recipientKeyScope(envelope)
        val current = accepted[scope]
        // The epoch must be strictly above the stored highest: with highest 3, epoch 3 is
        // rejected, and epoch 4 passes only if its key id is new.
        require(
            envelope.keyEpoch > 0 &&
                envelope.expiresAtMs > nowMs &&
                (current == null || (
                    envelope.keyEpoch > current.highestEpoch &&
                        envelope.keyId !in current.keyIds
                    ))
        ) { "CELLULAR_MEDIA_KEY_EPOCH_REPLAYED" }
        require(current != null || accepted.size < maximumContexts) {
            "CELLULAR_MEDIA_KEY_GUARD_CAPACITY_EXCEEDED"
        }
        require(current == null || current.keyIds.size < 64) {
            "CELLULAR_MEDIA_KEY_ROTATION_CAPACITY_EXCEEDED"
        }
        // If operation throws, no record changes, so the same envelope can be retried.
        val result = operation()
        val keyIds = current?.keyIds.orEmpty() + envelope.keyId
        accepted[scope] = Accepted(
            highestEpoch = envelope.keyEpoch,
            keyIds = keyIds,
            expiresAtMs = maxOf(current?.expiresAtMs ?: 0L, envelope.expiresAtMs),
        )
        return result
    }
    private data class Accepted(
        val highestEpoch: Int,
        val keyIds: Set<String>,
        val expiresAtMs: Long,
    )
}
