package com.selsatia.dmr.account

import com.selsatia.dmr.feature.cellular.OperationsV2Assignment

/**
 * Turns response bytes into an optional OperationsV2Assignment through the codec's
 * parseProfessionalOperationsV2Assignment, so callers must handle a null result.
 */
private class ProfessionalOperationsV2AssignmentParser(private val codec: AccountJsonCodec) : (ByteArray) -> OperationsV2Assignment? {
    override fun invoke(body: ByteArray): OperationsV2Assignment? = codec.parseProfessionalOperationsV2Assignment(body)
}
