package com.selsatia.dmr

fun interface ProvisioningQrScanCallback {
    /**
     * Receives the scanned payload bytes, or the failure that ended the scan.
     */
    fun onResult(result: Result<ByteArray>)
}
