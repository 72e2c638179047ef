/*
 * Reports whether QR scanning is available, with a reason code describing the status.
 */
package com.selsatia.dmr

data class ProvisioningQrScanStatus(
    val available: Boolean,
    val reasonCode: String,
)
