/*
 * Holds the route state of evidence accepted by MeshRouteEvidenceAuthenticator, copying each
 * evidence field once at construction. The internal constructor stops code outside this module
 * from building one directly. authenticate creates it only after its freshness and identifier
 * checks and the verifier have all passed.
 */
package com.selsatia.dmr.engine.mesh

import java.util.ArrayList
import java.util.Collections

/** Route state built from evidence that passed [MeshRouteEvidenceAuthenticator]'s checks. */
class MeshRouteCandidate internal constructor(
    evidence: MeshRouteCandidateEvidence,
) {
    val routeId: String = evidence.routeId
    val networkId: String = evidence.networkId
    val destinationNodeId: String = evidence.destinationNodeId
    val routeEpoch: Long = evidence.routeEpoch
    /**
     * The fresh ArrayList gives the candidate its own list, and the wrapper makes any add or
     * remove throw UnsupportedOperationException.
     */
    val path: List<String> = Collections.unmodifiableList(ArrayList(evidence.path))
    val expiresAtMs: Long = evidence.expiresAtMs
    val authenticationEvidenceId: String = evidence.authenticationEvidenceId
    val rttMs: Long = evidence.rttMs
    val jitterMs: Long = evidence.jitterMs
    val packetLossPercent: Double = evidence.packetLossPercent
    val signalQualityPercent: Int = evidence.signalQualityPercent
    val stabilityPercent: Int = evidence.stabilityPercent
    val weakestBatteryPercent: Int = evidence.weakestBatteryPercent
    val hottestNodeCelsius: Double = evidence.hottestNodeCelsius
    val externalPowerRelayCount: Int = evidence.externalPowerRelayCount
    val movingRelayCount: Int = evidence.movingRelayCount
    val minimumNeighborCount: Int = evidence.minimumNeighborCount
}
