package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularEncodedJitterBuffer
import com.selsatia.dmr.engine.cellular.CellularExecutionContextV1
import com.selsatia.dmr.engine.cellular.CellularLiveAudioTransportAdapter
import com.selsatia.dmr.engine.cellular.CellularMediaAgreementIdentityV1
import com.selsatia.dmr.engine.cellular.CellularMediaE2eKeyEstablishmentV1
import com.selsatia.dmr.engine.cellular.CellularMediaFrameV1
import com.selsatia.dmr.engine.cellular.CellularMediaOpenedRecipientKeyV1
import com.selsatia.dmr.engine.cellular.CellularMediaRecipientKeyEpochGuardV1
import com.selsatia.dmr.engine.cellular.CellularNarrowbandOpusAdapter
import com.selsatia.dmr.engine.cellular.InboundCellularVoiceCipher
import com.selsatia.dmr.engine.cellular.NarrowbandOpusProfile
import java.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ProductionCellularLiveAudioAdapterV1(
    private val runtime: OwnerCellularRuntimeConfiguration.Configured,
    private val stateStore: CellularRuntimeStateStoreV1,
    private val leaseContexts: CellularFloorLeaseContextStoreV1,
    private val agreementIdentity: CellularMediaAgreementIdentityV1,
    private val opusFactory: CellularOpusAdapterFactoryV1,
    private val execution: CellularExecutionContextV1,
    private val clock: Clock,
    private val scope: CoroutineScope,
) : CellularLiveAudioTransportAdapter {
    private val receiveMutex = Mutex()
    /**
     * One guard serves every key this adapter opens, so the epoch checks cover successive key
     * frames.
     */
    private val recipientKeyGuard = CellularMediaRecipientKeyEpochGuardV1()

    @Volatile
    private var connected: Connected? = null
    /**
     * Unlike connected and transmit this is not volatile; it is read and written only under
     * receiveMutex.
     */
    private var receive: Receive? = null

    @Volatile
    private var transmit: Transmit? = null

    // Opens the recipient key carried by the frame and installs it as the current receive;
    // any failure is reported as a fault for the connection's floor session.
    private suspend fun receiveKey(
        publishedConnection: Connected,
        frame: CellularMediaFrameV1.KeyEnvelope,
    ) {
        receiveMutex.withLock {
            // While a transmit is active, incoming key frames are dropped; the frame is still
            // closed before returning.
            if (transmit != null) {
                frame.close()
                return
            }
            // These are nullable so the finally block closes whatever was opened but not yet
            // handed to an installed receive.
            var adapter: CellularNarrowbandOpusAdapter? = null
            var opened: CellularMediaOpenedRecipientKeyV1? = null
            var cipher: InboundCellularVoiceCipher? = null
            try {
                // The execution is checked again after each step, so a key opened under a stale
                // execution is not installed.
                requireExecutionCurrent()
                val occurredAt = clock.instant()
                requireExecutionCurrent()
                val recipientRouteEpoch = publishedConnection.connection.currentRouteSession()
                    ?.routeEpoch
                    ?: throw IllegalStateException("CELLULAR_MEDIA_ROUTE_NOT_CURRENT")
                // The envelope must name this connection's current route epoch, session and radio;
                // otherwise it is rejected as a mismatch.
                if (
                    frame.envelope.recipientRouteEpoch != recipientRouteEpoch ||
                    frame.envelope.recipientSessionId != publishedConnection.session.sessionId ||
                    frame.envelope.recipientRadioId != publishedConnection.session.radioId
                ) {
                    throw IllegalArgumentException("CELLULAR_MEDIA_RECIPIENT_ROUTE_MISMATCH")
                }
                val leaseContext = leaseContexts.exactReceiveContext(
                    frame.envelope.context,
                    frame.envelope.senderAuthenticationContextId,
                    stateStore.activeBinding.value,
                    occurredAt,
                ) ?: throw IllegalStateException("CELLULAR_RECEIVE_CONTEXT_NOT_CURRENT")
                // The lease context must belong to this connection's relay binding and floor
                // session epoch.
                if (
                    leaseContext.relayBinding != publishedConnection.binding ||
                    leaseContext.sessionEpoch != publishedConnection.floorSession.sessionEpoch
                ) {
                    throw IllegalArgumentException("CELLULAR_RECEIVE_CONTEXT_NOT_CURRENT")
                }
                val context = leaseContext.toVoiceContext()
                opened = CellularMediaE2eKeyEstablishmentV1.openRecipientSecrets(
                    envelope = frame.envelope,
                    expectedContext = context,
                    expectedRecipientSessionId = publishedConnection.session.sessionId,
                    expectedRecipientRadioId = publishedConnection.session.radioId,
                    expectedRecipientRouteEpoch = recipientRouteEpoch,
                    agreementIdentity = agreementIdentity,
                    recipientKeyGuard = recipientKeyGuard,
                    occurredAtUnixMillis = occurredAt.toEpochMilli(),
                ).getOrThrow()
                requireExecutionCurrent()
                adapter = opusFactory.open().getOrThrow()
                if (!adapter.support.accepts(PROFILE, execution, runtime.backend, clock.instant())) {
                    throw IllegalArgumentException("CELLULAR_OPUS_ADAPTER_UNACCEPTED")
                }
                cipher = InboundCellularVoiceCipher.open(context, PROFILE, opened.takeSecrets()).getOrThrow()
                requireExecutionCurrent()
                // The old receive is stopped only after every check and open has succeeded, so a
                // failed key frame leaves the previous receive working.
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
                installed.expiryJob = scope.launch {
                    var terminal: Throwable? = null
                    try {
                        while (true) {
                            // The loop ends when the ceiling is null, that is once issuedAt plus
                            // KEY_TTL_MILLIS is reached.
                            val ceiling = CellularMediaE2eKeyEstablishmentV1.nextTerminalCeiling(
                                expiresAtUnixMillis = acceptedKeyContext.issuedAtUnixMillis +
                                    CellularMediaE2eKeyEstablishmentV1.KEY_TTL_MILLIS,
                                occurredAtUnixMillis = clock.instant().toEpochMilli(),
                            )
                            if (ceiling == null) break
                            delay(ceiling.delayMillis)
                        }
                        receiveMutex.withLock {
                            // The identity check keeps an expiry job from clearing a newer receive
                            // that replaced this one while it waited.
                            if (receive === installed) {
                                receive = null
                                connected?.let { current ->
                                    emitFault(
                                        current.floorSession.sessionEpoch,
                                        "CELLULAR_RECEIVE_KEY_EXPIRED",
                                    )
                                }
                            }
                        }
                    } catch (thrown: Throwable) {
                        terminal = thrown
                    } finally {
                        // The installed receive is closed on every exit, including cancellation,
                        // and the throwable is rethrown so cancellation still propagates.
                        installed.close()
                        if (terminal != null) throw terminal
                    }
                }
            } catch (thrown: Throwable) {
                emitFault(
                    sessionEpoch = publishedConnection.floorSession.sessionEpoch,
                    code = mediaCode(thrown),
                )
            } finally {
                // The frame is always closed; opened is closed after its secrets have been taken,
                // or left unused on failure.
                frame.close()
                opened?.close()
                adapter?.close()
                cipher?.close()
            }
        }
    }

    private companion object {
        val PROFILE = NarrowbandOpusProfile.cellular8kAudioInCell()
    }
}
