package com.selsatia.dmr.account

import com.selsatia.dmr.feature.cellular.OperationsV2CheckInPlan

/**
 * Wraps the codec as a function from body bytes to an OperationsV2 check-in plan, delegating to
 * parseProfessionalOperationsV2Plan with a non-null result type.
 */
private class ProfessionalOperationsV2PlanParser(private val codec: AccountJsonCodec) : (ByteArray) -> OperationsV2CheckInPlan {
    override fun invoke(body: ByteArray): OperationsV2CheckInPlan = codec.parseProfessionalOperationsV2Plan(body)
}
