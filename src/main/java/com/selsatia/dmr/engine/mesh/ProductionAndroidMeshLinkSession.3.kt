package com.selsatia.dmr.engine.mesh

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class ProductionAndroidMeshLinkSession(
    @Volatile internal var bearer: com.selsatia.dmr.engine.mesh.RealAndroidMeshBearerSession?,
    private val identity: ProductionMeshDeviceIdentity,
    internal val handshake: MeshAuthenticatedSessionHandshake,
    private val freshDuplexSecretArrangement: DuplexSecretArrangement,
    peerDiscovery: MeshBearerPeerDiscovery,
    private val pairwiseAuthentication: MeshPairwisePairingAuthentication,
    private val channelFactory: suspend (DiscoveredMeshBearerPeer, DuplexRole) -> RealMeshDuplexChannel,
    internal val nowMs: () -> Long,
    private val maxAuthenticatedPeers: Int,
    private val peerConnectRetryPolicy: MeshBearerPeerConnectRetryPolicy,
    private val determinismVerificationEnabled: Boolean,
    internal val bearerLifecycleLock: Any,
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {
    internal val closed = AtomicBoolean(false)

    private suspend fun authenticateOverChannel(
        source: RealAndroidMeshBearerSession,
        channel: RealMeshDuplexChannel,
        pendingLocalHello: PendingMeshSessionHello,
        onAuthenticated: (AuthenticatedPeerLink) -> Unit,
        onStaged: (StagedAuthenticatedPeer) -> Unit,
    ) {
        // This queue is bounded by ForwardFlowPolicy.DEFAULT_EGRESS_FRAMES, so the reader suspends
        // once that many frames are waiting.
        val inbound = Channel<ForwardFrame>(ForwardFlowPolicy.DEFAULT_EGRESS_FRAMES)
        var helloExchange: MeshSessionHelloExchange? = null
        var complete = false
        try {
            coroutineScope {
                val reader = launch {
                    while (true) {
                        inbound.send(ForwardFrame(frameIndex = 0u, frameBytes = channel.receive()))
                    }
                }
                try {
                    val helloFrame = inbound.receive()
                    val verifiedPeerHello = helloFrame.use { frame ->
                        val decoded = MeshSessionHelloCodec.decode(frame.frameBytes, maxBytes = MAX_MESH_SESSION_HELLO_BYTES_VALUE)
                        when (decoded) {
                            is MeshSessionHelloDecodeResult.Success ->
                                MeshSessionHelloVerifier.verifyInitiator(decoded.hello, localHello = pendingLocalHello.hello, now = nowMs())
                            is MeshSessionHelloDecodeResult.Failure ->
                                error("peer session hello rejected: ${decoded.error}")
                        }
                    }
                    // The reader runs ahead of this point, so a second frame sent before our reply
                    // would already be queued; an empty queue is the only accepted state after the
                    // hello.
                    check(inbound.tryReceive().isFailure) { "session hello channel carried unexpected trailing data" }

                    val exchange = MeshSessionHelloExchange.begin(pendingLocalHello, verifiedPeerHello, nowMs())
                    helloExchange = exchange
                    // The reader must stop before the handshake starts, or it would consume
                    // handshake frames meant for the direct channel.receive() below.
                    inbound.close()
                    reader.cancelAndJoin()

                    val handshakeChannel =
                        object : MeshHandshakeChannel {
                            override val maxFrameBytes: Int = MAX_MESH_SESSION_HANDSHAKE_FRAME_BYTES_VALUE

                            override suspend fun send(frame: ByteArray) {
                                channel.send(frame).getOrThrow()
                            }

                            override suspend fun receive(): ByteArray {
                                return channel.receive()
                            }
                        }
                    val authenticated =
                        MeshAuthenticatedPeerSession.initiate(
                            exchange = exchange,
                            channel = handshakeChannel,
                            arrangement = freshDuplexSecretArrangement,
                            pairwiseAuthentication = pairwiseAuthentication,
                            nowMs = nowMs,
                            determinismVerificationEnabled = determinismVerificationEnabled,
                        )
                    val staged = StagedAuthenticatedPeer(peerHello = verifiedPeerHello, authenticated = authenticated)
                    try {
                        // The staged peer is published before the bearer check so the caller can
                        // release it if the check or onAuthenticated throws.
                        onStaged(staged)
                        // The bearer can be replaced or the session closed while the handshake
                        // suspends.
                        check(bearerIsCurrent(source)) { "MESH_BEARER_SESSION_STALE" }
                        val link = AuthenticatedPeerLink(peerHello = verifiedPeerHello, authenticated = authenticated)
                        // If onAuthenticated throws, the link is closed here and the staged peer
                        // by the outer catch, then the error propagates.
                        try {
                            onAuthenticated(link)
                            staged.close()
                            complete = true
                        } catch (thrown: Throwable) {
                            link.close()
                            throw thrown
                        }
                    } catch (thrown: Throwable) {
                        staged.close()
                        throw thrown
                    }
                } catch (thrown: Throwable) {
                    // The reader loops forever, so without this cancel the enclosing
                    // coroutineScope would never return after a failure.
                    reader.cancel()
                    throw thrown
                }
            }
        } finally {
            // The exchange is released on every path, including success.
            helloExchange?.close()
            if (!complete) {
                inbound.close()
            }
        }
    }

    /**
     * This holds the handshake result between onStaged and onAuthenticated; close() releases its
     * link cipher and clears the peer hello's copies.
     */
    internal class StagedAuthenticatedPeer(
        val peerHello: MeshSessionHello,
        val authenticated: MeshAuthenticatedPeerSession,
    ) : AutoCloseable {
        override fun close() {
            authenticated.linkCipher.close()
            peerHello.clearCopies()
        }
    }

    /**
     * Holding the lifecycle lock means closed and bearer are read as one consistent pair.
     */
    internal fun bearerIsCurrent(expected: RealAndroidMeshBearerSession): Boolean =
        synchronized(bearerLifecycleLock) {
            !closed.get() && bearer === expected
        }

    private suspend fun handlePeerChannel(
        source: RealAndroidMeshBearerSession,
        discovered: DiscoveredMeshBearerPeer,
        channel: RealMeshDuplexChannel,
    ) {
        var authLink: AuthenticatedPeerLink? = null
        var staged: StagedAuthenticatedPeer? = null
        var hello: PendingMeshSessionHello? = null
        var helloBytes: ByteArray? = null

        try {
            // Refuse channels from a bearer that is no longer current.
            check(bearerIsCurrent(source)) { "MESH_BEARER_SESSION_STALE" }
            // The signing identity must still be current before a hello is presented.
            checkIdentityCurrent()

            val pending = handshake.createHello(identity, nowMs()).getOrThrow()
            hello = pending
            val encoded = MeshSessionHelloCodec.encode(pending.hello)
            helloBytes = encoded
            channel.send(encoded).getOrThrow()
            coroutineScope {
                authenticateOverChannel(
                    source = source,
                    channel = channel,
                    pendingLocalHello = pending,
                    onAuthenticated = { link -> authLink = link },
                    onStaged = { link -> staged = link },
                )
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            // Other failures end this channel quietly; a still-current bearer retries the peer.
            authLink?.let { detachPeer(discovered.handle, it) }
            // A retry is scheduled only while this bearer is still current.
            if (bearerIsCurrent(source)) {
                schedulePeerRetry(source, discovered)
            }
        } finally {
            authLink?.let { detachPeer(discovered.handle, it) }
            staged?.close()
            // The encoded hello is zeroed once it has been sent or the attempt has failed.
            helloBytes?.fill(0)
            hello?.close()
            // The channel is closed on every exit, whether the attempt succeeds, fails or is
            // cancelled.
            channel.close()
        }
    }

}
