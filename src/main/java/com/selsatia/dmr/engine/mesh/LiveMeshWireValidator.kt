/*
 * Runs an inbound frame through a fixed sequence of checks. These are structure, payload hash,
 * origin identity binding, origin signature, then each transit hop in order. The route-epoch guard
 * and the duplicate guard come last. The first failing step ends validation with its reject code.
 * Only a frame that passes every step is wrapped as AuthenticatedLiveMeshWireFrame. Identity
 * records come from the injected lookup by credential fingerprint. Both guards are held per
 * instance, so repeated calls on one validator share their state.
 */
package com.selsatia.dmr.engine.mesh

/**
 * Authenticates an inbound frame before policy sees it.
 *
 * The origin signature is checked first and then every transit signature along the
 * chain. No anti-replay or route-epoch state is mutated until every cryptographic
 * check in the frame has succeeded.
 */
class LiveMeshWireValidator(
    private val expectedNetworkId: String,
    private val identities: LiveMeshIdentityLookup,
    private val duplicateGuard: LiveMeshDuplicateGuard = LiveMeshDuplicateGuard(),
    private val routeEpochGuard: LiveMeshRouteEpochGuard = LiveMeshRouteEpochGuard(),
) {
    /**
     * Construction fails when the expected network ID does not pass validNetworkId.
     */
    init {
        require(validNetworkId(expectedNetworkId))
    }

    fun validate(
        frame: LiveMeshWireFrame,
        immediatePeerNodeId: String,
        nowMs: Long,
    ): LiveMeshWireValidationResult {
        validateStructure(frame, immediatePeerNodeId, nowMs)?.let { return LiveMeshWireValidationResult.Rejected(it) }
        // The payload is hashed before any identity lookup, so a frame with tampered bytes is
        // rejected as PAYLOAD_HASH_INVALID whatever its signer.
        if (sha256HexWire(frame.payload) != frame.origin.payloadSha256) {
            return rejected(LiveMeshWireRejectCode.PAYLOAD_HASH_INVALID)
        }
        val originIdentity = identities.find(frame.origin.credentialFingerprint)
            ?: return rejected(LiveMeshWireRejectCode.IDENTITY_UNKNOWN)
        // The origin identity must belong to this network and match the source node and radio. It
        // must be unexpired, still inside its revocation window, and authorized for the call type.
        if (frame.origin.networkId != expectedNetworkId || originIdentity.networkId != expectedNetworkId ||
            originIdentity.nodeId != frame.origin.sourceNodeId ||
            originIdentity.radioId != frame.origin.sourceRadioId ||
            originIdentity.expiresAtMs <= nowMs || originIdentity.revocationValidUntilMs <= nowMs ||
            !originIdentity.authorizes(frame.origin)
        ) {
            return rejected(LiveMeshWireRejectCode.IDENTITY_BINDING_INVALID)
        }
        if (!verifyWireSignature(
                spki = originIdentity.publicKeySpkiDer,
                message = LiveMeshWireCodec.canonicalOrigin(frame.origin),
                signature = frame.originSignatureDer,
            )
        ) return rejected(LiveMeshWireRejectCode.SIGNATURE_INVALID)

        // Each hop must name the digest of what precedes it: the first hop the origin plus its
        // signature, later hops the previous hop. Removing or reordering hops therefore breaks the
        // chain.
        var previousDigest = LiveMeshWireCodec.originDigest(frame.origin, frame.originSignatureDer)
        frame.hops.forEach { hop ->
            if (hop.previousDigestSha256 != previousDigest) {
                return rejected(LiveMeshWireRejectCode.TRANSIT_CHAIN_INVALID)
            }
            val identity = identities.find(hop.credentialFingerprint)
                ?: return rejected(LiveMeshWireRejectCode.IDENTITY_UNKNOWN)
            // Transit identities are bound by network, node, expiry and revocation window. Radio
            // ID and call-type authorization apply only to the origin.
            if (identity.networkId != expectedNetworkId || identity.nodeId != hop.nodeId ||
                identity.expiresAtMs <= nowMs || identity.revocationValidUntilMs <= nowMs
            ) return rejected(LiveMeshWireRejectCode.IDENTITY_BINDING_INVALID)
            if (!verifyWireSignature(
                    spki = identity.publicKeySpkiDer,
                    message = LiveMeshWireCodec.canonicalHop(frame.origin, frame.originSignatureDer, hop),
                    signature = hop.signatureDer,
                )
            ) return rejected(LiveMeshWireRejectCode.SIGNATURE_INVALID)
            previousDigest = LiveMeshWireCodec.hopDigest(frame.origin, frame.originSignatureDer, hop)
        }
        // The epoch guard runs before the duplicate guard, so a frame rejected for rollback never
        // reaches duplicate tracking.
        if (!routeEpochGuard.accept(frame.origin.sourceNodeId, frame.origin.routeEpoch)) {
            return rejected(LiveMeshWireRejectCode.ROUTE_EPOCH_ROLLBACK)
        }
        if (!duplicateGuard.accept(frame, nowMs)) {
            return rejected(LiveMeshWireRejectCode.REPLAYED)
        }
        return LiveMeshWireValidationResult.Accepted(AuthenticatedLiveMeshWireFrame(frame))
    }

    private fun rejected(code: LiveMeshWireRejectCode) = LiveMeshWireValidationResult.Rejected(code)
}
