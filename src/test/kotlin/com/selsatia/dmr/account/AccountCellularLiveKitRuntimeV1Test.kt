/*
 * Drives the account cellular LiveKit runtime against a proxied account API and a fake room, which
 * log call names into one shared list that the tests search. The cases cover: connecting through
 * the PTT engine until the cellular dashboard shows live with PTT enabled; revoking while
 * transmitting; a microphone that opens on the second try; and revoking local capture while an
 * authorization change waits on the session lock. Each test runs the runtime on its own scope and
 * cancels that scope at the end, so background jobs stop.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.PttInputSource
import com.selsatia.dmr.engine.cellular.CellularGateState
import com.selsatia.dmr.feature.cellular.cellularDashboardPresentation
import com.selsatia.dmr.proxy
import java.lang.reflect.Proxy
import java.net.URI
import java.time.Instant
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountCellularLiveKitRuntimeV1Test {
    /**
     * Synchronized because the API proxy and the fake room append to it from runtime coroutines on
     * other threads while the test thread reads it.
     */
    private val calls = Collections.synchronizedList(mutableListOf<String>())
    /**
     * A getter, so each access builds a new lease that expires three seconds after that moment.
     */
    private val lease get() = AccountCellularAuthorizationLease("lease-1", true, Instant.now().plusSeconds(3), 1_000L)
    private val authorization = AccountCellularAuthorization(
        contextId = "account_" + "a".repeat(64),
        bearerToken = "t".repeat(43),
        userId = "0b1c2d3e-0000-4000-8000-000000000001",
        deviceId = "0b1c2d3e-0000-4000-8000-000000000002",
        installationId = "0b1c2d3e-0000-4000-8000-000000000003",
        talkgroupId = "0b1c2d3e-0000-4000-8000-000000000004",
        talkgroupName = "Ops",
        role = LinkdTalkgroupRole.OWNER,
        expiresAt = Instant.now().plusSeconds(600),
    )

    // Answers the grant, lease and floor calls with values that pass the runtime's checks.
    private val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AccountApiClient::class.java)) { _, method, args ->
        calls += method.name
        // Taken per call, so every returned time is relative to that call.
        val now = Instant.now()
        // The floor request echoes the call's third argument as the lease's second field; renew
        // puts a fixed value there instead. Any other method returns Unit.
        when (method.name) {
            "createCellularLiveKitGrant" -> {
                // The grant expires 60 s after issue, and its second time is 15 s earlier, 45 s
                // after issue.
                val expiresAt = now.plusSeconds(60)
                AccountCellularLiveKitGrant(
                    URI("wss://media.example"), "token", "me", "room", authorization.talkgroupId,
                    authorization.talkgroupName, authorization.deviceId, "grant-1", expiresAt,
                    expiresAt.minusSeconds(15), lease, AccountCellularFloorPolicy(3_000L, 180_000L),
                )
            }
            "refreshCellularAuthorizationLease" -> lease
            "requestCellularFloor" -> AccountCellularFloorLease("floor-1", args!![2] as String, now, now.plusSeconds(3), now.plusSeconds(180))
            "renewCellularFloor" -> AccountCellularFloorLease("floor-1", "unused", now, now.plusSeconds(3), now.plusSeconds(180))
            else -> Unit
        }
    } as AccountApiClient

    // micRefusals: how many times enabling the microphone fails before it opens.
    private class FakeRoom(private val calls: MutableList<String>, private var micRefusals: Int = 0) : AccountCellularRoom {
        override val participantCount = 1
        override suspend fun connect(serverUrl: String, token: String) { calls += "room.connect" }
        /**
         * Enabling fails while micRefusals is positive, counting it down. With micRefusals 1, the
         * first enable fails (1 -> 0) and the second succeeds (0 <= 0). Disabling always succeeds
         * and is logged as mic:false.
         */
        override suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean { calls += "mic:$enabled"; return !enabled || micRefusals-- <= 0 }
        /**
         * Suspends until cancelled, so the room never produces events and the collector lives
         * until its scope ends.
         */
        override suspend fun collectEvents(collector: suspend (AccountCellularRoomEvent) -> Unit) = awaitCancellation()
        override fun release() { calls += "room.release" }
    }

    @Test
    fun aConnectedAccountRouteIsLiveForTheCellularDashboard() = runBlocking {
        // The SupervisorJob stops one failed child from cancelling the others.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val authorizations = MutableStateFlow<AccountCellularAuthorization?>(authorization)
        // Only getCellularAuthorization matters here; every other repository call gets a new
        // default client-state flow.
        val repository = proxy<AccountRepository> { name ->
            if (name == "getCellularAuthorization") authorizations else MutableStateFlow(AccountClientState())
        }
        val runtime = AccountCellularLiveKitRuntimeV1(
            context = null,
            api = api,
            account = repository,
            roomFactory = object : AccountCellularRoomFactory { override fun create() = FakeRoom(calls) },
            runtimeScope = scope,
        )
        val engine = AccountCellularPttEngineV1(repository, runtime, scope = scope)
        // With an authorization present and nothing connected yet, the gate starts in
        // READY_TO_CONNECT.
        assertEquals(CellularGateState.READY_TO_CONNECT, engine.gateStatus.value.state)
        assertTrue(engine.connect().isSuccess)
        // connect can succeed before the state turns CONNECTED, so the test polls every 10 ms for
        // up to 5 s.
        withTimeout(5_000) { while (engine.state.value.connection != CommunicationConnectionState.CONNECTED) delay(10) }
        assertEquals(CellularGateState.AVAILABLE, engine.gateStatus.value.state)
        assertEquals("media.example", engine.state.value.relayRegion)
        val dashboard = cellularDashboardPresentation(engine.gateStatus.value, engine.state.value, coordinatorSelected = true, accountCellularMode = true)
        assertTrue(dashboard.liveConnected && dashboard.pttEnabled)
        scope.cancel()
    }

    @Test
    fun revokeDuringTransmitMutesReleasesFloorAndClosesLease() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val source = object : AccountCellularAuthorizationSource {
            override val cellularAuthorization = MutableStateFlow<AccountCellularAuthorization?>(authorization)
        }
        val runtime = AccountCellularLiveKitRuntimeV1(
            context = null,
            api = api,
            account = source,
            roomFactory = object : AccountCellularRoomFactory { override fun create() = FakeRoom(calls) },
            runtimeScope = scope,
        )
        // Gives the work the runtime launched on the scope time to start before connect is called.
        delay(100)
        assertTrue(runtime.connect(authorization).isSuccess)
        assertEquals(AccountCellularMediaConnection.READY, runtime.status.value.connection)

        // Granting the floor opens the microphone, which shows as transmitting in the status.
        assertEquals(AccountCellularFloorDecision.Granted, runtime.requestFloor(PttInputSource.TOUCH).getOrThrow())
        assertTrue(runtime.status.value.transmitting)

        assertTrue(runtime.revokeAndDisconnect("ACCOUNT_CELLULAR_USER_DISCONNECT").isSuccess)
        // The floor release runs in the background after the local floor is cleared.
        withTimeout(5_000) { while ("releaseCellularFloor" !in calls) delay(10) }
        val status = runtime.status.value
        assertEquals(AccountCellularMediaConnection.DISCONNECTED, status.connection)
        assertFalse(status.transmitting)
        // Together these log entries show the microphone was disabled, the floor released and the
        // lease closed.
        assertTrue("mic:false" in calls)
        assertTrue("releaseCellularFloor" in calls)
        assertTrue("closeCellularAuthorizationLease" in calls)
        scope.cancel()
    }

    @Test
    fun aBluetoothPressTakesTheFloorWhenTheMicrophoneOpensOnTheSecondTry() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val source = object : AccountCellularAuthorizationSource {
            override val cellularAuthorization = MutableStateFlow<AccountCellularAuthorization?>(authorization)
        }
        // With micRefusals 1, the first microphone enable fails, so the grant depends on the
        // runtime trying again.
        val rooms = object : AccountCellularRoomFactory { override fun create() = FakeRoom(calls, micRefusals = 1) }
        val runtime = AccountCellularLiveKitRuntimeV1(null, api, source, rooms, scope)
        delay(100)
        assertTrue(runtime.connect(authorization).isSuccess)
        assertEquals(AccountCellularFloorDecision.Granted, runtime.requestFloor(PttInputSource.BLUETOOTH).getOrThrow())
        // Exactly two enable attempts: one refused and one accepted.
        assertEquals(2, calls.count { it == "mic:true" })
        assertTrue(runtime.status.value.transmitting)
        scope.cancel()
    }

    @Test
    fun anAccountChangeWhileLocalCaptureIsRevokedDoesNotDeadlock() = runBlocking {
        // The account drops its authorization and revokes local capture at once, as the repository's
        // revokeCellularAuthorization does; one thread plays what the runtime's threads can hit: the
        // authorization collector queued on the session lock while the revoke holds the floor lock.
        val source = object : AccountCellularAuthorizationSource {
            override val cellularAuthorization = MutableStateFlow<AccountCellularAuthorization?>(authorization)
        }
        // Runs on runBlocking's single thread, so the yields below, not thread timing, fix the
        // order of steps.
        val scope = CoroutineScope(coroutineContext + Job())
        val rooms = object : AccountCellularRoomFactory { override fun create() = FakeRoom(calls) }
        val runtime = AccountCellularLiveKitRuntimeV1(null, api, source, rooms, scope)
        // Lets the collectors the runtime launched start before the test takes the lock.
        yield()
        // Holding the session lock makes the collector that reacts to the null authorization queue
        // on it.
        runtime.sessionMutex.lock()
        source.cellularAuthorization.value = null
        yield()
        // The revoke starts at the next yield while the session lock is still held.
        val revoke = scope.async { runtime.revokeLocalCapture("ACCOUNT_CONTEXT_CHANGED") }
        yield()
        // Releasing the lock lets the queued collector proceed. The test passes only if the revoke
        // also finishes.
        runtime.sessionMutex.unlock()
        // If the revoke stays pending, the 2 s timeout gives null and the assertion fails.
        assertTrue(withTimeoutOrNull(2_000) { revoke.await() }?.isSuccess == true)
        scope.cancel()
    }
}
