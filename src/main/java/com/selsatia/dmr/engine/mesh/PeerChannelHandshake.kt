/*
 * Runs key confirmation for a peer channel: a collector over the channel's incoming byte arrays
 * gets the shared link, staged peer and pending hello references plus a deferred it completes once
 * the peer key is confirmed. The caller waits up to 35 seconds for that, then suspends until the
 * collector itself ends.
 */
package com.selsatia.dmr.engine.mesh

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal class PeerChannelHandshake(
    private val channel: RealMeshDuplexChannel,
    private val session: ProductionAndroidMeshLinkSession,
    private val source: RealAndroidMeshBearerSession,
    private val link: Ref.ObjectRef<ProductionAndroidMeshLinkSession.AuthenticatedPeerLink?>,
    private val staged: Ref.ObjectRef<ProductionAndroidMeshLinkSession.StagedAuthenticatedPeer?>,
    private val discovered: DiscoveredMeshBearerPeer,
    private val pending: PendingMeshSessionHello,
    private val channelPending: Ref.ObjectRef<PendingMeshSessionHello?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val confirmed = CompletableDeferred<Unit>()
        // UNDISPATCHED runs the collector at once until its first suspension, so it is subscribed
        // before the wait starts.
        val confirmationCollector = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            channel.incoming.collect(
                HandlePeerChannelCollector<ByteArray>(
                    session = session,
                    source = source,
                    link = link,
                    staged = staged,
                    discovered = discovered,
                    pending = pending,
                    channelPending = channelPending,
                    channel = channel,
                    keyConfirmed = confirmed,
                ),
            )
        }
        // Wait for the incoming collector to confirm the peer key.
        withTimeout(35_000L) {
            // If the deferred is not completed in time, withTimeout throws
            // TimeoutCancellationException and the join below is skipped.
            confirmed.await()
        }
        confirmationCollector.join()
    }
}
