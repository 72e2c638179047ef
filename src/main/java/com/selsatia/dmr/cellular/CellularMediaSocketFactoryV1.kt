/*
 * Builds media socket clients from an endpoint URI, TLS trust policy, owned ticket proof and
 * coroutine scope; @Throws declares the key-management and algorithm exceptions for Java callers.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularTlsTrustPolicyV1
import java.net.URI
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.CoroutineScope

fun interface CellularMediaSocketFactoryV1 {
    /** Creates an unconnected socket; connecting is a separate call. */
    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    fun create(
        endpoint: URI,
        trustPolicy: CellularTlsTrustPolicyV1,
        proof: OwnedCellularMediaTicketProofV1,
        scope: CoroutineScope,
    ): CellularMediaSocketClientV1
}
