/*
 * Exercises the cellular PTT engine that the factory builds from a backend configuration, four
 * production adapters and a channel route resolver. FakeFloor and FakeAudio stand in for floor
 * control and live audio and record what the engine does to them: connects, granted and released
 * leases, begun and ended transmits. The tests read those records after each engine call. They
 * cover refusal of connect until configuration and production-enabled acceptance are present, one
 * floor lease held across several PTT sources, a denied source having to release before asking
 * again, and relay recovery that waits while transmitting. JUnit builds a fresh test instance per
 * test, so the fakes never carry state from one test into another.
 */
package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationCallType
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEvent
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant
import com.selsatia.dmr.engine.api.PttInputSource
import java.net.URI
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CellularPttEngineTest {
    /**
     * A 64-character hex string in the shape of a SHA-256 digest, reused as the configuration
     * digest, the release evidence digest and the identity key fingerprint.
     */
    private val digest = "a".repeat(64)
    /**
     * Production-enabled acceptance shared by every adapter; the first test copies it with the
     * flag false to show that the gate stays closed.
     */
    private val accepted = CellularAdapterAcceptance("impl-1", "acceptance-1", productionEnabled = true)
    /**
     * Relay measurements may be 1 minute old and revocation checks 10 minutes; the fakes below
     * stamp their evidence 1 s and 60 s before now, inside both limits.
     */
    private val backend = CellularBackendConfiguration(
        configurationId = "cfg-1",
        configurationDigestSha256 = digest,
        controlPlaneOrigin = URI("https://relay.example.invalid"),
        tlsTrustPolicyId = "tls-1",
        requiredRelayRegionIds = setOf("eu"),
        maximumRelayMeasurementAge = Duration.ofMinutes(1),
        maximumRevocationCheckAge = Duration.ofMinutes(10),
        releaseEvidence = CellularReleaseEvidence("owner-1", "backend-1", "device-1", "field-1", digest),
    )

    /**
     * Floor control double. A null decision grants lease-1 for call-1 valid for 30 s, and setting
     * decision forces that answer instead.
     */
    private class FakeFloor(private val support0: FloorControlAdapterSupport) : CellularFloorControlAdapter {
        var decision: CellularFloorDecision? = null
        val released = mutableListOf<String>()
        var connects = 0
        override val support get() = support0
        override val events: Flow<CellularFloorEvent> = MutableSharedFlow()
        override suspend fun connect(
            backend: CellularBackendConfiguration,
            relay: CellularRelayMeasurement,
            identity: VerifiedCellularIdentity,
        ): Result<CellularFloorSession> {
            // The counter also forms the session id and epoch, so the first connect gives
            // session-1 with epoch 1 and a reconnect gives session-2 with epoch 2; the recovery
            // test reads it.
            connects++
            return Result.success(CellularFloorSession("session-$connects", connects.toLong(), "session-evidence", Instant.now().minusSeconds(1)))
        }
        override suspend fun selectRoute(route: CellularChannelRoute) = Result.success(Unit)
        // The lease copies the request's session epoch, so it always matches whichever session is
        // current.
        override suspend fun requestFloor(request: CellularFloorRequest) = Result.success(
            decision ?: CellularFloorDecision.Granted(
                CellularFloorLease("lease-1", "call-1", request.sessionEpoch, "grant-evidence", Instant.now().plusSeconds(30)),
            ),
        )
        override suspend fun releaseFloor(leaseId: String): Result<Unit> {
            released += leaseId
            return Result.success(Unit)
        }
        override suspend fun disconnect() = Result.success(Unit)
        override suspend fun forceClose() = Result.success(Unit)
    }

    /**
     * Live audio double that records the last transmit authorization and every lease whose
     * transmit was ended.
     */
    private class FakeAudio(private val support0: LiveAudioAdapterSupport) : CellularLiveAudioTransportAdapter {
        val ended = mutableListOf<String>()
        var begun: CellularLiveTransmitAuthorization? = null
        override val support get() = support0
        override val events: Flow<CellularAudioEvent> = MutableSharedFlow()
        override suspend fun connect(
            backend: CellularBackendConfiguration,
            relay: CellularRelayMeasurement,
            identity: VerifiedCellularIdentity,
            floorSession: CellularFloorSession,
        ) = Result.success(Unit)
        /**
         * Kept so a test can check that the authorization carries the identity's radio id, 1001.
         */
        override suspend fun beginTransmit(authorization: CellularLiveTransmitAuthorization): Result<Unit> {
            begun = authorization
            return Result.success(Unit)
        }
        override suspend fun endTransmit(leaseId: String): Result<Unit> {
            ended += leaseId
            return Result.success(Unit)
        }
        override suspend fun disconnect() = Result.success(Unit)
        override suspend fun forceClose() = Result.success(Unit)
    }

    /**
     * All support flags are true, so only the acceptance record can make these adapters fail the
     * readiness check.
     */
    private val floor = FakeFloor(FloorControlAdapterSupport(accepted, true, true, true, true))
    private val audio = FakeAudio(LiveAudioAdapterSupport(accepted, true, true, true, true, true, true, true, true, true))

    /**
     * The identity allows talkgroup 9 only and no private calls, and the single relay sits in
     * region eu, the one region the backend requires.
     */
    private val adapters = CellularProductionAdapters(
        provisioning = object : SignedDeviceProvisioningAdapter {
            override val support = ProvisioningAdapterSupport(accepted, true, true, true, true, true)
            override suspend fun loadVerifiedIdentity(backend: CellularBackendConfiguration) = Result.success(
                VerifiedCellularIdentity(
                    radioId = 1001,
                    signedAlias = "Unit 1",
                    certificateId = "cert-1",
                    publicKeyFingerprintSha256 = digest,
                    allowedTalkgroupIds = setOf(9),
                    privateCallsAllowed = false,
                    expiresAt = Instant.now().plus(Duration.ofHours(1)),
                    signatureVerifiedAt = Instant.now().minusSeconds(60),
                    revocationCheckedAt = Instant.now().minusSeconds(60),
                    verificationEvidenceId = "verification-1",
                    revoked = false,
                ),
            )
        },
        relayDiscovery = object : CellularRelayDiscoveryAdapter {
            override val support = RelayDiscoveryAdapterSupport(accepted, true, true, true, true, true)
            // One available relay with rtt 40, jitter 5 and no loss.
            override suspend fun discoverAndMeasure(backend: CellularBackendConfiguration, identity: VerifiedCellularIdentity) =
                Result.success(listOf(CellularRelayMeasurement("relay-1", "eu", "directory-1", true, 40, 5, 0.0, Instant.now().minusSeconds(1))))
        },
        floorControl = floor,
        liveAudio = audio,
    )

    /**
     * Only ch-1 resolves, to a group route on talkgroup 9; any other id yields null, which the
     * engine reports as CELLULAR_CHANNEL_NOT_FOUND.
     */
    private val routes = object : CellularChannelRouteResolver {
        override suspend fun resolve(channelId: String) =
            CellularChannelRoute(channelId, CommunicationCallType.GROUP, destinationTalkgroupId = 9).takeIf { channelId == "ch-1" }
    }

    /**
     * Every engine built here shares the same floor and audio fakes.
     */
    private fun engine() = CellularPttEngineFactory.production(backend, adapters, routes, Dispatchers.Default)

    /**
     * The cast throws if the result is a success or carries another exception type, so a wrong
     * outcome fails the test at this point.
     */
    private fun code(result: Result<*>) = (result.exceptionOrNull() as CellularOperationException).code

    @Test
    fun connectIsRefusedUntilBackendAndAdaptersAreReady() = runBlocking {
        // Without a backend, connect fails, and the same code shows up in the engine state while
        // the gate reports UNAVAILABLE.
        val unconfigured = CellularPttEngineFactory.unconfigured(Dispatchers.Default)
        assertEquals("CELLULAR_CONFIGURATION_MISSING", code(unconfigured.connect()))
        assertEquals("CELLULAR_CONFIGURATION_MISSING", unconfigured.state.value.lastErrorCode)
        assertEquals(CellularGateState.UNAVAILABLE, unconfigured.gateStatus.value.state)

        // An adapter whose acceptance is not production-enabled keeps the gate closed.
        val unaccepted = CellularPttEngineFactory.production(
            backend,
            adapters.copy(liveAudio = FakeAudio(audio.support.copy(acceptance = accepted.copy(productionEnabled = false)))),
            routes,
            Dispatchers.Default,
        )
        assertEquals("CELLULAR_AUDIO_ADAPTER_UNVERIFIED", code(unaccepted.connect()))
        assertEquals(CommunicationConnectionState.DISCONNECTED, unaccepted.state.value.connection)
        // A closed gate still returns a successful result, wrapping a Denied grant rather than a
        // failure.
        assertEquals(PttGrant.Denied(PttDenyReason.TRANSPORT_UNAVAILABLE, "CELLULAR_PTT_UNAVAILABLE"), unaccepted.requestPtt().getOrThrow())
    }

    @Test
    fun pttTakesTheFloorAndReleasesItOnPttUp() = runBlocking {
        val engine = engine()
        val events = mutableListOf<CommunicationEvent>()
        // The Unconfined dispatcher starts collecting inside launch, before connect runs, so the
        // CONNECTED event is caught.
        val collector = launch(Dispatchers.Unconfined) { engine.events.collect { events += it } }
        assertTrue(engine.connect().isSuccess)
        assertEquals(CellularGateState.AVAILABLE, engine.gateStatus.value.state)
        assertEquals("eu", engine.state.value.relayRegion)
        // Without a channel there is nothing to transmit on.
        assertEquals(PttDenyReason.NO_CHANNEL, (engine.requestPtt().getOrThrow() as PttGrant.Denied).reason)
        assertEquals("CELLULAR_CHANNEL_NOT_FOUND", code(engine.selectChannel("ch-2")))
        assertTrue(engine.selectChannel("ch-1").isSuccess)

        assertEquals(PttGrant.Granted, engine.requestPtt(PttInputSource.TOUCH).getOrThrow())
        assertEquals(CommunicationOperationState.TRANSMITTING, engine.state.value.operation)
        assertEquals(1001, audio.begun?.sourceRadioId)
        // A second source joins the held lease; the floor is released only when both let go.
        assertEquals(PttGrant.Granted, engine.requestPtt(PttInputSource.BLUETOOTH).getOrThrow())
        assertTrue(engine.releasePtt(PttInputSource.TOUCH).isSuccess)
        // Nothing is released after the first source lets go, which shows that the lease is still
        // held for Bluetooth.
        assertEquals(emptyList<String>(), floor.released)
        assertTrue(engine.releasePtt(PttInputSource.BLUETOOTH).isSuccess)

        // Each list holds lease-1 exactly once: the last release ends audio and frees the floor
        // one time each.
        assertEquals(listOf("lease-1"), audio.ended)
        assertEquals(listOf("lease-1"), floor.released)
        assertEquals(CommunicationOperationState.IDLE, engine.state.value.operation)
        // The Bluetooth join adds no second FLOOR_GRANTED or TRANSMIT_STARTED.
        assertEquals(
            listOf(
                CommunicationEventType.CONNECTED,
                CommunicationEventType.CHANNEL_CHANGED,
                CommunicationEventType.FLOOR_GRANTED,
                CommunicationEventType.TRANSMIT_STARTED,
                CommunicationEventType.TRANSMIT_ENDED,
            ),
            events.map { it.type },
        )
        // runBlocking waits for its children, and collect never ends on its own, so the collector
        // is cancelled before the test can return.
        collector.cancel()
        engine.close()
    }

    @Test
    fun aDeniedSourceMustReleaseBeforeAskingAgain() = runBlocking {
        val engine = engine()
        engine.connect().getOrThrow()
        engine.selectChannel("ch-1").getOrThrow()
        // A BUSY floor decision maps to PttDenyReason.FLOOR_BUSY with the code
        // CELLULAR_FLOOR_BUSY.
        floor.decision = CellularFloorDecision.Denied(CellularFloorDenyReason.BUSY, "busy")

        assertEquals(PttGrant.Denied(PttDenyReason.FLOOR_BUSY, "CELLULAR_FLOOR_BUSY"), engine.requestPtt().getOrThrow())
        floor.decision = null
        // Although the floor would now grant, the source that was denied is blocked until it
        // releases.
        assertEquals(PttGrant.Denied(PttDenyReason.SAFETY_BLOCKED, "CELLULAR_PTT_RELEASE_REQUIRED"), engine.requestPtt().getOrThrow())
        // The release succeeds even though no lease was granted, and it clears the block.
        engine.releasePtt().getOrThrow()
        assertEquals(PttGrant.Granted, engine.requestPtt().getOrThrow())
        engine.close()
    }

    @Test
    fun relayRecoveryWaitsWhileBusyAndOtherwiseReconnectsOnTheSameChannel() = runBlocking {
        val engine = engine()
        engine.connect().getOrThrow()
        engine.selectChannel("ch-1").getOrThrow()
        // The floor is now held and the engine is transmitting.
        engine.requestPtt().getOrThrow()

        // Recovery during a transmission is deferred, and the floor adapter is not reconnected, so
        // connects stays 1.
        assertEquals(CellularRelayRecoveryOutcomeV1.DEFERRED_BUSY, engine.recoverRelayBetweenCalls("ch-1").getOrThrow())
        assertEquals(1, floor.connects)

        engine.releasePtt().getOrThrow()
        // Once idle, recovery connects again (connects becomes 2) and keeps the connection state
        // and the ch-1 selection.
        assertEquals(CellularRelayRecoveryOutcomeV1.RECONNECTED, engine.recoverRelayBetweenCalls("ch-1").getOrThrow())
        assertEquals(2, floor.connects)
        assertEquals(CommunicationConnectionState.CONNECTED, engine.state.value.connection)
        assertEquals("ch-1", engine.state.value.selectedChannelId)
        engine.close()
    }
}
