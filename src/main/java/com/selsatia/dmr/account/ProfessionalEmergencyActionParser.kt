package com.selsatia.dmr.account

import com.selsatia.dmr.feature.cellular.OperationsActionResult

/**
 * Adapts the codec into a function from response bytes to an operations action result through
 * parseProfessionalEmergencyAction.
 */
private class ProfessionalEmergencyActionParser(private val codec: AccountJsonCodec) : (ByteArray) -> OperationsActionResult {
    override fun invoke(body: ByteArray): OperationsActionResult = codec.parseProfessionalEmergencyAction(body)
}
