package com.selsatia.dmr.core.identity

import java.net.URI

/** Creates a transport bound to the given [redemptionEndpoint]. */
fun interface ProvisioningTransportFactory {
    /**
     * As a fun interface, a lambda taking the endpoint can serve as the factory.
     */
    fun create(redemptionEndpoint: URI): ProvisioningTransport
}
