/*
 * Builds the owner-test cellular push-to-talk runtime from an owner configuration, or returns an
 * Unavailable runtime with a reason code. Checks run in a fixed order: configuration kind,
 * required dependencies, then acceptance flags. Only then, inside a try block, is the
 * authorization checked and the components wired. One HTTPS control client, one session manager,
 * one runtime state store and one floor-lease store are shared by the adapters built here. Those
 * adapters are handed to the engine factory. Every failure path produces an Unavailable runtime
 * whose engine comes from the unconfigured factory, so callers always receive an engine.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.core.database.LinkdDatabase
import com.selsatia.dmr.core.identity.DeviceIdentitySigner
import com.selsatia.dmr.engine.cellular.CellularChannelRoute
import com.selsatia.dmr.engine.cellular.CellularChannelRouteResolver
import com.selsatia.dmr.engine.cellular.CellularEmergencyTransportAdapter
import com.selsatia.dmr.engine.cellular.CellularExecutionContextV1
import com.selsatia.dmr.engine.cellular.CellularOwnerTestExecutionGateV1
import com.selsatia.dmr.engine.cellular.CellularProductionAdapters
import com.selsatia.dmr.engine.cellular.CellularPttEngineFactory
import com.selsatia.dmr.engine.cellular.CellularScanControlAdapter
import java.time.Clock
import java.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

/**
 * Stateless assembler; each call to assemble builds a fresh set of stores, clients and adapters,
 * so separate runtimes share no state.
 */
object ProductionCellularOwnerTestRuntimeFactoryV1 {

