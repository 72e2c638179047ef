/*
 * Routes a QR scan Result to AppViewModel, sending the bytes to provisioning and any throwable to
 * failure reporting.
 */
package com.selsatia.dmr

internal class ProvisioningQrScanResultCallback(
    private val viewModel: AppViewModel
) : ProvisioningQrScanCallback {
    override fun onResult(result: Result<ByteArray>) {
        // A Result is either success or failure, so exactly one of the two branches runs.
        if (result.isSuccess) {
            viewModel.provisionFromQrPayload(result.getOrNull() as ByteArray)
        }

        // Call onFailure to handle the error
        result.onFailure { throwable ->
            viewModel.reportProvisioningInputFailure(throwable)
        }
    }
}
