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
                 * Each open() call builds a new codec adapter, checked against opusAcceptance
                 * rather than the transport's acceptance.
                 */
                override fun open() = AndroidMediaCodecNarrowbandOpusAdapterV1.open(
                    opusAcceptance
                )
            }, private val execution: CellularExecutionContextV1 =
        CellularExecutionContextV1.Production, private val connectionFactory:
        CellularMediaRouteConnectionFactoryV1 = CellularMediaRouteConnectionFactoryV1 {
                // The default connection reuses this adapter's execution context and the runtime's
                // backend, so replacing either one also changes the connections.
                session, binding, identity, trust, issuer ->
            // Remaining connection parameters keep their own defaults.
            ProductionCellularMediaConnectionV1(session, binding, identity, trust, issuer,
                execution = execution, backend = runtime.backend)
        }, internal val clock: Clock = Clock.systemUTC(), dispatcher: CoroutineDispatcher
    = Dispatchers.IO) : CellularLiveAudioTransportAdapter {
    private var bindingJob: Job? = null
    // Volatile, so a read made without holding a mutex still sees the latest assignment.
    @Volatile
    private var connected: Connected? = null
    private var inboundJob: Job? = null
    private var receive: Receive? = null
    @Volatile
    private var transmit: Transmit? = null
    override val support = LiveAudioAdapterSupport(acceptance, true, true, true, true, true,
        true, true, true, true)
    // SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val lifecycleMutex = Mutex()
    private val receiveMutex = Mutex()
    // Replay 0 means a collector gets only events emitted after it subscribes. Up to 16 events can
    // be buffered for slow collectors; past that, emit suspends and tryEmit returns false. With no
    // collectors, events are simply dropped.
    private val eventFlow = MutableSharedFlow<CellularAudioEvent>(replay = 0,
        extraBufferCapacity = 16)
    private val closed = AtomicBoolean(false)
    private val recipientKeyGuard = CellularMediaRecipientKeyEpochGuardV1()
    private val ticketIssuer = CellularMediaTicketIssuerV1(deviceSigner,
        agreementIdentity, clock)

    // Read-only view, so collectors cannot emit into the adapter's event stream.
    override val events: Flow<CellularAudioEvent> = eventFlow.asSharedFlow()

    private companion object {
        @Deprecated("")
        const val INITIAL_KEY_EPOCH = 1
        @Deprecated("")
        const val MAXIMUM_RELAY_HOPS = 2
        val PROFILE: NarrowbandOpusProfile =
            AndroidMediaCodecNarrowbandOpusAdapterV1.PRODUCTION_NARROWBAND_PROFILE
    }
}
