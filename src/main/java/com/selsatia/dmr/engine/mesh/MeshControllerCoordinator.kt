/*
 * Picks one primary and one backup transmit controller per scope. reconcile ranks the eligible
 * candidates with controllerComparator. It then finds the highest term among the claims and the
 * distinct nodes that hold live claims at that term. From these it either keeps the current lease
 * or issues a new one at the next term. Every failure comes back as a failed Result, including
 * having no eligible candidate, running out of terms and time overflow.
 */
package com.selsatia.dmr.engine.mesh

import kotlin.comparisons.compareBy

/** Term-fenced, split-brain-safe replicated transmit-controller selection. */
class MeshControllerCoordinator(
    private val leaseDurationMs: Long = 15_000L
) {
    init {
        // Lease length must be 1 to 60 seconds, or construction throws IllegalArgumentException.
        require(leaseDurationMs in 1_000L..60_000L)
    }

    fun reconcile(
        scope: MeshControllerScope,
        claims: Collection<MeshControllerClaim>,
        candidates: Collection<MeshControllerCandidate>,
        nowMs: Long
    ): Result<MeshControllerReconciliation> = runCatching {
        require(nowMs >= 0L) { "MESH_CONTROLLER_TIME_INVALID" }
        // Sorting runs before distinctBy, so a node listed twice keeps its best-ranked entry.
        val eligible = candidates
            .filter { it.scope == scope && it.isEligible(nowMs) }
            .sortedWith(controllerComparator)
            .distinctBy { it.nodeId }
        require(eligible.isNotEmpty()) { "MESH_CONTROLLER_UNAVAILABLE" }

        // Claims whose lease ends more than one lease duration after now are dropped: with now at
        // 100000 and 15000 ms leases, an expiry of 120000 is rejected and 110000 is kept.
        val activeValid = claims
            .filter { it.scope == scope && it.isStructurallyValidClaim(nowMs) }
        // This term fence counts every well-formed claim, including expired or out-of-horizon
        // ones, so any new term is above every term in claims.
        val highestTerm = claims
            .filter {
                it.scope == scope && validNodeId(it.controllerNodeId) && it.term >= 1L &&
                    it.leaseExpiresAtMs >= 0L && validOpaqueId(it.authenticationEnvelopeId)
            }
            .maxOfOrNull { it.term } ?: 0L
        // Only live claims at exactly that term compete. If the top term came from a dropped
        // claim, this list is empty and an election follows.
        val highestClaims = activeValid.filter { it.term == highestTerm && it.leaseExpiresAtMs > nowMs }
        val distinctClaimants = highestClaims.map { it.controllerNodeId }.distinct()
        val eligibleById = eligible.associateBy { it.nodeId }

        return@runCatching when {
            // Multiple valid controllers at one term are a split-brain. Retire every old
            // term and issue exactly one new lease to the best-ranked eligible candidate.
            distinctClaimants.size > 1 -> issueNewLease(
                scope, eligible, incrementTerm(highestTerm), nowMs,
                MeshControllerReconciliationReason.SPLIT_BRAIN_RECONCILED
            )
            // The single claimant keeps its term when it is still eligible, and its lease ends at
            // the earliest expiry among its claims at that term.
            distinctClaimants.size == 1 && distinctClaimants.single() in eligibleById -> {
                val controller = distinctClaimants.single()
                MeshControllerReconciliation(
                    scope = scope,
                    term = highestTerm,
                    primaryControllerNodeId = controller,
                    backupControllerNodeId = eligible.firstOrNull { it.nodeId != controller }?.nodeId,
                    leaseExpiresAtMs = highestClaims.filter { it.controllerNodeId == controller }
                        .minOf { it.leaseExpiresAtMs },
                    reason = MeshControllerReconciliationReason.STABLE
                )
            }
            // The sole claimant is no longer eligible, so the best-ranked candidate takes over at
            // a higher term.
            distinctClaimants.size == 1 -> issueNewLease(
                scope, eligible, incrementTerm(highestTerm), nowMs,
                MeshControllerReconciliationReason.CONTROLLER_INELIGIBLE
            )
            else -> issueNewLease(
                scope, eligible, incrementTerm(highestTerm), nowMs, MeshControllerReconciliationReason.ELECTED
            )
        }
    }

    /**
     * The primary is the top-ranked candidate and the backup is the next one, or null when there
     * is only one; an addExact overflow becomes a failed Result.
     */
    private fun issueNewLease(
        scope: MeshControllerScope,
        eligible: List<MeshControllerCandidate>,
        term: Long,
        nowMs: Long,
        reason: MeshControllerReconciliationReason
    ): MeshControllerReconciliation =
        MeshControllerReconciliation(
            scope = scope,
            term = term,
            primaryControllerNodeId = eligible.first().nodeId,
            backupControllerNodeId = eligible.getOrNull(1)?.nodeId,
            leaseExpiresAtMs = Math.addExact(nowMs, leaseDurationMs),
            reason = reason
        )

    private fun incrementTerm(term: Long): Long {
        // At Long.MAX_VALUE the call fails instead of wrapping to a negative term.
        require(term < Long.MAX_VALUE) { "MESH_CONTROLLER_TERM_EXHAUSTED" }
        return term + 1L
    }

    /**
     * Taken together, these bounds allow battery from 6 to 100 percent and temperature from -40 up
     * to, but not including, 65.
     */
    private fun MeshControllerCandidate.isEligible(nowMs: Long): Boolean =
        validNodeId(nodeId) && expiresAtMs > nowMs &&
            configuredPriority in 0..100 && routeQualityPercent in 0..100 &&
            batteryPercent in 0..100 && temperatureCelsius.isFinite() &&
            temperatureCelsius in -40.0..100.0 && temperatureCelsius < 65.0 &&
            batteryPercent > 5

    private fun MeshControllerClaim.isStructurallyValidClaim(nowMs: Long): Boolean =
        validNodeId(controllerNodeId) && term >= 1L && leaseExpiresAtMs >= 0L &&
            (leaseExpiresAtMs <= nowMs || leaseExpiresAtMs - nowMs <= leaseDurationMs) &&
            validOpaqueId(authenticationEnvelopeId)

    private companion object {
        // Best first: field relays, then gateways, then other roles; external power; stationary;
        // higher priority, route quality and battery; lower temperature; then node id.
        val controllerComparator = compareBy<MeshControllerCandidate>(
            { if (it.role == MeshNodeRole.FIELD_RELAY) 0 else if (it.role == MeshNodeRole.GATEWAY) 1 else 2 },
            { if (it.externalPower) 0 else 1 },
            { if (it.moving) 1 else 0 },
            { -it.configuredPriority },
            { -it.routeQualityPercent },
            { -it.batteryPercent },
            { it.temperatureCelsius },
            { it.nodeId }
        )
    }
}
