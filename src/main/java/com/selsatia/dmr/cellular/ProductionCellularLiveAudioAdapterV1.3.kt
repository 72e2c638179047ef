package com.selsatia.dmr.cellular

import android.util.Log
import com.selsatia.dmr.core.identity.DeviceIdentitySigner
import com.selsatia.dmr.engine.cellular.CellularExecutionContextV1
import com.selsatia.dmr.engine.cellular.CellularLiveAudioTransportAdapter
import com.selsatia.dmr.engine.cellular.CellularLiveTransmitAuthorization
import com.selsatia.dmr.engine.cellular.CellularMediaE2eKeyEstablishmentV1
import com.selsatia.dmr.engine.cellular.CellularMediaFrameV1
import com.selsatia.dmr.engine.cellular.CellularMediaSenderKeyBundleV1
import com.selsatia.dmr.engine.cellular.CellularNarrowbandOpusAdapter
import com.selsatia.dmr.engine.cellular.LiveAudioAdapterMode
import com.selsatia.dmr.engine.cellular.LiveAudioAdapterSupport
import com.selsatia.dmr.engine.cellular.NarrowbandOpusProfile
import com.selsatia.dmr.engine.cellular.OutboundCellularVoiceCipher
import java.time.Clock
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ProductionCellularLiveAudioAdapterV1(
    private val runtime: OwnerCellularRuntimeConfiguration.Configured,
    private val stateStore: CellularRuntimeStateStoreV1,
    private val leaseContexts: CellularFloorLeaseContextStoreV1,
    private val deviceSigner: DeviceIdentitySigner,
    private val audioEndpoint: CellularLivePcmEndpointV1,
    private val opusFactory: CellularOpusAdapterFactoryV1,
    private val execution: CellularExecutionContextV1,
    private val clock: Clock = Clock.systemUTC(),
) : CellularLiveAudioTransportAdapter {
    private val support = LiveAudioAdapterSupport(mode = LiveAudioAdapterMode.IMPLEMENTED)
    private val lifecycleMutex = Mutex()
    private val closed = AtomicBoolean(false)

    /**
     * Written under lifecycleMutex. Volatile so readers that do not hold the lock see the latest
     * value.
     */
    @Volatile private var connected: Connected? = null
    @Volatile private var transmit: Transmit? = null

    // Takes the lifecycle lock, validates the transmit context and route, builds the sender key
    // bundle and cipher, starts the capture pipeline and releases whatever it acquired if a
    // step fails.
    override suspend fun beginTransmit(
        authorization: CellularLiveTransmitAuthorization,
    ): Result<Unit> = lifecycleMutex.withLock {
        runCatching {
            requireExecutionCurrent()
            // Only one transmit may be active, and none may start after close.
            check(!closed.get() && transmit == null) { "CELLULAR_TRANSMIT_ALREADY_ACTIVE" }
            require(authorization.permit.active.value) { "CELLULAR_AUDIO_PTT_REVOKED" }
            val currentConnection = checkNotNull(connected) { "CELLULAR_MEDIA_CONNECTION_NOT_CURRENT" }
            val now = clock.instant()
            val binding = stateStore.activeBinding.value
            val leaseContext = leaseContexts.exactTransmitContext(
                authorization = authorization,
                binding = binding,
                nowUtc = now,
            ) ?: throw IllegalStateException("CELLULAR_TRANSMIT_CONTEXT_NOT_CURRENT")
            // Keys are only issued for the floor session the live connection holds: the same relay
            // binding, session epoch and session id. A lease from an older session fails here.
            require(
                leaseContext.relayBinding == currentConnection.binding &&
                    leaseContext.sessionEpoch == currentConnection.floorSession.sessionEpoch &&
                    leaseContext.floorSessionId == currentConnection.floorSession.sessionId
            ) { "CELLULAR_TRANSMIT_CONTEXT_NOT_CURRENT" }
            val route = currentConnection.connection.currentRouteSession()
                ?: throw IllegalStateException("CELLULAR_MEDIA_ROUTE_NOT_CURRENT")
            require(route.relayId == leaseContext.relayBinding.relayId) {
                "CELLULAR_MEDIA_ROUTE_NOT_CURRENT"
            }
            // Stopping receive happens before any keys are created, and the permit is checked
            // again right after because it can be revoked while receive stops.
            stopReceiveForTransmit()
            require(authorization.permit.active.value) { "CELLULAR_AUDIO_PTT_REVOKED" }
            val mediaContext = leaseContext.toMediaContext(
                mediaSessionId = currentConnection.session.sessionId,
                routeEpoch = route.routeEpoch,
            )
            val callContext = leaseContext.toVoiceContext()
            val currentMediaConnection = currentConnection.connection
            val openedPeers = currentMediaConnection.requestPeers(mediaContext).getOrThrow()
            // The execution context is checked again after every external or suspending step, so a
            // context that was replaced mid-setup stops the transmit before the next step.
            requireExecutionCurrent()
            var cipher: OutboundCellularVoiceCipher? = null
            var adapter: CellularNarrowbandOpusAdapter? = null
            var senderBundle: CellularMediaSenderKeyBundleV1? = null
            var publicKeyCopy: ByteArray? = null
            var created: Transmit? = null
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
                    // The adapter is checked against the profile, execution context, backend and
                    // current time before any keys are created.
                    adapter = opusFactory.open().getOrThrow()
                    require(
                        adapter.support.accepts(PROFILE, execution, runtime.backend, clock.instant())
                    ) { "CELLULAR_OPUS_ADAPTER_UNACCEPTED" }
                    requireExecutionCurrent()
                    publicKeyCopy = deviceSigner.publicKeySpkiDer()
                    senderBundle = CellularMediaE2eKeyEstablishmentV1.createSenderBundle(
                        context = mediaContext,
                        callContext = callContext,
                        peers = openedPeers.peers,
                        signer = deviceSigner::sign,
                        signingAuthenticationContextId =
                            currentConnection.session.authenticationContextId,
                        signingCertificateId = currentConnection.session.certificateId,
                        signerDevicePublicKeySpkiDer = publicKeyCopy,
                        signingDeviceFingerprintSha256 =
                            currentConnection.session.devicePublicKeySpkiSha256,
                        keyGeneration = 1,
                        createdAtMillis = now.toEpochMilli(),
                        expiresAtMillis = leaseContext.validUntil.toEpochMilli(),
                    ).getOrThrow()
                    requireExecutionCurrent()
                    cipher = OutboundCellularVoiceCipher.open(
                        context = callContext,
                        profile = PROFILE,
                        initialKey = senderBundle.secrets,
                    ).getOrThrow()
                    senderBundle.envelopes.forEach { envelope ->
                        requireExecutionCurrent()
                        // Each envelope is only sent while the permit and the lease context are still current.
                        require(
                            authorization.permit.active.value &&
                                transmit == null &&
                                leaseContexts.exactTransmitContext(
                                    authorization = authorization,
                                    binding = stateStore.activeBinding.value,
                                    nowUtc = clock.instant(),
                                ) == leaseContext
                        ) { "CELLULAR_AUDIO_PTT_REVOKED" }
                        currentMediaConnection.sendKeyEnvelope(
                            CellularMediaFrameV1.KeyEnvelope(envelope)
                        ).getOrThrow()
                        requireExecutionCurrent()
                    }
                    val built = Transmit(
                        authorization = authorization,
                        leaseContext = leaseContext,
                        peerContext = mediaContext,
                        connection = currentMediaConnection,
                        adapter = checkNotNull(adapter),
                        cipher = checkNotNull(cipher),
                    )
                    // Ownership of the adapter and cipher passes to built at this point. Nulling
                    // the locals stops the finally block from closing them. On a later failure,
                    // created.close() releases them instead.
                    created = built
                    cipher = null
                    adapter = null
                    transmit = built
                    requireExecutionCurrent()
                    audioEndpoint.startTransmit(
                        permit = authorization.permit,
                        onFrame = { frame -> sendCapturedFrame(built, frame) },
                        onFailure = { errorCode -> failTransmit(built, errorCode) },
                    ).getOrThrow()
                    requireExecutionCurrent()
                    // The capture callbacks may already be running. If the permit was revoked or
                    // transmit no longer refers to built, the throw sends this transmit through
                    // the rollback below.
                    require(authorization.permit.active.value && transmit === built) {
                        "CELLULAR_AUDIO_PTT_REVOKED"
                    }
                } catch (error: Throwable) {
                    // Roll back a partially started transmit before the acquired resources are released.
                    if (created != null && transmit === created) transmit = null
                    // A failure to stop capture is swallowed so that the original error is the one
                    // rethrown.
                    runCatching { audioEndpoint.stopTransmit() }
                    created?.close()
                    throw error
                }
            } finally {
                // These run on success and on failure. The peer list, the sender bundle and the
                // key copy are only needed while the transmit is being set up, and any adapter or
                // cipher not handed to built is released here.
                openedPeers.close()
                senderBundle?.close()
                adapter?.close()
                cipher?.close()
                // The copy of the device public key is zeroed once the sender bundle has been
                // built from it.
                publicKeyCopy?.fill(0)
            }
        }.onFailure { error ->
            Log.e("LinkdCellularAudio", "beginTransmit failed: ${error.mediaCode()}", error)
        }
    }

    private companion object {
        /**
         * The fixed narrowband profile is 8,000 Hz with one frame per packet and at most 384
         * payload bytes per frame. The adapter must accept it and the cipher is opened with it.
         */
        val PROFILE = NarrowbandOpusProfile(
            sampleRateHz = 8_000u,
            framesPerPacket = 1u,
            maxPayloadBytesPerFrame = 384u,
        )
    }
}
