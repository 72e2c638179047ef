/*
 * Checks a transit envelope in a fixed order: structural checks from the policy, then the origin
 * signature, then each transit hop's signature in list order, and finally the replay cache. The
 * first failure returns a Rejected result with a specific code, so a malformed or badly signed
 * envelope never reaches the replay cache. On acceptance the result wraps the envelope together
 * with the digest of its last transit hop. Every check uses the same nowMs reading.
 */
package com.selsatia.dmr.engine.mesh

/**
 * Validates a complete origin + transit chain under a frozen clock reading.
 *
 * The replay cache is consulted only after all structural and cryptographic checks have passed.
 */
class AuthenticatedMeshEnvelopeValidator(
    private val signatureVerifier: MeshEnvelopeSignatureVerifier,
    private val replayCache: MeshReplayCache,
    private val policy: MeshEnvelopeValidationPolicy = MeshEnvelopeValidationPolicy(),
) {
    /**
     * Runs only the structural checks, with no signature or replay work; null means the envelope
     * passed them.
     */
    internal fun preflight(
        envelope: MeshTransitEnvelope,
        nowMs: Long,
    ): MeshEnvelopeValidationCode? =
        validateStructure(envelope, nowMs, policy)

    fun validate(envelope: MeshTransitEnvelope, nowMs: Long): MeshEnvelopeValidationResult {
        preflight(envelope, nowMs)?.let { return rejected(it) }

        // The origin is the only signature checked against a claimed radio id as well as a node
        // id.
        val originDecision = verifyMeshSignature(
            verifier = signatureVerifier,
            credentialFingerprint = envelope.origin.signerCredentialFingerprint,
            claimedNodeId = envelope.origin.sourceNodeId,
            claimedOriginRadioId = envelope.origin.sourceRadioId,
            canonicalEnvelope = SecureMeshEnvelopeCodec.canonicalOrigin(envelope.origin),
            signatureBase64Url = envelope.origin.signatureBase64Url,
            nowMs = nowMs,
        )
        when (originDecision) {
            MeshSignatureTrustDecision.VERIFIED -> Unit
            MeshSignatureTrustDecision.SIGNATURE_INVALID -> return rejected(MeshEnvelopeValidationCode.ORIGIN_SIGNATURE_INVALID)
            MeshSignatureTrustDecision.CREDENTIAL_BINDING_INVALID -> return rejected(MeshEnvelopeValidationCode.ORIGIN_CREDENTIAL_BINDING_INVALID)
            MeshSignatureTrustDecision.CHECK_FAILED -> return rejected(MeshEnvelopeValidationCode.SIGNATURE_CHECK_FAILED)
        }

        // The first hop that fails rejects the whole envelope; each hop's signed form includes the
        // origin and the route epoch, so a hop signature cannot be moved to another origin or
        // epoch.
        for (hop in envelope.transitHops) {
            val hopDecision = verifyMeshSignature(
                verifier = signatureVerifier,
                credentialFingerprint = hop.credentialFingerprint,
                claimedNodeId = hop.nodeId,
                claimedOriginRadioId = null,
                canonicalEnvelope = SecureMeshEnvelopeCodec.canonicalTransitHop(envelope.origin, envelope.routeEpoch, hop),
                signatureBase64Url = hop.signatureBase64Url,
                nowMs = nowMs,
            )
            when (hopDecision) {
                MeshSignatureTrustDecision.VERIFIED -> Unit
                MeshSignatureTrustDecision.SIGNATURE_INVALID -> return rejected(MeshEnvelopeValidationCode.TRANSIT_SIGNATURE_INVALID)
                MeshSignatureTrustDecision.CREDENTIAL_BINDING_INVALID -> return rejected(MeshEnvelopeValidationCode.TRANSIT_CREDENTIAL_BINDING_INVALID)
                MeshSignatureTrustDecision.CHECK_FAILED -> return rejected(MeshEnvelopeValidationCode.SIGNATURE_CHECK_FAILED)
            }
        }

        // last() throws NoSuchElementException on an empty hop list, so reaching this line depends
        // on the envelope carrying at least one transit hop.
        val finalDigest = SecureMeshEnvelopeCodec.transitHopDigest(envelope.origin, envelope.routeEpoch, envelope.transitHops.last())
        // The replay cache gets the origin alone, so replay is judged per origin regardless of the
        // route taken; a full cache rejects with its own code, distinct from a replay.
        return when (replayCache.accept(envelope.origin, nowMs)) {
            MeshReplayDecision.ACCEPTED -> MeshEnvelopeValidationResult.Accepted(AuthenticatedMeshEnvelope(envelope, finalDigest))
            MeshReplayDecision.REPLAYED -> rejected(MeshEnvelopeValidationCode.REPLAYED)
            MeshReplayDecision.FULL -> rejected(MeshEnvelopeValidationCode.REPLAY_CACHE_FULL)
        }
    }

    private fun rejected(code: MeshEnvelopeValidationCode): MeshEnvelopeValidationResult.Rejected =
        MeshEnvelopeValidationResult.Rejected(code)
}
