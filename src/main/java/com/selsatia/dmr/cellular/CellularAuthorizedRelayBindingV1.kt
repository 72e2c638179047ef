/*
 * Immutable value record tying one session to a relay in a network and region, with its origin,
 * trust policy, directory digest and expiry.
 */
package com.selsatia.dmr.cellular

import java.net.URI
import java.time.Instant

data class CellularAuthorizedRelayBindingV1(
    val sessionId: String,
    val networkId: String,
    val relayId: String,
    val regionId: String,
    val origin: URI,
    val tlsTrustPolicyId: String,
    val directoryId: String,
    val directoryDigestSha256: String,
    val configurationId: String,
    val expiresAt: Instant,
    val transportBindingToken: String,
)
