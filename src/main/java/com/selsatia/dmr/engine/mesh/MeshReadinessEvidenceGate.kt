/*
 * Suspending check of a readiness request that gives a report, or a failed Result.
 */
package com.selsatia.dmr.engine.mesh

public interface MeshReadinessEvidenceGate {
    public suspend fun verify(request: MeshReadinessRequest): Result<MeshReadinessReport>
}
