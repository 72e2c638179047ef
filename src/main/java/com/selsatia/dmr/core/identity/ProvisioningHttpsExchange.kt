package com.selsatia.dmr.core.identity

import java.net.URI

/** One HTTPS POST to the provisioning endpoint; every failure comes back as Result.failure. */
interface ProvisioningHttpsExchange {
    fun post(endpoint: URI, requestBody: ByteArray): Result<ByteArray>
}
