/*
 * Runs one live push-to-talk voice channel over an authorised cellular relay, in which transmit
 * and receive exclude each other. connect checks that the control session, relay binding, verified
 * identity and floor session agree, then installs a route connection, an inbound collector and a
 * binding watcher. beginTransmit builds and sends per-call sender key envelopes and starts a
 * capture pipeline that encodes, encrypts and sends each frame. Inbound key envelopes install a
 * Receive whose voice frames are decrypted, jitter-buffered, decoded and played. The state in
 * connected, transmit and receive is guarded by lifecycleMutex and receiveMutex, and every failure
 * off the caller's path is reported as a Fault on events.
 */
package com.selsatia.dmr.cellular

import android.content.Context
import com.selsatia.dmr.core.identity.DeviceIdentitySigner
import com.selsatia.dmr.engine.cellular.AndroidKeyStoreCellularAgreementIdentityV1
import com.selsatia.dmr.engine.cellular.AndroidMediaCodecNarrowbandOpusAdapterV1
import com.selsatia.dmr.engine.cellular.CellularAdapterAcceptance
import com.selsatia.dmr.engine.cellular.CellularAudioEvent
import com.selsatia.dmr.engine.cellular.CellularExecutionContextV1
import com.selsatia.dmr.engine.cellular.CellularLiveAudioTransportAdapter
import com.selsatia.dmr.engine.cellular.CellularMediaAgreementIdentityV1
import com.selsatia.dmr.engine.cellular.CellularMediaRecipientKeyEpochGuardV1
import com.selsatia.dmr.engine.cellular.LiveAudioAdapterSupport
import com.selsatia.dmr.engine.cellular.NarrowbandOpusProfile
import java.time.Clock
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import com.selsatia.dmr.engine.cellular.CellularBackendConfiguration
import com.selsatia.dmr.engine.cellular.CellularFloorSession
import com.selsatia.dmr.engine.cellular.CellularRelayMeasurement
import com.selsatia.dmr.engine.cellular.VerifiedCellularIdentity
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import android.util.Log
import com.selsatia.dmr.engine.cellular.CellularLiveTransmitAuthorization
import com.selsatia.dmr.engine.cellular.CellularMediaE2eKeyEstablishmentV1
import com.selsatia.dmr.engine.cellular.CellularMediaFrameV1
import com.selsatia.dmr.engine.cellular.CellularMediaSenderKeyBundleV1
import com.selsatia.dmr.engine.cellular.CellularNarrowbandOpusAdapter
import com.selsatia.dmr.engine.cellular.OutboundCellularVoiceCipher
import com.selsatia.dmr.engine.cellular.CellularTlsTrustPolicyV1
import com.selsatia.dmr.engine.cellular.CellularMediaVoiceBridgeV1
import com.selsatia.dmr.engine.cellular.OwnedCellularPcmFrame
import com.selsatia.dmr.engine.cellular.CellularEncodedJitterBuffer
import com.selsatia.dmr.engine.cellular.CellularMediaOpenedRecipientKeyV1
import com.selsatia.dmr.engine.cellular.InboundCellularVoiceCipher
import kotlinx.coroutines.delay
import com.selsatia.dmr.engine.cellular.CellularVoiceFrameOpenResult
import com.selsatia.dmr.engine.cellular.requireCurrent
import java.time.Instant
import com.selsatia.dmr.engine.cellular.CellularMediaAcceptedKeyContextV1
import com.selsatia.dmr.engine.cellular.CellularMediaCallContextV1
import com.selsatia.dmr.engine.cellular.CellularMediaDeviceSignerV1

/**
 * Production cellular live-audio transport.
 *
 * Consumes already-verified identity plus relay-runtime state from [CellularRuntimeStateStoreV1].
 */
