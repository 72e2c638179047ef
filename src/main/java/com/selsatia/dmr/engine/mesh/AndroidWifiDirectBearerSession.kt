/*
 * Runs a Wi-Fi Direct mesh bearer that advertises the local signed beacon as a DNS-SD service,
 * turns validated TXT records from nearby devices into peers, and keeps at most one TCP channel to
 * one peer over a P2P group. start registers a broadcast receiver, then performs framework actions
 * one after another, and discovery callbacks feed acceptTxtRecord. openPeerChannel requests a
 * connection, connection-changed broadcasts lead to onConnectionInfo, which either listens as
 * group owner or dials the owner, and publishChannel emits the ready channel. Peer maps,
 * pendingPeer, activeConnectionAttempt and the socket fields are written under lifecycleLock, and
 * later callbacks compare attempt identity so that work from a superseded attempt is discarded.
 * close runs once, ends pending framework waits, tears down sockets and framework state, zeroes
 * beacon signatures and cancels the scope.
 */
package com.selsatia.dmr.engine.mesh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Build
import android.os.Looper
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * A session is single-use: start succeeds at most once, and after close every public entry fails
 * or returns early.
 */
internal class AndroidWifiDirectBearerSession(
    private val context: Context,
    private val localBeacon: SignedMeshDiscoveryBeacon,
    private val expectedNetworkId: String,
) : RealAndroidMeshBearerSession {
    override val kind = AndroidMeshLinkKind.WIFI_DIRECT

    /**
     * Null when the device has no Wi-Fi P2P service; start and openPeerChannel then fail with
     * MESH_WIFI_DIRECT_FRAMEWORK_UNAVAILABLE.
     */
    private val manager = context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    /**
     * The lambda is the channel-disconnected listener. It only emits a terminal-session fault and
     * leaves the call to close to whoever consumes events.
     */
    private val channel = manager?.initialize(context, Looper.getMainLooper()) {
        mutableEvents.tryEmit(
            RealMeshBearerEvent.Fault(
                "MESH_WIFI_DIRECT_FRAMEWORK_UNAVAILABLE",
                RealMeshBearerFaultScope.TERMINAL_SESSION,
            ),
        )
    }
    /**
     * SupervisorJob keeps one failed timeout or socket job from cancelling the others.
     * Dispatchers.IO is used because accept and connect block. close cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards the peer maps, pendingPeer, activeConnectionAttempt and the socket fields together,
     * so related changes are seen as one step.
     */
    private val lifecycleLock = Any()
    private val closed = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    /**
     * True from the moment openPeerChannel creates an attempt until resetConnection or
     * handleChannelClosed clears it. While it is true, a repeat open for the same peer returns
     * success without starting a second connect.
     */
    private val connectionOpening = AtomicBoolean(false)
    /**
     * Completed only by close and passed to every awaitAction call, so framework waits can observe
     * the session closing.
     */
    private val closeSignal = CompletableDeferred<Unit>()
    /**
     * Events are sent with tryEmit into 64 extra buffer slots and no replay. Emitting never
     * suspends, but an event is dropped when the buffer is full, and any event emitted before a
     * collector subscribes is lost.
     */
    private val mutableEvents = MutableSharedFlow<RealMeshBearerEvent>(extraBufferCapacity = 64)
    override val events: Flow<RealMeshBearerEvent> = mutableEvents.asSharedFlow()
    /**
     * Keyed by handle. peersByNodeId keeps at most one current entry per node id, and both maps
     * must point at the same DirectPeer instance.
     */
    private val peers = ConcurrentHashMap<String, DirectPeer>()
    private val peersByNodeId = ConcurrentHashMap<String, DirectPeer>()

    @Volatile private var receiver: BroadcastReceiver? = null
    @Volatile private var socketChannel: RealMeshDuplexChannel? = null
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var connectingSocket: Socket? = null
    /**
     * The single peer the group is being formed with. Failed attempts keep it (clearPending =
     * false), so retries to the same peer are allowed while opens to other peers fail with
     * ONE_GROUP_ONLY. It is cleared only by expiry, replacement, a peer mismatch found after
     * connect, or close.
     */
    @Volatile private var pendingPeer: DirectPeer? = null
    /**
     * Identity token for the live attempt. Callbacks check it with === so that results from older
     * attempts are discarded.
     */
    @Volatile private var activeConnectionAttempt: DirectConnectionAttempt? = null
    /**
     * Not volatile; it is only advanced inside lifecycleLock, through nextConnectionGeneration.
     */
    private var connectionGeneration = 0L

    override suspend fun start(): Result<Unit> = runCatching {
        // The started flag is set before the closed check, so a failed or closed start still
        // consumes the one allowed start.
        if (!started.compareAndSet(false, true)) {
            throw IllegalStateException("MESH_BEARER_START_FAILED")
        }
        if (closed.get()) {
            throw IllegalStateException("MESH_BEARER_CLOSED")
        }
        val frameworkManager = manager
            ?: throw RealMeshBearerException("MESH_WIFI_DIRECT_FRAMEWORK_UNAVAILABLE")
        val frameworkChannel = channel
            ?: throw RealMeshBearerException("MESH_WIFI_DIRECT_FRAMEWORK_UNAVAILABLE")
        // The receiver is registered before any framework action so that connection broadcasts
        // cannot arrive unobserved. ensureOpenOrCompensate between steps stops the sequence as
        // soon as close runs.
        try {
            val serviceInstance = directInstanceName(expectedNetworkId)
            val serviceType = "_linkd-dmr._tcp"
            val txt = directTxtRecord(localBeacon, expectedNetworkId)
            val serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(
                serviceInstance,
                serviceType,
                txt,
            )
            val request = WifiP2pDnsSdServiceRequest.newInstance(serviceInstance, serviceType)
            registerReceiver(frameworkManager, frameworkChannel)
            ensureOpenOrCompensate(frameworkManager, frameworkChannel)
            // The first listener ignores plain service responses; only TXT record responses are
            // processed.
            frameworkManager.setDnsSdResponseListeners(
                frameworkChannel,
                { _, _, _ -> },
                { _, record, device -> acceptTxtRecord(record, device) },
            )
            ensureOpenOrCompensate(frameworkManager, frameworkChannel)
            // The steps are awaited strictly in order: clear, then add the local service, clear,
            // then add the request, and finally start discovery. A failure at any step skips the
            // remaining steps and lands in the catch.
            awaitFrameworkAction(frameworkManager, frameworkChannel) { p2pManager, listener ->
                p2pManager.clearLocalServices(frameworkChannel, listener)
            }
            awaitFrameworkAction(frameworkManager, frameworkChannel) { p2pManager, listener ->
                p2pManager.addLocalService(frameworkChannel, serviceInfo, listener)
            }
            awaitFrameworkAction(frameworkManager, frameworkChannel) { p2pManager, listener ->
                p2pManager.clearServiceRequests(frameworkChannel, listener)
            }
            awaitFrameworkAction(frameworkManager, frameworkChannel) { p2pManager, listener ->
                p2pManager.addServiceRequest(frameworkChannel, request, listener)
            }
            awaitFrameworkAction(frameworkManager, frameworkChannel) { p2pManager, listener ->
                p2pManager.discoverServices(frameworkChannel, listener)
            }
        } catch (supportFailure: Throwable) {
            // A SecurityException is reported as MESH_ANDROID_PERMISSION_REQUIRED, and every other
            // failure, including the CLOSED exception from ensureOpenOrCompensate, is rethrown
            // unchanged. Both paths call close first. close is idempotent, and runCatching turns
            // the throw into a failed Result.
            when (supportFailure) {
                is SecurityException -> Unit
                else -> {
                    close()
                    throw supportFailure
                }
            }
            close()
            throw RealMeshBearerException("MESH_ANDROID_PERMISSION_REQUIRED", cause = supportFailure)
        }
    }

    /**
     * Wraps a single framework call with closed checks before, after and on failure. If close ran
     * while the call was pending, it compensates so that a service, request or connect that
     * finished late does not outlive the session.
     */
    private suspend fun awaitFrameworkAction(
        frameworkManager: WifiP2pManager,
        frameworkChannel: WifiP2pManager.Channel,
        operation: (WifiP2pManager, WifiP2pManager.ActionListener) -> Unit,
    ) {
        ensureOpenOrCompensate(frameworkManager, frameworkChannel)
        try {
            frameworkManager.awaitAction(frameworkChannel, closeSignal, operation)
        } catch (failure: Throwable) {
            if (closed.get()) {
                compensateFrameworkState(frameworkManager, frameworkChannel)
            }
            throw failure
        }
        // A successful call that finished after close is undone here. The following
        // ensureOpenOrCompensate then reports MESH_BEARER_CLOSED to the caller.
        if (closed.get()) {
            compensateFrameworkState(frameworkManager, frameworkChannel)
        }
        ensureOpenOrCompensate(frameworkManager, frameworkChannel)
    }

    /**
     * Precondition check used between start steps. It throws MESH_BEARER_CLOSED after
     * compensating.
     */
    private fun ensureOpenOrCompensate(
        frameworkManager: WifiP2pManager,
        frameworkChannel: WifiP2pManager.Channel,
    ) {
        if (closed.get()) {
            compensateFrameworkState(frameworkManager, frameworkChannel)
            throw RealMeshBearerException("MESH_BEARER_CLOSED")
        }
    }

    /**
     * Best effort: EmptyActionListener ignores the framework results and runCatching swallows
     * synchronous throws, so cleanup never fails the caller.
     */
    private fun compensateFrameworkState(
        frameworkManager: WifiP2pManager,
        frameworkChannel: WifiP2pManager.Channel,
    ) {
        compensateConnectionState(frameworkManager, frameworkChannel)
        runCatching { frameworkManager.clearLocalServices(frameworkChannel, EmptyActionListener) }
        runCatching { frameworkManager.clearServiceRequests(frameworkChannel, EmptyActionListener) }
    }

    /**
     * Cancels any pending connect and removes the current group, whichever of the two applies.
     * Both requests are fire-and-forget.
     */
    private fun compensateConnectionState(
        frameworkManager: WifiP2pManager,
        frameworkChannel: WifiP2pManager.Channel,
    ) {
        runCatching { frameworkManager.cancelConnect(frameworkChannel, EmptyActionListener) }
        runCatching { frameworkManager.removeGroup(frameworkChannel, EmptyActionListener) }
    }

    // Validates a discovered TXT record and registers its signed beacon as a peer.
    private fun acceptTxtRecord(record: Map<String, String>, device: WifiP2pDevice) {
        // Records are dropped unless key "v" equals "1" and key "n" equals the token derived from
        // expectedNetworkId. This is checked before any decoding work.
        if (closed.get() || record["v"] != "1" || record["n"] != networkToken(expectedNetworkId)) {
            return
        }
        // A record whose chunks cannot be decoded is ignored without an event.
        val beacons = decodeBeaconChunks(record) ?: return
        // The decoded byte buffer is zeroed on both the success and the throwing path, and no copy
        // outlives this method.
        val peer = try {
            SignedMeshDiscoveryBeaconCodec.decodeAndValidate(
                beacons,
                expectedNetworkId,
                System.currentTimeMillis(),
            ).getOrNull()
        } catch (failure: Throwable) {
            beacons.fill(0)
            throw failure
        }
        beacons.fill(0)
        // A beacon that fails validation is dropped without an event; only the capacity limit
        // below produces a fault.
        if (peer == null) return
        // The device can hear its own advertisement; that beacon is discarded.
        if (peer.nodeId == localBeacon.nodeId) {
            peer.signatureDer.fill(0)
            return
        }
        // The handle combines node id, expiry and a device-address token, so a refreshed beacon
        // gets a new handle. Example: node A expiring at 1000 gives "direct:A:1000:…", and a later
        // beacon expiring at 2000 gives a different handle, which replaces the first and emits
        // PeerLost for it.
        val discovered = DirectPeer(
            handle = "direct:${peer.nodeId}:${peer.expiresAtMs}:${networkToken(device.deviceAddress)}",
            deviceAddress = device.deviceAddress,
            beacon = peer,
        )
        synchronized(lifecycleLock) {
            // The expiry is checked again under the lock because time has passed since decoding
            // and close may have run.
            if (closed.get() || !isBearerDiscoveryBeaconCurrent(
                    peer.expiresAtMs,
                    System.currentTimeMillis(),
                )
            ) {
                peer.signatureDer.fill(0)
                return
            }
            val previous = peersByNodeId[peer.nodeId]
            // Only new node ids are refused once 64 are tracked. Updates from already known nodes
            // are still accepted.
            if (previous == null && peersByNodeId.size >= 64) {
                peer.signatureDer.fill(0)
                mutableEvents.tryEmit(
                    RealMeshBearerEvent.Fault(
                        "MESH_DIRECT_PEER_CAPACITY_EXHAUSTED",
                        RealMeshBearerFaultScope.PEER_LOCAL,
                    ),
                )
                return
            }
            // A repeat of the same beacon from the same device changes nothing; only the new
            // copy's signature is zeroed.
            if (previous?.handle == discovered.handle) {
                peer.signatureDer.fill(0)
                return
            }
            // Replacing an older entry for this node removes its handle, tears down any connection
            // pending to it and zeroes its signature. Receivers see PeerLost before
            // PeerDiscovered.
            peersByNodeId[peer.nodeId] = discovered
            if (previous != null) {
                peers.remove(previous.handle, previous)
                retirePeerConnectionLocked(previous)
                previous.beacon.signatureDer.fill(0)
                mutableEvents.tryEmit(RealMeshBearerEvent.PeerLost(previous.handle))
            }
            // The emitted peer shares this beacon object, so its signature is zeroed when the peer
            // is later expired, replaced or closed. If the handle is already present, the new
            // entry is backed out of peersByNodeId.
            if (peers.putIfAbsent(discovered.handle, discovered) == null) {
                mutableEvents.tryEmit(
                    RealMeshBearerEvent.PeerDiscovered(
                        DiscoveredMeshBearerPeer(
                            handle = discovered.handle,
                            beacon = peer,
                        ),
                    ),
                )
            } else {
                peersByNodeId.remove(peer.nodeId, discovered)
                peer.signatureDer.fill(0)
            }
        }
    }

    /**
     * Succeeds once the connect request is accepted, not once a channel exists. The channel
     * arrives later as PeerChannelReady, and failures arrive as Fault or PeerLost events.
     */
    override suspend fun openPeerChannel(handle: String): Result<Unit> = runCatching {
        if (closed.get()) throw IllegalStateException("MESH_BEARER_CLOSED")
        // currentPeer also expires the peer if its beacon has run out.
        val peer = currentPeer(handle)
            ?: throw RealMeshBearerException("MESH_BEARER_PEER_NOT_FOUND")
        val frameworkManager = manager
            ?: throw RealMeshBearerException("MESH_WIFI_DIRECT_FRAMEWORK_UNAVAILABLE")
        val frameworkChannel = channel
            ?: throw RealMeshBearerException("MESH_WIFI_DIRECT_FRAMEWORK_UNAVAILABLE")
        // The lock decides between one of three outcomes: start a new attempt, return success for
        // an attempt or channel already with this handle, or reject with ONE_GROUP_ONLY.
        val connectionAttempt = synchronized(lifecycleLock) {
            if (closed.get()) throw IllegalStateException("MESH_BEARER_CLOSED")
            if (!peerIsCurrent(peer)) {
                throw IllegalStateException("MESH_BEARER_PEER_NOT_FOUND")
            }
            if (socketChannel == null) {
                val pending = pendingPeer
                if (pending != null && pending.handle != handle) {
                    throw IllegalStateException("MESH_WIFI_DIRECT_ONE_GROUP_ONLY")
                }
                // Returning here leaves the lock and reports success without a second connect,
                // because an attempt is already opening.
                if (!connectionOpening.compareAndSet(false, true)) return@runCatching
                pendingPeer = peer
                DirectConnectionAttempt(peer, nextConnectionGeneration())
                    .also { activeConnectionAttempt = it }
            } else {
                if (pendingPeer?.handle != handle) {
                    throw IllegalStateException("MESH_WIFI_DIRECT_ONE_GROUP_ONLY")
                }
                return@runCatching
            }
        }
        // Push-button WPS setup, no PIN.
        val configuration = WifiP2pConfig().apply {
            deviceAddress = peer.deviceAddress
            wps.setup = WpsInfo.PBC
            // The lower node identifier prefers group ownership.
            groupOwnerIntent = if (localBeacon.nodeId < peer.beacon.nodeId) 15 else 0
        }
        try {
            // The timeout job is started before connect so that a connect that never forms a group
            // is still covered. It fires after 30 s only if the attempt is still current and the
            // formation gate allows a timeout.
            scope.launch {
                delay(DIRECT_CONNECTION_TIMEOUT_MS)
                if (
                    connectionAttemptIsCurrent(connectionAttempt) &&
                    connectionAttempt.formationGate.tryTimeout()
                ) {
                    publishConnectionFailure(connectionAttempt, "MESH_BEARER_CHANNEL_FAILED")
                }
            }
            // Success only means the framework accepted the request. Group formation is reported
            // later through WIFI_P2P_CONNECTION_CHANGED_ACTION.
            awaitFrameworkAction(frameworkManager, frameworkChannel) { p2pManager, listener ->
                p2pManager.connect(frameworkChannel, configuration, listener)
            }
        } catch (supportFailure: Throwable) {
            // Reset applies only if this attempt is still the active one. pendingPeer is kept, so
            // the same peer can be retried.
            resetConnection(clearPending = false, expectedAttempt = connectionAttempt) {
                compensateConnectionState(frameworkManager, frameworkChannel)
            }
            when (supportFailure) {
                is SecurityException -> {
                    throw RealMeshBearerException(
                        "MESH_ANDROID_PERMISSION_REQUIRED",
                        cause = supportFailure,
                    )
                }
                else -> throw supportFailure
            }
        }
        // The peer may have expired or been replaced while connect was pending. In that case the
        // attempt and pendingPeer are dropped and the framework connect is undone.
        if (!connectionAttemptIsCurrent(connectionAttempt)) {
            resetConnection(clearPending = true, expectedAttempt = connectionAttempt) {
                compensateConnectionState(frameworkManager, frameworkChannel)
            }
            throw RealMeshBearerException("MESH_BEARER_PEER_NOT_FOUND")
        }
        Unit
    }

    /**
     * Called on the main looper for the connection info requested by the receiver. It decides the
     * socket role after the formation gate has classified the broadcast.
     */
    private fun onConnectionInfo(
        connectionAttempt: DirectConnectionAttempt,
        info: WifiP2pInfo,
    ) {
        if (!connectionAttemptIsCurrent(connectionAttempt)) return
        when (connectionAttempt.formationGate.observe(info.groupFormed)) {
            WifiDirectConnectionInfoAction.IGNORE_PRE_FORMATION -> return
            WifiDirectConnectionInfoAction.CONNECTION_LOST -> {
                publishConnectionLost(connectionAttempt)
                return
            }
            WifiDirectConnectionInfoAction.GROUP_FORMED -> Unit
        }
        // Later broadcasts after a channel has been published are ignored.
        if (socketChannel != null) return
        if (!peerIsCurrent(connectionAttempt.peer)) {
            resetConnection(clearPending = true, expectedAttempt = connectionAttempt) {
                manager?.let { frameworkManager ->
                    channel?.let { frameworkChannel ->
                        compensateConnectionState(frameworkManager, frameworkChannel)
                    }
                }
            }
            return
        }
        // Only proceeds if tryClaim on this attempt's gate returns true, so repeat group-formed
        // broadcasts do not start a second socket setup.
        if (!connectionAttempt.socketSetupGate.tryClaim()) return
        // The group owner binds the fixed port on its group address and accepts one connection.
        // soTimeout makes accept fail after 10 s without a client.
        if (info.isGroupOwner) {
            if (serverSocket != null) return
            val groupOwner = info.groupOwnerAddress
            if (groupOwner == null) {
                publishConnectionFailure(connectionAttempt, "MESH_BEARER_CHANNEL_FAILED")
                return
            }
            scope.launch {
                val serverResult = runCatching {
                    ServerSocket().apply {
                        reuseAddress = true
                        soTimeout = 10_000
                        bind(InetSocketAddress(groupOwner, DIRECT_TCP_PORT))
                    }
                }
                if (serverResult.isFailure) {
                    publishConnectionFailure(connectionAttempt, "MESH_BEARER_CHANNEL_FAILED")
                    return@launch
                }
                val publishedServer = serverResult.getOrThrow()
                // The server is published only if the attempt is still current and no server
                // exists. Otherwise the freshly bound socket is closed here.
                val accepted = synchronized(lifecycleLock) {
                    if (!connectionAttemptIsCurrent(connectionAttempt) || serverSocket != null) {
                        false
                    } else {
                        serverSocket = publishedServer
                        true
                    }
                }
                if (!accepted) {
                    runCatching { publishedServer.close() }
                    return@launch
                }
                // accept also fails when resetConnection closes the published server.
                // publishConnectionFailure then does nothing if the attempt is no longer active.
                val acceptedResult = runCatching { publishedServer.accept() }
                acceptedResult.onSuccess { socket ->
                    publishChannel(connectionAttempt, socket)
                }.onFailure {
                    publishConnectionFailure(connectionAttempt, "MESH_BEARER_CHANNEL_FAILED")
                }
            }
        } else {
            val groupOwner = info.groupOwnerAddress
            if (groupOwner == null) {
                publishConnectionFailure(connectionAttempt, "MESH_BEARER_CHANNEL_FAILED")
                return
            }
            scope.launch {
                val socket = Socket()
                // Publishing the socket before connect lets resetConnection close it and abort a
                // blocking connect. connect itself gives up after 10 s.
                val claimed = synchronized(lifecycleLock) {
                    if (!connectionAttemptIsCurrent(connectionAttempt) || connectingSocket != null) {
                        false
                    } else {
                        connectingSocket = socket
                        true
                    }
                }
                if (!claimed) {
                    runCatching { socket.close() }
                    return@launch
                }
                val connected = runCatching {
                    try {
                        socket.connect(
                            InetSocketAddress(groupOwner, DIRECT_TCP_PORT),
                            10_000,
                        )
                    } finally {
                        // The socket is cleared in finally on both success and failure, and only
                        // if it is still this one. After success, publishChannel owns it.
                        synchronized(lifecycleLock) {
                            if (connectingSocket === socket) connectingSocket = null
                        }
                    }
                    socket
                }
                connected.onSuccess { publishChannel(connectionAttempt, it) }
                    .onFailure {
                        publishConnectionFailure(connectionAttempt, "MESH_BEARER_CHANNEL_FAILED")
                    }
            }
        }
    }

    /**
     * Wraps the connected socket and makes it the session's only channel. It re-checks the attempt
     * at each step, because reset or close may run between them.
     */
    private fun publishChannel(
        connectionAttempt: DirectConnectionAttempt,
        socket: Socket,
    ) {
        val peer = connectionAttempt.peer
        if (!connectionAttemptIsCurrent(connectionAttempt)) {
            socket.close()
            return
        }
        // lateinit is needed because the onClosed callback must refer to the channel being
        // constructed.
        lateinit var channel: SocketMeshDuplexChannel
        channel = SocketMeshDuplexChannel(
            socket = socket,
            parentScope = scope,
            onClosed = { handleChannelClosed(connectionAttempt, channel) },
        )
        // The swap happens under the lock and hands back the old channel and server for closing
        // outside the lock. A null result means the attempt went stale, and the new channel is
        // closed.
        val previous = synchronized(lifecycleLock) {
            if (!connectionAttemptIsCurrent(connectionAttempt)) return@synchronized null
            val superseded = DirectChannelOwnership(socketChannel, serverSocket)
            socketChannel = channel
            serverSocket = null
            superseded
        } ?: run {
            channel.close()
            return
        }
        // socketChannel is volatile and may have been reset since the swap. The check runs again
        // before closing the superseded channel and server.
        if (socketChannel !== channel) {
            channel.close()
            return
        }
        // The new channel owns the group now; retire the superseded server and channel.
        runCatching { previous.server?.close() }
        previous.previousChannel?.close()
        // The ready event is emitted under the lock so that it cannot follow a concurrent reset.
        // If publishing fails, the channel is removed and closed.
        val published = synchronized(lifecycleLock) {
            if (socketChannel !== channel || !connectionAttemptIsCurrent(connectionAttempt)) {
                false
            } else {
                mutableEvents.tryEmit(
                    RealMeshBearerEvent.PeerChannelReady(
                        DiscoveredMeshBearerPeer(
                            handle = peer.handle,
                            beacon = peer.beacon,
                        ),
                        channel,
                    ),
                )
                true
            }
        }
        if (!published) {
            synchronized(lifecycleLock) {
                if (socketChannel === channel) socketChannel = null
            }
            channel.close()
        }
    }

    /**
     * Acts only while the closed channel and the attempt are both still current, so closing a
     * superseded channel has no effect. pendingPeer is kept, so the retry hint points at the same
     * peer.
     */
    private fun handleChannelClosed(
        connectionAttempt: DirectConnectionAttempt,
        expected: RealMeshDuplexChannel,
    ) {
        val peer = connectionAttempt.peer
        val manager = manager
        val frameworkChannel = channel
        val server = synchronized(lifecycleLock) {
            if (socketChannel !== expected || activeConnectionAttempt !== connectionAttempt) {
                return
            }
            // The framework disconnect runs inside the lock, before the fields are cleared.
            if (manager != null && frameworkChannel != null) {
                compensateConnectionState(manager, frameworkChannel)
            }
            socketChannel = null
            activeConnectionAttempt = null
            connectionOpening.set(false)
            serverSocket.also { serverSocket = null }
        }
        runCatching { server?.close() }
        if (!closed.get() && peerIsCurrent(peer)) {
            mutableEvents.tryEmit(RealMeshBearerEvent.PeerLost(peer.handle))
            emitRetry(peer)
        }
    }

    /**
     * resetConnection returns false when the attempt was already replaced or reset. No event
     * follows in that case, which keeps a late timeout from reporting a newer attempt's failure.
     */
    private fun publishConnectionFailure(
        connectionAttempt: DirectConnectionAttempt,
        code: String,
    ) {
        val peer = connectionAttempt.peer
        val manager = manager
        val frameworkChannel = channel
        val cleaned = resetConnection(
            clearPending = false,
            expectedAttempt = connectionAttempt,
        ) {
            if (manager != null && frameworkChannel != null) {
                compensateConnectionState(manager, frameworkChannel)
            }
        }
        if (!cleaned || closed.get()) return
        mutableEvents.tryEmit(RealMeshBearerEvent.Fault(code, RealMeshBearerFaultScope.PEER_LOCAL))
        emitRetry(peer)
    }

    private fun publishConnectionLost(connectionAttempt: DirectConnectionAttempt) {
        val peer = connectionAttempt.peer
        // Read before the reset clears these fields, and outside the lock, so a broadcast that
        // arrives before any attempt or socket existed emits nothing.
        val hadConnection = connectionOpening.get() ||
            socketChannel != null ||
            serverSocket != null
        val cleaned = resetConnection(
            clearPending = false,
            expectedAttempt = connectionAttempt,
        )
        if (cleaned && hadConnection && !closed.get() && peerIsCurrent(peer)) {
            mutableEvents.tryEmit(RealMeshBearerEvent.PeerLost(peer.handle))
            emitRetry(peer)
        }
    }

    /**
     * Re-emits PeerDiscovered with the same handle and beacon as a prompt to call openPeerChannel
     * again. It is skipped once the peer is no longer current.
     */
    private fun emitRetry(peer: DirectPeer) {
        if (!peerIsCurrent(peer)) return
        mutableEvents.tryEmit(
            RealMeshBearerEvent.PeerDiscovered(
                DiscoveredMeshBearerPeer(handle = peer.handle, beacon = peer.beacon),
            ),
        )
    }

    /**
     * With expectedAttempt set, the reset runs only while that attempt is active. With null it
     * runs unconditionally, as close and retirePeerConnectionLocked require. beforeReset runs
     * under the lock. Returns true when a reset was done.
     */
    private fun resetConnection(
        clearPending: Boolean,
        expectedAttempt: DirectConnectionAttempt? = null,
        beforeReset: (() -> Unit)? = null,
    ): Boolean {
        // JVM monitors are reentrant, so the *Locked helpers can call this while already holding
        // lifecycleLock. The closes below then run with the caller's lock still held.
        val cleanup = synchronized(lifecycleLock) {
            if (expectedAttempt != null && activeConnectionAttempt !== expectedAttempt) {
                return@synchronized null
            }
            beforeReset?.invoke()
            DirectConnectionCleanup(
                channel = socketChannel,
                server = serverSocket,
                connecting = connectingSocket,
            ).also {
                socketChannel = null
                serverSocket = null
                connectingSocket = null
                activeConnectionAttempt = null
                if (clearPending) pendingPeer = null
                connectionOpening.set(false)
            }
        } ?: return false
        // The fields are snapshotted and cleared under the lock, and the sockets are closed
        // afterwards. Socket close failures are swallowed.
        cleanup.channel?.close()
        runCatching { cleanup.server?.close() }
        runCatching { cleanup.connecting?.close() }
        return true
    }

    private fun registerReceiver(
        frameworkManager: WifiP2pManager,
        frameworkChannel: WifiP2pManager.Channel,
    ) {
        val newReceiver = object : BroadcastReceiver() {
            override fun onReceive(receivedContext: Context?, intent: Intent?) {
                // Broadcasts that arrive after close are ignored.
                if (closed.get()) return
                when (intent?.action) {
                    WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                        val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                        // Any state other than enabled, including a missing extra (-1), ends the
                        // session with a terminal fault.
                        if (state != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                            mutableEvents.tryEmit(
                                RealMeshBearerEvent.Fault(
                                    "MESH_ANDROID_WIFI_DIRECT_UNSUPPORTED",
                                    RealMeshBearerFaultScope.TERMINAL_SESSION,
                                ),
                            )
                            close()
                        }
                    }
                    WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                        // The attempt is captured at broadcast time, so the asynchronous info
                        // callback is checked against the attempt that was active when it was
                        // requested.
                        val currentAttempt = synchronized(lifecycleLock) {
                            if (closed.get()) null else activeConnectionAttempt
                        } ?: return
                        runCatching {
                            frameworkManager.requestConnectionInfo(frameworkChannel) { info ->
                                onConnectionInfo(currentAttempt, info)
                            }
                        }
                    }
                    else -> Unit
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        }
        // From API 33, dynamically registered receivers must declare export status. This one is
        // not exported to other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                newReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            context.registerReceiver(newReceiver, filter)
        }
        // Registration is kept only if the session is still open and no receiver is recorded.
        // Otherwise the new receiver is unregistered and start fails with MESH_BEARER_CLOSED.
        val published = synchronized(lifecycleLock) {
            if (closed.get() || receiver != null) {
                false
            } else {
                receiver = newReceiver
                true
            }
        }
        if (!published) {
            runCatching { context.unregisterReceiver(newReceiver) }
            throw RealMeshBearerException("MESH_BEARER_CLOSED")
        }
    }

    /**
     * Only the first caller passes the compareAndSet. Order: signal waiters, unregister the
     * receiver, reset the connection, undo framework state, zero and drop peers, cancel background
     * jobs.
     */
    override fun close() {
        val publishedReceiver = synchronized(lifecycleLock) {
            if (!closed.compareAndSet(false, true)) return
            receiver.also { receiver = null }
        }
        closeSignal.complete(Unit)
        publishedReceiver?.let { runCatching { context.unregisterReceiver(it) } }
        resetConnection(clearPending = true)
        val closingManager = manager
        val closingChannel = channel
        if (closingManager != null && closingChannel != null) {
            compensateFrameworkState(closingManager, closingChannel)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // Channel.close() is available from API 27.
                runCatching { closingChannel.close() }
            }
        }
        peers.values.forEach { it.beacon.signatureDer.fill(0) }
        peers.clear()
        peersByNodeId.clear()
        scope.cancel()
    }

    /**
     * Returns null for unknown handles and for peers whose beacon has expired. An expired peer is
     * also removed, with PeerLost.
     */
    private fun currentPeer(handle: String, nowMs: Long = System.currentTimeMillis()): DirectPeer? =
        synchronized(lifecycleLock) {
            peers[handle]?.takeIf { peerIsCurrentLocked(it, nowMs) }
        }

    private fun peerIsCurrent(peer: DirectPeer, nowMs: Long = System.currentTimeMillis()): Boolean =
        synchronized(lifecycleLock) { peerIsCurrentLocked(peer, nowMs) }

    /**
     * Has side effects: an expired beacon removes the peer. A peer counts as current only if it is
     * the same instance stored under its handle.
     */
    private fun peerIsCurrentLocked(peer: DirectPeer, nowMs: Long): Boolean {
        if (closed.get()) return false
        if (!isBearerDiscoveryBeaconCurrent(peer.beacon.expiresAtMs, nowMs)) {
            expirePeerLocked(peer)
            return false
        }
        return peers[peer.handle] === peer
    }

    /**
     * An attempt is current only while the session is open, it is the active attempt, its peer is
     * pendingPeer, and that peer is still current.
     */
    private fun connectionAttemptIsCurrent(
        connectionAttempt: DirectConnectionAttempt,
    ): Boolean = synchronized(lifecycleLock) {
        !closed.get() &&
            activeConnectionAttempt === connectionAttempt &&
            pendingPeer === connectionAttempt.peer &&
            peerIsCurrentLocked(connectionAttempt.peer, System.currentTimeMillis())
    }

    /**
     * Wraps from Long.MAX_VALUE to 1, so generations stay positive. Attempts are compared by
     * identity; the generation only makes each attempt's value distinct.
     */
    private fun nextConnectionGeneration(): Long {
        connectionGeneration = when (connectionGeneration) {
            Long.MAX_VALUE -> 1L
            else -> connectionGeneration + 1L
        }
        return connectionGeneration
    }

    /**
     * Removal matches the exact instance, so a newer entry under the same keys stays. PeerLost is
     * emitted only if this call removed the entry and the session is open.
     */
    private fun expirePeerLocked(peer: DirectPeer) {
        val removed = peers.remove(peer.handle, peer)
        peersByNodeId.remove(peer.beacon.nodeId, peer)
        retirePeerConnectionLocked(peer)
        if (removed) {
            peer.beacon.signatureDer.fill(0)
            if (!closed.get()) mutableEvents.tryEmit(RealMeshBearerEvent.PeerLost(peer.handle))
        }
    }

    /**
     * Acts only on the pending peer, and leaves alone any active attempt to another peer. With no
     * active attempt, the reset is unconditional and still clears pendingPeer.
     */
    private fun retirePeerConnectionLocked(peer: DirectPeer) {
        if (pendingPeer !== peer) return
        val activeAttempt = activeConnectionAttempt
        if (activeAttempt != null && activeAttempt.peer !== peer) return
        val frameworkManager = manager
        val frameworkChannel = channel
        resetConnection(
            clearPending = true,
            expectedAttempt = activeAttempt,
        ) {
            if (frameworkManager != null && frameworkChannel != null) {
                compensateConnectionState(frameworkManager, frameworkChannel)
            }
        }
    }

    /**
     * Snapshot taken under the lock so that the closes can run after the fields are cleared.
     */
    private data class DirectConnectionCleanup(
        val channel: RealMeshDuplexChannel?,
        val server: ServerSocket?,
        val connecting: Socket?,
    )

    /**
     * Created once per connect. Its gates hold per-attempt formation and socket-setup state.
     */
    private data class DirectConnectionAttempt(
        val peer: DirectPeer,
        val generation: Long,
        val formationGate: WifiDirectConnectionFormationGate = WifiDirectConnectionFormationGate(),
        val socketSetupGate: WifiDirectSocketSetupGate = WifiDirectSocketSetupGate(),
    )

    /**
     * The channel and server that publishChannel replaces; they are closed outside the lock.
     */
    private data class DirectChannelOwnership(
        val previousChannel: RealMeshDuplexChannel?,
        val server: ServerSocket?,
    )

    private data class DirectPeer(
        val handle: String,
        val deviceAddress: String,
        val beacon: SignedMeshDiscoveryBeacon,
    )

    companion object {
        /**
         * Both sides must use the same port, because the client dials the owner on it and the
         * owner binds it.
         */
        private const val DIRECT_CONNECTION_TIMEOUT_MS = 30_000L
        private const val DIRECT_TCP_PORT = 43217
        /**
         * Used for best-effort cleanup calls whose outcome is deliberately ignored.
         */
        private val EmptyActionListener = object : WifiP2pManager.ActionListener {
            override fun onSuccess() = Unit
            override fun onFailure(reason: Int) = Unit
        }
    }
}
