package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEvent
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import java.time.Clock
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CellularPttEngine(
    private val backend: CellularBackendConfiguration?,
    private val adapters: CellularProductionAdapters,
    private val execution: CellularExecutionContextV1,
    private val clock: Clock,
    private val scope: CoroutineScope,
) : CommunicationEngine, AutoCloseable {
    private val closed = AtomicBoolean(false)
    private val pttMutex = Mutex()
    private val stateFlow = MutableStateFlow(initialState())
    private val eventFlow = MutableSharedFlow<CommunicationEvent>(extraBufferCapacity = 64)
    private var sessionGeneration = 0L
    private var acceptingPtt = false
    private var safetyFaultLatched = false
    private var floorSession: CellularFloorSession? = null
    private var ownerTestExecutionExpiryJob: Job? = null

    private fun startOwnerTestExecutionExpiryWatchdog() {
        // Only owner-test execution with a configured backend gets a watchdog; otherwise no job is
        // started.
        val ownerExecution = execution as? CellularExecutionContextV1.OwnerTest ?: return
        val configuredBackend = backend ?: return
        ownerTestExecutionExpiryJob = scope.launch {
            // Re-checks the owner-test gate at most every 250 ms until it reports a failure.
            while (!closed.get()) {
                val now = clock.instant()
                ownerExecution.gate.failureCode(configuredBackend, now)?.let { code ->
                    enterSafetyFault(code)
                    // Stops after the first failure, since the fault is now latched and further
                    // checks would re-enter it.
                    return@launch
                }
                val untilExpiry = Duration.between(now, ownerExecution.gate.expiresAt).toMillis()
                // Sleeps until the gate's expiry but never longer than 250 ms, and at least 1 ms
                // so a past expiry cannot spin. Expiry 90 ms away gives 90; 10 s away gives 250;
                // already passed gives 1.
                delay(untilExpiry.coerceAtLeast(1L).coerceAtMost(250L))
            }
        }
    }

    private suspend fun currentExecutionFailureAndFault(): String? {
        // The fault is entered before the code is returned, so callers see the latched state.
        val code = currentExecutionFailureCodeNow() ?: return null
        enterSafetyFault(code)
        return code
    }

    private fun currentExecutionFailureCodeNow(): String? {
        val owner = execution as? CellularExecutionContextV1.OwnerTest ?: return null
        val configuredBackend = backend
            ?: return "CELLULAR_CONFIGURATION_MISSING"
        return owner.gate.failureCode(configuredBackend, clock.instant())
    }

    private suspend fun isCurrentSessionEvent(
        generation: Long,
        expectedEpoch: Long,
        eventEpoch: Long,
    ): Boolean = pttMutex.withLock {
        // An event counts only if its generation, its epoch and the live session epoch all match
        // and PTT is still accepted without a latched fault. A stale or late event therefore
        // returns false.
        generation == sessionGeneration &&
            acceptingPtt &&
            !safetyFaultLatched &&
            floorSession?.sessionEpoch == expectedEpoch &&
            eventEpoch == expectedEpoch
    }

    public override val state: StateFlow<CommunicationState> = stateFlow.asStateFlow()
    public override val events: Flow<CommunicationEvent> = eventFlow.asSharedFlow()

    private suspend fun <T> openOperation(block: suspend () -> Result<T>): Result<T> =
        if (closed.get()) failure("CELLULAR_ENGINE_CLOSED") else block()

    private fun runtimeFault(code: String, requirement: CellularGateRequirement): CellularFeatureGateStatus =
        CellularFeatureGateStatus(
            CellularGateState.FAULT,
            code,
            if (execution.mode == CellularExecutionModeV1.OWNER_TEST) {
                "Owner test stopped because a signed live-test check failed; production remains unavailable."
            } else {
                "Cellular PTT is unavailable because a required live production check failed."
            },
            setOf(requirement),
            backend?.configurationId,
            execution.mode,
        )

    private fun currentReadiness(): CellularFeatureGateStatus {
        return CellularReadiness.report(backend, adapters, execution, clock.instant())
    }

    private fun currentReadinessFailureCode(): String? {
        return CellularReadiness.failureCode(backend, adapters, execution, clock.instant())
    }

    private fun scanAdapterFailureCode(): String? {
        return CellularAuxiliaryReadiness.scanFailureCode(adapters, backend, execution, clock.instant())
    }

    private fun emergencyAdapterFailureCode(): String? {
        return CellularAuxiliaryReadiness.emergencyFailureCode(adapters, backend, execution, clock.instant())
    }

    private fun initialState(): CommunicationState {
        val readiness = currentReadiness()
        return CommunicationState(
            activeTransport = CommunicationTransport.CELLULAR,
            idle = true,
            errorCode = readiness.code.takeIf { readiness.state == CellularGateState.UNAVAILABLE }
        )
    }

    private fun disconnectedScanStatus(): CellularScanStatus =
        currentReadinessFailureCode()
            ?.let { CellularScanStatus(CellularScanPhase.UNAVAILABLE, failureCode = it) }
            ?: CellularAuxiliaryReadiness.disconnectedScanStatus(adapters, backend, execution, clock.instant())

    private fun disconnectedEmergencyStatus(): CellularEmergencyStatus =
        currentReadinessFailureCode()
            ?.let { CellularEmergencyStatus(CellularEmergencyPhase.UNAVAILABLE, failureCode = it) }
            ?: CellularAuxiliaryReadiness.disconnectedEmergencyStatus(adapters, backend, execution, clock.instant())

    private fun unavailableCapabilities(): CommunicationCapabilities =
        CommunicationCapabilities(CommunicationTransport.CELLULAR, false)

    private fun emit(
        type: CommunicationEventType,
        route: CellularChannelRoute? = null,
        sourceRadioId: Int? = null,
        durationMs: Long? = null,
        relayRegion: String? = stateFlow.value.relayRegion,
        detailCode: String? = null,
    ) {
        // The tryEmit result is ignored. An event is dropped once 64 undelivered events are
        // buffered, and is discarded when nobody collects.
        eventFlow.tryEmit(
            CommunicationEvent(
                type = type,
                transport = CommunicationTransport.CELLULAR,
                channelId = route?.channelId,
                sourceRadioId = sourceRadioId,
                callType = route?.callType,
                destinationTalkgroupId = route?.destinationTalkgroupId,
                destinationRadioId = route?.destinationRadioId,
                durationMs = durationMs,
                relayRegion = relayRegion,
                detailCode = detailCode
            )
        )
    }

    private data class DisconnectTeardown(
        val leases: List<CellularFloorLease>,
        val scanSession: CellularScanSession?,
    )

}
