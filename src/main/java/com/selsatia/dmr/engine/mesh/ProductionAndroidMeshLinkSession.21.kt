package com.selsatia.dmr.engine.mesh

import java.util.concurrent.atomic.AtomicBoolean

internal class ProductionAndroidMeshLinkSession : AndroidMeshLinkSession, LiveMeshSigningIdentity {
    /**
     * Volatile so a write on one thread is seen by others without locking; each send context
     * stores its own copy of the epoch as read when it was built.
     */
    @Volatile
    private var routeEpoch: Long = 0L

    internal class AuthenticatedPeerLink(
        val discovered: DiscoveredMeshBearerPeer,
        val peerHello: MeshSessionHello,
        val authenticated: MeshAuthenticatedPeerSession,
        val channel: RealMeshDuplexChannel
    ) : AutoCloseable {
        /**
         * Starts false, and close resets it, so a closed link is left unaccepted.
         */
        val accepted = AtomicBoolean(false)

        /**
         * Null until an advertisement is assigned; volatile for reads from other threads.
         */
        @Volatile
        var advertisement: MeshPeerAdvertisement? = null

        // Drops acceptance, wipes the link cipher and hello copies, then closes the channel.
        override fun close() {
            accepted.set(false)
            authenticated.linkCipher.close()
            peerHello.clearCopies()
            channel.close()
        }
    }

    private data class ControllerFloor(
        val callId: String,
        val holderNodeId: String,
        val holderRadioId: Int,
        val channelId: String,
        val expiresAtMs: Long
    )

    private data class EmergencySendContext(
        val channel: MeshChannel,
        val route: MeshRouteAdvertisement,
        val cipher: MemoryOnlyMeshGroupCipher,
        val routeEpoch: Long
    )

    private data class FloorRequestSendContext(
        val channel: MeshChannel,
        val route: MeshRouteAdvertisement,
        val routeEpoch: Long,
        val permit: PttOperationPermit
    )

    private data class FrameSendContext(
        val type: LiveMeshWireType,
        val channel: MeshChannel,
        val cipher: MemoryOnlyMeshGroupCipher?,
        val routeEpoch: Long,
        val validUntilMs: Long
    )

    private data class GroupAuthorizationCleanup(
        val route: MeshRouteAdvertisement?,
        val stopTransmit: Boolean,
        val inboundCallId: String?
    )

}
