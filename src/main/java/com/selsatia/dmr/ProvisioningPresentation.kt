/*
 * Bundles runtime status, scan availability, the current identity if any, and the operation state
 * into one value for presentation.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.identity.ProvisioningRuntimeStatus

data class ProvisioningPresentation(
    val runtimeStatus: ProvisioningRuntimeStatus,
    val scanStatus: ProvisioningQrScanStatus,
    val currentIdentity: ProvisionedIdentitySummary?,
    val operation: ProvisioningOperationState,
)
