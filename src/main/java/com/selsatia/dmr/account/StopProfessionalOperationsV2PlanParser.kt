package com.selsatia.dmr.account

import com.selsatia.dmr.feature.cellular.OperationsV2CheckInPlan

/**
 * Calls the same parseProfessionalOperationsV2Plan as the plan parser but declares a nullable
 * check-in plan as its function result.
 */
private class StopProfessionalOperationsV2PlanParser(private val codec: AccountJsonCodec) : (ByteArray) -> OperationsV2CheckInPlan? {
    override fun invoke(body: ByteArray): OperationsV2CheckInPlan? = codec.parseProfessionalOperationsV2Plan(body)
}
