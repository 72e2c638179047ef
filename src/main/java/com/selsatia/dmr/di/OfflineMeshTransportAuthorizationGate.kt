/*
 * Decides for each request whether a transport may be used: CJ1 RF by a fixed device flag,
 * cellular unconditionally, and the three mesh transports through a chain of checks against the
 * coordinator's current authorization and a runtime snapshot from the mesh engine. The mesh chain
 * stops at the first failing check and returns a deny reason code. It allows only when every check
 * passes, and then returns the binding's authorization context id. The changes flow tells callers
 * when coordinator or engine state has moved, so they can re-evaluate.
 */
package com.selsatia.dmr.di

import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.TransportAuthorizationDecision
import com.selsatia.dmr.engine.api.TransportAuthorizationGate
import com.selsatia.dmr.engine.api.TransportAuthorizationRequest
import com.selsatia.dmr.engine.mesh.OfflineMeshEngine
import com.selsatia.dmr.engine.mesh.OfflineMeshModeCoordinator

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Authorizes transports: CJ1 RF by device role, cellular always, and mesh transports only
 * against the coordinator's current authorization and the engine's runtime binding.
 */
class OfflineMeshTransportAuthorizationGate(
    private val coordinator: OfflineMeshModeCoordinator,
    private val meshEngine: OfflineMeshEngine,
    private val cj1RfPrimaryDevice: Boolean,
) : TransportAuthorizationGate {
    /**
     * combine emits nothing until all three flows have emitted once, then emits on each later
     * emission from any of them; the values are dropped because evaluate rereads current state.
     */
    override val changes: Flow<Unit> = combine(
        coordinator.status,
        coordinator.authorizationGeneration,
        meshEngine.meshStatus,
    ) { _, _, _ -> Unit }

    /**
     * The when has no else branch, so adding a transport value fails to compile until it is routed
     * here.
     */
    override suspend fun evaluate(request: TransportAuthorizationRequest): TransportAuthorizationDecision =
        when (request.transport) {
            CommunicationTransport.CJ1_RF ->
                cj1RfTransportAuthorizationDecision(cj1RfPrimaryDevice)
            CommunicationTransport.CELLULAR -> TransportAuthorizationDecision.allow()
            CommunicationTransport.OFFLINE_DIRECT,
            CommunicationTransport.OFFLINE_MESH,
            CommunicationTransport.MESH_GATEWAY,
            -> evaluateMesh(request)
        }

    private suspend fun evaluateMesh(
        request: TransportAuthorizationRequest,
    ): TransportAuthorizationDecision {
        val selectedTransport = request.transport
        // The request must name exactly the transport the engine is running; for example, an
        // OFFLINE_MESH request while the engine runs MESH_GATEWAY is denied.
        if (selectedTransport != meshEngine.transport) {
            return TransportAuthorizationDecision.deny(
                "MESH_AUTHORIZATION_TRANSPORT_MISMATCH",
            )
        }
        val authorization = coordinator.currentAuthorization()
            ?: return TransportAuthorizationDecision.deny(
                "MESH_CURRENT_AUTHORIZATION_REQUIRED",
            )
        val binding = authorization.binding
        // A null expected context id skips this check; a non-null one pins the request to that
        // specific authorization context.
        if (
            request.expectedAuthorizationContextId != null &&
            request.expectedAuthorizationContextId != binding.authorizationContextId
        ) {
            return TransportAuthorizationDecision.deny(
                "MESH_AUTHORIZATION_CONTEXT_CHANGED",
            )
        }
        val runtime = meshEngine.authorizationRuntimeBindingSnapshot()
        // The authorization must still be the very same instance after taking the runtime snapshot.
        if (coordinator.currentAuthorization() !== authorization) {
            return TransportAuthorizationDecision.deny(
                "MESH_AUTHORIZATION_CONTEXT_CHANGED",
            )
        }
        // The runtime snapshot is compared only with an authorization confirmed unchanged across
        // the snapshot.
        if (
            !authorization.liveVoiceSelectionReady ||
                !exactMeshAuthorizationMatches(
                    authorization = binding,
                    runtime = runtime,
                    transport = selectedTransport,
                    operation = request.operation,
                )
        ) {
            return TransportAuthorizationDecision.deny("MESH_AUTHORIZATION_PROFILE_MISMATCH")
        }
        // The returned context id is the value a later request can pass as
        // expectedAuthorizationContextId, so that request is denied if the context has changed
        // since.
        return TransportAuthorizationDecision.allow(
            "MESH_EXACT_AUTHORIZATION_CURRENT",
            binding.authorizationContextId,
        )
    }
}
