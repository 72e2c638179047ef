/*
 * Gets transport readiness evidence from the gate for this release, profile, link kind and
 * identity. It then checks the evidence identifier, validity window, bindings and readiness gates
 * before returning verified evidence. Every rejection becomes a coordinationFailure result with a
 * code. Only CancellationException is rethrown, whether the gate throws it or returns it inside a
 * failed Result.
 */
package com.selsatia.dmr.engine.mesh

import java.util.concurrent.CancellationException

/** Authentication and policy validation for tested Android mesh transport evidence. */
class MeshTransportEvidenceAuthenticator(
    private val releaseId: String,
    private val evidenceGate: MeshReadinessEvidenceGate
) {
    init {
        require(!releaseId.isBlank()) { "MESH_EVIDENCE_BINDING_MISMATCH" }
    }

    suspend fun authenticate(
        profile: OfflineMeshOperatingProfile,
        linkKind: AndroidMeshLinkKind,
        identityFingerprint: String,
        nowMs: Long
    ): Result<VerifiedMeshTransportEvidence> {
        // A negative clock or a blank fingerprint is rejected before the gate is consulted.
        if (nowMs < 0 || identityFingerprint.isBlank()) return coordinationFailure("MESH_COORDINATION_REQUEST_INVALID")
        val report = try {
            val request = MeshReadinessRequest(releaseId, profile.mode, profile.nodeRole, linkKind, identityFingerprint)
            // A failed Result from the gate maps to MESH_TRANSPORT_EVIDENCE_UNAVAILABLE, unless
            // the failure is a cancellation.
            evidenceGate.verify(request).getOrElse { failure ->
                if (failure is CancellationException) throw failure
                return coordinationFailure("MESH_TRANSPORT_EVIDENCE_UNAVAILABLE", failure)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (unavailable: Throwable) {
            return coordinationFailure("MESH_TRANSPORT_EVIDENCE_UNAVAILABLE", unavailable)
        }
        return try {
            val issuedAt = report.issuedAt.toEpochMilli()
            val expiresAt = report.expiresAt.toEpochMilli()
            if (!validOpaqueId(report.evidenceId)) return coordinationFailure("MESH_EVIDENCE_INVALID")
            // Issue time is inclusive and expiry is exclusive. With nowMs 1000, issuedAt 1000 with
            // expiresAt 1001 passes, but expiresAt 1000 counts as expired.
            if (issuedAt > nowMs || expiresAt <= nowMs) return coordinationFailure("MESH_EVIDENCE_EXPIRED")
            if (!(
                report.releaseId == releaseId && report.requestedMode == profile.mode &&
                    report.testedLinkKind == linkKind &&
                    report.testedIdentityFingerprint == identityFingerprint
            )) return coordinationFailure("MESH_EVIDENCE_BINDING_MISMATCH")
            firstMissingReadinessGate(report, profile)?.let { missing -> return coordinationFailure(missing) }
            Result.success(
                VerifiedMeshTransportEvidence(
                    report.evidenceId, report.releaseId, profile, report.testedLinkKind,
                    report.testedIdentityFingerprint, issuedAt, expiresAt
                )
            )
        } catch (invalid: Throwable) {
            // Any exception from the checks above, such as an overflowing timestamp conversion, is
            // reported as invalid evidence.
            coordinationFailure("MESH_EVIDENCE_INVALID", invalid)
        }
    }
}
