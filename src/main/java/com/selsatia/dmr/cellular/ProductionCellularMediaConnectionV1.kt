package com.selsatia.dmr.cellular

import java.net.URI
import java.security.MessageDigest
import android.util.Log
import com.selsatia.dmr.engine.cellular.CellularBackendConfiguration
import com.selsatia.dmr.engine.cellular.CellularExecutionContextV1
import com.selsatia.dmr.engine.cellular.CellularMediaAddressV1
import com.selsatia.dmr.engine.cellular.CellularMediaCallContextV1
import com.selsatia.dmr.engine.cellular.CellularMediaFrameV1
import com.selsatia.dmr.engine.cellular.CellularTlsTrustPolicyV1
import com.selsatia.dmr.engine.cellular.CellularWebSocketEventV1
import com.selsatia.dmr.engine.cellular.VerifiedCellularIdentity
import com.selsatia.dmr.engine.cellular.requireCurrent
import java.security.SecureRandom
import java.time.Clock
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Accepts only a bare https origin on port 443 or the default; anything else throws
 * IllegalArgumentException.
 */
private fun mediaEndpoint(origin: URI): URI {
    require(origin.scheme.equals("https", ignoreCase = true) &&
        !origin.host.isNullOrBlank() &&
        origin.userInfo == null &&
        origin.query == null &&
        origin.fragment == null &&
        (origin.path.isNullOrEmpty() || origin.path == "/") &&
        origin.port in setOf(-1, 443)
    ) { "CELLULAR_MEDIA_RELAY_ORIGIN_INVALID" }
    return URI("wss", null, origin.host, origin.port, "/v1/media", null, null)
}

private fun sha256Hex(value: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value)
    try {
        // Masking keeps each byte in 0..255, giving two hex digits per byte, so 64 characters in
        // all.
        return digest.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
    } finally {
        // Wipe the raw digest once it has been rendered.
        digest.fill(0)
    }
}

/**
 * Uses the same code-shaped filter as mediaCode, with a connection-level fallback.
 */
private fun safeDiagnostic(value: String): String =
    value.takeIf { Regex("[A-Z0-9_]{3,96}").matches(it) } ?: "CELLULAR_MEDIA_CONNECTION_FAILED"

/**
 * Only these two exact messages match; a null message does not.
 */
private fun Throwable.isOwnerExecutionFailure(): Boolean = message in setOf(
    "CELLULAR_OWNER_TEST_EXECUTION_EXPIRED",
    "CELLULAR_OWNER_TEST_EXECUTION_SCOPE_MISMATCH",
)

/**
 * One relay media connection, used once. Any failure, fault or close goes through failClosed,
 * which shuts it for good. A closed instance cannot reconnect, so a new connection needs a new
 * instance.
 */
