/*
 * Represents the owner's cellular runtime as either not set up or fully configured. A Configured
 * value checks its settings when it is built, so it can't exist with inconsistent TLS policies or
 * out-of-range timings. A failed check throws IllegalArgumentException with a coded message.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularBackendConfiguration
import com.selsatia.dmr.engine.cellular.CellularTlsTrustPolicyV1
import java.time.Duration

sealed interface OwnerCellularRuntimeConfiguration {
    data object Unconfigured : OwnerCellularRuntimeConfiguration

    data class Configured(
        val backend: CellularBackendConfiguration,
        val controlTlsTrustPolicy: CellularTlsTrustPolicyV1,
        val signedRelayDirectory: SignedCellularRelayDirectoryV1,
        val relayTlsTrustPolicies: Map<String, CellularTlsTrustPolicyV1>,
        val acceptance: CellularRuntimeAcceptanceV1,
        val requestTimeout: Duration = Duration.ofSeconds(12),
        val relayProbeCount: Int = 4,
        val floorPollInterval: Duration = Duration.ofMillis(250),
        val presenceHeartbeatInterval: Duration = Duration.ofSeconds(15),
    ) : OwnerCellularRuntimeConfiguration {
        init {
            // The backend names its TLS policy by id, so the separately supplied control policy
            // must carry that same id.
            require(backend.tlsTrustPolicyId == controlTlsTrustPolicy.policyId) {
                "CELLULAR_CONTROL_TLS_POLICY_MISMATCH"
            }
            // Each key must equal the policyId of its own value. For example, key "a" holding a
            // policy whose id is "b" fails. Two keys whose policies share one id also fail,
            // because the set of ids becomes smaller than the key set.
            require(
                relayTlsTrustPolicies.isNotEmpty() &&
                    relayTlsTrustPolicies.keys == relayTlsTrustPolicies.values.map { it.policyId }.toSet()
            ) { "CELLULAR_RELAY_TLS_POLICIES_INVALID" }
            // Bounds are inclusive, for example 1–30 seconds; the 12 s default passes.
            require(requestTimeout.toMillis() in 1_000L..30_000L) { "CELLULAR_REQUEST_TIMEOUT_INVALID" }
            require(relayProbeCount in 3..8) { "CELLULAR_RELAY_PROBE_COUNT_INVALID" }
            require(floorPollInterval.toMillis() in 100L..2_000L) { "CELLULAR_FLOOR_POLL_INTERVAL_INVALID" }
            require(presenceHeartbeatInterval.toMillis() in 1_000L..60_000L) { "CELLULAR_PRESENCE_INTERVAL_INVALID" }
        }
    }
}
