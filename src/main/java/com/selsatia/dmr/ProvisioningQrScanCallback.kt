package com.selsatia.dmr

fun interface ProvisioningQrScanCallback {
    /**
     * The result is untyped, so receivers must check its type before using it.
     */
    fun onResult(result: Any?)
}
