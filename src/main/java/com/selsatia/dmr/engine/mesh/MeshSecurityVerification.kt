/*
 * Outcome of one check: the evidence kind plus the envelope and evidence identifiers.
 */
package com.selsatia.dmr.engine.mesh

data class MeshSecurityVerification(
  val kind: MeshSecurityEvidenceKind,
  val authenticationEnvelopeId: String,
  val verificationEvidenceId: String,
)
