package com.selsatia.dmr.core.identity

/** Transport boundary that sends a redemption request and returns the response bytes. */
interface ProvisioningTransport {
    /**
     * Failures come back inside the Result, and successful bytes are returned undecoded.
     */
    suspend fun redeem(request: ProvisioningRedemptionRequest): Result<ByteArray>
}
