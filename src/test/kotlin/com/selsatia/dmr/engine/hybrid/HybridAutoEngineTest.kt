/*
 * Checks the hybrid engine, which routes traffic to one of three engines (CJ1 RF, cellular, mesh)
 * according to an authorization gate. The three fakes all start CONNECTED, so the test can see
 * which one gets disconnected. SwitchableGate allows the transports in a mutable set, and an emit
 * on its changes flow makes the engine evaluate again. With the failure policy set to
 * RETURN_TO_CJ1_RF and no automatic configuration or quality source, only manual selection and
 * revocation come into play. Each test's engine is closed afterwards.
 */
package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.FakeEngine
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.TransportAuthorizationDecision
import com.selsatia.dmr.engine.api.TransportAuthorizationGate
import com.selsatia.dmr.engine.api.TransportAuthorizationRequest
import java.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric, so kotlinx.coroutines probes the sandbox's android.os.Build, not the bare
// android-all one that cannot initialise on the JVM.
@RunWith(RobolectricTestRunner::class)
class HybridAutoEngineTest {

    private val rf = FakeEngine(CommunicationTransport.CJ1_RF, CommunicationConnectionState.CONNECTED)
    private val cellular = FakeEngine(CommunicationTransport.CELLULAR, CommunicationConnectionState.CONNECTED)
    private val mesh = FakeEngine(CommunicationTransport.OFFLINE_MESH, CommunicationConnectionState.CONNECTED)
    /**
     * The tests change allowed directly and then emit on changes.
     */
    private val gate = SwitchableGate()
    private val engine = HybridAutoEngine(
        cj1Rf = rf,
        cellular = cellular,
        mesh = mesh,
        authorizationGate = gate,
        authorizationFailurePolicy = HybridAuthorizationFailurePolicy.RETURN_TO_CJ1_RF,
        automaticConfiguration = null,
        qualitySource = null,
        dispatcher = Dispatchers.Default,
        clock = Clock.systemUTC(),
    )

    @After
    fun close() = engine.close()

    @Test
    fun manualSelectionMovesTrafficOnlyToAnAuthorizedAddOn() = runBlocking {
        gate.allowed = setOf(CommunicationTransport.CELLULAR)

        assertTrue(engine.selectManualTransport(CommunicationTransport.CELLULAR).isSuccess)
        assertEquals(CommunicationTransport.CELLULAR, engine.transport)
        assertEquals(1, cellular.connects)
        assertEquals(CommunicationConnectionState.DISCONNECTED, rf.state.value.connection)

        assertTrue(engine.selectManualTransport(CommunicationTransport.OFFLINE_MESH).isFailure)
        assertEquals(CommunicationTransport.CELLULAR, engine.transport)
        assertEquals(0, mesh.connects)
    }

    @Test
    fun revokedAuthorizationFailsSafeBackToCj1Rf() = runBlocking {
        gate.allowed = setOf(CommunicationTransport.CELLULAR)
        engine.selectManualTransport(CommunicationTransport.CELLULAR).getOrThrow()

        // Revocation takes two steps: emptying the set changes the answers, and the emit makes the
        // engine evaluate them again.
        gate.allowed = emptySet()
        gate.changes.emit(Unit)

        // The engine reacts on Dispatchers.Default, so the test waits up to 5 s for a status on
        // CJ1_RF instead of reading it once.
        val status = withTimeout(5_000) {
            engine.hybridStatus.first { it.selectedTransport == CommunicationTransport.CJ1_RF }
        }
        assertEquals(HybridSelectionMode.RF_LOCKED, status.mode)
        assertEquals(CommunicationConnectionState.DISCONNECTED, cellular.state.value.connection)
        assertEquals(CommunicationTransport.CJ1_RF, engine.transport)
    }

    /**
     * Allows exactly the transports in allowed and denies the rest with TEST_DENIED.
     */
    private class SwitchableGate : TransportAuthorizationGate {
        /**
         * Written from the test thread and read in evaluate on dispatcher threads, so each write
         * must be visible there.
         */
        @Volatile
        var allowed: Set<CommunicationTransport> = emptySet()
        /**
         * replay = 1 keeps the last signal for a collector that subscribes after the emit.
         */
        override val changes = MutableSharedFlow<Unit>(replay = 1)

        override suspend fun evaluate(request: TransportAuthorizationRequest): TransportAuthorizationDecision =
            if (request.transport in allowed) {
                TransportAuthorizationDecision.allow(authorizationContextId = "TEST_CONTEXT")
            } else {
                TransportAuthorizationDecision.deny("TEST_DENIED")
            }
    }
}
