package com.selsatia.dmr.engine.cellular

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal class RelayRecoveryTimeoutBlock(
    private val engine: CellularPttEngine,
    private val selectedChannelId: String,
) {
    // Recovery that does not finish within the hard timeout puts the engine into a safety fault.
    suspend operator fun invoke(scope: CoroutineScope): Result<CellularRelayRecoveryOutcomeV1> =
        withTimeoutOrNull(CELLULAR_RELAY_RECOVERY_HARD_TIMEOUT_MS) {
            engine.recoverReservedRelay(selectedChannelId)
        } ?: run {
            engine.enterSafetyFault("CELLULAR_RELAY_RECOVERY_TIMEOUT")
            failure<CellularRelayRecoveryOutcomeV1>("CELLULAR_RELAY_RECOVERY_TIMEOUT")
        }
}