    /**
     * Returns Configured only when all checks and constructions succeed. Otherwise it returns
     * Unavailable with one of four reason codes, depending on which stage stopped it.
     */
    fun assemble(
        ownerConfiguration: OwnerCellularRuntimeConfiguration,
        authorization: CellularOwnerTestExecutionGateV1,
        database: LinkdDatabase? = null,
        signer: DeviceIdentitySigner? = null,
        routeResolver: CellularChannelRouteResolver = object : CellularChannelRouteResolver {
            // Default resolver answers null for every channel key, so the engine gets no route
            // unless the caller supplies a resolver.
            override suspend fun resolve(channelKey: String): CellularChannelRoute? = null
        },
        liveAudioFactory: ProductionCellularLiveAudioBoundaryFactoryV1? = null,
        scanControl: CellularScanControlAdapter? = null,
        emergencyTransport: CellularEmergencyTransportAdapter? = null,
        requestedFloorLease: Duration = Duration.ofSeconds(60),
        clock: Clock = Clock.systemUTC(),
        dispatcher: CoroutineDispatcher = Dispatchers.Default,
    ): ProductionCellularOwnerTestRuntimeV1 {
        // An unconfigured owner setup short-circuits before the null dependency checks, so the
        // reason reported is UNCONFIGURED even when dependencies are also absent.
        if (ownerConfiguration !is OwnerCellularRuntimeConfiguration.Configured) {
            return unavailable("CELLULAR_OWNER_TEST_RUNTIME_UNCONFIGURED", dispatcher)
        }
        // The database, signer and live-audio factory are all required; a missing scan or
        // emergency adapter is tolerated because a production one is built later.
        if (database == null || signer == null || liveAudioFactory == null) {
            return unavailable("CELLULAR_OWNER_TEST_DEPENDENCIES_MISSING", dispatcher)
        }
        // The owner-test runtime refuses any adapter acceptance that is already production-enabled.
        val enabledFutureFlag = listOf(
            ownerConfiguration.acceptance.provisioning,
            ownerConfiguration.acceptance.relayDiscovery,
            ownerConfiguration.acceptance.floorControl,
            ownerConfiguration.acceptance.liveAudio,
            ownerConfiguration.acceptance.opusCodec,
            ownerConfiguration.acceptance.scanControl,
            ownerConfiguration.acceptance.emergencyTransport,
            ownerConfiguration.acceptance.talkgroupControl,
        ).any { it.productionEnabled }
        // If even one of the eight acceptances reports productionEnabled, for example only
        // opusCodec, the whole runtime is refused.
        if (enabledFutureFlag) {
            return unavailable("CELLULAR_OWNER_TEST_ACCEPTANCE_MISMATCH", dispatcher)
        }
        // Every exception thrown below, including the two require checks and requireCurrent, is
        // reduced to ASSEMBLY_FAILED; the exception and its message are dropped.
        return try {
            val backend = ownerConfiguration.backend
            val now = clock.instant()
            // The authorization is checked against the backend at a single clock instant before
            // any component is created, so an expired or mismatched authorization builds nothing.
            authorization.requireCurrent(backend, now)
            val execution = CellularExecutionContextV1.OwnerTest(authorization)
            // These two stores are created once and passed to live audio, the session manager,
            // relay discovery and floor control, so all of them read and write the same runtime
            // and lease state.
            val stateStore = CellularRuntimeStateStoreV1()
            val leaseStore = CellularFloorLeaseContextStoreV1()
            val liveAudio = liveAudioFactory.create(stateStore, leaseStore, execution)
            // The factory-built live audio must report exactly the configured liveAudio
            // acceptance; a differing one fails assembly.
            require(
                liveAudio.support.acceptance == ownerConfiguration.acceptance.liveAudio,
            ) { "CELLULAR_OWNER_TEST_AUDIO_ACCEPTANCE_MISMATCH" }
            // This single client serves control sessions, relay discovery and floor control
            // directly, and the auxiliary adapters through the wrapper below.
            val httpsClient = CellularHttpsControlClientV1(
                controlPlaneOrigin = ownerConfiguration.backend.controlPlaneOrigin,
                tlsTrustPolicy = ownerConfiguration.controlTlsTrustPolicy,
                signer = signer,
                requestTimeout = ownerConfiguration.requestTimeout,
                ownerBackend = ownerConfiguration.backend,
                clock = clock,
                ownerTest = execution,
            )
            val sessionManager = CellularControlSessionManagerV1(
                database = database,
                signer = signer,
                controlClient = httpsClient,
                ownerConfiguration = ownerConfiguration,
                stateStore = stateStore,
                clock = clock,
                ownerTest = execution,
            )
            val provisioning = ProductionSignedDeviceProvisioningAdapterV1(
                acceptance = ownerConfiguration.acceptance.provisioning,
                ownerConfiguration = ownerConfiguration,
                sessionManager = sessionManager,
            )
            val relayDiscovery = ProductionCellularRelayDiscoveryAdapterV1(
                acceptance = ownerConfiguration.acceptance.relayDiscovery,
                ownerConfiguration = ownerConfiguration,
                sessionManager = sessionManager,
                controlClient = httpsClient,
                stateStore = stateStore,
                ownerTest = execution,
                clock = clock,
            )
            val floorControl = ProductionCellularFloorControlAdapterV1(
                acceptance = ownerConfiguration.acceptance.floorControl,
                ownerConfiguration = ownerConfiguration,
                controlClient = httpsClient,
                stateStore = stateStore,
                leaseContextStore = leaseStore,
                requestedLeaseDuration = requestedFloorLease,
                ownerTest = execution,
                clock = clock,
                dispatcher = dispatcher,
            )
            // Narrow wrapper that exposes only postDevice of the HTTPS client to the scan,
            // emergency and talkgroup components.
            val auxiliaryClient = object : CellularAuxiliaryControlClientV1 {
                override suspend fun postDevice(
                    relativePath: String,
                    body: JSONObject,
                    controlSession: CellularControlSessionV1,
                ) = httpsClient.postDevice(relativePath, body, controlSession)
            }
            // A caller-supplied adapter takes precedence; the production adapter is built only
            // when the parameter is null.
            val scanControl = scanControl ?: ProductionCellularScanControlAdapterV1(
                acceptance = ownerConfiguration.acceptance.scanControl,
                ownerBackend = ownerConfiguration.backend,
                sessionManager = sessionManager,
                controlClient = auxiliaryClient,
                ownerTest = execution,
                clock = clock,
                dispatcher = dispatcher,
            )
            val emergencyTransport = emergencyTransport
                ?: ProductionCellularEmergencyTransportAdapterV1(
                    acceptance = ownerConfiguration.acceptance.emergencyTransport,
                    ownerBackend = ownerConfiguration.backend,
                    sessionManager = sessionManager,
                    controlClient = auxiliaryClient,
                    ownerTest = execution,
                    clock = clock,
                )
            // This check also covers caller-supplied scan and emergency adapters, so an injected
            // adapter whose acceptance differs from the configuration fails assembly.
            require(
                scanControl.support.acceptance == ownerConfiguration.acceptance.scanControl &&
                    emergencyTransport.support.acceptance ==
                    ownerConfiguration.acceptance.emergencyTransport,
            ) { "CELLULAR_OWNER_TEST_AUXILIARY_ACCEPTANCE_MISMATCH" }
            // The talkgroup repository is not among the engine adapters; it is only exposed on the
            // Configured runtime.
            val talkgroupRepository = ProductionCellularTalkgroupRepositoryV1(
                acceptance = ownerConfiguration.acceptance.talkgroupControl,
                ownerBackend = ownerConfiguration.backend,
                sessionManager = sessionManager,
                controlClient = auxiliaryClient,
                ownerTest = execution,
                clock = clock,
            )
            val adapters = CellularProductionAdapters(
                provisioning = provisioning,
                relayDiscovery = relayDiscovery,
                floorControl = floorControl,
                liveAudio = liveAudio,
                scanControl = scanControl,
                emergencyTransport = emergencyTransport,
            )
            // The engine receives the adapter set, the route resolver and the same authorization
            // already checked above.
            val engine = CellularPttEngineFactory.ownerTest(
                ownerBackend = backend,
                adapters = adapters,
                routeResolver = routeResolver,
                authorization = authorization,
                dispatcher = dispatcher,
                clock = clock,
            )
            ProductionCellularOwnerTestRuntimeV1.Configured(
                engine = engine,
                adapters = adapters,
                controlClient = httpsClient,
                sessionManager = sessionManager,
                stateStore = stateStore,
                leaseContextStore = leaseStore,
                provisioning = provisioning,
                relayDiscovery = relayDiscovery,
                floorControl = floorControl,
                scanControl = scanControl,
                emergencyTransport = emergencyTransport,
                talkgroupRepository = talkgroupRepository,
            )
        } catch (_: Exception) {
            // Any failure inside the try block yields this single code, regardless of which step
            // failed.
            unavailable("CELLULAR_OWNER_TEST_ASSEMBLY_FAILED", dispatcher)
        }
    }

    /**
     * Builds the fallback runtime; its engine comes from the unconfigured factory on the caller's
     * dispatcher, so Unavailable still carries a usable engine object.
     */
    private fun unavailable(
        reasonCode: String,
        dispatcher: CoroutineDispatcher,
    ): ProductionCellularOwnerTestRuntimeV1.Unavailable =
        ProductionCellularOwnerTestRuntimeV1.Unavailable(
            engine = CellularPttEngineFactory.unconfigured(dispatcher),
            reasonCode = reasonCode,
        )
}
