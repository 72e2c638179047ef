/*
 * Record of backend settings; the readiness checks pass the whole record to each adapter
 * acceptance check, and a null record fails them.
 */
package com.selsatia.dmr.engine.cellular

import java.net.URI
import java.time.Duration

data class CellularBackendConfiguration(
    val configurationId: String,
    val configurationDigestSha256: String,
    val controlPlaneOrigin: URI,
    val tlsTrustPolicyId: String,
    val requiredRelayRegionIds: Set<String>,
    val maximumRelayMeasurementAge: Duration,
    val maximumRevocationCheckAge: Duration,
    val releaseEvidence: CellularReleaseEvidence
)