internal class ProductionCellularMediaConnectionV1(
    private val session: CellularControlSessionV1,
    private val binding: CellularAuthorizedRelayBindingV1,
    private val identity: VerifiedCellularIdentity,
    private val trustPolicy: CellularTlsTrustPolicyV1,
    private val ticketIssuer: CellularMediaTicketIssuerV1,
    private val socketFactory: CellularMediaSocketFactoryV1 = ProductionCellularMediaSocketFactoryV1,
    private val clock: Clock = Clock.systemUTC(),
    private val random: SecureRandom = SecureRandom(),
    private val execution: CellularExecutionContextV1 =
        CellularExecutionContextV1.Production,
    private val executionBackend: CellularBackendConfiguration? = null,
) : CellularMediaRouteConnectionV1 {

    internal data class PendingPeerRequest(
        val context: CellularMediaCallContextV1,
        val response: CompletableDeferred<CellularMediaFrameV1.PeerSnapshot>,
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val closed = AtomicBoolean(false)
    private val connectMutex = Mutex()
    private val peerRequestMutex = Mutex()
    /**
     * Bounded at 64 frames. Inbound handlers use trySend, so a full buffer fails the connection
     * closed rather than suspending the socket collector. Frames left in the channel are closed
     * when it is cancelled.
     */
    private val incoming = Channel<CellularMediaFrameV1>(
        capacity = MAXIMUM_PENDING_INBOUND_FRAMES,
        onUndeliveredElement = CellularMediaFrameV1::close,
    )
    private val hello = CompletableDeferred<CellularMediaRouteSessionV1>()
    private val pendingLock = Any()

    @Volatile private var routeSession: CellularMediaRouteSessionV1? = null
    private var socket: CellularMediaSocketClientV1? = null
    private var collectorJob: Job? = null
    private var subscriptionAck: CompletableDeferred<Unit>? = null
    private var heartbeatAck: CompletableDeferred<Unit>? = null
    private var pendingPeerRequest: PendingPeerRequest? = null
    private var heartbeatJob: Job? = null

    override val inboundFrames: Flow<CellularMediaFrameV1> =
        incoming.receiveAsFlow()

    override suspend fun connectAndSubscribe(): Result<CellularMediaRouteSessionV1> {
        connectMutex.withLock {
            val result = runCatching {
                requireExecutionCurrent()
                check(!closed.get() && socket == null) {
                    "CELLULAR_MEDIA_CONNECTION_STATE_INVALID"
                }
                validateStaticScope()
                val pendingCredential =
                    ticketIssuer.issue(session, binding, identity).getOrThrow()
                val connectedSocket = try {
                    socketFactory.create(
                        endpoint = mediaEndpoint(binding.origin),
                        trustPolicy = trustPolicy,
                        credential = pendingCredential,
                        scope = scope,
                    )
                } catch (error: Throwable) {
                    // The credential is closed here only when socket creation fails. Once create
                    // returns, it is handed to the socket and not closed again here.
                    pendingCredential.close()
                    throw error
                }
                socket = connectedSocket
                // The collector starts before connect so the ServerHello cannot arrive before
                // anyone is listening for it.
                collectorJob = scope.launch { collectSocket(connectedSocket) }
                connectedSocket.connect().getOrThrow()
                requireExecutionCurrent()
                val established =
                    withTimeout(HANDSHAKE_TIMEOUT_MS) { hello.await() }
                requireExecutionCurrent()
                val ack = CompletableDeferred<Unit>()
                // The ack slot is registered before Subscribe is sent, so an Ack that arrives at
                // once finds something to complete.
                synchronized(pendingLock) {
                    check(subscriptionAck == null) {
                        "CELLULAR_MEDIA_SUBSCRIPTION_STATE_INVALID"
                    }
                    subscriptionAck = ack
                }
                try {
                    connectedSocket.send(
                        CellularMediaFrameV1.Subscribe(
                            routeEpoch = established.routeEpoch,
                            allowedTalkgroupIds =
                                identity.allowedTalkgroupIds.sorted(),
                            allowPrivateCalls = identity.privateCallsAllowed,
                        ),
                    ).getOrThrow()
                    requireExecutionCurrent()
                    withTimeout(CONTROL_ACK_TIMEOUT_MS) { ack.await() }
                    requireExecutionCurrent()
                } finally {
                    // Cleared only if the slot still holds this ack. failClosed may already have
                    // nulled it.
                    synchronized(pendingLock) {
                        if (subscriptionAck === ack) subscriptionAck = null
                    }
                }
                heartbeatJob = scope.launch { heartbeatLoop(established) }
                established
            }
            result.onFailure {
                Log.e(
                    "LinkdCellularMedia",
                    "Cellular media connect failed: ${it.message ?: it.javaClass.simpleName}",
                    it,
                )
                // Any connect failure closes the connection. Because of the closed and socket
                // checks above, the instance cannot be retried.
                failClosed(
                    it.message ?: "CELLULAR_MEDIA_CONNECT_FAILED",
                )
            }
            return result
        }
    }

    override fun currentRouteSession(): CellularMediaRouteSessionV1? =
        runCatching {
            requireExecutionCurrent()
            // Returns null rather than throwing when closed or when the execution is no longer
            // current.
            routeSession.takeIf { !closed.get() }
        }.getOrNull()

    override suspend fun requestPeers(
        context: CellularMediaCallContextV1,
    ): Result<CellularMediaFrameV1.PeerSnapshot> {
        peerRequestMutex.withLock {
            val result = runCatching {
                requireExecutionCurrent()
                requireCurrentContext(context)
                val request = PendingPeerRequest(
                    context = context,
                    response = CompletableDeferred(),
                )
                synchronized(pendingLock) {
                    check(pendingPeerRequest == null) {
                        "CELLULAR_MEDIA_PEER_REQUEST_PENDING"
                    }
                    pendingPeerRequest = request
                }
                try {
                    requireSocket().send(CellularMediaFrameV1.PeerRequest(context))
                        .getOrThrow()
                    requireExecutionCurrent()
                    withTimeout(PEER_DIRECTORY_TIMEOUT_MS) {
                        request.response.await()
                    }.also { requireExecutionCurrent() }
                } finally {
                    synchronized(pendingLock) {
                        if (pendingPeerRequest === request) {
                            pendingPeerRequest = null
                        }
                    }
                }
            }
            // Only a stale route or an owner-test execution failure closes the connection. A peer
            // timeout or send failure is returned to the caller and leaves it open.
            result.onFailure { failure ->
                if (
                    failure.message == "CELLULAR_MEDIA_ROUTE_NOT_CURRENT" ||
                    failure.isOwnerExecutionFailure()
                ) {
                    failClosed(
                        failure.message ?: "CELLULAR_MEDIA_ROUTE_NOT_CURRENT",
                    )
                }
            }
            return result
        }
    }

    override suspend fun sendKeyEnvelope(
        frame: CellularMediaFrameV1.KeyEnvelope,
    ): Result<Unit> {
        val result = runCatching {
            requireExecutionCurrent()
            requireCurrentContext(frame.envelope.context)
            // The sender fields must all match this session, and the embedded SPKI must hash to
            // the session key. The recipient must be a different session and radio, so
            // self-addressed envelopes are rejected.
            require(
                frame.envelope.senderAuthenticationContextId ==
                    session.authenticationContextId &&
                frame.envelope.senderCertificateId == session.certificateId &&
                frame.envelope.senderDeviceIdentityFingerprintSha256 ==
                    session.devicePublicKeySpkiSha256 &&
                frame.envelope.senderDeviceIdentitySpkiDer.sha256Hex() ==
                    session.devicePublicKeySpkiSha256 &&
                frame.envelope.recipientSessionId != session.sessionId &&
                frame.envelope.recipientRadioId != session.radioId &&
                frame.envelope.expiresAtMs > clock.millis()
            ) { "CELLULAR_MEDIA_KEY_ENVELOPE_SCOPE_INVALID" }
            requireSocket().send(frame).getOrThrow()
            requireExecutionCurrent()
        }
        result.onFailure {
            if (it.isOwnerExecutionFailure()) {
                failClosed(
                    it.message ?: "CELLULAR_OWNER_TEST_EXECUTION_EXPIRED",
                )
            }
        }
        return result
    }

    override suspend fun sendVoiceAndClose(
        frame: CellularMediaFrameV1.Voice,
    ): Result<Unit> {
        // The voice frame is closed on every path, including validation failures and the
        // owner-test failure.
        try {
            val result = runCatching {
                requireExecutionCurrent()
                requireCurrentContext(frame.voice.context)
                require(frame.voice.expiresAtMs > clock.millis()) {
                    "CELLULAR_MEDIA_VOICE_EXPIRED"
                }
                requireSocket().send(frame).getOrThrow()
                requireExecutionCurrent()
            }
            result.onFailure {
                if (it.isOwnerExecutionFailure()) {
                    failClosed(
                        it.message ?: "CELLULAR_OWNER_TEST_EXECUTION_EXPIRED",
                    )
                }
            }
            return result
        } finally {
            frame.close()
        }
    }

    private suspend fun collectSocket(client: CellularMediaSocketClientV1) {
        try {
            client.events.collect { event ->
                when (event) {
                    is CellularWebSocketEventV1.Frame -> handleFrame(event.frame)
                    is CellularWebSocketEventV1.Fault ->
                        failClosed(event.code)
                    CellularWebSocketEventV1.Closed ->
                        failClosed("CELLULAR_MEDIA_SOCKET_CLOSED")
                }
            }
            // The event stream ending without a Closed event still closes the connection.
            if (!closed.get()) {
                failClosed("CELLULAR_MEDIA_EVENT_STREAM_ENDED")
            }
        } catch (error: Throwable) {
            if (!closed.get()) {
                failClosed(
                    error.message ?: "CELLULAR_MEDIA_EVENT_HANDLER_FAILED",
                )
            }
        }
    }

    private fun handleFrame(frame: CellularMediaFrameV1) {
        // The execution check runs on every inbound frame. A stale execution closes the frame and
        // the connection before dispatch.
        runCatching { requireExecutionCurrent() }.onFailure { failure ->
            frame.close()
            failClosed(
                failure.message ?: "CELLULAR_OWNER_TEST_EXECUTION_EXPIRED",
            )
            return
        }
        when (frame) {
            is CellularMediaFrameV1.ServerHello -> handleHello(frame)
            is CellularMediaFrameV1.Ack -> handleAck(frame)
            is CellularMediaFrameV1.PeerSnapshot -> handlePeerSnapshot(frame)
            is CellularMediaFrameV1.KeyEnvelope -> handleIncomingKey(frame)
            is CellularMediaFrameV1.Voice -> handleIncomingVoice(frame)
            is CellularMediaFrameV1.Error -> {
                frame.close()
                failClosed(frame.code)
            }
            else -> {
                frame.close()
                failClosed("CELLULAR_MEDIA_SERVER_FRAME_DENIED")
            }
        }
    }

    private fun handleHello(frame: CellularMediaFrameV1.ServerHello) {
        val now = clock.millis()
        val result = runCatching {
            // Only one hello is accepted. The connection expiry must be in the future and no later
            // than the session expiry. The heartbeat interval must be 1–30 s.
            require(
                routeSession == null &&
                    !hello.isCompleted &&
                    frame.relayId == binding.relayId &&
                    frame.routeEpoch > 0 &&
                    frame.connectionExpiresAtMs > now &&
                    frame.connectionExpiresAtMs <=
                    session.expiresAt.toEpochMilli() &&
                    frame.heartbeatIntervalMs in 1_000..30_000,
            ) { "CELLULAR_MEDIA_SERVER_HELLO_INVALID" }
            CellularMediaRouteSessionV1(
                connectionId = frame.connectionId,
                routeEpoch = frame.routeEpoch,
                relayId = frame.relayId,
                connectionExpiresAtMs = frame.connectionExpiresAtMs,
                heartbeatIntervalMs = frame.heartbeatIntervalMs,
            )
        }
        result.fold(
            onSuccess = {
                routeSession = it
                hello.complete(it)
                frame.close()
            },
            onFailure = {
                frame.close()
                hello.completeExceptionally(it)
                failClosed(it.message ?: "CELLULAR_MEDIA_SERVER_HELLO_INVALID")
            },
        )
    }

    private fun handleAck(frame: CellularMediaFrameV1.Ack) {
        // Acknowledged frame type 2 is the subscription, 3 the heartbeat.
        val pending = when (frame.acknowledgedType) {
            // A second Ack of the same kind after the first completed makes complete return false,
            // so duplicates also fail closed.
            2 ->
                if (frame.code == "SUBSCRIPTION_CURRENT") {
                    synchronized(pendingLock) { subscriptionAck }
                } else {
                    null
                }
            3 ->
                if (frame.code == "ROUTE_CURRENT") {
                    synchronized(pendingLock) { heartbeatAck }
                } else {
                    null
                }
            else -> null
        }
        // The frame is closed whether or not the ack is accepted. Only its type and code were
        // needed.
        frame.close()
        if (pending?.complete(Unit) != true) failClosed("CELLULAR_MEDIA_ACK_INVALID")
    }

    private fun handlePeerSnapshot(frame: CellularMediaFrameV1.PeerSnapshot) {
        val pending = synchronized(pendingLock) {
            pendingPeerRequest?.takeIf { it.context == frame.context }
        }
        // The snapshot must match the pending request's context. A second snapshot for the same
        // request fails complete and is treated as unsolicited.
        if (pending == null || !pending.response.complete(frame)) {
            frame.close()
            failClosed("CELLULAR_MEDIA_PEER_SNAPSHOT_UNSOLICITED")
        }
    }

    private fun handleIncomingKey(frame: CellularMediaFrameV1.KeyEnvelope) {
        val current = routeSession
        val now = clock.millis()
        val envelope = frame.envelope
        // A key must be addressed to this session and radio at the current route epoch and be
        // unexpired. A rejected key, or a full inbound buffer, closes the connection.
        val accepted = current != null &&
            envelope.context.networkId == session.networkId &&
            envelope.recipientSessionId == session.sessionId &&
            envelope.recipientRadioId == session.radioId &&
            envelope.recipientRouteEpoch == current.routeEpoch &&
            envelope.expiresAtMs > now &&
            incoming.trySend(frame).isSuccess
        if (!accepted) {
            frame.close()
            failClosed("CELLULAR_MEDIA_INBOUND_KEY_INVALID")
        }
    }

    private fun handleIncomingVoice(frame: CellularMediaFrameV1.Voice) {
        val now = clock.millis()
        // Voice from this session's own sourceSessionId is rejected, as are frames that arrive
        // before the hello or after they expire.
        val accepted = routeSession != null &&
            frame.voice.context.networkId == session.networkId &&
            frame.voice.context.sourceSessionId != session.sessionId &&
            frame.voice.expiresAtMs > now &&
            incoming.trySend(frame).isSuccess
        if (!accepted) {
            frame.close()
            failClosed("CELLULAR_MEDIA_INBOUND_VOICE_INVALID")
        }
    }

    private suspend fun heartbeatLoop(current: CellularMediaRouteSessionV1) {
        try {
            // The delay comes first, so the first heartbeat is sent one interval after
            // subscribing, e.g. 10 000 ms later for a 10 s interval.
            while (coroutineContext.isActive && !closed.get()) {
                delay(current.heartbeatIntervalMs.toLong())
                requireExecutionCurrent()
                // Session and binding expiry are rechecked on every beat. Crossing either one ends
                // the loop and closes the connection.
                require(
                    clock.millis() < session.expiresAt.toEpochMilli() &&
                        clock.millis() < binding.expiresAt.toEpochMilli(),
                ) { "CELLULAR_MEDIA_SESSION_EXPIRED" }
                val ack = CompletableDeferred<Unit>()
                synchronized(pendingLock) {
                    check(heartbeatAck == null) {
                        "CELLULAR_MEDIA_HEARTBEAT_PENDING"
                    }
                    heartbeatAck = ack
                }
                try {
                    requireSocket().send(
                        CellularMediaFrameV1.Heartbeat(
                            routeEpoch = current.routeEpoch,
                            timestampMs = clock.millis(),
                            nonce = randomNonce(),
                        ),
                    ).getOrThrow()
                    requireExecutionCurrent()
                    withTimeout(CONTROL_ACK_TIMEOUT_MS) { ack.await() }
                    requireExecutionCurrent()
                } finally {
                    synchronized(pendingLock) {
                        if (heartbeatAck === ack) heartbeatAck = null
                    }
                }
            }
        } catch (error: Throwable) {
            // Any heartbeat failure closes the connection, including a send error or a missing ack
            // within 5 s. Nothing is reported once the connection is already closed.
            if (!closed.get()) {
                failClosed(
                    error.message ?: "CELLULAR_MEDIA_HEARTBEAT_FAILED",
                )
            }
        }
    }

    private fun validateStaticScope() {
        requireExecutionCurrent()
        val now = clock.millis()
        require(
            trustPolicy.policyId == binding.tlsTrustPolicyId &&
                session.sessionId == binding.sessionId &&
                session.networkId == binding.networkId &&
                identity.radioId == session.radioId &&
                identity.certificateId == session.certificateId &&
                identity.allowedTalkgroupIds ==
                session.effectiveTalkgroupIds &&
                identity.privateCallsAllowed ==
                session.privateCallsAllowed &&
                !identity.revoked &&
                now < session.expiresAt.toEpochMilli() &&
                now < identity.expiresAt.toEpochMilli() &&
                now < binding.expiresAt.toEpochMilli(),
        ) { "CELLULAR_MEDIA_CONNECTION_SCOPE_INVALID" }
    }

    private fun requireCurrentContext(context: CellularMediaCallContextV1) {
        requireExecutionCurrent()
        // No route context is valid until a ServerHello has been accepted.
        val current = routeSession ?: error("CELLULAR_MEDIA_ROUTE_NOT_CURRENT")
        val now = clock.millis()
        val valid = !closed.get() &&
            context.networkId == session.networkId &&
            context.sourceSessionId == session.sessionId &&
            context.sourceRadioId == session.radioId &&
            context.routeEpoch == current.routeEpoch &&
            now < session.expiresAt.toEpochMilli() &&
            now < binding.expiresAt.toEpochMilli() &&
            when (val address = context.address) {
                is CellularMediaAddressV1.Group ->
                    session.effectiveTalkgroupIds
                        .contains(address.talkgroupId)
                is CellularMediaAddressV1.Private ->
                    session.privateCallsAllowed &&
                        address.radioId != session.radioId
            }
        require(valid) { "CELLULAR_MEDIA_ROUTE_NOT_CURRENT" }
    }

    /**
     * After close the socket counts as absent even if the reference is still set.
     */
    private fun requireSocket(): CellularMediaSocketClientV1 =
        socket?.takeIf { !closed.get() }
            ?: error("CELLULAR_MEDIA_SOCKET_NOT_CURRENT")

    /**
     * Only OwnerTest execution is checked. Production passes without checks. OwnerTest requires an
     * executionBackend, otherwise this throws.
     */
    private fun requireExecutionCurrent() {
        val current = execution
        if (current is CellularExecutionContextV1.OwnerTest) {
            requireCurrent(
                context = current,
                backend = checkNotNull(executionBackend) {
                    "CELLULAR_OWNER_TEST_EXECUTION_SCOPE_MISMATCH"
                },
                now = clock.instant(),
            )
        }
    }

    private fun randomNonce(): String {
        // 24 random bytes encode to 32 base64url characters with no padding. The raw bytes are
        // zeroed after encoding.
        val raw = ByteArray(24)
        random.nextBytes(raw)
        return try {
            Base64.getUrlEncoder().withoutPadding().encodeToString(raw)
        } finally {
            raw.fill(0)
        }
    }

    /**
     * Idempotent through the compareAndSet, so only the first code is kept. Later calls from the
     * collector, the heartbeat or callers return at once.
     */
    private fun failClosed(code: String) {
        if (!closed.compareAndSet(false, true)) return
        val cause = IllegalStateException(safeDiagnostic(code))
        hello.completeExceptionally(cause)
        // Every waiter is completed exceptionally, so a caller suspended on a subscription ack,
        // heartbeat ack or peer snapshot wakes with this cause instead of waiting for its timeout.
        synchronized(pendingLock) {
            subscriptionAck?.completeExceptionally(cause)
            heartbeatAck?.completeExceptionally(cause)
            pendingPeerRequest?.response?.completeExceptionally(cause)
            subscriptionAck = null
            heartbeatAck = null
            pendingPeerRequest = null
        }
        routeSession = null
        val client = socket
        runCatching { client?.close() }
        socket = null
        // Cancelling the channel drops buffered frames, and onUndeliveredElement closes each one,
        // so nothing queued is left open.
        incoming.cancel(
            CancellationException(
                cause.message ?: "CELLULAR_MEDIA_CONNECTION_CLOSED",
            ).apply { initCause(cause) },
        )
        heartbeatJob?.cancel()
        collectorJob?.cancel()
        heartbeatJob = null
        collectorJob = null
        // The scope is cancelled last. failClosed can run inside the collector or heartbeat
        // coroutine itself; cancel only marks those jobs and does not stop this synchronous code.
        scope.cancel(cause.message ?: "CELLULAR_MEDIA_CONNECTION_CLOSED")
    }

    override fun close() {
        failClosed("CELLULAR_MEDIA_CONNECTION_CLOSED")
    }

    private companion object {
        /**
         * Timeouts in milliseconds: 12 s for the hello, 5 s each for control acks and peer
         * snapshots.
         */
        const val HANDSHAKE_TIMEOUT_MS = 12_000L
        const val CONTROL_ACK_TIMEOUT_MS = 5_000L
        const val PEER_DIRECTORY_TIMEOUT_MS = 5_000L
        const val MAXIMUM_PENDING_INBOUND_FRAMES = 64
    }
}
