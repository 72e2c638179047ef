package com.selsatia.dmr.engine.mesh

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

internal class ProductionAndroidMeshLinkSession(
    private val identity: ProductionMeshDeviceIdentity,
    internal val nowMs: () -> Long
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {
    @Volatile
    private var activeRoute: MeshRouteAdvertisement? = null

    @Volatile
    private var groupCipher: MemoryOnlyMeshGroupCipher? = null

    @Volatile
    private var selectedChannel: MeshChannel? = null

    internal val closed = AtomicBoolean(false)

    internal val authenticatedLinks = ConcurrentHashMap<String, AuthenticatedPeerLink>()

    private val identities = ConcurrentHashMap<String, LiveMeshVerifiedIdentity>()

    @Volatile
    private var routeEpoch: Long = 0L

    internal val topologyLock = Any()

    // Broadcast fails closed when no link actually accepts a current frame.
    private suspend fun broadcastWire(
        frame: LiveMeshWireFrame,
        excludedHandle: String? = null,
        authorizationCheck: (() -> Boolean)? = null
    ) {
        val encoded = LiveMeshWireCodec.encode(frame)
        try {
            var sent = 0
            acceptedLinks()
                .filterNot { it.discovered.handle == excludedHandle }
                .forEach { link ->
                    authorizationCheck?.let { check ->
                        if (!check()) throw IllegalStateException("MESH_FRAME_AUTHORIZATION_REVOKED")
                    }
                    // A link whose cipher fails to encrypt is skipped and not counted; it does not
                    // abort the other links.
                    val sealed = link.authenticated.linkCipher.encrypt(encoded).getOrNull() ?: return@forEach
                    try {
                        val physicalFrame = encodeLinkFrame(sealed)
                        try {
                            // Authorization is checked again before each physical send, because
                            // encryption and encoding can outlast a revocation.
                            authorizationCheck?.let { check ->
                                if (!check()) throw IllegalStateException("MESH_FRAME_AUTHORIZATION_REVOKED")
                            }
                            // A link counts as sent only if authorization still holds after its
                            // send succeeds, so a revocation during the send aborts the whole
                            // broadcast with that link uncounted.
                            if (link.channel.send(physicalFrame).isSuccess) {
                                authorizationCheck?.let { check ->
                                    if (!check()) throw IllegalStateException("MESH_FRAME_AUTHORIZATION_REVOKED")
                                }
                                sent += 1
                            }
                        } finally {
                            physicalFrame.fill(0)
                        }
                    } finally {
                        // Each link's sealed nonce and ciphertext are wiped after use, whether or
                        // not the send succeeded.
                        sealed.nonce.fill(0)
                        sealed.ciphertextAndTag.fill(0)
                    }
                }
            requireAuthenticatedMeshWrite(sent)
        } finally {
            // The plaintext encoding is wiped on every exit, including an authorization throw or a
            // failed write requirement.
            encoded.fill(0)
        }
    }

    // A transport that authenticated earlier but has expired or been revoked
    // is no longer an eligible sender.
    private fun acceptedLinks(): List<AuthenticatedPeerLink> {
        val now = nowMs()
        if (!localIdentityIsCurrent(now)) return emptyList()
        // Filtering happens under topologyLock so the snapshot reflects one consistent link set.
        synchronized(topologyLock) {
            return authenticatedLinks.values.filter {
                it.accepted.get() && isCurrent(it.authenticated.peer, now)
            }
        }
    }

    private fun controllerIdentity(channel: MeshChannel): LiveMeshVerifiedIdentity? {
        val now = nowMs()
        val fingerprints = acceptedLinks().mapTo(HashSet()) {
            it.peerHello.credentialFingerprint
        }.apply { add(identity.credentialFingerprint) }
        return identities.values
            .asSequence()
            .filter { it.credentialFingerprint in fingerprints }
            .filter { isAuthorizedFor(it, channel, now) }
            .minWithOrNull(
                compareBy<LiveMeshVerifiedIdentity> { it.nodeId }
                    .thenBy { it.credentialFingerprint }
            )
    }

    private fun reachableIdentity(nodeId: String): LiveMeshVerifiedIdentity? {
        val now = nowMs()
        val fingerprints = acceptedLinks().mapTo(HashSet()) {
            it.peerHello.credentialFingerprint
        }
        fingerprints.add(identity.credentialFingerprint)
        return identities.values.firstOrNull {
            it.nodeId == nodeId && it.credentialFingerprint in fingerprints && isCurrent(it, now)
        }
    }

    // An identity is reachable when it is the local one or the peer of an
    // accepted link, and only while it is still current.
    private fun reachableIdentityByFingerprint(fingerprint: String): LiveMeshVerifiedIdentity? {
        val identity = identities[fingerprint] ?: return null
        val reachable = fingerprint == this.identity.credentialFingerprint ||
            acceptedLinks().any { it.peerHello.credentialFingerprint == fingerprint }
        return identity.takeIf { reachable && isCurrent(it, nowMs()) }
    }

    private fun frameIsAuthorized(frame: LiveMeshWireFrame): Boolean {
        val now = nowMs()
        if (!localIdentityIsCurrent(now)) return false
        val verified = reachableIdentityByFingerprint(frame.origin.credentialFingerprint)
            ?: return false
        // Every origin field must match the verified identity, and only USER nodes in this network
        // are accepted.
        if (
            verified.nodeId != frame.origin.sourceNodeId ||
            verified.radioId != frame.origin.sourceRadioId ||
            verified.nodeRole != MeshNodeRole.USER ||
            verified.networkId != identity.networkId
        ) return false
        // Identity announcements do not depend on a selected channel.
        if (frame.origin.type == LiveMeshWireType.IDENTITY_ANNOUNCE) return true
        // Without a selected channel, every frame other than an identity announcement is rejected.
        val channel = selectedChannel ?: return false
        return selectedGroupAuthorizationIsCurrent(now) &&
            frameMatchesChannel(frame, channel) &&
            isAuthorizedFor(verified, channel, now)
    }

    internal fun checkIdentityCurrent() {
        check(localIdentityIsCurrent(nowMs())) { "MESH_LOCAL_IDENTITY_EXPIRED_OR_REVOKED" }
    }

    /**
     * Closing the session makes the local identity non-current, which empties acceptedLinks and
     * rejects all frames.
     */
    private fun localIdentityIsCurrent(now: Long): Boolean =
        !closed.get() &&
            identity.nodeRole == MeshNodeRole.USER &&
            localIdentityEffectiveValidUntilMs() > now

    /**
     * The earlier of credential expiry and revocation window applies; expiresAt 10,000 with
     * revocation 8,000 makes the identity invalid from now = 8,000.
     */
    private fun localIdentityEffectiveValidUntilMs(): Long = minOf(
        identity.expiresAt.toEpochMilli(),
        identity.revocationValidUntilMs
    )

    // A cipher is current only while it is still the selected group cipher
    // and its scope matches the selected channel.
    private fun groupCipherIsCurrent(
        cipher: MemoryOnlyMeshGroupCipher,
        channel: MeshChannel,
        now: Long
    ): Boolean = groupCipher === cipher &&
        selectedChannel == channel &&
        cipher.scope.networkId == identity.networkId &&
        cipher.scope.channelId == channel.id &&
        cipher.scope.callType == channel.callType &&
        cipher.scope.destinationTalkgroupId == channel.destinationTalkgroupId &&
        cipher.scope.destinationRadioId == channel.destinationRadioId &&
        cipher.scope.expiresAtMs > now

    private fun selectedGroupAuthorizationIsCurrent(now: Long): Boolean {
        val channel = selectedChannel ?: return false
        val cipher = groupCipher ?: return false
        return groupCipherIsCurrent(cipher, channel, now)
    }

    /**
     * A change of routeEpoch invalidates every send context captured before it.
     */
    private fun frameSendContextIsCurrent(context: FrameSendContext, now: Long): Boolean =
        localIdentityIsCurrent(now) &&
            now < context.validUntilMs &&
            routeEpoch == context.routeEpoch &&
            if (context.type == LiveMeshWireType.IDENTITY_ANNOUNCE) {
                true
            } else {
                // A non-announce context without a cipher is never current.
                context.cipher?.let { cipher ->
                    groupCipherIsCurrent(cipher, context.channel, now)
                } == true
            }

    private fun emergencyContextIsCurrent(
        context: EmergencySendContext,
        now: Long
    ): Boolean = localIdentityIsCurrent(now) &&
        now < context.route.expiresAt.toEpochMilli() &&
        context.route.routeId == activeRoute?.routeId &&
        activeRoute?.let {
            context.route.routeEpoch == it.routeEpoch &&
                routeEpoch == context.routeEpoch &&
                groupCipherIsCurrent(context.cipher, context.channel, now)
        } == true

    private fun floorRequestContextIsCurrent(
        context: FloorRequestSendContext,
        now: Long
    ): Boolean = context.permit.active.value &&
        localIdentityIsCurrent(now) &&
        now < context.route.expiresAt.toEpochMilli() &&
        selectedChannel == context.channel &&
        context.route.routeId == activeRoute?.routeId &&
        activeRoute?.let {
            context.route.routeEpoch == it.routeEpoch &&
                routeEpoch == context.routeEpoch
        } == true

}
