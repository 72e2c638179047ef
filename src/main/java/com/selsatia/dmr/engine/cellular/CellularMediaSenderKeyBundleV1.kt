/*
 * Holds one sender key with its recipient envelopes and call secrets; closing closes each envelope
 * and then the secrets.
 */
package com.selsatia.dmr.engine.cellular

class CellularMediaSenderKeyBundleV1(
    val keyId: String,
    val keyEpoch: Int,
    val expiresAtMs: Long,
    val envelopes: List<CellularMediaKeyEnvelopeV1>,
    val secrets: OwnedCellularCallSecrets,
) : AutoCloseable {
    override fun close() {
        envelopes.forEach { it.close() }
        secrets.close()
    }
}
