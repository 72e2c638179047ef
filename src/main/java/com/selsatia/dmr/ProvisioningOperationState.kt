/*
 * Models one provisioning attempt as idle, redeeming a grant, provisioned with the new radio ID
 * and alias, or failed with a message.
 */
package com.selsatia.dmr

sealed interface ProvisioningOperationState {
    data object Idle : ProvisioningOperationState

    data object Redeeming : ProvisioningOperationState

    data class Provisioned(
        val radioId: Int,
        val alias: String,
    ) : ProvisioningOperationState

    data class Failed(
        val message: String,
        val grantMayBeConsumed: Boolean,
    ) : ProvisioningOperationState
}
