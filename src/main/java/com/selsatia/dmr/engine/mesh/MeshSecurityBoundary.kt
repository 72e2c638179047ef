/*
 * Turns mesh messages (peer, route and gateway advertisements, inbound calls, emergencies, receive
 * ends and floor grants) into authenticated wrappers only after the injected verifier vouches for
 * them. Each entry point hands the shared authenticate helper an expected evidence kind, the
 * message's envelope id, a verifier call and a constructor for its wrapper. The helper runs the
 * verifier, checks that the returned evidence matches what was asked for, and only then builds the
 * wrapper. The class holds no state beyond the verifier.
 */
package com.selsatia.dmr.engine.mesh

import java.util.concurrent.CancellationException

/**
 * The private constructor means instances can only be obtained through the production factory.
 */
class MeshSecurityBoundary private constructor(private val verifier: MeshSecurityEvidenceVerifier) {
    companion object {
        fun production(verifier: MeshSecurityEvidenceVerifier) = MeshSecurityBoundary(verifier)
    }

    internal suspend fun authenticatePeer(advertisement: MeshPeerAdvertisement): Result<AuthenticatedMeshPeer> =
        authenticate(MeshSecurityEvidenceKind.PEER, advertisement.authenticationEnvelopeId, { verifier.verifyPeer(advertisement) }) {
            AuthenticatedMeshPeer(advertisement, it)
        }
    internal suspend fun authenticateRoute(advertisement: MeshRouteAdvertisement): Result<AuthenticatedMeshRoute> =
        authenticate(MeshSecurityEvidenceKind.ROUTE, advertisement.authenticationEnvelopeId, { verifier.verifyRoute(advertisement) }) {
            AuthenticatedMeshRoute(advertisement, it)
        }
    internal suspend fun authenticateGateway(advertisement: MeshGatewayAdvertisement): Result<AuthenticatedMeshGateway> =
        authenticate(MeshSecurityEvidenceKind.GATEWAY, advertisement.authenticationEnvelopeId, { verifier.verifyGateway(advertisement) }) {
            AuthenticatedMeshGateway(advertisement, it)
        }
    internal suspend fun authenticateInboundCall(call: MeshInboundCall): Result<AuthenticatedMeshInboundCall> =
        authenticate(MeshSecurityEvidenceKind.INBOUND_CALL, call.authenticationEnvelopeId, { verifier.verifyInboundCall(call) }) {
            AuthenticatedMeshInboundCall(call, it)
        }
    internal suspend fun authenticateEmergency(emergency: MeshInboundEmergency): Result<AuthenticatedMeshEmergency> =
        authenticate(MeshSecurityEvidenceKind.EMERGENCY, emergency.authenticationEnvelopeId, { verifier.verifyEmergency(emergency) }) {
            AuthenticatedMeshEmergency(emergency, it)
        }
    internal suspend fun authenticateReceiveEnd(
        callId: String,
        channelId: String,
        authenticationEnvelopeId: String,
    ): Result<AuthenticatedMeshReceiveEnd> =
        authenticate(MeshSecurityEvidenceKind.RECEIVE_END, authenticationEnvelopeId, {
            verifier.verifyReceiveEnd(callId, channelId, authenticationEnvelopeId)
        }) {
            AuthenticatedMeshReceiveEnd(callId, channelId, authenticationEnvelopeId, it)
        }
    internal suspend fun authenticateFloorGrant(grant: MeshFloorGrantEnvelope): Result<AuthenticatedMeshFloorGrant> =
        authenticate(MeshSecurityEvidenceKind.FLOOR_GRANT, grant.authenticationEnvelopeId, { verifier.verifyFloorGrant(grant) }) {
            AuthenticatedMeshFloorGrant(grant, it)
        }

    /**
     * Returns a failure rather than throwing for anything except cancellation, and calls mint only
     * when the evidence passes every check.
     */
    private suspend fun <T> authenticate(
        expectedKind: MeshSecurityEvidenceKind,
        expectedEnvelopeId: String,
        verify: suspend () -> Result<MeshSecurityVerification>,
        mint: (String) -> T,
    ): Result<T> {
        val outcome = try {
            verify()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (failure: Throwable) {
            return Result.failure(failure)
        }
        // Cancellation is propagated, any other verifier failure is returned as-is.
        val error = outcome.exceptionOrNull()
        if (error != null) {
            // A CancellationException carried inside a failed Result is rethrown too, so
            // cancellation is never returned as an ordinary failure value.
            if (error is CancellationException) throw error
            return Result.failure(error)
        }
        val verification = outcome.getOrThrow()
        // For example, if authenticatePeer gets back evidence of kind ROUTE, or evidence for a
        // different envelope id, or a blank evidence id, the call fails with
        // MESH_SECURITY_EVIDENCE_INVALID.
        if (
            verification.kind != expectedKind ||
            verification.authenticationEnvelopeId != expectedEnvelopeId ||
            verification.verificationEvidenceId.isBlank()
        ) {
            return Result.failure(IllegalStateException("MESH_SECURITY_EVIDENCE_INVALID"))
        }
        // The wrapper is built from the verified evidence id, so each authenticated object carries
        // the id that was checked above.
        return Result.success(mint(verification.verificationEvidenceId))
    }
}
