package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CellularPttEngine(
    private val protocol: CellularCallProtocolEngine,
    private val adapters: CellularProductionAdapters?,
    private val routeResolver: CellularChannelRouteResolver,
    private val protocolScope: CoroutineScope,
    private val selectedBackend: SelectedDmrBackendId?,
) : CommunicationEngine, AutoCloseable {
    private val stateFlow = MutableStateFlow(CommunicationState())
    private val lifecycleMutex = Mutex()
    private val pttMutex = Mutex()
    private var identity: VerifiedCellularIdentity? = null
    private var selectedRoute: CellularChannelRoute? = null

    override suspend fun selectChannel(channelId: String): Result<Unit> = openOperation {
        lifecycleMutex.withLock {
            selectChannelLocked(channelId)
        }
    }

    /**
     * Callers must hold lifecycleMutex, so two selections cannot interleave between floor control
     * and the state update.
     */
    private suspend fun selectChannelLocked(channelId: String): Result<Unit> {
        // A current fault is reported ahead of any other selection error.
        currentExecutionFailureAndFault()?.let { return failure(it) }
        val activeAdapters = adapters ?: return failure("CELLULAR_ADAPTERS_MISSING")
        // A degraded connection still accepts route changes.
        if (
            stateFlow.value.connection !in setOf(
                CommunicationConnectionState.CONNECTED,
                CommunicationConnectionState.DEGRADED,
            )
        ) {
            return failure("CELLULAR_NOT_CONNECTED")
        }
        if (channelId.isBlank()) return failure("CELLULAR_CHANNEL_ID_INVALID")
        // Route changes are refused while a call is active and are allowed only when idle or in
        // hang time.
        if (stateFlow.value.operation !in setOf(CommunicationOperationState.IDLE, CommunicationOperationState.HANG_TIME)) {
            return failure("CELLULAR_ROUTE_CHANGE_BUSY")
        }
        val route = routeResolver.resolve(channelId) ?: return failure("CELLULAR_CHANNEL_NOT_FOUND")
        validateRoute(route)?.let { return failure(it) }
        authorizeRoute(route, identity)?.let { return failure(it) }
        // Select the route at floor control before the observable selection moves,
        // so a failed switch leaves the previous channel in place.
        if (activeAdapters.floorControl.selectRoute(route).isFailure) {
            return failure("CELLULAR_ROUTE_SELECT_FAILED")
        }
        // State can change while selectRoute suspends, so faults are checked again; a failure here
        // returns before selectedRoute or the observable state change.
        currentExecutionFailureAndFault()?.let { return failure(it) }
        // The selected route is guarded by pttMutex.
        pttMutex.withLock {
            selectedRoute = route
        }
        stateFlow.update {
            it.copy(
                channelId = route.channelId,
                callType = route.callType,
                destinationTalkgroupId = route.destinationTalkgroupId,
                destinationRadioId = route.destinationRadioId,
            )
        }
        // The event is emitted after the state update, so listeners see the new channel.
        emit(CommunicationEventType.CHANNEL_CHANGED, route)
        return Result.success(Unit)
    }
}
