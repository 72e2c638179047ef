/*
 * Runs a mesh bearer over Wi-Fi Aware. It attaches to the Wi-Fi Aware service, publishes the local
 * signed beacon, and subscribes under a service name derived from the expected network id, so
 * validated peer beacons become PeerDiscovered events. openPeerChannel asks for a Wi-Fi Aware data
 * path to one peer: the side with the lower node id listens on a server socket and the other side
 * dials. publishChannel then wraps the socket and emits PeerChannelReady. Per-peer state is kept
 * in concurrent maps keyed by handle, and session fields are guarded by lifecycleLock; callbacks
 * recheck ownership under that lock before touching state. start runs at most once; close runs
 * once, fails pending awaits through closeSignal, releases everything and zeroes the stored beacon
 * and signature bytes.
 */
package com.selsatia.dmr.engine.mesh

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySession
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareNetworkInfo
import android.net.wifi.aware.WifiAwareNetworkSpecifier
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Any SecurityException raised by Wi-Fi Aware calls during start is caught and reported as
 * MESH_ANDROID_PERMISSION_REQUIRED.
 */
@SuppressLint("MissingPermission")
internal class AndroidWifiAwareBearerSession(
    private val context: Context,
    private val localBeacon: SignedMeshDiscoveryBeacon,
    private val expectedNetworkId: String,
) : RealAndroidMeshBearerSession {
    override val kind = AndroidMeshLinkKind.WIFI_AWARE
    /**
     * This is null when the device has no Wi-Fi Aware service; start then fails with
     * MESH_WIFI_AWARE_RESOURCE_UNAVAILABLE and direct fallback permitted.
     */
    private val manager = context.getSystemService(WifiAwareManager::class.java)
    private val connectivity =
            context.getSystemService(android.net.ConnectivityManager::class.java)
    /**
     * Attach, discovery and availability callbacks are delivered on the main looper through this
     * handler, while start suspends elsewhere and waits on deferreds.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed accept or connect from cancelling the other peers'
     * coroutines. The IO dispatcher is used because accept and createSocket block. The scope is
     * cancelled at the end of close.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards the session fields, encodedLocalBeacon, availabilityReceiver and every check-then-set
     * across the maps. close flips closed only while holding it, so a check made under the lock
     * cannot interleave with shutdown.
     */
    private val lifecycleLock = Any()
    private val closed = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    /**
     * Completed once with the reason the bearer stopped, either closed or a terminal Aware
     * failure. awaitUnlessClosed races it against each start step.
     */
    private val closeSignal = CompletableDeferred<Throwable>()
    /**
     * tryEmit never suspends, so it is safe from platform callbacks. Its result is ignored, so an
     * event is dropped once 64 are buffered for a slow collector.
     */
    private val mutableEvents = MutableSharedFlow<RealMeshBearerEvent>(extraBufferCapacity = 64)
    override val events: Flow<RealMeshBearerEvent> = mutableEvents.asSharedFlow()
    private var availabilityReceiver: BroadcastReceiver? = null
    @Volatile private var awareSession: WifiAwareSession? = null
    @Volatile private var publishSession: PublishDiscoverySession? = null
    @Volatile private var subscribeSession: SubscribeDiscoverySession? = null
    /**
     * The encoded local beacon, sent as publish service-specific info and as the reply message to
     * each discovered publisher; close zeroes it.
     */
    private var encodedLocalBeacon: ByteArray? = null
    /**
     * Set by terminateAwareDiscovery so ensureAttachedAndOpen rethrows the fallback-permitted
     * failure instead of a plain closed error.
     */
    @Volatile private var terminalFailure: Throwable? = null
    /**
     * acceptBeacon keeps the two peer maps in step: at most one record per node id, and at most 64
     * node ids.
     */
    private val peersByHandle = ConcurrentHashMap<String, AwarePeer>()
    private val peersByNodeId = ConcurrentHashMap<String, AwarePeer>()
    /**
     * An entry in networkCallbacks or channels for a handle means a data path is open or opening,
     * so openPeerChannel returns early.
     */
    private val networkCallbacks = ConcurrentHashMap<String, ConnectivityManager.NetworkCallback>()
    private val serverSockets = ConcurrentHashMap<String, ServerSocket>()
    val channels = ConcurrentHashMap<String, RealMeshDuplexChannel>()

    /**
     * A second call fails on the started flag before the try, so it does not close the bearer. Any
     * later failure closes the whole bearer, which means a failed start cannot be retried on the
     * same instance.
     */
    override suspend fun start(): Result<Unit> = runCatching {
        if (!started.compareAndSet(false, true)) throw IllegalStateException("MESH_BEARER_START_FAILED")
        if (closed.get()) throw IllegalStateException("MESH_BEARER_CLOSED")
        val encoded = SignedMeshDiscoveryBeaconCodec.encode(localBeacon)
        val stored = synchronized(lifecycleLock) {
            if (closed.get()) false else {
                encodedLocalBeacon = encoded
                true
            }
        }
        // close ran before the bytes were stored and so never saw them; they are zeroed here
        // instead.
        if (!stored) {
            encoded.fill(0)
            throw RealMeshBearerException("MESH_BEARER_CLOSED")
        }
        try {
            val aware = manager ?: throw RealMeshBearerException("MESH_WIFI_AWARE_RESOURCE_UNAVAILABLE", true)
            // Missing characteristics give a limit of 0, so any non-empty beacon fails the size
            // check. For example, a 300-byte beacon against a 255-byte limit throws with fallback
            // permitted.
            val maxInfo = aware.characteristics
            ?.getMaxServiceSpecificInfoLength()
            ?: 0
            if (!aware.isAvailable || encoded.size > maxInfo) throw RealMeshBearerException("MESH_WIFI_AWARE_RESOURCE_UNAVAILABLE", true)
            // Registered before attach, so losing Wi-Fi Aware while attaching completes
            // closeSignal and aborts the wait.
            registerAvailabilityReceiver()
            val attached = CompletableDeferred<WifiAwareSession>()
            aware.attach(object : AttachCallback() {
                override fun onAttached(session: WifiAwareSession) {
                    // Only the first session delivered while open is kept; any late or extra
                    // session is closed below.
                    val accepted = synchronized(lifecycleLock) {
                        if (closed.get() || awareSession != null || attached.isCompleted) false else {
                            awareSession = session
                            true
                        }
                    }
                    // complete returns false if onAttachFailed already failed the deferred; the
                    // orphaned session is then closed here.
                    if (!accepted || !attached.complete(session)) {
                        synchronized(lifecycleLock) { if (awareSession === session) awareSession = null }
                        runCatching { session.close() }
                        if (closed.get()) attached.completeExceptionally(RealMeshBearerException("MESH_BEARER_CLOSED"))
                    }
                }

                override fun onAttachFailed() {
                    attached.completeExceptionally(
                        if (closed.get()) RealMeshBearerException("MESH_BEARER_CLOSED") else
                        RealMeshBearerException("MESH_WIFI_AWARE_RESOURCE_UNAVAILABLE", true)
                    )
                }
            }, handler)
            // Throws closeSignal's cause if close or a terminal failure comes first.
            val session = awaitUnlessClosed(attached)
            // close may run after the deferred completes but before this coroutine resumes; it
            // clears awareSession and may miss this session, so the session is closed here.
            val attachStillOwned = synchronized(lifecycleLock) { !closed.get() && awareSession === session }
            if (!attachStillOwned) {
                synchronized(lifecycleLock) { if (awareSession === session) awareSession = null }
                runCatching { session.close() }
                throw RealMeshBearerException("MESH_BEARER_CLOSED")
            }
            startPublishAndSubscribe(session, encoded)
        } catch (error: SecurityException) {
            close()
            throw RealMeshBearerException("MESH_ANDROID_PERMISSION_REQUIRED", cause = error)
        } catch (error: Throwable) {
            close()
            throw error
        }
    }

    /**
     * Starts publish and then subscribe on the attached session, then waits for each one to report
     * started. ensureAttachedAndOpen between steps aborts as soon as the session is closed or
     * replaced.
     */
    private suspend fun startPublishAndSubscribe(session: WifiAwareSession, encodedBeacon: ByteArray) {
        val publishStarted = CompletableDeferred<Unit>()
        val subscribeStarted = CompletableDeferred<Unit>()
        // Both sides derive the name from expectedNetworkId, so only devices configured with the
        // same network id discover each other.
        val serviceName = awareServiceName(expectedNetworkId)
        try {
            ensureAttachedAndOpen(session)
            session.publish(PublishConfig.Builder().setServiceName(serviceName)
                .setServiceSpecificInfo(encodedBeacon).build(), object : DiscoverySessionCallback() {
                // Records the session this callback installed, so termination tears down the
                // bearer only while that session is still the bearer's publish session.
                private var callbackSession: PublishDiscoverySession? = null
                override fun onPublishStarted(startedSession: PublishDiscoverySession) {
                    val accepted = synchronized(lifecycleLock) {
                        // Refused when closed, when the attach session has been replaced, when a
                        // publish session is already installed, or when the deferred already ended
                        // (for example after a config failure).
                        if (closed.get() || awareSession !== session || publishSession != null || publishStarted.isCompleted) false else {
                            callbackSession = startedSession
                            publishSession = startedSession
                            true
                        }
                    }
                    if (!accepted || !publishStarted.complete(Unit)) {
                        synchronized(lifecycleLock) {
                            if (callbackSession === startedSession) callbackSession = null
                            if (publishSession === startedSession) publishSession = null
                        }
                        runCatching { startedSession.close() }
                        // This is a no-op when the deferred already completed; otherwise it wakes
                        // start with a closed error.
                        publishStarted.completeExceptionally(RealMeshBearerException("MESH_BEARER_CLOSED"))
                    }
                }
                override fun onSessionTerminated() {
                    val shouldTerminate = synchronized(lifecycleLock) {
                        val current = callbackSession
                        callbackSession = null
                        if (current != null && publishSession === current) {
                            publishSession = null
                            true
                        } else false
                    }
                    // Losing the current publish session ends the whole bearer.
                    if (shouldTerminate) terminateAwareDiscovery()
                }
                // Only fails the deferred; start then throws from awaitUnlessClosed and closes the
                // bearer.
                override fun onSessionConfigFailed() {
                    publishStarted.completeExceptionally(
                        RealMeshBearerException("MESH_BEARER_DISCOVERY_FAILED")
                    )
                }
                // A subscriber replies to this publisher with its own beacon. The beacon is
                // accepted against the publish session so a data path can later be requested on
                // it.
                override fun onMessageReceived(peerHandle: PeerHandle, message: ByteArray) = acceptBeacon(peerHandle, publishSession, message)
            }, handler)
            ensureAttachedAndOpen(session)
            // The subscribe config carries no beacon; instead the local beacon is sent as a
            // message to each publisher found.
            session.subscribe(SubscribeConfig.Builder().setServiceName(serviceName).build(), object : DiscoverySessionCallback() {
                private var callbackSession: SubscribeDiscoverySession? = null
                override fun onSubscribeStarted(startedSession: SubscribeDiscoverySession) {
                    val accepted = synchronized(lifecycleLock) {
                        if (closed.get() || awareSession !== session || subscribeSession != null || subscribeStarted.isCompleted) false else {
                            callbackSession = startedSession
                            subscribeSession = startedSession
                            true
                        }
                    }
                    if (!accepted || !subscribeStarted.complete(Unit)) {
                        synchronized(lifecycleLock) {
                            if (callbackSession === startedSession) callbackSession = null
                            if (subscribeSession === startedSession) subscribeSession = null
                        }
                        runCatching { startedSession.close() }
                        subscribeStarted.completeExceptionally(RealMeshBearerException("MESH_BEARER_CLOSED"))
                    }
                }
                override fun onSessionTerminated() {
                    val shouldTerminate = synchronized(lifecycleLock) {
                        val current = callbackSession
                        callbackSession = null
                        if (current != null && subscribeSession === current) {
                            subscribeSession = null
                            true
                        } else false
                    }
                    if (shouldTerminate) terminateAwareDiscovery()
                }
                override fun onSessionConfigFailed() {
                    subscribeStarted.completeExceptionally(
                        RealMeshBearerException("MESH_BEARER_DISCOVERY_FAILED")
                    )
                }
                // Reads the publisher's beacon from serviceSpecificInfo, then replies with the
                // local beacon so the publisher learns this node through onMessageReceived. A
                // failed send is ignored.
                override fun onServiceDiscovered(peerHandle: PeerHandle, serviceSpecificInfo: ByteArray, matchFilter: MutableList<ByteArray>) {
                    val currentSubscribe = synchronized(lifecycleLock) {
                        if (closed.get()) null else subscribeSession
                    }
                    acceptBeacon(peerHandle, currentSubscribe, serviceSpecificInfo)
                    runCatching {
                        currentSubscribe?.sendMessage(peerHandle, nextMessageId(), encodedBeacon)
                    }
                }
            }, handler)
            ensureAttachedAndOpen(session)
        } catch (error: SecurityException) {
            throw RealMeshBearerException("MESH_ANDROID_PERMISSION_REQUIRED", cause = error)
        }
        // Publish is awaited first, so a subscribe config failure surfaces only after publish has
        // started or failed.
        awaitUnlessClosed(publishStarted)
        ensureAttachedAndOpen(session)
        awaitUnlessClosed(subscribeStarted)
        ensureAttachedAndOpen(session)
    }

    /**
     * Returns the deferred's value or throws closeSignal's cause, whichever completes first.
     * select favours the first clause when both are already complete.
     */
    private suspend fun <T> awaitUnlessClosed(deferred: CompletableDeferred<T>): T =
        select {
            deferred.onAwait { it }
            closeSignal.onAwait { throw it }
        }

    /**
     * Records a fallback-permitted failure and completes closeSignal so pending start steps throw
     * it. It emits a TERMINAL_SESSION fault with the given code, then closes the bearer.
     */
    private fun terminateAwareDiscovery(
        diagnosticCode: String = "MESH_WIFI_AWARE_RESOURCE_UNAVAILABLE",
    ) {
        val error = RealMeshBearerException(
            "MESH_WIFI_AWARE_RESOURCE_UNAVAILABLE",
            directFallbackPermitted = true,
        )
        terminalFailure = error
        closeSignal.complete(error)
        // The fault is emitted only if the bearer was still open when termination began.
        if (!closed.get()) {
            mutableEvents.tryEmit(
                RealMeshBearerEvent.Fault(
                    diagnosticCode,
                    RealMeshBearerFaultScope.TERMINAL_SESSION,
                ),
            )
        }
        close()
    }

    /**
     * Throws terminalFailure when one exists, so a start cut short by Wi-Fi Aware loss reports the
     * fallback-permitted error.
     */
    private fun ensureAttachedAndOpen(expected: WifiAwareSession) {
        val owned = synchronized(lifecycleLock) {
            !closed.get() && awareSession === expected
        }
        if (!owned) {
            throw terminalFailure ?: RealMeshBearerException("MESH_BEARER_CLOSED")
        }
    }

    private fun acceptBeacon(peerHandle: PeerHandle, discoverySession: DiscoverySession?, encoded: ByteArray) {
        // Without a discovery session no data path can be requested, so the beacon is ignored.
        if (closed.get() || discoverySession == null) return
        val decoded = SignedMeshDiscoveryBeaconCodec.decodeAndValidate(encoded, expectedNetworkId, System.currentTimeMillis())
            .getOrElse {
                mutableEvents.tryEmit(RealMeshBearerEvent.Fault("MESH_AWARE_BEACON_REJECTED", RealMeshBearerFaultScope.PEER_LOCAL))
                return
            }
        // The bearer's own beacon is ignored. Signature bytes are zeroed on every path that
        // discards a decoded beacon.
        if (decoded.nodeId == localBeacon.nodeId) {
            decoded.signatureDer.fill(0)
            return
        }
        // A refreshed beacon (new expiry) or a new PeerHandle yields a new handle that replaces
        // the old record. For example, node n1 with expiry 1000 and handle hash -5 gives
        // "aware:n1:1000:4294967291".
        val handle = "aware:${decoded.nodeId}:${decoded.expiresAtMs}:${peerHandle.hashCode().toUInt()}"
        val peer = AwarePeer(handle, peerHandle, discoverySession, decoded)
        synchronized(lifecycleLock) {
            // Expiry is rechecked under the lock because time has passed since decoding.
            if (closed.get() || !isBearerDiscoveryBeaconCurrent(
                    decoded.expiresAtMs,
                    System.currentTimeMillis(),
                )
            ) {
                decoded.signatureDer.fill(0)
                return
            }
            val existingForNode = peersByNodeId[decoded.nodeId]
            // A new node beyond 64 is rejected, but a node already known may still refresh its
            // record.
            if (existingForNode == null && peersByNodeId.size >= 64) {
                decoded.signatureDer.fill(0)
                mutableEvents.tryEmit(
                    RealMeshBearerEvent.Fault(
                        "MESH_AWARE_PEER_CAPACITY_EXHAUSTED",
                        RealMeshBearerFaultScope.PEER_LOCAL,
                    ),
                )
                return
            }
            // The same beacon rediscovered from the same peer changes nothing.
            if (existingForNode?.handle == handle) {
                decoded.signatureDer.fill(0)
                return
            }
            peersByNodeId[decoded.nodeId] = peer
            // The replaced record's channel, server socket and network request are torn down, and
            // PeerLost precedes the new PeerDiscovered.
            existingForNode?.let { old ->
                peersByHandle.remove(old.handle, old)
                cleanupPeerResources(old.handle)
                old.beacon.signatureDer.fill(0)
                mutableEvents.tryEmit(RealMeshBearerEvent.PeerLost(old.handle))
            }
            // If the handle is already held by another record in peersByHandle, the node mapping
            // just made is undone and the beacon is dropped.
            if (peersByHandle.putIfAbsent(handle, peer) == null) {
                mutableEvents.tryEmit(RealMeshBearerEvent.PeerDiscovered(DiscoveredMeshBearerPeer(handle, decoded)))
            } else {
                peersByNodeId.remove(decoded.nodeId, peer)
                decoded.signatureDer.fill(0)
            }
        }
    }

    /**
     * Success means a network request was registered, not that a socket connected. The connection
     * arrives later in the callback and is reported as PeerChannelReady or a fault. Repeat calls
     * for a handle with a pending request or channel succeed without doing anything.
     */
    override suspend fun openPeerChannel(handle: String): Result<Unit> = runCatching {
        if (closed.get()) throw IllegalStateException("MESH_BEARER_CLOSED")
        val attemptedPeer = currentPeer(handle, System.currentTimeMillis())
            ?: throw RealMeshBearerException("MESH_BEARER_PEER_NOT_FOUND")
        if (channels.containsKey(handle) || networkCallbacks.containsKey(handle)) return@runCatching
        // The side with the lower node id listens; the other side connects.
        val acceptor = localBeacon.nodeId < attemptedPeer.beacon.nodeId
        // Binds an ephemeral port that goes into the specifier, so the dialing side reads it from
        // WifiAwareNetworkInfo.port.
        val serverSocket = if (acceptor) ServerSocket(0) else null
        val specifierBuilder = WifiAwareNetworkSpecifier.Builder(
            attemptedPeer.discoverySession,
            attemptedPeer.peerHandle,
        ).setPskPassphrase(awarePsk(expectedNetworkId, localBeacon.nodeId, attemptedPeer.beacon.nodeId))
        serverSocket?.let { specifierBuilder.setPort(it.localPort) }
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
            .setNetworkSpecifier(specifierBuilder.build()).build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            private val connecting = AtomicBoolean(false)

            // This can fire many times; connecting allows one accept or dial per callback. The
            // ownership check keeps a stale callback from connecting.
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                val info = capabilities.transportInfo as? WifiAwareNetworkInfo ?: return
                if (!callbackOwnsCurrentPeer(handle, this, attemptedPeer)) return
                if (!connecting.compareAndSet(false, true)) return
                val callback = this
                scope.launch {
                    runCatching {
                        // The listener blocks in accept. The dialer connects to the peer's IPv6
                        // address through the Aware network's socket factory, so traffic is bound
                        // to that network.
                        serverSocket?.accept()
                            ?: network.socketFactory.createSocket(info.peerIpv6Addr, info.port)
                    }.onSuccess { publishChannel(attemptedPeer, it, callback) }
                        .onFailure {
                            if (!closed.get()) {
                                publishFault(handle, "MESH_BEARER_CHANNEL_FAILED", callback)
                            }
                        }
                }
            }
            override fun onLost(network: Network) {
                // The request, its server socket and any channel are released only while this
                // callback still owns the handle, so a retry can make a fresh request.
                if (networkCallbacks[handle] === this) {
                    cleanupPeerResources(handle, expectedCallback = this)
                }
                publishPeerLostAndRetry(handle)
            }
            // The request could not be met. Resources are released only if this callback still
            // owns the handle, then the peer is re-announced for a retry.
            override fun onUnavailable() {
                cleanupPeerResources(handle, expectedCallback = this)
                publishPeerLostAndRetry(handle)
            }
        }
        // Registering under the lock stops close from slipping between the checks and the insert.
        // The repeated check catches a concurrent openPeerChannel for the same handle that got
        // there first.
        var alreadyOpen = false
        val registered = synchronized(lifecycleLock) {
            if (closed.get() || !peerIsCurrent(attemptedPeer, System.currentTimeMillis())) return@synchronized false
            if (channels.containsKey(handle) || networkCallbacks.containsKey(handle)) {
                alreadyOpen = true
                return@synchronized false
            }
            serverSocket?.let { serverSockets[handle] = it }
            networkCallbacks[handle] = callback
            try {
                // If requestNetwork throws, the map entries and socket are removed before
                // rethrowing, so a stale entry cannot block later attempts.
                connectivity!!.requestNetwork(request, callback)
                true
            } catch (error: Throwable) {
                networkCallbacks.remove(handle, callback)
                serverSocket?.let { serverSockets.remove(handle, it) }
                runCatching { serverSocket?.close() }
                throw error
            }
        }
        // The unused listening socket is closed; losing a race to another open of the same handle
        // still counts as success.
        if (!registered) {
            runCatching { serverSocket?.close() }
            if (alreadyOpen) return@runCatching
            throw RealMeshBearerException(
                if (closed.get()) "MESH_BEARER_CLOSED" else "MESH_BEARER_PEER_NOT_FOUND",
            )
        }
        // close may run right after the lock is released; this releases the request if it is still
        // recorded.
        if (closed.get()) {
            cleanupPeerResources(handle, expectedCallback = callback)
            throw RealMeshBearerException("MESH_BEARER_CLOSED")
        }
    }

    /**
     * Runs on an IO coroutine once a socket exists. The channel is stored only if the callback and
     * peer are still current, any earlier channel is closed, and PeerChannelReady is emitted under
     * the lock after a final recheck; otherwise everything is unwound.
     */
    internal fun publishChannel(
        peer: AwarePeer,
        socket: Socket,
        expectedCallback: ConnectivityManager.NetworkCallback,
    ) {
        if (networkCallbacks[peer.handle] !== expectedCallback ||
            !peerIsCurrent(peer, System.currentTimeMillis())
        ) {
            socket.close()
            return
        }
        // lateinit lets the close hook refer to the channel it belongs to; handleChannelClosed
        // uses that identity.
        lateinit var channel: SocketMeshDuplexChannel
        channel = SocketMeshDuplexChannel(socket, scope) {
            handleChannelClosed(peer.handle, channel)
        }
        val previous = synchronized(lifecycleLock) {
            if (!closed.get() && networkCallbacks[peer.handle] === expectedCallback &&
                peerIsCurrent(peer, System.currentTimeMillis())
            ) channels.put(peer.handle, channel) else null
        }
        // The check runs outside the lock and covers both a refused store and a close that raced
        // with it.
        if (closed.get() || channels[peer.handle] !== channel) {
            channel.close()
            return
        }
        // One connection per peer, so the listening socket is no longer needed.
        serverSockets.remove(peer.handle)?.let { runCatching { it.close() } }
        previous?.close()
        val readyPublished = synchronized(lifecycleLock) {
            if (!closed.get() && channels[peer.handle] === channel &&
                networkCallbacks[peer.handle] === expectedCallback &&
                peerIsCurrent(peer, System.currentTimeMillis())
            ) {
                mutableEvents.tryEmit(
                    RealMeshBearerEvent.PeerChannelReady(
                        DiscoveredMeshBearerPeer(peer.handle, peer.beacon),
                        channel,
                    ),
                )
                true
            } else {
                false
            }
        }
        if (!readyPublished) {
            channels.remove(peer.handle, channel)
            channel.close()
        }
    }

    /**
     * Drops the channel and per-peer resources and emits a PEER_LOCAL fault. It then re-announces
     * the peer if it is still current, so the consumer can reopen. A null expectedCallback forces
     * cleanup whoever owns the handle.
     */
    internal fun publishFault(
        handle: String,
        code: String,
        expectedCallback: ConnectivityManager.NetworkCallback? = null,
    ) {
        if (expectedCallback != null && networkCallbacks[handle] !== expectedCallback) return
        val channel = channels.remove(handle)
        // The channel was already taken out of the map above and is closed after cleanup, hence
        // closeChannel is false.
        cleanupPeerResources(handle, closeChannel = false, expectedCallback = expectedCallback)
        channel?.close()
        if (!closed.get()) {
            mutableEvents.tryEmit(RealMeshBearerEvent.Fault(code, RealMeshBearerFaultScope.PEER_LOCAL))
            currentPeer(handle, System.currentTimeMillis())?.let {
                mutableEvents.tryEmit(RealMeshBearerEvent.PeerDiscovered(DiscoveredMeshBearerPeer(it.handle, it.beacon)))
            }
        }
    }


    /**
     * Removal by identity means only the current channel's close triggers cleanup. A previous
     * channel closed by publishChannel after being replaced is ignored.
     */
    private fun handleChannelClosed(handle: String, expected: RealMeshDuplexChannel) {
        if (!channels.remove(handle, expected)) return
        cleanupPeerResources(handle, closeChannel = false)
        publishPeerLostAndRetry(handle)
    }

    /**
     * PeerLost followed by PeerDiscovered tells the consumer to reopen a still-current peer. An
     * expired peer was already reported lost by expirePeer inside peerIsCurrent, and an unknown
     * handle gets only PeerLost.
     */
    internal fun publishPeerLostAndRetry(handle: String) {
        if (closed.get()) return
        val peer = peersByHandle[handle]
        if (peer != null && !peerIsCurrent(peer, System.currentTimeMillis())) return
        mutableEvents.tryEmit(RealMeshBearerEvent.PeerLost(handle))
        if (peer != null) {
            mutableEvents.tryEmit(
                RealMeshBearerEvent.PeerDiscovered(
                    DiscoveredMeshBearerPeer(peer.handle, peer.beacon),
                ),
            )
        }
    }

    /**
     * With expectedCallback, the callback is removed and unregistered only if it is still mapped,
     * so a stale callback cannot unregister a newer request; the channel and server socket are
     * removed regardless.
     */
    internal fun cleanupPeerResources(
        handle: String,
        closeChannel: Boolean = true,
        expectedCallback: ConnectivityManager.NetworkCallback? = null,
    ) {
        if (closeChannel) channels.remove(handle)?.close()
        serverSockets.remove(handle)?.let { runCatching { it.close() } }
        val callback = if (expectedCallback == null) {
            networkCallbacks.remove(handle)
        } else {
            expectedCallback.takeIf { networkCallbacks.remove(handle, it) }
        }
        callback?.let { runCatching { connectivity?.unregisterNetworkCallback(it) } }
    }

    /**
     * Checked before a callback connects and again around publishing, so a callback replaced or
     * expired in the meantime does nothing.
     */
    internal fun callbackOwnsCurrentPeer(
        handle: String,
        callback: ConnectivityManager.NetworkCallback,
        peer: AwarePeer,
    ): Boolean = synchronized(lifecycleLock) {
        !closed.get() && networkCallbacks[handle] === callback &&
            peerIsCurrent(peer, System.currentTimeMillis())
    }

    /**
     * A snapshot taken under the lock, so close can release these objects outside it.
     */
    private data class AwareLifecycleCleanup(
        val receiver: BroadcastReceiver?,
        val publish: PublishDiscoverySession?,
        val subscribe: SubscribeDiscoverySession?,
        val aware: WifiAwareSession?,
        val encodedBeacon: ByteArray?,
    )

    /**
     * The receiver is registered first and installed second. If the bearer is closed or a receiver
     * already exists, it is unregistered again and start fails.
     */
    private fun registerAvailabilityReceiver() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (closed.get()) return
                val available = manager?.isAvailable == true
                if (!available) {
                    // Any state-change broadcast while Wi-Fi Aware reports unavailable ends the
                    // bearer with a fallback-permitted failure.
                    terminateAwareDiscovery(
                        diagnosticCode = "MESH_ANDROID_WIFI_AWARE_UNAVAILABLE",
                    )
                }
            }
        }
        val filter = IntentFilter(WifiAwareManager.ACTION_WIFI_AWARE_STATE_CHANGED)
        /**
         * From API 33 the flag-taking overload is used and the receiver is registered as exported.
         */
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(receiver, filter)
        }
        val installed = synchronized(lifecycleLock) {
            if (closed.get() || availabilityReceiver != null) false else {
                availabilityReceiver = receiver
                true
            }
        }
        if (!installed) {
            runCatching { context.unregisterReceiver(receiver) }
            throw RealMeshBearerException("MESH_BEARER_CLOSED")
        }
    }

    /**
     * The compare-and-set inside the lock makes close run once. Any lock-guarded install elsewhere
     * either happened first and is captured in the snapshot, or sees closed and undoes itself.
     */
    override fun close() {
        val cleanup = synchronized(lifecycleLock) {
            if (!closed.compareAndSet(false, true)) return
            AwareLifecycleCleanup(
                receiver = availabilityReceiver,
                publish = publishSession,
                subscribe = subscribeSession,
                aware = awareSession,
                encodedBeacon = encodedLocalBeacon,
            ).also {
                availabilityReceiver = null
                publishSession = null
                subscribeSession = null
                awareSession = null
                encodedLocalBeacon = null
            }
        }
        // Completed first, so a suspended start wakes with a closed error. If
        // terminateAwareDiscovery got there first, its error stays.
        closeSignal.complete(RealMeshBearerException("MESH_BEARER_CLOSED"))
        cleanup.receiver?.let { runCatching { context.unregisterReceiver(it) } }
        channels.values.forEach(RealMeshDuplexChannel::close)
        channels.clear()
        serverSockets.values.forEach { runCatching { it.close() } }
        serverSockets.clear()
        networkCallbacks.values.forEach { runCatching { connectivity?.unregisterNetworkCallback(it) } }
        networkCallbacks.clear()
        runCatching { cleanup.publish?.close() }
        runCatching { cleanup.subscribe?.close() }
        runCatching { cleanup.aware?.close() }
        cleanup.encodedBeacon?.fill(0)
        peersByHandle.values.forEach { it.beacon.signatureDer.fill(0) }
        peersByHandle.clear()
        peersByNodeId.clear()
        // Cancelled last. Coroutines blocked in accept were already released when the server
        // sockets were closed above.
        scope.cancel()
    }


    /**
     * Has a side effect: an expired record is removed and reported lost before null is returned.
     */
    private fun currentPeer(handle: String, nowMs: Long): AwarePeer? {
        val peer = peersByHandle[handle] ?: return null
        if (!isBearerDiscoveryBeaconCurrent(peer.beacon.expiresAtMs, nowMs)) {
            expirePeer(peer)
            return null
        }
        return peer
    }

    /**
     * False when closed, when the beacon has expired (which also expires the peer), or when the
     * handle now maps to a different record.
     */
    private fun peerIsCurrent(peer: AwarePeer, nowMs: Long): Boolean {
        if (closed.get() || !isBearerDiscoveryBeaconCurrent(peer.beacon.expiresAtMs, nowMs)) {
            if (!isBearerDiscoveryBeaconCurrent(peer.beacon.expiresAtMs, nowMs)) {
                expirePeer(peer)
            }
            return false
        }
        return peersByHandle[peer.handle] === peer
    }

    /**
     * The removals are conditional on identity, so zeroing and PeerLost happen only for the call
     * that actually removed the record, while resource cleanup runs every time.
     */
    private fun expirePeer(peer: AwarePeer) {
        val removedByHandle = peersByHandle.remove(peer.handle, peer)
        peersByNodeId.remove(peer.beacon.nodeId, peer)
        cleanupPeerResources(peer.handle)
        if (removedByHandle) {
            peer.beacon.signatureDer.fill(0)
            if (!closed.get()) {
                mutableEvents.tryEmit(RealMeshBearerEvent.PeerLost(peer.handle))
            }
        }
    }

    /**
     * discoverySession is the publish or subscribe session the beacon arrived on; the network
     * specifier is built from it and the PeerHandle.
     */
    internal data class AwarePeer(
        val handle: String,
        val peerHandle: PeerHandle,
        val discoverySession: DiscoverySession,
        val beacon: SignedMeshDiscoveryBeacon,
    )

    /**
     * The counter is shared by all instances and wraps from Int.MAX_VALUE back to 1, so ids stay
     * positive; after 2147483647 the next id is 1.
     */
    companion object {
        @Volatile
        private var messageId = 1
        @Synchronized
        private fun nextMessageId(): Int {
            val current = messageId
            messageId = if (messageId == Int.MAX_VALUE) 1 else messageId + 1
            return current
        }
    }
}
