/*
 * Checks the gate that decides, per transport and operation, whether a SELECT or PTT request may
 * go ahead. The gate is built over a mesh coordinator whose evidence gate fails on every call and
 * over an unconfigured mesh engine. The only difference between the two gates under test is the
 * cj1RfPrimaryDevice flag. The helpers block on the suspend evaluate with runBlocking: code reads
 * the decision code of a SELECT, and allowed reads whether a PTT is authorized.
 */
package com.selsatia.dmr.di

import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.TransportAuthorizationOperation
import com.selsatia.dmr.engine.api.TransportAuthorizationRequest
import com.selsatia.dmr.engine.mesh.MeshCoordinationException
import com.selsatia.dmr.engine.mesh.MeshReadinessEvidenceGate
import com.selsatia.dmr.engine.mesh.MeshReadinessReport
import com.selsatia.dmr.engine.mesh.MeshReadinessRequest
import com.selsatia.dmr.engine.mesh.MeshTransportEvidenceAuthenticator
import com.selsatia.dmr.engine.mesh.OfflineMeshEngineFactory
import com.selsatia.dmr.engine.mesh.OfflineMeshModeCoordinator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OfflineMeshTransportAuthorizationGateTest {
    /**
     * Every verify call fails with MESH_TRANSPORT_EVIDENCE_UNAVAILABLE, so no mesh transport can
     * obtain a current authorization through this coordinator.
     */
    private val coordinator = OfflineMeshModeCoordinator(
        MeshTransportEvidenceAuthenticator("PROJECT_CJ1_UNCONFIGURED", object : MeshReadinessEvidenceGate {
            override suspend fun verify(request: MeshReadinessRequest): Result<MeshReadinessReport> =
                Result.failure(MeshCoordinationException("MESH_TRANSPORT_EVIDENCE_UNAVAILABLE"))
        }),
    )
    private val engine = OfflineMeshEngineFactory.unconfigured()

    private fun code(gate: OfflineMeshTransportAuthorizationGate, transport: CommunicationTransport) = runBlocking {
        gate.evaluate(TransportAuthorizationRequest(transport, TransportAuthorizationOperation.SELECT)).code
    }

    private fun allowed(gate: OfflineMeshTransportAuthorizationGate, transport: CommunicationTransport) = runBlocking {
        gate.evaluate(TransportAuthorizationRequest(transport, TransportAuthorizationOperation.PTT)).authorized
    }

    @Test
    fun rfOnlyOnTheCj1PlatformCellularAlwaysMeshOnlyWithACurrentAuthorization() {
        val offCj1 = OfflineMeshTransportAuthorizationGate(coordinator, engine, cj1RfPrimaryDevice = false)
        val onCj1 = OfflineMeshTransportAuthorizationGate(coordinator, engine, cj1RfPrimaryDevice = true)
        assertEquals("CJ1_RF_UNAVAILABLE_ON_THIS_DEVICE", code(offCj1, CommunicationTransport.CJ1_RF))
        assertTrue(allowed(onCj1, CommunicationTransport.CELLULAR))
        assertTrue(allowed(onCj1, CommunicationTransport.CJ1_RF))
        // The unconfigured engine is bound to direct mode: another mesh transport is refused first.
        assertEquals("MESH_AUTHORIZATION_TRANSPORT_MISMATCH", code(onCj1, CommunicationTransport.MESH_GATEWAY))
        // OFFLINE_DIRECT passes the transport check, so it reaches the authorization step, and the
        // failing evidence gate leaves nothing current there.
        assertEquals("MESH_CURRENT_AUTHORIZATION_REQUIRED", code(onCj1, CommunicationTransport.OFFLINE_DIRECT))
    }
}
