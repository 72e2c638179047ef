package com.selsatia.dmr.account

import com.selsatia.dmr.feature.cellular.OperationsV2Snapshot

/**
 * Adapts the codec into a function from response bytes to an OperationsV2 snapshot, delegating all
 * decoding to parseProfessionalOperationsV2Snapshot.
 */
private class ProfessionalOperationsV2SnapshotParser(private val codec: AccountJsonCodec) : (ByteArray) -> OperationsV2Snapshot {
    override fun invoke(body: ByteArray): OperationsV2Snapshot = codec.parseProfessionalOperationsV2Snapshot(body)
}
