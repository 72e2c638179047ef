package com.selsatia.dmr.engine.mesh

/** Complete transport verifier for the origin and immediate-transmitter signatures. */
interface MeshEnvelopeSignatureVerifier {
  /** Implementations must never return success when either signature is invalid. */
  fun verify(request: MeshSignatureVerificationRequest): Result<MeshCredentialVerification>
}
