/*
 * Abstracts a QR scanner: getStatus reports availability, and launch delivers the outcome to the
 * given callback.
 */
package com.selsatia.dmr

import androidx.activity.ComponentActivity

interface ProvisioningQrScanContract {
    fun getStatus(): ProvisioningQrScanStatus

    fun launch(
        host: ComponentActivity,
        callback: ProvisioningQrScanCallback,
    )
}
