package com.selsatia.dmr

import androidx.activity.ComponentActivity

/**
 * The build has no QR scanner: the status says so and a launch fails at once.
 */
class UnavailableProvisioningQrScanContract : ProvisioningQrScanContract {
    override fun getStatus(): ProvisioningQrScanStatus =
        ProvisioningQrScanStatus(available = false, reasonCode = REASON_CODE)

    override fun launch(host: ComponentActivity, callback: ProvisioningQrScanCallback) {
        callback.onResult(Result.failure<ByteArray>(IllegalStateException(REASON_CODE)))
    }

    private companion object {
        const val REASON_CODE = "QR_SCANNER_UNAVAILABLE"
    }
}
