package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularBackendConfiguration
import com.selsatia.dmr.engine.cellular.CellularFloorSession
import com.selsatia.dmr.engine.cellular.CellularLiveAudioTransportAdapter
import com.selsatia.dmr.engine.cellular.CellularTlsTrustPolicyV1
import com.selsatia.dmr.engine.cellular.NarrowbandOpusProfile
import com.selsatia.dmr.engine.cellular.VerifiedCellularIdentity
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.CoroutineScope

class ProductionCellularLiveAudioAdapterV1(
    private val runtime: OwnerCellularRuntimeConfiguration.Configured,
    private val audioEndpoint: CellularLivePcmEndpointV1,
    private val connectionFactory: CellularMediaRouteConnectionFactoryV1,
    private val scope: CoroutineScope,
    private val ticketIssuer: CellularMediaTicketIssuerV1,
) : CellularLiveAudioTransportAdapter {
    private val lifecycleMutex = Mutex()
    private val closed = AtomicBoolean()
    @Volatile
    private var connected: Connected? = null
    private var inboundJob: Job? = null
    @Volatile
    private var transmit: Transmit? = null

    override suspend fun endTransmit(leaseId: String): Result<Unit> = lifecycleMutex.withLock {
        runCatching {
            // With no active transmit this succeeds without doing anything.
            transmit?.let { current ->
                require(current.authorization.lease.leaseId == leaseId) {
                    CELLULAR_TRANSMIT_LEASE_MISMATCH
                }
                // Cleared before stopping, so a failing stopTransmit still leaves no transmit
                // recorded, and a repeated call becomes a no-op.
                transmit = null
                audioEndpoint.stopTransmit().getOrThrow()
                current.close()
            }
        }
    }

    override suspend fun disconnect(): Result<Unit> = lifecycleMutex.withLock {
        runCatching {
            // Unlike forceClose, this leaves the audio endpoint open.
            stopAllMedia(closeEndpoint = false)
            closeConnectionState()
        }
    }

    override suspend fun forceClose(): Result<Unit> = lifecycleMutex.withLock {
        runCatching {
            // Set before teardown and stays set even if teardown then fails.
            closed.set(true)
            stopAllMedia(closeEndpoint = true)
            closeConnectionState()
        }
    }

    private suspend fun installConnection(
        backend: CellularBackendConfiguration,
        identity: VerifiedCellularIdentity,
        floorSession: CellularFloorSession,
        session: CellularControlSessionV1,
        binding: CellularAuthorizedRelayBindingV1,
    ) {
        requireExecutionCurrent()
        // A binding whose TLS policy id has no configured policy fails here, before any connection
        // is created.
        val tlsPolicy: CellularTlsTrustPolicyV1 = checkNotNull(runtime.relayTlsTrustPolicies[binding.tlsTrustPolicyId]) {
            CELLULAR_RELAY_TLS_POLICY_MISSING
        }
        val nextConnection = connectionFactory.create(session, binding, identity, tlsPolicy, ticketIssuer)
        try {
            val relaySession = nextConnection.connectAndSubscribe().getOrThrow()
            // Checked again because connectAndSubscribe suspends, and execution may no longer be
            // current when it returns.
            requireExecutionCurrent()
            require(relaySession.relayId == binding.relayId) {
                CELLULAR_MEDIA_RELAY_MISMATCH
            }
            // Set only after the relay id matches the authorized binding, so a mismatched relay is
            // never recorded as connected.
            connected = Connected(
                backend = backend,
                identity = identity,
                floorSession = floorSession,
                session = session,
                binding = binding,
                connection = nextConnection,
            )
            inboundJob = scope.launch {
                nextConnection.inbound.collect { result ->
                    result.onFailure {
                        // Reported in its own coroutine so inbound collection does not wait for
                        // error reporting.
                        scope.launch {
                            errorSink.reportRecoverableError(
                                CELLULAR_MEDIA_INBOUND_FAILED,
                            )
                        }
                    }.onSuccess { media ->
                        when (media) {
                            is CellularAudioFrame -> handleInboundAudio(media)
                            is CellularRelayMediaControl -> handleInboundControl(
                                media,
                                nextConnection,
                            )
                        }
                    }
                }
            }
        } catch (cause: Throwable) {
            // Any failure after creation, including the checks above, closes the new connection
            // before rethrowing.
            nextConnection.close()
            throw cause
        }
    }

    private data class Connected(
        val backend: CellularBackendConfiguration,
        val identity: VerifiedCellularIdentity,
        val floorSession: CellularFloorSession,
        val session: CellularControlSessionV1,
        val binding: CellularAuthorizedRelayBindingV1,
        val connection: CellularMediaRouteConnectionV1,
    )

    private data class Transmit(
        val authorization: CellularOwnerTransmitAuthorizationV1,
        val connection: CellularMediaRouteConnectionV1,
    ) : AutoCloseable {
        /**
         * Closing a transmit closes its media connection.
         */
        override fun close() {
            connection.close()
        }
    }

    private companion object {
        val PROFILE: NarrowbandOpusProfile = StandardCellularMediaPolicyV1.PROFILE
        const val CELLULAR_TRANSMIT_LEASE_MISMATCH =
            "CELLULAR_TRANSMIT_LEASE_MISMATCH"
        const val CELLULAR_MEDIA_INBOUND_FAILED =
            "CELLULAR_MEDIA_INBOUND_FAILED"
        const val CELLULAR_RELAY_TLS_POLICY_MISSING =
            "CELLULAR_RELAY_TLS_POLICY_MISSING"
        const val CELLULAR_MEDIA_RELAY_MISMATCH = "CELLULAR_MEDIA_RELAY_MISMATCH"
    }
}