class ProductionCellularLiveAudioAdapterV1(context: Context, acceptance: CellularAdapterAcceptance,
        opusAcceptance: CellularAdapterAcceptance, private val runtime:
        OwnerCellularRuntimeConfiguration.Configured, private val stateStore:
        CellularRuntimeStateStoreV1, private val leaseContexts:
        CellularFloorLeaseContextStoreV1, private val deviceSigner:
        DeviceIdentitySigner, private val agreementIdentity: CellularMediaAgreementIdentityV1 =
        AndroidKeyStoreCellularAgreementIdentityV1(),
        private val audioEndpoint: CellularLivePcmEndpointV1 =
        AndroidCellularLivePcmEndpointV1(context), private val opusFactory:
        CellularOpusAdapterFactoryV1 = object : CellularOpusAdapterFactoryV1 {
                /**
                 * Default factory: each open() call yields a fresh codec adapter checked against
                 * opusAcceptance, and beginTransmit and receiveKey each open their own.
                 */
                override fun open() = AndroidMediaCodecNarrowbandOpusAdapterV1.open(
                    opusAcceptance
                )
            }, private val execution: CellularExecutionContextV1 =
        CellularExecutionContextV1.Production, private val connectionFactory:
        CellularMediaRouteConnectionFactoryV1 = CellularMediaRouteConnectionFactoryV1 {
                // Builds one route connection for each installConnection call, passing the
                // adapter's own execution context and configured backend.
                session, binding, identity, trust, issuer ->
            // Remaining connection parameters keep their own defaults.
            ProductionCellularMediaConnectionV1(session, binding, identity, trust, issuer,
                execution = execution, executionBackend = runtime.backend)
        }, internal val clock: Clock = Clock.systemUTC(), dispatcher: CoroutineDispatcher
    = Dispatchers.IO) : CellularLiveAudioTransportAdapter {
    // Watcher over the active relay binding, launched at the end of connect and cancelled by
    // closeConnectionState.
    private var bindingJob: Job? = null
    // Published connection record; sendCapturedFrame, handleInbound and receiveVoice read it
    // without the lifecycle lock and compare it by identity against the record they were started
    // with.
    @Volatile
    internal var connected: Connected? = null
    // Collector of inbound frames for the current connection, replaced on each installConnection
    // and cancelled on teardown.
    private var inboundJob: Job? = null
    // Current receive state; receiveKey, stopReceiveLocked and the key-expiry job change it while
    // holding receiveMutex.
    internal var receive: Receive? = null
    // Active transmit; frame and fault callbacks compare it by identity, so a callback bound to an
    // earlier transmit sees a mismatch and does nothing.
    @Volatile
    private var transmit: Transmit? = null
    override val support = LiveAudioAdapterSupport(acceptance, true, true, true, true, true,
        true, true, true, true)
    // SupervisorJob keeps a failure in one launched child (inbound collector, binding watcher or
    // expiry timer) from cancelling the other children of the scope.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // Serialises connect, beginTransmit, endTransmit, disconnect, forceClose,
    // reconnectBetweenCalls and teardown after an execution failure.
    private val lifecycleMutex = Mutex()
    // Guards receive; in the shown paths that hold both locks, lifecycleMutex is taken first and
    // receiveMutex inside it.
    internal val receiveMutex = Mutex()
    // With replay 0 a fault emitted while no one collects is not kept; with collectors, up to 16
    // events buffer before emit suspends the caller.
    private val eventFlow = MutableSharedFlow<CellularAudioEvent>(replay = 0,
        extraBufferCapacity = 16)
    // Set only by forceClose and not cleared afterwards, so connect, beginTransmit and frame
    // handling all refuse once it is true.
    private val closed = AtomicBoolean(false)
    // A single guard shared by every key envelope this adapter opens, across reconnects to new
    // relay bindings.
    private val recipientKeyGuard = CellularMediaRecipientKeyEpochGuardV1()
    // Built once and handed to every route connection the factory creates.
    private val ticketIssuer = CellularMediaTicketIssuerV1(deviceSigner,
        agreementIdentity, clock)

    override val events: Flow<CellularAudioEvent> = eventFlow.asSharedFlow()

    private companion object {
        @Deprecated("")
        const val INITIAL_KEY_EPOCH = 1
        @Deprecated("")
        const val MAXIMUM_RELAY_HOPS = 2
        // The one narrowband profile used for codec acceptance, encode, decode and both voice
        // ciphers.
        val PROFILE: NarrowbandOpusProfile =
            AndroidMediaCodecNarrowbandOpusAdapterV1.PRODUCTION_NARROWBAND_PROFILE
        // Failure codes carried as exception messages.
        const val CELLULAR_TRANSMIT_LEASE_MISMATCH =
            "CELLULAR_TRANSMIT_LEASE_MISMATCH"
        const val CELLULAR_MEDIA_INBOUND_FAILED =
            "CELLULAR_MEDIA_INBOUND_FAILED"
        const val CELLULAR_RELAY_TLS_POLICY_MISSING =
            "CELLULAR_RELAY_TLS_POLICY_MISSING"
        const val CELLULAR_MEDIA_RELAY_MISMATCH = "CELLULAR_MEDIA_RELAY_MISMATCH"
    }

    // Runs under the lifecycle lock; on success the adapter holds a Connected record, an inbound
    // collector and a binding watcher.
    override suspend fun connect(
        backend: CellularBackendConfiguration,
        relay: CellularRelayMeasurement,
        identity: VerifiedCellularIdentity,
        floorSession: CellularFloorSession,
    ): Result<Unit> = lifecycleMutex.withLock {
        // Only set after the state check passes, so a call refused because a connection already
        // exists does not tear that existing connection down in onFailure.
        var ownsState = false
        runCatching {
            requireExecutionCurrent()
            check(!closed.get() && connected == null) { "CELLULAR_LIVE_AUDIO_STATE_INVALID" }
            ownsState = true
            // For example a floor session with epoch 0 or a blank id, a relay that is not
            // available, or a backend other than the configured one are all refused here.
            require(
                backend == runtime.backend &&
                        relay.available &&
                        floorSession.sessionEpoch > 0 &&
                        floorSession.sessionId.isNotBlank(),
            ) {
                "CELLULAR_LIVE_AUDIO_CONNECT_SCOPE_INVALID"
            }
            // One instant is used for every expiry check in this connect, so session, binding and
            // identity are judged at the same moment.
            val now = clock.instant()
            val session = stateStore.currentSession(now)
                ?: error("CELLULAR_CONTROL_SESSION_NOT_CURRENT")
            // The binding must still be unexpired and belong to the measured relay; isBefore is
            // strict, so a binding that expires exactly at now is rejected.
            val binding = stateStore.activeBinding.value
                ?.takeIf { now.isBefore(it.expiresAt) && it.relayId == relay.relayId }
                ?: error("CELLULAR_RELAY_BINDING_NOT_CURRENT")
            validateConnectedIdentity(
                session = session,
                binding = binding,
                identity = identity,
                floorSession = floorSession,
                now = now,
            )
            // Sets connected and inboundJob; if it throws, the route connection it created has
            // already been closed inside it.
            installConnection(
                backend = backend,
                identity = identity,
                floorSession = floorSession,
                session = session,
                binding = binding,
            )
            // Checked again after installation; a throw here reaches onFailure with ownsState
            // true, which closes the connection just installed.
            requireExecutionCurrent()
            // Watches the active relay binding for as long as the connection lives.
            bindingJob = scope.launch {
                // A changed binding moves the connection between calls; once the binding is
                // gone, no frame matches an exact lease context any more.
                stateStore.activeBinding.collect(ConnectFlowCollector(this@ProductionCellularLiveAudioAdapterV1))
            }
        }.onFailure {
            // Any exception thrown after the state check resets the connection state.
            if (ownsState) closeConnectionState()
        }
    }

    // Takes the lifecycle lock, validates the transmit context and route, builds the sender key
    // bundle and cipher, starts the capture pipeline and releases whatever it acquired if a
    // step fails.
    override suspend fun beginTransmit(
        authorization: CellularLiveTransmitAuthorization,
    ): Result<Unit> = lifecycleMutex.withLock {
        // Any failure is logged and returned as a failed Result; a rollback that is needed happens
        // inside the nested try.
        runCatching {
            requireExecutionCurrent()
            // A second call while a transmit is active fails without touching the first one.
            check(!closed.get() && transmit == null) { "CELLULAR_TRANSMIT_ALREADY_ACTIVE" }
            // The permit is checked here and again after stopReceiveForTransmit, because waiting
            // for receiveMutex can suspend long enough for it to be revoked.
            require(authorization.permit.active.value) { "CELLULAR_AUDIO_PTT_REVOKED" }
            val currentConnection = checkNotNull(connected) { "CELLULAR_MEDIA_CONNECTION_NOT_CURRENT" }
            val now = clock.instant()
            val binding = stateStore.activeBinding.value
            // The lease context is resolved against the binding as it is now; null means no
            // exactly matching transmit lease exists.
            val leaseContext = leaseContexts.exactTransmitContext(
                authorization = authorization,
                activeBinding = binding,
                now = now,
            ) ?: throw IllegalStateException("CELLULAR_TRANSMIT_CONTEXT_NOT_CURRENT")
            // The lease must belong to the connection this adapter holds: same relay binding,
            // floor session epoch and floor session id.
            require(
                leaseContext.relayBinding == currentConnection.binding &&
                    leaseContext.sessionEpoch == currentConnection.floorSession.sessionEpoch &&
                    leaseContext.floorSessionId == currentConnection.floorSession.sessionId
            ) { "CELLULAR_TRANSMIT_CONTEXT_NOT_CURRENT" }
            // The route's relay must be the lease's relay, and its routeEpoch then goes into the
            // media context.
            val route = currentConnection.connection.currentRouteSession()
                ?: throw IllegalStateException("CELLULAR_MEDIA_ROUTE_NOT_CURRENT")
            require(route.relayId == leaseContext.relayBinding.relayId) {
                "CELLULAR_MEDIA_ROUTE_NOT_CURRENT"
            }
            // Ends any running receive before keys are requested; it stays ended even if a later
            // step fails.
            stopReceiveForTransmit()
            require(authorization.permit.active.value) { "CELLULAR_AUDIO_PTT_REVOKED" }
            val mediaContext = leaseContext.toMediaContext(
                sourceSessionId = currentConnection.session.sessionId,
                routeEpoch = route.routeEpoch,
            )
            val callContext = leaseContext.toVoiceContext()
            val currentMediaConnection = currentConnection.connection
            // The peer directory belongs to this call and is closed in the outer finally on every
            // outcome.
            val openedPeers = currentMediaConnection.requestPeers(mediaContext).getOrThrow()
            requireExecutionCurrent()
            // These locals track ownership: whatever is still non-null when the outer finally runs
            // is released there.
            var cipher: OutboundCellularVoiceCipher? = null
            var adapter: CellularNarrowbandOpusAdapter? = null
            var senderBundle: CellularMediaSenderKeyBundleV1? = null
            var publicKeyCopy: ByteArray? = null
            var created: Transmit? = null
            // The inner catch undoes a partly published transmit, and the outer finally releases
            // temporaries on success and failure alike.
            try {
                try {
                    // The peer directory must not list this device's own session or radio.
                    require(
                        openedPeers.context == mediaContext &&
                            openedPeers.peers.none {
                                it.sessionId == currentConnection.session.sessionId ||
                                    it.radioId == currentConnection.session.radioId
                            }
                    ) { "CELLULAR_MEDIA_PEER_DIRECTORY_INVALID" }
                    // Each transmit gets its own codec adapter, which must accept the production
                    // profile for this execution context and backend at the current time.
                    adapter = opusFactory.open().getOrThrow()
                    require(
                        adapter.support.accepts(PROFILE, execution, runtime.backend, clock.instant())
                    ) { "CELLULAR_OPUS_ADAPTER_UNACCEPTED" }
                    requireExecutionCurrent()
                    // Kept in a local so the outer finally can zero the bytes once the bundle is
                    // built.
                    publicKeyCopy = deviceSigner.publicKeySpkiDer()
                    // The sender bundle's requested expiry is the lease's validUntil, so the
                    // sender keys are requested for no longer than the floor lease.
                    senderBundle = CellularMediaE2eKeyEstablishmentV1.createSenderBundle(
                        context = mediaContext,
                        voiceContext = callContext,
                        peers = openedPeers.peers,
                        deviceSigner = object : CellularMediaDeviceSignerV1 {
                            override fun sign(message: ByteArray) = deviceSigner.sign(message)
                        },
                        senderAuthenticationContextId =
                            currentConnection.session.authenticationContextId,
                        senderCertificateId = currentConnection.session.certificateId,
                        senderDeviceIdentitySpkiDer = publicKeyCopy,
                        senderDeviceIdentityFingerprintSha256 =
                            currentConnection.session.devicePublicKeySpkiSha256,
                        keyEpoch = 1,
                        nowMs = now.toEpochMilli(),
                        requestedExpiresAtMs = leaseContext.validUntil.toEpochMilli(),
                    ).getOrThrow()
                    requireExecutionCurrent()
                    // The outbound cipher is opened from the bundle's secrets for the same voice
                    // context the envelopes were built for.
                    cipher = OutboundCellularVoiceCipher.open(
                        context = callContext,
                        profile = PROFILE,
                        secrets = senderBundle.secrets,
                    ).getOrThrow()
                    // Before each envelope the permit, the absence of another transmit and the
                    // exact lease context are all rechecked, so a lease that changes midway stops
                    // delivery of the remaining envelopes.
                    senderBundle.envelopes.forEach { envelope ->
                        requireExecutionCurrent()
                        // Each envelope is only sent while the permit and the lease context are still current.
                        require(
                            authorization.permit.active.value &&
                                transmit == null &&
                                leaseContexts.exactTransmitContext(
                                    authorization = authorization,
                                    activeBinding = stateStore.activeBinding.value,
                                    now = clock.instant(),
                                ) == leaseContext
                        ) { "CELLULAR_AUDIO_PTT_REVOKED" }
                        currentMediaConnection.sendKeyEnvelope(
                            CellularMediaFrameV1.KeyEnvelope(envelope)
                        ).getOrThrow()
                        requireExecutionCurrent()
                    }
                    // Built only after every envelope was sent; it takes over the codec and
                    // cipher.
                    val built = Transmit(
                        authorization = authorization,
                        exactContext = leaseContext,
                        mediaContext = mediaContext,
                        connection = currentMediaConnection,
                        codec = checkNotNull(adapter),
                        cipher = checkNotNull(cipher),
                    )
                    // Clearing cipher and adapter hands their ownership to built, so the outer
                    // finally skips them and built.close() releases them instead.
                    created = built
                    cipher = null
                    adapter = null
                    // Published before capture starts so the first captured frame already passes
                    // the transmit identity check in sendCapturedFrame.
                    transmit = built
                    requireExecutionCurrent()
                    // Each captured frame goes through sendCapturedFrame and each endpoint fault
                    // through failTransmit, both tied to this specific Transmit.
                    audioEndpoint.startTransmit(
                        permit = authorization.permit,
                        onFrame = { frame -> sendCapturedFrame(built, frame) },
                        onFault = { errorCode -> failTransmit(built, errorCode) },
                    ).getOrThrow()
                    requireExecutionCurrent()
                    // A revocation or replacement that happened while capture was starting fails
                    // the call and triggers the rollback below.
                    require(authorization.permit.active.value && transmit === built) {
                        "CELLULAR_AUDIO_PTT_REVOKED"
                    }
                } catch (error: Throwable) {
                    // Roll back a partially started transmit before the acquired resources are released.
                    if (created != null && transmit === created) transmit = null
                    // Wrapped in runCatching so a failure to stop capture does not replace the
                    // error being rethrown.
                    runCatching { audioEndpoint.stopTransmit() }
                    created?.close()
                    throw error
                }
            } finally {
                // Runs on every path: peers and bundle are always released, adapter and cipher
                // only if not handed over, and the key copy is zeroed.
                openedPeers.close()
                senderBundle?.close()
                adapter?.close()
                cipher?.close()
                publicKeyCopy?.fill(0)
            }
        }.onFailure { error ->
            Log.e("LinkdCellularAudio", "beginTransmit failed: ${mediaCode(error)}", error)
        }
    }

    // With no active transmit this succeeds and does nothing; a lease id that differs from the
    // active one fails and leaves capture running.
    override suspend fun endTransmit(leaseId: String): Result<Unit> = lifecycleMutex.withLock {
        runCatching<Unit> {
            transmit?.let { current ->
                require(current.authorization.lease.leaseId == leaseId) {
                    CELLULAR_TRANSMIT_LEASE_MISMATCH
                }
                // Cleared before capture is stopped so frames still in flight fail the identity
                // check; current is closed in finally even if stopTransmit fails.
                transmit = null
                try {
                    audioEndpoint.stopTransmit().getOrThrow()
                } finally {
                    current.close()
                }
            }
        }
    }

    // Leaves the audio endpoint open so a later connect can reuse it, and closed stays false.
    override suspend fun disconnect(): Result<Unit> = lifecycleMutex.withLock {
        runCatching {
            stopAllMedia(closeEndpoint = false)
            closeConnectionState()
        }
    }

    // Marks the adapter closed first so concurrent frame handlers drop work, then stops all media,
    // closes the endpoint and tears down the connection.
    override suspend fun forceClose(): Result<Unit> = lifecycleMutex.withLock {
        runCatching {
            closed.set(true)
            stopAllMedia(closeEndpoint = true)
            closeConnectionState()
        }
    }

    // Callers hold the lifecycle lock; on success connected and inboundJob both refer to the new
    // connection.
    private suspend fun installConnection(
        backend: CellularBackendConfiguration,
        identity: VerifiedCellularIdentity,
        floorSession: CellularFloorSession,
        session: CellularControlSessionV1,
        binding: CellularAuthorizedRelayBindingV1,
    ) {
        requireExecutionCurrent()
        // The binding names its TLS trust policy by id; an id missing from the runtime
        // configuration fails before any connection is created.
        val tlsPolicy: CellularTlsTrustPolicyV1 = checkNotNull(runtime.relayTlsTrustPolicies[binding.tlsTrustPolicyId]) {
            CELLULAR_RELAY_TLS_POLICY_MISSING
        }
        val nextConnection = connectionFactory.create(session, binding, identity, tlsPolicy, ticketIssuer)
        try {
            // The relay that answers the subscription must be the one the binding authorises.
            val relaySession = nextConnection.connectAndSubscribe().getOrThrow()
            requireExecutionCurrent()
            require(relaySession.relayId == binding.relayId) {
                CELLULAR_MEDIA_RELAY_MISMATCH
            }
            // Published before the inbound collector starts so collectInbound receives the same
            // record that handleInbound later compares against connected.
            connected = Connected(
                backend = backend,
                identity = identity,
                floorSession = floorSession,
                session = session,
                binding = binding,
                connection = nextConnection,
            )
            // The installed record acts as an identity token: frames from a collector whose record
            // is no longer connected are dropped in handleInbound.
            inboundJob = checkNotNull(connected).let { installed ->
                scope.launch { collectInbound(nextConnection, this@ProductionCellularLiveAudioAdapterV1, installed) }
            }
        } catch (cause: Throwable) {
            // A connection that fails partway through is closed here and never published.
            nextConnection.close()
            throw cause
        }
    }

    // Although a data class with structural equality, its instances are compared by identity (===)
    // in the frame and teardown paths.
    internal data class Connected(
        val backend: CellularBackendConfiguration,
        val identity: VerifiedCellularIdentity,
        val floorSession: CellularFloorSession,
        val session: CellularControlSessionV1,
        val binding: CellularAuthorizedRelayBindingV1,
        val connection: CellularMediaRouteConnectionV1,
    )

    /**
     * Moves an idle connection to a new relay binding between calls. A relay change during a
     * call, or while a floor lease context is still live, is reported as a fault instead.
     */
    internal suspend fun reconnectBetweenCalls(binding: CellularAuthorizedRelayBindingV1) {
        /**
         * Runs under the lifecycle lock so it cannot interleave with connect, transmit start or
         * disconnect.
         */
        lifecycleMutex.withLock {
            requireExecutionCurrent()
            val currentConnected = connected ?: return
            // An equal binding means nothing moved; a closed adapter is left as it is.
            if (currentConnected.binding == binding || closed.get()) return
            // During a transmit or while any lease context is live at this instant, the old
            // connection is kept and only a fault is emitted.
            if (transmit != null || leaseContexts.hasEntries(clock.instant())) {
                emitFault(currentConnected.floorSession.sessionEpoch, "CELLULAR_RELAY_CHANGED_DURING_CALL")
                return
            }
            // The old receive, collector and connection are all torn down before the new one is
            // built; if installing fails, connected stays null and only a fault reports it.
            stopReceiveForTransmit()
            inboundJob?.cancel()
            inboundJob = null
            currentConnected.connection.close()
            connected = null
            val clockNow = clock.instant()
            // Failures while installing the new connection are reported as a fault, not thrown.
            try {
                // The control session must still be current and be the very session the old
                // connection used.
                val session = checkNotNull(
                    stateStore.currentSession(clockNow)?.takeIf { it == currentConnected.session },
                ) { "CELLULAR_CONTROL_SESSION_NOT_CURRENT" }
                // The new binding must be unexpired and belong to the same control session and
                // network.
                require(
                    clockNow.isBefore(binding.expiresAt) &&
                        binding.sessionId == session.sessionId &&
                        binding.networkId == session.networkId,
                ) {
                    "CELLULAR_RELAY_BINDING_NOT_CURRENT"
                }
                installConnection(
                    currentConnected.backend,
                    currentConnected.identity,
                    currentConnected.floorSession,
                    session,
                    binding,
                )
                requireExecutionCurrent()
            } catch (error: Throwable) {
                emitFault(currentConnected.floorSession.sessionEpoch, mediaCode(error))
            }
        }
    }

    // Ownership of the audio passes pcm to encoded to encrypted to voice, each AndClose call
    // taking its input; at each check the object currently held is closed before the throw.
    private suspend fun sendCapturedFrame(
        expected: Transmit,
        pcm: OwnedCellularPcmFrame,
    ): Result<Unit> = runCatching {
        try {
            requireExecutionCurrent()
        } catch (failure: Throwable) {
            pcm.close()
            throw failure
        }
        // A frame captured for a transmit that was replaced, revoked or closed is discarded.
        if (
            transmit !== expected ||
            !expected.authorization.permit.active.value ||
            closed.get()
        ) {
            pcm.close()
            throw IllegalStateException("CELLULAR_AUDIO_PTT_REVOKED")
        }
        val liveContext = leaseContexts.exactTransmitContext(
            authorization = expected.authorization,
            activeBinding = stateStore.activeBinding.value,
            now = clock.instant(),
        )
        // The lease must still match exactly and the connection must still be the one the transmit
        // was started on.
        if (
            liveContext != expected.exactContext ||
            connected?.connection !== expected.connection
        ) {
            pcm.close()
            throw IllegalStateException("CELLULAR_TRANSMIT_CONTEXT_NOT_CURRENT")
        }

        val encoded = expected.codec.encode(PROFILE, pcm).getOrThrow()
        try {
            requireExecutionCurrent()
        } catch (failure: Throwable) {
            encoded.close()
            throw failure
        }
        // The cipher is given the current clock in milliseconds along with the encoded frame.
        val encrypted = expected.cipher.encryptAndClose(encoded, clock.millis()).getOrThrow()
        try {
            requireExecutionCurrent()
        } catch (failure: Throwable) {
            encrypted.close()
            throw failure
        }
        val voice = CellularMediaVoiceBridgeV1.toWireAndClose(
            context = expected.mediaContext,
            encrypted = encrypted,
            hopLimit = 2,
        ).getOrThrow()
        // Encoding and encryption may take time, so the transmit identity and permit are checked
        // again before the frame leaves.
        if (
            transmit !== expected ||
            !expected.authorization.permit.active.value
        ) {
            voice.close()
            throw IllegalStateException("CELLULAR_AUDIO_PTT_REVOKED")
        }
        // The lease may have moved on while the frame was being encoded and encrypted.
        val postEncodeContext = leaseContexts.exactTransmitContext(
            authorization = expected.authorization,
            activeBinding = stateStore.activeBinding.value,
            now = clock.instant(),
        )
        if (postEncodeContext != expected.exactContext) {
            voice.close()
            throw IllegalStateException("CELLULAR_AUDIO_PTT_REVOKED")
        }
        try {
            requireExecutionCurrent()
        } catch (failure: Throwable) {
            voice.close()
            throw failure
        }
        // The voice frame is closed by the send, and the Result goes back to the endpoint's
        // onFrame callback.
        expected.connection.sendVoiceAndClose(CellularMediaFrameV1.Voice(voice)).getOrThrow()
        requireExecutionCurrent()
    }

    // Ignores faults from a transmit that is no longer the active one; otherwise it releases that
    // transmit and reports the fault under its session epoch.
    private suspend fun failTransmit(expected: Transmit, code: String) {
        if (transmit !== expected) return
        transmit = null
        expected.close()
        emitFault(expected.exactContext.sessionEpoch, code)
    }

    // Takes the lifecycle lock and acts only while expected is still connected, so several inbound
    // frames failing in turn give one fault and one teardown.
    private suspend fun failTransmitOnExecutionFailure(expected: Connected, failure: Throwable) {
        lifecycleMutex.withLock {
            if (connected !== expected) return
            val sessionEpoch = expected.floorSession.sessionEpoch
            emitFault(sessionEpoch, mediaCode(failure))
            stopAllMedia(closeEndpoint = false)
            closeConnectionState()
        }
    }

    // Each path either closes the frame or passes it to a handler that closes it on every outcome.
    internal suspend fun handleInbound(expected: Connected, frame: CellularMediaFrameV1) {
        // An execution failure tears down the whole connection, not just this frame.
        val executionFailure = runCatching { requireExecutionCurrent() }.exceptionOrNull()
        if (executionFailure != null) {
            frame.close()
            failTransmitOnExecutionFailure(expected, executionFailure)
            return
        }
        // Frames from a replaced connection, or after forceClose, are dropped.
        if (connected !== expected || closed.get()) {
            frame.close()
            return
        }
        when (frame) {
            is CellularMediaFrameV1.Voice -> receiveVoice(expected, frame)
            is CellularMediaFrameV1.KeyEnvelope -> receiveKey(expected, frame)
            else -> frame.close()
        }
    }

    // Opens the recipient key carried by the frame and installs it as the current receive;
    // any failure is reported as a fault for the connection's floor session.
    private suspend fun receiveKey(
        publishedConnection: Connected,
        frame: CellularMediaFrameV1.KeyEnvelope,
    ) {
        receiveMutex.withLock {
            // Key envelopes are dropped while transmitting; a key has to arrive again after the
            // transmit ends.
            if (transmit != null) {
                frame.close()
                return
            }
            // Ownership locals: whatever is still non-null in finally is released there.
            var adapter: CellularNarrowbandOpusAdapter? = null
            var opened: CellularMediaOpenedRecipientKeyV1? = null
            var cipher: InboundCellularVoiceCipher? = null
            try {
                requireExecutionCurrent()
                // One instant is used both for the receive lease lookup and as nowMs when opening
                // the secrets.
                val occurredAt = clock.instant()
                requireExecutionCurrent()
                val recipientRouteEpoch = publishedConnection.connection.currentRouteSession()
                    ?.routeEpoch
                    ?: throw IllegalStateException("CELLULAR_MEDIA_ROUTE_NOT_CURRENT")
                // The envelope must be addressed to this session, this radio and the route epoch
                // current now; an envelope for an earlier route epoch fails here.
                if (
                    frame.envelope.recipientRouteEpoch != recipientRouteEpoch ||
                    frame.envelope.recipientSessionId != publishedConnection.session.sessionId ||
                    frame.envelope.recipientRadioId != publishedConnection.session.radioId
                ) {
                    throw IllegalArgumentException("CELLULAR_MEDIA_RECIPIENT_ROUTE_MISMATCH")
                }
                // The receive lease is looked up by the envelope's call context and sender
                // authentication context against the binding active now.
                val leaseContext = leaseContexts.exactReceiveContext(
                    frame.envelope.context,
                    frame.envelope.senderAuthenticationContextId,
                    stateStore.activeBinding.value,
                    occurredAt,
                ) ?: throw IllegalStateException("CELLULAR_RECEIVE_CONTEXT_NOT_CURRENT")
                if (
                    leaseContext.relayBinding != publishedConnection.binding ||
                    leaseContext.sessionEpoch != publishedConnection.floorSession.sessionEpoch
                ) {
                    throw IllegalArgumentException("CELLULAR_RECEIVE_CONTEXT_NOT_CURRENT")
                }
                val context = leaseContext.toVoiceContext()
                // The recipient key guard is shared by every envelope this adapter opens and goes
                // into each call.
                opened = CellularMediaE2eKeyEstablishmentV1.openRecipientSecrets(
                    envelope = frame.envelope,
                    voiceContext = context,
                    localSessionId = publishedConnection.session.sessionId,
                    localRadioId = publishedConnection.session.radioId,
                    localRouteEpoch = recipientRouteEpoch,
                    agreementIdentity = agreementIdentity,
                    recipientKeyGuard = recipientKeyGuard,
                    nowMs = occurredAt.toEpochMilli(),
                ).getOrThrow()
                requireExecutionCurrent()
                adapter = opusFactory.open().getOrThrow()
                if (!adapter.support.accepts(PROFILE, execution, runtime.backend, clock.instant())) {
                    throw IllegalArgumentException("CELLULAR_OPUS_ADAPTER_UNACCEPTED")
                }
                // The cipher is opened from the secrets taken out of opened; opened itself is
                // still closed in finally.
                cipher = InboundCellularVoiceCipher.open(context, PROFILE, opened.takeSecrets()).getOrThrow()
                requireExecutionCurrent()
                // The previous receive is stopped only once the new one is fully built, so an
                // envelope that fails leaves the current receive running.
                stopReceiveLocked()
                val acceptedKeyContext = opened.acceptedContext
                val installed = Receive(
                    leaseContext,
                    frame.envelope.senderAuthenticationContextId,
                    acceptedKeyContext,
                    checkNotNull(adapter),
                    checkNotNull(cipher),
                    CellularEncodedJitterBuffer(),
                )
                // The receive now owns the adapter and the cipher.
                adapter = null
                cipher = null
                receive = installed
                // Ends the receive when its key expires; for example keyExpiresAtMs 10000 at clock
                // 9400 waits 600 ms, then stops playback and emits a key-expired fault.
                installed.expiryJob = scope.launch {
                    var terminal: Throwable? = null
                    try {
                        // A past expiry gives zero delay, so the receive ends at once.
                        delay((acceptedKeyContext.keyExpiresAtMs - clock.millis()).coerceAtLeast(0L))
                        receiveMutex.withLock {
                            // Acts only if this receive is still installed, because a newer key or
                            // a transmit may already have replaced it.
                            if (receive === installed) {
                                receive = null
                                audioEndpoint.stopReceive(installed.acceptedKey.context.callId)
                                connected?.let { current ->
                                    emitFault(
                                        current.floorSession.sessionEpoch,
                                        "CELLULAR_RECEIVE_KEY_EXPIRED",
                                    )
                                }
                            }
                        }
                    } catch (thrown: Throwable) {
                        // The throwable, including cancellation from stopReceiveLocked, is held
                        // and rethrown after the receive is closed so the coroutine still ends
                        // cancelled.
                        terminal = thrown
                    } finally {
                        installed.close()
                        if (terminal != null) throw terminal
                    }
                }
            } catch (thrown: Throwable) {
                // Every failure, from route mismatch to codec refusal, becomes a fault for the
                // connection's floor session instead of being thrown to the collector.
                emitFault(
                    sessionEpoch = publishedConnection.floorSession.sessionEpoch,
                    code = mediaCode(thrown),
                )
            } finally {
                // The envelope frame and any objects not handed to the Receive are released on
                // every outcome.
                frame.close()
                opened?.close()
                adapter?.close()
                cipher?.close()
            }
        }
    }

    // Handles one inbound voice frame under the receive mutex: checks it against the accepted
    // receive state, opens and decodes it, plays ready audio, and reports any fault.
    private suspend fun receiveVoice(link: Connected, frame: CellularMediaFrameV1.Voice) {
        receiveMutex.withLock {
            // A local snapshot, so the checks and the catch refer to one receive even if the field
            // changes.
            val receive = this.receive
            // Frames are dropped while transmitting or when they don't match the accepted key.
            if (receive == null ||
                transmit != null ||
                frame.voice.context != receive.acceptedKey.context ||
                frame.voice.keyId != receive.acceptedKey.keyId
            ) {
                frame.close()
                return
            }
            try {
                requireExecutionCurrent()
                val now = clock.instant()
                requireExecutionCurrent()
                // The lease is resolved again for every frame and must equal the one captured when
                // the key was accepted; a link replaced by reconnect also fails here.
                val exactContext = leaseContexts.exactReceiveContext(
                    frame.voice.context,
                    receive.senderAuthenticationContextId,
                    stateStore.activeBinding.value,
                    now,
                )
                require(exactContext == receive.exactContext && this.connected === link) {
                    "CELLULAR_RECEIVE_CONTEXT_NOT_CURRENT"
                }
                // Converts the wire frame into an encrypted frame bound to the accepted key,
                // consuming the wire voice.
                val encrypted = CellularMediaVoiceBridgeV1
                    .fromWireAndClose(frame.voice, receive.acceptedKey)
                    .getOrThrow()
                try {
                    requireExecutionCurrent()
                } catch (error: Throwable) {
                    encrypted.close()
                    throw error
                }
                // Accepted frames enter the jitter buffer stamped with the arrival time; a
                // rejection code named X is raised as CELLULAR_VOICE_X.
                when (val opened = receive.cipher.decryptAndClose(encrypted, now.toEpochMilli())) {
                    is CellularVoiceFrameOpenResult.Accepted ->
                        receive.jitter.offer(opened, now.toEpochMilli())
                    is CellularVoiceFrameOpenResult.Rejected ->
                        throw IllegalStateException("CELLULAR_VOICE_${opened.code.name}")
                }
                // Play every frame the jitter buffer has ready.
                while (true) {
                    val ready = receive.jitter.pollReady(clock.millis()) ?: break
                    requireExecutionCurrent()
                    // Each ready frame is decoded with the receive's own codec and played under
                    // the accepted call id.
                    val pcm = receive.codec.decode(PROFILE, ready.plaintext).getOrThrow()
                    try {
                        requireExecutionCurrent()
                    } catch (error: Throwable) {
                        pcm.close()
                        throw error
                    }
                    audioEndpoint.playAndClose(receive.acceptedKey.context.callId, pcm).getOrThrow()
                    requireExecutionCurrent()
                }
            } catch (error: Throwable) {
                // A failure ends the receive only if it is still the one being served, then
                // reports the fault and releases the frame.
                try {
                    if (this.receive === receive) {
                        stopReceiveLocked()
                    }
                    emitFault(link.floorSession.sessionEpoch, mediaCode(error))
                } finally {
                    frame.close()
                }
                return
            }
            frame.close()
        }
    }

    // Takes receiveMutex for callers that do not hold it.
    private suspend fun stopReceiveForTransmit() { receiveMutex.withLock { stopReceiveLocked() } }

    // Caller must hold receiveMutex; receive is cleared first, the expiry timer cancelled,
    // playback stopped for the call id, then codec, cipher and buffer are closed.
    internal suspend fun stopReceiveLocked() { val current = receive ?: return; receive = null; current.expiryJob?.cancel(); audioEndpoint.stopReceive(current.acceptedKey.context.callId); current.close() }

    // Clears transmit before stopping capture; stopTransmit runs even with no transmit and its
    // Result is not checked, and the endpoint is closed only when asked.
    internal suspend fun stopAllMedia(closeEndpoint: Boolean) { val tx = transmit; transmit = null; audioEndpoint.stopTransmit(); tx?.close(); receiveMutex.withLock { stopReceiveLocked() }; if (closeEndpoint) audioEndpoint.close() }

    // Not suspending, so it can run from onFailure; cancels the watcher and collector before
    // closing the connection and clearing connected.
    internal fun closeConnectionState() { bindingJob?.cancel(); bindingJob = null; inboundJob?.cancel(); inboundJob = null; connected?.connection?.close(); connected = null }

    // Every field of the session, binding and identity must agree and none may be expired;
    // isBefore is strict, so an identity expiring exactly at now is refused.
    private fun validateConnectedIdentity(session: CellularControlSessionV1, binding: CellularAuthorizedRelayBindingV1, identity: VerifiedCellularIdentity, floorSession: CellularFloorSession, now: Instant) {
        require(
            session.sessionId == floorSession.sessionId &&
                session.authenticationContextId == floorSession.authenticatedSessionEvidenceId &&
                binding.sessionId == session.sessionId &&
                binding.networkId == session.networkId &&
                identity.radioId == session.radioId &&
                identity.certificateId == session.certificateId &&
                identity.publicKeyFingerprintSha256 == session.devicePublicKeySpkiSha256 &&
                identity.allowedTalkgroupIds == session.effectiveTalkgroupIds &&
                identity.privateCallsAllowed == session.privateCallsAllowed &&
                !identity.revoked &&
                now.isBefore(session.expiresAt) &&
                now.isBefore(binding.expiresAt) &&
                now.isBefore(identity.expiresAt)
        ) { "CELLULAR_LIVE_AUDIO_IDENTITY_MISMATCH" }
    }

    // May suspend when subscribers exist and the 16-slot buffer is full.
    internal suspend fun emitFault(sessionEpoch: Long, code: String) { eventFlow.emit(CellularAudioEvent.Fault(sessionEpoch, code)) }

    // Delegates to requireCurrent with the configured backend and the current instant; callers
    // treat any throw as the end of the step in progress.
    internal fun requireExecutionCurrent() { execution.requireCurrent(runtime.backend, clock.instant()) }

    // Owns its codec, cipher and jitter buffer; the connection is not owned here.
    internal class Receive(
        val exactContext: CellularFloorLeaseContextV1,
        val senderAuthenticationContextId: String,
        val acceptedKey: CellularMediaAcceptedKeyContextV1,
        val codec: CellularNarrowbandOpusAdapter,
        val cipher: InboundCellularVoiceCipher,
        val jitter: CellularEncodedJitterBuffer,
    ) : AutoCloseable {
        /**
         * Assigned after construction, once the receive is installed; close cancels it.
         */
        var expiryJob: Job? = null
        override fun close() {
            expiryJob?.cancel(); jitter.close(); cipher.close(); codec.close()
        }
    }

    // Owns only its codec and cipher; the route connection stays with the Connected record and is
    // closed by closeConnectionState.
    private class Transmit(
        val authorization: CellularLiveTransmitAuthorization,
        val exactContext: CellularFloorLeaseContextV1,
        val mediaContext: CellularMediaCallContextV1,
        val connection: CellularMediaRouteConnectionV1,
        val codec: CellularNarrowbandOpusAdapter,
        val cipher: OutboundCellularVoiceCipher,
    ) : AutoCloseable {
        override fun close() { cipher.close(); codec.close() }
    }
}
