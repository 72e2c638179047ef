/*
 * Picks a primary mesh route and ranked backups toward one destination. Candidates are filtered by
 * the policy limits, kept only from the newest route epoch, and scored so that a lower score is
 * better. The best route replaces the caller's current primary only when it wins by the policy
 * margin. Backups are then ordered to share as few relays with the primary as possible, and
 * rerouteAfterFailure rebuilds a selection through select with the failed routes excluded.
 */
package com.selsatia.dmr.engine.mesh

import java.util.Collections
import kotlin.math.max

class MeshRouteSelector(
    private val policy: MeshRouteSelectionPolicy = MeshRouteSelectionPolicy(),
) {
    fun select(
        candidates: Collection<MeshRouteCandidate>,
        networkId: String,
        destinationNodeId: String,
        nowMs: Long,
        currentPrimaryRouteId: String? = null,
        excludedRouteIds: Set<String> = emptySet(),
    ): MeshRouteSelection? {
        // The result is null for bad ids, a negative time, or when no candidate survives
        // filtering.
        if (!validNetworkId(networkId) || !validNodeId(destinationNodeId) || nowMs < 0) return null
        val eligible = candidates.asSequence()
            .filter {
                it.routeId !in excludedRouteIds &&
                    it.networkId == networkId &&
                    it.destinationNodeId == destinationNodeId &&
                    isEligible(it, nowMs)
            }
            .toList()
        if (eligible.isEmpty()) return null
        // Only routes from the newest epoch among the eligible ones are scored, so older-epoch
        // routes are dropped even when they score better.
        val routeEpoch = eligible.maxOf { it.routeEpoch }
        val scored = eligible.asSequence()
            .filter { it.routeEpoch == routeEpoch }
            .map { ScoredMeshRoute(it, score(it)) }
            .sortedWith(scoredRouteComparator)
            .toList()
        var primary = scored.firstOrNull() ?: return null
        val current = currentPrimaryRouteId?.let { id -> scored.firstOrNull { it.route.routeId == id } }
        // Keep the current primary unless the best route is better by at least the configured margin.
        if (current != null && current.route.routeId != primary.route.routeId) {
            // Scores only grow down the sorted list, so this is never negative. With current 200
            // and best 180, (200-180)/200*100 = 10, which is below the default 15, so the current
            // route stays primary.
            val improvement = (current.score - primary.score) / max(current.score, 1.0) * 100.0
            if (improvement < policy.switchImprovementPercent) primary = current
        }
        // This is computed after the hysteresis step, so overlap is measured against the final
        // primary, which may be the kept current route.
        val primaryInternal = internalNodes(primary.route.path)
        // Backups prefer routes sharing the fewest relay nodes with the primary.
        val backups = scored.asSequence()
            .filter { it.route.routeId != primary.route.routeId }
            .sortedWith(
                compareBy<ScoredMeshRoute> { internalNodes(it.route.path).intersect(primaryInternal).size }
                    .thenBy { it.score }
                    .thenBy { it.route.path.size }
                    .thenBy { it.route.routeId },
            )
            .take(policy.maximumBackupRoutes)
            .toList()
        return MeshRouteSelection(routeEpoch, primary, Collections.unmodifiableList(backups))
    }

    /**
     * If the previous primary is among the failed ids, select cannot find it as current, and the
     * best remaining route wins with no switching margin.
     */
    fun rerouteAfterFailure(
        candidates: Collection<MeshRouteCandidate>,
        previous: MeshRouteSelection,
        failedRouteIds: Set<String>,
        nowMs: Long,
    ): MeshRouteSelection? {
        return select(
            candidates = candidates,
            networkId = previous.primary.route.networkId,
            destinationNodeId = previous.primary.route.destinationNodeId,
            nowMs = nowMs,
            currentPrimaryRouteId = previous.primary.route.routeId,
            excludedRouteIds = failedRouteIds,
        )
    }

    private fun isEligible(route: MeshRouteCandidate, nowMs: Long): Boolean {
        return validOpaqueId(route.routeId) &&
            route.routeEpoch >= 1 &&
            route.expiresAtMs > nowMs &&
            route.path.size in 2..(policy.maximumHops + 1) &&
            route.path.firstOrNull()?.let(::validNodeId) == true &&
            route.path.lastOrNull() == route.destinationNodeId &&
            route.path.all(::validNodeId) &&
            route.path.toSet().size == route.path.size &&
            route.rttMs in 0..policy.maximumRttMs &&
            route.jitterMs in 0..policy.maximumJitterMs &&
            route.packetLossPercent.isFinite() &&
            route.packetLossPercent in 0.0..policy.maximumPacketLossPercent &&
            route.signalQualityPercent >= policy.minimumSignalQualityPercent &&
            route.signalQualityPercent <= 100 &&
            route.stabilityPercent >= policy.minimumStabilityPercent &&
            route.stabilityPercent <= 100 &&
            route.weakestBatteryPercent in 0..100 &&
            route.hottestNodeCelsius.isFinite() &&
            route.hottestNodeCelsius in -40.0..100.0 &&
            route.externalPowerRelayCount in 0..route.path.size &&
            route.movingRelayCount in 0..route.path.size &&
            route.minimumNeighborCount in 0..10_000
    }

    /**
     * Lower is better. Example: rtt 100, jitter 10, loss 1.0, 3 nodes, signal 90, stability 80,
     * battery 50, 30°C, no moving relays, 1 external, 3 neighbors gives 100+20+100+90+30+80-35-15
     * = 370. The neighbor bonus is capped at 8×5 = 40.
     */
    private fun score(route: MeshRouteCandidate): Double {
        return route.rttMs +
            route.jitterMs * 2.0 +
            route.packetLossPercent * 100.0 +
            (route.path.size - 1) * 45.0 +
            (100 - route.signalQualityPercent) * 3.0 +
            (100 - route.stabilityPercent) * 4.0 +
            batteryPenalty(route.weakestBatteryPercent) +
            thermalPenalty(route.hottestNodeCelsius) +
            route.movingRelayCount * 80.0 -
            route.externalPowerRelayCount * 35.0 -
            route.minimumNeighborCount.coerceAtMost(8) * 5.0
    }

    private fun internalNodes(path: List<String>): Set<String> {
        // A two-node path has no relays; subList drops the first and last nodes.
        return if (path.size <= 2) emptySet() else path.subList(1, path.lastIndex).toSet()
    }

    /**
     * Only the lowest matching tier applies, so 15% costs 300 and 5% costs 600.
     */
    private fun batteryPenalty(percent: Int): Double = when {
        percent < 10 -> 600.0
        percent < 20 -> 300.0
        percent < 35 -> 120.0
        else -> 0.0
    }

    /**
     * 47°C costs 180, and 60°C or more costs 1000.
     */
    private fun thermalPenalty(celsius: Double): Double = when {
        celsius >= 60.0 -> 1_000.0
        celsius >= 50.0 -> 500.0
        celsius >= 45.0 -> 180.0
        else -> 0.0
    }

    /**
     * Ties on score fall to fewer nodes, then to routeId, which keeps the order deterministic.
     */
    private companion object {
        val scoredRouteComparator = compareBy<ScoredMeshRoute> { it.score }
            .thenBy { it.route.path.size }
            .thenBy { it.route.routeId }
    }
}
