/*
 * Carries route metrics and identifiers as received, before any checks. authenticate validates the
 * expiry and identifiers and passes the evidence to the verifier.
 */
package com.selsatia.dmr.engine.mesh

import java.util.ArrayList
import java.util.Collections

/** Unauthenticated route evidence, to be checked by [MeshRouteEvidenceAuthenticator]. */
class MeshRouteCandidateEvidence(
    val routeId: String,
    val networkId: String,
    val destinationNodeId: String,
    val routeEpoch: Long,
    path: List<String>,
    val expiresAtMs: Long,
    val authenticationEvidenceId: String,
    val rttMs: Long,
    val jitterMs: Long,
    val packetLossPercent: Double,
    val signalQualityPercent: Int,
    val stabilityPercent: Int,
    val weakestBatteryPercent: Int,
    val hottestNodeCelsius: Double,
    val externalPowerRelayCount: Int,
    val movingRelayCount: Int,
    val minimumNeighborCount: Int,
) {
    /**
     * Copying before wrapping keeps later changes to the caller's list out of this evidence.
     */
    val path: List<String> = Collections.unmodifiableList(ArrayList(path))
}
