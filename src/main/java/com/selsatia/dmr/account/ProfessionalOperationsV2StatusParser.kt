package com.selsatia.dmr.account

import com.selsatia.dmr.feature.cellular.OperationsV2UnitStatusRecord

/**
 * Maps response bytes to an OperationsV2 unit status record through the codec's
 * parseProfessionalOperationsV2Status, doing no other work on the body.
 */
private class ProfessionalOperationsV2StatusParser(private val codec: AccountJsonCodec) : (ByteArray) -> OperationsV2UnitStatusRecord {
    override fun invoke(body: ByteArray): OperationsV2UnitStatusRecord = codec.parseProfessionalOperationsV2Status(body)
}
