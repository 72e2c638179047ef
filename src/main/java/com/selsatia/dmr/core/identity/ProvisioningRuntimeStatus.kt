/*
 * Pairs a runtime state with a reason code; redemption needs READY.
 */
package com.selsatia.dmr.core.identity

data class ProvisioningRuntimeStatus(
    val state: ProvisioningRuntimeState,
    val reasonCode: String,
) {
    val canRedeem: Boolean get() = state == ProvisioningRuntimeState.READY
}
