package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant
import com.selsatia.dmr.engine.api.PttInputSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CellularPttEngine(private val adapters: CellularProductionAdapters? = null) : CommunicationEngine, AutoCloseable {
    private val lifecycleMutex = Mutex()
    private val pttMutex = Mutex()
    private val stateFlow = MutableStateFlow(CommunicationState())
    private val capabilityFlow = MutableStateFlow(
        CommunicationCapabilities(
            engineId = CELLULAR_PTT_ENGINE_ID,
            displayName = "Cellular PTT",
            supportsPrivateCall = true,
            supportsZones = true,
            supportsContactImport = true
        )
    )
    private val activeSources = mutableSetOf<PttInputSource>()
    private val releaseRequiredSources = mutableSetOf<PttInputSource>()
    private var acceptingPtt = false
    private var identity: VerifiedCellularIdentity? = null
    private var selectedRoute: CellularChannelRoute? = null
    private var activeLease: CellularFloorLease? = null
    private var pendingSource: PttInputSource? = null
    private var floorSession: CellularFloorSession? = null
    private var sessionGeneration = 0L
    private var requestGeneration = 0L
    private var safetyFaultLatched = false

    override suspend fun requestPtt(source: PttInputSource): Result<PttGrant> =
        openOperation {
            currentExecutionFailureAndFault()?.let { return@openOperation unavailablePtt(it) }
            val runtime = adapters ?: return@openOperation unavailablePtt("CELLULAR_PTT_UNAVAILABLE")
            // The checks and the marking of pendingSource share one pttMutex lock, so two sources
            // cannot both pass the "request in progress" check and both reach floor control.
            val pending = pttMutex.withLock {
                preparePttRequest(source)?.let { return@openOperation Result.success(it) }
                val verifiedIdentity = identity ?: return@openOperation unavailablePtt("CELLULAR_IDENTITY_UNAVAILABLE")
                val verifiedSession = floorSession ?: return@openOperation unavailablePtt("CELLULAR_SESSION_UNAVAILABLE")
                val route = selectedRoute
                    ?: return@openOperation denied(PttDenyReason.NO_CHANNEL, "CELLULAR_PTT_NO_CHANNEL")
                // This gives the request a number that PendingRequest carries along with
                // sessionGeneration, so later steps can recognise a superseded request.
                requestGeneration += 1
                pendingSource = source
                stateFlow.update {
                    // The state reports transmitting as true from the moment of the request,
                    // before any grant.
                    it.copy(operation = CommunicationOperationState.REQUESTING_PTT, transmitting = true, lastError = null)
                }
                PendingRequest(
                    generation = requestGeneration,
                    sessionGeneration = sessionGeneration,
                    source = source,
                    identity = verifiedIdentity,
                    floorSession = verifiedSession,
                    route = route
                )
            }

            // Floor control is called outside pttMutex. Other calls can change the engine state
            // while this suspends, so the answer is applied only through the pending snapshot.
            val decision = runtime.floorControl.requestFloor(
                CellularFloorRequest(
                    radioId = pending.identity.radioId,
                    route = pending.route,
                    sessionEpoch = pending.floorSession.sessionEpoch
                )
            ).getOrElse {
                currentExecutionFailureAndFault()?.let { code ->
                    return@openOperation unavailablePtt(code)
                }
                clearFailedPending(pending, "CELLULAR_FLOOR_REQUEST_FAILED")
                return@openOperation failure("CELLULAR_FLOOR_REQUEST_FAILED")
            }
            // This is checked again after the suspension, because a fault raised while waiting
            // must win over a floor that was just granted.
            currentExecutionFailureAndFault()?.let { code ->
                clearFailedPending(pending, code)
                return@openOperation unavailablePtt(code)
            }

            when (decision) {
                is CellularFloorDecision.Denied -> {
                    val deniedGrant = pttMutex.withLock {
                        // The state is reset only if this is still the current request. A stale
                        // denial must not clear a newer request or a newer session.
                        if (isCurrent(pending)) {
                            pendingSource = null
                            // A denied source has to be released before it can ask again. A held
                            // key therefore cannot keep retrying.
                            releaseRequiredSources += source
                            stateFlow.update { it.copy(operation = CommunicationOperationState.IDLE, transmitting = false) }
                        }
                        decision.toGrant()
                    }
                    emit(CommunicationEventType.FLOOR_DENIED, pending.route, code = deniedGrant.code)
                    Result.success(deniedGrant)
                }
                is CellularFloorDecision.Granted -> activateGrantedFloor(pending, decision.lease, runtime)
            }
        }

    // Answers the request locally when it can be denied or joined to an active lease;
    // returns null when the floor has to be requested from the floor control.
    private fun preparePttRequest(source: PttInputSource): PttGrant? {
        val current = stateFlow.value
        if (safetyFaultLatched) {
            releaseRequiredSources += source
            return PttGrant.Denied(PttDenyReason.SAFETY_BLOCKED, "CELLULAR_SAFETY_FAULT_LATCHED")
        }
        if (!acceptingPtt) {
            releaseRequiredSources += source
            return PttGrant.Denied(PttDenyReason.TRANSPORT_UNAVAILABLE, "CELLULAR_PTT_UNAVAILABLE")
        }
        // This comes before the transport checks, so a source that is already blocked is denied
        // without being added again.
        if (source in releaseRequiredSources) {
            return PttGrant.Denied(PttDenyReason.SAFETY_BLOCKED, "CELLULAR_PTT_RELEASE_REQUIRED")
        }
        if (current.connection !in setOf(CommunicationConnectionState.CONNECTED, CommunicationConnectionState.DEGRADED) ||
            !capabilityFlow.value.available
        ) {
            releaseRequiredSources += source
            return PttGrant.Denied(PttDenyReason.TRANSPORT_UNAVAILABLE, "CELLULAR_PTT_UNAVAILABLE")
        }
        when (current.operation) {
            CommunicationOperationState.RECEIVING -> {
                releaseRequiredSources += source
                return PttGrant.Denied(PttDenyReason.RECEIVING, "CELLULAR_PTT_RX_LOCKED")
            }
            CommunicationOperationState.HANG_TIME -> {
                releaseRequiredSources += source
                return PttGrant.Denied(PttDenyReason.CHANNEL_BUSY, "CELLULAR_PTT_HANG_TIME")
            }
            else -> Unit
        }
        // If a lease is active, the source joins it without a new floor request. This is checked
        // only after the receive and hang-time locks.
        if (activeLease != null) {
            activeSources += source
            return PttGrant.Granted
        }
        // This does not mark the source as release-required, so it may retry once the pending
        // request settles. The same holds for a missing channel.
        if (pendingSource != null) {
            return PttGrant.Denied(PttDenyReason.SAFETY_BLOCKED, "CELLULAR_PTT_REQUEST_IN_PROGRESS")
        }
        val route = selectedRoute
            ?: return PttGrant.Denied(PttDenyReason.NO_CHANNEL, "CELLULAR_PTT_NO_CHANNEL")
        if (route.receiveOnly) {
            releaseRequiredSources += source
            return PttGrant.Denied(PttDenyReason.RECEIVE_ONLY, "CELLULAR_PTT_RECEIVE_ONLY")
        }
        if (current.operation != CommunicationOperationState.IDLE) {
            releaseRequiredSources += source
            return PttGrant.Denied(PttDenyReason.SAFETY_BLOCKED, "CELLULAR_PTT_OPERATION_BLOCKED")
        }
        return null
    }

    /**
     * This is a snapshot taken under pttMutex, used after the lock is released.
     */
    private data class PendingRequest(
        val generation: Long,
        val sessionGeneration: Long,
        val source: PttInputSource,
        val identity: VerifiedCellularIdentity,
        val floorSession: CellularFloorSession,
        val route: CellularChannelRoute
    )
}
