package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationStatus
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OfflineMeshEngine(
    private val configuration: OfflineMeshConfiguration?,
    private val now: () -> Instant,
    private val mode: OfflineMeshMode,
) : CommunicationEngine {

    private val mutex = Mutex()
    private val _state = MutableStateFlow(CommunicationState(status = CommunicationStatus.IDLE))
    private val _meshStatus = MutableStateFlow(MeshRuntimeStatus(mode = mode))

    override val state: StateFlow<CommunicationState> = _state

    private var identity: MeshDeviceIdentity? = null
    private var activeGateway: MeshGatewayAdvertisement? = null
    private var activeRoute: MeshRouteAdvertisement? = null
    private var inboundCall: MeshInboundCall? = null
    private val lostGatewayFloorById = mutableMapOf<String, LostGatewayFloor>()
    private var lifecycleEpoch = 0L

    private suspend fun handleLocalIdentityExpirySignal(source: MeshSignalSource) {
        // Capture the lifecycle epoch together with the expired identity while holding the lock.
        val expired = mutex.withLock {
            val current = identity
            if (signalSourceCurrentLocked(source) && current != null && !identityIsCurrent(current)) {
                lifecycleEpoch to current
            } else {
                null
            }
        } ?: return
        // Enforcement runs after the lock is released, using the epoch and identity captured under
        // it.
        enforceRuntimeAuthorizationExpiry("MESH_IDENTITY_EXPIRED", expired.first, expired.second)
    }

    private suspend fun acceptGateway(advertisement: MeshGatewayAdvertisement?, source: MeshSignalSource) {
        // Outside gateway mode every advertisement is ignored, including null loss signals.
        if (mode != OfflineMeshMode.GATEWAY) {
            return
        }
        if (advertisement == null) {
            handleGatewayLost(source = source)
            return
        }
        // Expiry must be strictly after now; an advertisement expiring this instant is malformed.
        val wellFormed = advertisement.gatewayId.isNotBlank() &&
            advertisement.routeEpoch >= 0L &&
            advertisement.expiresAt.isAfter(now()) &&
            advertisement.backhaulAuthenticated &&
            advertisement.endToEndEncryptionPreserved &&
            advertisement.authenticationEnvelopeId.isNotBlank()
        // With no configuration or security boundary, or a failed authentication, the gateway is
        // null and counts as rejected.
        val gateway = if (wellFormed) {
            configuration?.security?.let { boundary ->
                boundary.authenticateGateway(advertisement).getOrNull()
            }
        } else {
            null
        }
        val accepted = gateway?.advertisement
        if (accepted == null) {
            recordRejectedFromSignal(source, "MESH_GATEWAY_AUTH_REJECTED")
            return
        }
        mutex.withLock {
            // Advertisements from a source that is no longer current are dropped without recording
            // a rejection.
            if (signalSourceCurrentLocked(source)) {
                // A gateway reported lost earlier may only return with a newer epoch, or with a
                // later expiry on the same epoch when the floor allows it.
                val floor = lostGatewayFloorById[accepted.gatewayId]
                // Example: floor at epoch 5 rejects epoch 4, accepts epoch 6, and accepts epoch 5
                // only when allowed and expiring after the floor's expiry.
                if (floor == null || accepted.routeEpoch >= floor.routeEpoch &&
                    (accepted.routeEpoch != floor.routeEpoch ||
                        floor.sameEpochLaterExpiryAllowed && accepted.expiresAt.isAfter(floor.expiresAt))
                ) {
                    val current = activeGateway
                    // Replaces the active gateway only on a higher epoch, or the same epoch with a
                    // strictly later expiry, so a repeated advertisement emits no second
                    // GATEWAY_CHANGED.
                    if (current == null || current.routeEpoch <= accepted.routeEpoch &&
                        (current.routeEpoch != accepted.routeEpoch || accepted.expiresAt.isAfter(current.expiresAt))
                    ) {
                        activeGateway = accepted
                        _meshStatus.value = _meshStatus.value.copy(
                            gateway = MeshGatewayStatus(accepted.gatewayId, accepted.routeEpoch, accepted.expiresAt),
                        )
                        // A gateway without a route still leaves transmit blocked and reports
                        // MESH_ROUTE_UNAVAILABLE.
                        val connectionState = if (activeRoute == null) {
                            CommunicationConnectionState.OUT_OF_RANGE
                        } else {
                            CommunicationConnectionState.CONNECTED
                        }
                        val route = activeRoute
                        _state.value = _state.value.copy(
                            connectionState = connectionState,
                            isTransmitBlocked = route == null || inboundCall != null,
                            errorCode = if (route == null) "MESH_ROUTE_UNAVAILABLE" else null,
                        )
                        refreshReadiness()
                        refreshCapabilities()
                        scheduleGatewayExpiryLocked(accepted)
                        emitEvent(CommunicationEventType.GATEWAY_CHANGED)
                    }
                }
            }
        }
    }

}
