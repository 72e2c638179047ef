package com.selsatia.dmr.account

import com.selsatia.dmr.feature.cellular.OperationsIncident

/**
 * Wraps the codec as a function from body bytes to a list of operations incidents, delegating to
 * parseProfessionalEmergencies.
 */
private class ProfessionalEmergenciesParser(private val codec: AccountJsonCodec) : (ByteArray) -> List<OperationsIncident> {
    override fun invoke(body: ByteArray): List<OperationsIncident> = codec.parseProfessionalEmergencies(body)
}
