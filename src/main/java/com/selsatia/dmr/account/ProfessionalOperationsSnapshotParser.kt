package com.selsatia.dmr.account

import com.selsatia.dmr.feature.cellular.OperationsServerSnapshot

/**
 * Exposes parseProfessionalOperationsSnapshot as a function from response bytes to an operations
 * server snapshot, so callers can pass it where a parser function is expected.
 */
private class ProfessionalOperationsSnapshotParser(private val codec: AccountJsonCodec) : (ByteArray) -> OperationsServerSnapshot {
    override fun invoke(body: ByteArray): OperationsServerSnapshot = codec.parseProfessionalOperationsSnapshot(body)
}
