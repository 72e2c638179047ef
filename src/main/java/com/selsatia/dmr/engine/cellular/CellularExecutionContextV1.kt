/*
 * Tells cellular code whether it runs in production or owner test mode; each variant fixes its
 * mode, and only the test variant carries a gate.
 */
package com.selsatia.dmr.engine.cellular

sealed interface CellularExecutionContextV1 {
    val mode: CellularExecutionModeV1

    data object Production : CellularExecutionContextV1 {
        override val mode: CellularExecutionModeV1 = CellularExecutionModeV1.PRODUCTION
    }

    class OwnerTest(
        val gate: CellularOwnerTestExecutionGateV1
    ) : CellularExecutionContextV1 {
        override val mode: CellularExecutionModeV1 = CellularExecutionModeV1.OWNER_TEST
    }
}
