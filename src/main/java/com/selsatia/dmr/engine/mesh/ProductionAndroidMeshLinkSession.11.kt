package com.selsatia.dmr.engine.mesh

import java.util.concurrent.ConcurrentHashMap

private class ProductionAndroidMeshLinkSession(
    private val identity: ProductionMeshDeviceIdentity,
    internal val handshake: MeshAuthenticatedSessionHandshake,
    internal val nowMs: () -> Long,
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {
    private val identities = ConcurrentHashMap<String, LiveMeshVerifiedIdentity>()
    private val identityLock = Any()
    private val validator = LiveMeshWireValidator()
    @Volatile private var selectedChannel: MeshChannel? = null
    internal suspend fun processEncryptedFrame(
        link: AuthenticatedPeerLink,
        encoded: ByteArray,
    ) {
        val current = nowMs()
        // An expired local identity ends authorization and drops the frame before any decryption.
        if (!localIdentityIsCurrent(current)) {
            expireLocalAuthorization()
            return
        }
        if (!link.accepted.get() ||
            !link.authenticated.peer.isCurrent(current)
        ) return
        val linkFrame = decodeLinkFrame(encoded).getOrElse {
            // Malformed or unauthenticated frames throw, while frames that merely fail the checks
            // below are dropped silently.
            throw RealMeshBearerException("MESH_BEARER_FRAME_INVALID")
        }
        val plaintext = try {
            link.authenticated.linkCipher.decrypt(linkFrame).getOrElse {
                throw RealMeshBearerException("MESH_LINK_AUTHENTICATION_FAILED")
            }
        } finally {
            // Both buffers are wiped in finally, so the nonce and ciphertext are cleared whether
            // decryption succeeds, fails or throws.
            linkFrame.nonce.fill(0)
            linkFrame.ciphertextAndTag.fill(0)
        }
        try {
            val frame = LiveMeshWireCodec.decode(plaintext).getOrElse {
                throw RealMeshBearerException("MESH_WIRE_FRAME_REJECTED")
            }
            val original = frame.origin
            // Only frames sent directly by the authenticated peer itself are accepted on a link.
            if (original.initialHopLimit != 1 ||
                frame.path.size != 1 ||
                original.sourceNodeId != link.peerHello.nodeId ||
                original.credentialFingerprint !=
                link.peerHello.credentialFingerprint
            ) return
            when (
                val validated = validator.validate(
                    frame,
                    link.peerHello.nodeId,
                    nowMs(),
                )
            ) {
                is LiveMeshWireValidationResult.Rejected -> return
                is LiveMeshWireValidationResult.Accepted -> {
                    if (!frameIsAuthorized(validated.authenticated.frame)) return
                    if (original.type == LiveMeshWireType.IDENTITY_ANNOUNCE) {
                        cacheAnnouncedIdentity(frame)
                    }
                    processAuthenticatedWire(validated.authenticated)
                }
            }
        } finally {
            // The decrypted bytes are wiped on every exit path, including the early returns and
            // thrown rejections above.
            plaintext.fill(0)
        }
    }

    private suspend fun cacheAnnouncedIdentity(frame: LiveMeshWireFrame) {
        val hello = MeshSessionHelloCodec.decode(frame.payload).getOrNull() ?: return
        val verified = handshake.authenticateIdentityAnnouncement(hello, nowMs()).getOrNull() ?: return
        // The verified credential must describe the same node, radio and fingerprint as the frame
        // origin, so a frame can only cache its own sender's identity.
        if (verified.nodeId != frame.origin.sourceNodeId ||
            verified.radioId != frame.origin.sourceRadioId ||
            verified.credentialFingerprint != frame.origin.credentialFingerprint ||
            verified.nodeRole != MeshNodeRole.USER ||
            verified.networkId != identity.networkId
        ) return
        cacheIdentity(verified, hello)
    }

    internal fun cacheIdentity(
        verified: VerifiedMeshPeerCredential,
        hello: MeshSessionHello,
    ): Boolean = synchronized(identityLock) {
        val current = nowMs()
        if (!localIdentityIsCurrent(current) ||
            verified.nodeRole != MeshNodeRole.USER ||
            verified.networkId != identity.networkId ||
            !verified.isCurrent(current) ||
            identities.size >= 65 &&
            !identities.containsKey(verified.credentialFingerprint)
        ) return@synchronized false
        val cached = LiveMeshVerifiedIdentity(
            networkId = verified.networkId,
            nodeId = verified.nodeId,
            radioId = verified.radioId,
            credentialFingerprint = verified.credentialFingerprint,
            nodeRole = verified.nodeRole,
            expiresAtMs = verified.expiresAtMs,
            revocationValidUntilMs = verified.revocationValidUntilMs,
            allowedTalkgroupIds = verified.allowedTalkgroupIds.toSet(),
            privateCallsAllowed = verified.privateCallsAllowed,
            publicKeySpkiDer = hello.devicePublicKeySpkiDer.copyOf(),
        )
        // Wipe the key material of any identity this entry replaces.
        identities.put(verified.credentialFingerprint, cached)?.publicKeySpkiDer?.fill(0)
        true
    }

    private suspend fun processAuthenticatedWire(authenticated: AuthenticatedLiveMeshWireFrame,) {
        val frame = authenticated.frame
        if (!localIdentityIsCurrent(nowMs())) {
            expireLocalAuthorization(); return
        }
        // Identity announcements are processed without a current group authorization; every other
        // type requires one.
        if (frame.origin.type != LiveMeshWireType.IDENTITY_ANNOUNCE &&
            !selectedGroupAuthorizationIsCurrent(nowMs())
        ) return
        // Read once so every branch below sees the same channel, even if it changes concurrently.
        val channel = selectedChannel
        when (frame.origin.type) {
            LiveMeshWireType.IDENTITY_ANNOUNCE -> Unit
            LiveMeshWireType.FLOOR_REQUEST -> if (channel != null &&
                frameMatchesChannel(frame, channel)
            ) {
                val controller = controllerIdentity(channel)
                // Floor requests are handled only when this device is the channel's controller.
                if (controller?.credentialFingerprint == identity.credentialFingerprint) {
                    handleRemoteFloorRequest(frame, channel)
                }
            }

            LiveMeshWireType.FLOOR_GRANT -> if (channel != null) {
                handleRemoteFloorGrant(frame, channel)
            }
            LiveMeshWireType.FLOOR_DENY -> if (channel != null) {
                handleRemoteFloorDeny(frame, channel)
            }
            LiveMeshWireType.FLOOR_RELEASE -> handleRemoteFloorRelease(frame)
            LiveMeshWireType.VOICE_START -> if (channel != null &&
                frameMatchesChannel(frame, channel)
            ) {
                handleVoiceStart(frame, channel)
            }

            LiveMeshWireType.VOICE_PACKET -> if (channel != null &&
                frameMatchesChannel(frame, channel)
            ) {
                handleVoicePacket(frame)
            }

            LiveMeshWireType.VOICE_END -> handleVoiceEnd(frame)
            LiveMeshWireType.EMERGENCY -> if (channel != null &&
                frameMatchesChannel(frame, channel)
            ) {
                handleEmergency(frame, channel)
            }
        }
    }

}
