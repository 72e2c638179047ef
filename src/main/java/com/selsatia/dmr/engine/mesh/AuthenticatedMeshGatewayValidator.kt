/*
 * Validates a gateway envelope in a fixed order: structure, time window, nested-envelope
 * preflight, a signature check for each gateway hop, replay preflight, full nested validation, and
 * finally recording in the replay cache. Each step returns Rejected with its own code on the first
 * failure, so later and costlier steps run only for envelopes that passed the earlier ones. The
 * replay cache is consulted twice: preflight only checks it, and accept records the envelope. An
 * envelope whose nested validation fails is therefore never recorded. On acceptance, the result
 * pairs the envelope with the authenticated nested envelope and the digest of the last hop.
 */
package com.selsatia.dmr.engine.mesh

class AuthenticatedMeshGatewayValidator(
    private val nestedEnvelopeValidator: AuthenticatedMeshEnvelopeValidator,
    private val signatureVerifier: MeshEnvelopeSignatureVerifier,
    private val replayCache: MeshGatewayReplayCache,
    private val maximumFutureSkewMs: Long = 5_000L,
    private val maximumGatewayLifetimeMs: Long = 30_000L
) {
    /**
     * Both limits are capped at 60 seconds, and the lifetime must be at least 1 ms; construction
     * throws IllegalArgumentException outside these ranges.
     */
    init {
        require(maximumFutureSkewMs in 0L..60_000L)
        require(maximumGatewayLifetimeMs in 1L..60_000L)
    }

    fun validate(envelope: MeshGatewayEnvelope, nowMs: Long): MeshGatewayValidationResult {
        validateGatewayStructure(envelope)?.let { code ->
            return MeshGatewayValidationResult.Rejected(code)
        }
        // Any of these rejects with NOT_CURRENT. A nowMs equal to expiresAtMs already counts as
        // expired. With the default 30000 ms lifetime, timestampMs 1000 and expiresAtMs 32000 give
        // 31000 and are rejected, while expiresAtMs 31000 passes. The gateway expiry may not
        // outlast the origin's expiry.
        if (
            nowMs < 0 ||
            envelope.timestampMs > maximumFutureTimestamp(nowMs, maximumFutureSkewMs) ||
            nowMs >= envelope.expiresAtMs ||
            envelope.expiresAtMs - envelope.timestampMs > maximumGatewayLifetimeMs ||
            envelope.expiresAtMs > envelope.meshEnvelope.origin.expiresAtMs
        ) {
            return MeshGatewayValidationResult.Rejected(MeshGatewayValidationCode.NOT_CURRENT)
        }
        // A nested envelope that fails preflight is rejected before any hop signature is checked,
        // and its code is kept as nestedCode.
        nestedEnvelopeValidator.preflight(envelope.meshEnvelope, nowMs)?.let { code ->
            return MeshGatewayValidationResult.Rejected(
                MeshGatewayValidationCode.NESTED_ENVELOPE_REJECTED,
                nestedCode = code
            )
        }
        // The same ingress and egress pair is demanded of every hop's gateway credential.
        val authorization = MeshGatewayBridgeAuthorization(
            ingressNetworkId = envelope.ingressNetworkId,
            egressNetworkId = envelope.egressNetworkId
        )
        // Hops are checked in list order, and each must verify as a gateway; the first decision
        // other than VERIFIED ends validation with the matching code.
        envelope.gatewayHops.forEach { hop ->
            when (
                verifyMeshSignature(
                    verifier = signatureVerifier,
                    credentialFingerprint = hop.credentialFingerprint,
                    claimedNodeId = hop.gatewayNodeId,
                    claimedOriginRadioId = null,
                    canonicalEnvelope = MeshGatewayEnvelopeCodec.canonicalGatewayHop(envelope, hop),
                    signatureBase64Url = hop.signatureBase64Url,
                    nowMs = nowMs,
                    requiredRole = MeshNodeRole.GATEWAY,
                    requiredGatewayBridge = authorization
                )
            ) {
                MeshSignatureTrustDecision.VERIFIED -> Unit
                MeshSignatureTrustDecision.SIGNATURE_INVALID -> {
                    return MeshGatewayValidationResult.Rejected(
                        MeshGatewayValidationCode.SIGNATURE_INVALID
                    )
                }
                MeshSignatureTrustDecision.CREDENTIAL_BINDING_INVALID -> {
                    return MeshGatewayValidationResult.Rejected(
                        MeshGatewayValidationCode.CREDENTIAL_BINDING_INVALID
                    )
                }
                MeshSignatureTrustDecision.CHECK_FAILED -> {
                    return MeshGatewayValidationResult.Rejected(
                        MeshGatewayValidationCode.SIGNATURE_CHECK_FAILED
                    )
                }
            }
        }
        // Replay is only checked here; it is recorded after the nested envelope has been validated.
        when (replayCache.preflight(envelope, nowMs)) {
            MeshReplayDecision.REPLAYED -> {
                return MeshGatewayValidationResult.Rejected(MeshGatewayValidationCode.REPLAYED)
            }
            MeshReplayDecision.FULL -> {
                return MeshGatewayValidationResult.Rejected(MeshGatewayValidationCode.REPLAY_CACHE_FULL)
            }
            MeshReplayDecision.ACCEPTED -> Unit
        }
        // The nested envelope is fully validated only after every hop signature and the replay
        // preflight have passed.
        return when (val nested = nestedEnvelopeValidator.validate(envelope.meshEnvelope, nowMs)) {
            is MeshEnvelopeValidationResult.Accepted -> {
                val authenticated = nested.authenticated
                // The digest comes from the final hop, and last() throws on an empty hop list.
                val hopDigest = MeshGatewayEnvelopeCodec.gatewayHopDigest(envelope, envelope.gatewayHops.last())
                // Nested validation runs between preflight and accept, so accept's REPLAYED and
                // FULL outcomes are mapped again here.
                when (replayCache.accept(envelope, nowMs)) {
                    MeshReplayDecision.REPLAYED -> {
                        MeshGatewayValidationResult.Rejected(MeshGatewayValidationCode.REPLAYED)
                    }
                    MeshReplayDecision.FULL -> {
                        MeshGatewayValidationResult.Rejected(MeshGatewayValidationCode.REPLAY_CACHE_FULL)
                    }
                    MeshReplayDecision.ACCEPTED -> MeshGatewayValidationResult.Accepted(
                        AuthenticatedMeshGatewayEnvelope(
                            envelope = envelope,
                            authenticatedMeshEnvelope = authenticated,
                            finalGatewayChainDigestSha256 = hopDigest
                        )
                    )
                }
            }
            is MeshEnvelopeValidationResult.Rejected -> MeshGatewayValidationResult.Rejected(
                MeshGatewayValidationCode.NESTED_ENVELOPE_REJECTED,
                nestedCode = nested.code
            )
        }
    }
}
