/*
 * Asynchronous checks of security evidence for each kind of mesh message; each check returns a
 * verification record or a failure wrapped in Result instead of throwing.
 */
package com.selsatia.dmr.engine.mesh

interface MeshSecurityEvidenceVerifier {
  suspend fun verifyPeer(advertisement: MeshPeerAdvertisement): Result<MeshSecurityVerification>

  suspend fun verifyRoute(advertisement: MeshRouteAdvertisement): Result<MeshSecurityVerification>

  suspend fun verifyGateway(advertisement: MeshGatewayAdvertisement): Result<MeshSecurityVerification>

  suspend fun verifyInboundCall(call: MeshInboundCall): Result<MeshSecurityVerification>

  suspend fun verifyReceiveEnd(
    callId: String,
    channelId: String,
    authenticationEnvelopeId: String,
  ): Result<MeshSecurityVerification>

  suspend fun verifyFloorGrant(grant: MeshFloorGrantEnvelope): Result<MeshSecurityVerification>

  /**
   * Implementations that do not override this fail every emergency with
   * MESH_EMERGENCY_EVIDENCE_UNSUPPORTED.
   */
  suspend fun verifyEmergency(
    emergency: MeshInboundEmergency,
  ): Result<MeshSecurityVerification> =
    Result.failure(IllegalStateException("MESH_EMERGENCY_EVIDENCE_UNSUPPORTED"))
}
