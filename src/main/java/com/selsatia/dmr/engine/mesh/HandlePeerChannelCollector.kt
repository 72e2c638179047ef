/*
 * Drives one peer's channel through a three-stage handshake, with the shared link and staged cells
 * holding its state. First the peer's hello is bound to its discovery beacon, authenticated and
 * answered with an encrypted confirmation. Next the peer's confirmation is decrypted and checked.
 * Then the link is published under the session's locks, recorded and announced. Later messages go
 * straight to encrypted-frame processing.
 */
package com.selsatia.dmr.engine.mesh

import java.security.MessageDigest
import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector

/**
 * The link, staged and channelPending references are shared Ref cells, so changes made here
 * persist across emit calls and are seen by whoever created this collector.
 */
internal class HandlePeerChannelCollector<T>(
    private val session: ProductionAndroidMeshLinkSession,
    private val source: RealAndroidMeshBearerSession,
    private val link: Ref.ObjectRef<ProductionAndroidMeshLinkSession.AuthenticatedPeerLink?>,
    private val staged: Ref.ObjectRef<ProductionAndroidMeshLinkSession.StagedAuthenticatedPeer?>,
    private val discovered: DiscoveredMeshBearerPeer,
    private val pending: PendingMeshSessionHello,
    private val channelPending: Ref.ObjectRef<PendingMeshSessionHello?>,
    private val channel: RealMeshDuplexChannel,
    private val keyConfirmed: CompletableDeferred<Unit>,
) : FlowCollector<ByteArray> {
    override suspend fun emit(bytes: ByteArray) {
        try {
            // Checked on every message, so a collector that outlives a replaced or closed bearer
            // throws rather than acting on stale state.
            check(session.bearerIsCurrent(source)) { "MESH_BEARER_SESSION_STALE" }
            session.checkIdentityCurrent()
            val activeLink = link.element
            val currentStaged = staged.element
            // Link already established: the bytes are an encrypted frame for it.
            if (activeLink != null) {
                session.processEncryptedFrame(activeLink, bytes)
                return
            }
            // No handshake yet: the bytes are the peer's session hello; authenticate and send key confirmation.
            if (currentStaged == null) {
                val peerHello = MeshSessionHelloCodec.decode(bytes).getOrThrow()
                check(SignedMeshDiscoveryBeaconCodec.bindToHello(discovered.beacon, peerHello)) {
                    "MESH_DISCOVERY_SESSION_BINDING_INVALID"
                }
                val authenticated = session.handshake.authenticate(pending, peerHello, session.nowMs()).getOrThrow()
                check(authenticated.peer.nodeRole == MeshNodeRole.USER) { "MESH_DIRECT_PEER_ROLE_UNAVAILABLE" }
                // The pending hello is used up by authentication, so it is closed and
                // channelPending is cleared.
                pending.close()
                channelPending.element = null
                val confirmation = authenticated.linkCipher.encrypt(LINK_CONFIRMATION_BYTES).getOrThrow()
                try {
                    val encodedConfirmation = encodeLinkFrame(confirmation)
                    try {
                        channel.send(encodedConfirmation).getOrThrow()
                    } finally {
                        // Zeroed whether or not send succeeds; a failed send throws before staged
                        // is set, so the next message is again treated as a hello.
                        encodedConfirmation.fill(0)
                    }
                } finally {
                    confirmation.nonce.fill(0)
                    confirmation.ciphertextAndTag.fill(0)
                }
                // Staged only after the confirmation is sent, so the peer's next message is
                // handled as its confirmation.
                staged.element = ProductionAndroidMeshLinkSession.StagedAuthenticatedPeer(peerHello, authenticated)
                return
            }
            // Handshake staged: the bytes must be the peer's key confirmation frame.
            val encryptedFrame = decodeLinkFrame(bytes).getOrThrow()
            val decrypted = try {
                currentStaged.authenticated.linkCipher.decrypt(encryptedFrame).getOrThrow()
            } finally {
                encryptedFrame.nonce.fill(0)
                encryptedFrame.ciphertextAndTag.fill(0)
            }
            try {
                // Constant-time comparison against the fixed confirmation bytes; a mismatch throws
                // and leaves staged set.
                check(MessageDigest.isEqual(decrypted, LINK_CONFIRMATION_BYTES)) {
                    "MESH_LINK_KEY_CONFIRMATION_INVALID"
                }
            } finally {
                decrypted.fill(0)
            }
            val ready = ProductionAndroidMeshLinkSession.AuthenticatedPeerLink(
                discovered = discovered,
                peerHello = currentStaged.peerHello,
                authenticated = currentStaged.authenticated,
                channel = channel,
            )
            // Repeats the closed and bearer checks under the lifecycle lock, so a session that
            // closed or changed bearer after the opening check never receives the link; takeUnless
            // yields this collector or null, and only the null case matters.
            val oldLink = synchronized(session.bearerLifecycleLock) {
                checkNotNull(
                    takeUnless { session.closed.get() || session.bearer !== source },
                ) { "MESH_BEARER_SESSION_STALE" }
                synchronized(session.topologyLock) {
                    check(session.cacheIdentity(currentStaged.authenticated.peer, currentStaged.peerHello)) { "MESH_PEER_IDENTITY_CACHE_REJECTED" }
                    // put returns the link previously held for this handle; if that link had been
                    // accepted, the mesh epoch advances, and the old link is closed after both
                    // locks are released.
                    session.authenticatedLinks.put(discovered.handle, ready)?.also {
                        if (it.accepted?.get() == true) session.topologyEpoch.advanceMeshEpoch()
                    }
                }
            }
            oldLink?.close()
            link.element = ready
            session.peerRetryCount.remove(discovered.handle)
            val advertisement =
                session.evidenceRegistry.recordPeer(
                    remoteNodeId = currentStaged.peerHello.nodeId,
                    expectedRadioId = currentStaged.peerHello.radioId,
                    credentialFingerprint = currentStaged.peerHello.credentialFingerprint,
                    expiresAt = Instant.ofEpochMilli(currentStaged.authenticated.peer.effectiveValidUntilMs),
                    verificationEvidenceId = currentStaged.authenticated.peer.verificationEvidenceId,
                    advertisementId = newOpaqueId("peer-link"),
                )
            ready.advertisement = advertisement
            staged.element = null
            session.mutableSignals.emit(MeshLinkSignal.PeerDiscovered(advertisement))
            session.schedulePeerExpiry(discovered.handle, ready)
            // Completed last, so anyone awaiting confirmation resumes only after the link is
            // stored, recorded and announced.
            keyConfirmed.complete(Unit)
        } finally {
            // The incoming buffer is wiped on every path, including thrown checks.
            bytes.fill(0)
        }
    }
}
