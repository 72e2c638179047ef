/*
 * Builds signed mesh frames: originate creates a new frame for a local payload, and forward adds
 * one hop to a frame that has already been authenticated. Each hop is signed over the canonical
 * origin, the origin signature and the hop itself, with the hop's own signature left empty. The
 * hop is then rebuilt to carry the real signature. Hops form a chain: the first hop links to the
 * origin digest, and each later hop links to the digest of the hop before it. Any failed check or
 * failed signing comes back as a failed Result rather than being thrown.
 */
package com.selsatia.dmr.engine.mesh

object LiveMeshWireFrameFactory {
    suspend fun originate(
        identity: LiveMeshSigningIdentity,
        origin: LiveMeshWireOrigin,
        payload: ByteArray,
    ): Result<LiveMeshWireFrame> =
        runCatching {
            // The origin must match this signing identity and the payload, so a mismatched node,
            // credential or payload hash fails the Result before anything is signed.
            require(origin.sourceNodeId == identity.nodeId)
            require(origin.credentialFingerprint == identity.credentialFingerprint)
            require(sha256HexWire(payload) == origin.payloadSha256)
            val canonicalOrigin = LiveMeshWireCodec.canonicalOrigin(origin)
            val originSignature = identity.signWire(canonicalOrigin).getOrThrow()
            requireWireSignature(originSignature)
            // This digest anchors the hop chain, because the first hop has no earlier hop to point
            // to.
            val initialHopHash = LiveMeshWireCodec.originDigest(origin, originSignature)
            // The first hop keeps the full initial hop limit without decrementing it, and its path
            // holds only this node.
            val unsignedHop =
                LiveMeshTransitHop(
                    nodeId = identity.nodeId,
                    credentialFingerprint = identity.credentialFingerprint,
                    remainingHopLimit = origin.initialHopLimit,
                    path = listOf(identity.nodeId),
                    previousDigestSha256 = initialHopHash,
                    signatureDer = EMPTY_WIRE_BYTES,
                )
            // The hop is signed while its own signature is empty, so a verifier must rebuild the
            // same unsigned hop to check it.
            val hopSignature =
                identity.signWire(
                    LiveMeshWireCodec.canonicalHop(
                        origin,
                        originSignature,
                        unsignedHop,
                    ),
                ).getOrThrow()
            requireWireSignature(hopSignature)
            LiveMeshWireFrame(
                origin = origin,
                payload = payload,
                originSignatureDer = originSignature,
                hops = listOf(unsignedHop.copyWireHop(hopSignature)),
            ).also {
                originSignature.fill(0)
                hopSignature.fill(0)
            }
        }

    suspend fun forward(
        authenticated: AuthenticatedLiveMeshWireFrame,
        identity: LiveMeshSigningIdentity,
    ): Result<LiveMeshWireFrame> =
        runCatching {
            val frame = authenticated.frame
            // For example, a frame with 1 hop left can be forwarded once, giving a hop with 0
            // left. Forwarding that result again fails here.
            require(frame.remainingHopLimit > 0) { "MESH_WIRE_HOP_LIMIT_EXHAUSTED" }
            // A node already on the path may not sign again, which stops routing loops.
            require(identity.nodeId !in frame.path) { "MESH_WIRE_PATH_LOOP" }

            // The new hop commits to the last hop's digest, so later changes to earlier hops break
            // the chain.
            val upstreamFrameHash =
                LiveMeshWireCodec.hopDigest(
                    frame.origin,
                    frame.originSignatureDer,
                    frame.hops.last(),
                )
            val unsignedHop =
                LiveMeshTransitHop(
                    nodeId = identity.nodeId,
                    credentialFingerprint = identity.credentialFingerprint,
                    remainingHopLimit = frame.remainingHopLimit - 1,
                    path = frame.path + identity.nodeId,
                    previousDigestSha256 = upstreamFrameHash,
                    signatureDer = EMPTY_WIRE_BYTES,
                )
            val hopSignature =
                identity.signWire(
                    LiveMeshWireCodec.canonicalHop(
                        frame.origin,
                        frame.originSignatureDer,
                        unsignedHop,
                    ),
                ).getOrThrow()
            requireWireSignature(hopSignature)
            // The origin, payload and origin signature are reused unchanged, and only the new hop
            // is appended.
            LiveMeshWireFrame(
                origin = frame.origin,
                payload = frame.payload,
                originSignatureDer = frame.originSignatureDer,
                hops = frame.hops + unsignedHop.copyWireHop(hopSignature),
            ).also { hopSignature.fill(0) }
        }
}

// The same hop carrying its real signature.
private fun LiveMeshTransitHop.copyWireHop(signature: ByteArray): LiveMeshTransitHop =
    LiveMeshTransitHop(nodeId, credentialFingerprint, remainingHopLimit, path, previousDigestSha256, signature)
