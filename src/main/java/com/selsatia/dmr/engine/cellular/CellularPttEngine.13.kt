package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CellularPttEngine(
    private val execution: CellularExecutionContextV1,
    private val backend: CellularBackendConfiguration?
) : CommunicationEngine, AutoCloseable {
    /**
     * SupervisorJob keeps one failing collector from cancelling its sibling collectors.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val lifecycleMutex = Mutex()
    private val closed = AtomicBoolean(false)
    private val stateFlow = MutableStateFlow(CommunicationState(transport = CommunicationTransport.CELLULAR))
    private val capabilityFlow = MutableStateFlow(unavailableCapabilities())
    /**
     * Until a configuration is applied, every gate requirement is reported as missing.
     */
    private val gateFlow = MutableStateFlow(
        CellularFeatureGateStatus(
            phase = CellularGateState.UNAVAILABLE,
            reason = "NO_ENABLED_CONFIGURATION",
            message = "Cellular PTT is not configured.",
            missingRequirements = CellularGateRequirement.entries.toSet()
        )
    )
    private val scanFlow = MutableStateFlow(
        CellularScanStatus(CellularScanPhase.UNAVAILABLE, "NO_ENABLED_CONFIGURATION")
    )
    private val emergencyFlow = MutableStateFlow(
        CellularEmergencyStatus(
            phase = CellularEmergencyPhase.UNAVAILABLE,
            reason = "NO_ENABLED_CONFIGURATION",
            missingRequirement = CellularGateRequirement.CHANNEL.name
        )
    )
    private var safetyFaultLatched = false
    private val sessionJobs = mutableListOf<Job>()

    override fun close() {
        // compareAndSet makes close idempotent: only the first caller runs teardown, and later
        // calls return at once without waiting for it to finish.
        if (closed.compareAndSet(false, true)) {
            // Blocks the calling thread until disconnectLocked completes, so close is serialized
            // with any other holder of lifecycleMutex.
            val teardown = runBlocking {
                lifecycleMutex.withLock { disconnectLocked() }
            }
            // The scope is cancelled whether or not teardown succeeded, so session collectors stop
            // even when the closed state is not published.
            scope.cancel()
            // The closed state is published only after a clean teardown and while no safety fault is latched.
            if (teardown.isSuccess && !safetyFaultLatched) {
                capabilityFlow.value = unavailableCapabilities()
                stateFlow.value = CommunicationState(
                    transport = CommunicationTransport.CELLULAR,
                    transmitBlocked = true,
                    errorCode = "CELLULAR_ENGINE_CLOSED"
                )
                val configurationId = backend?.configurationId
                gateFlow.value = CellularFeatureGateStatus(
                    phase = CellularGateState.UNAVAILABLE,
                    reason = "CELLULAR_ENGINE_CLOSED",
                    message = if (execution.mode == CellularExecutionModeV1.OWNER_TEST) {
                        "Owner test closed; production remains unavailable."
                    } else {
                        "Cellular PTT is unavailable because its engine is closed."
                    },
                    missingRequirements = setOf(CellularGateRequirement.LIVE_RELAY_SESSION),
                    configurationId = configurationId,
                    executionMode = execution.mode
                )
                scanFlow.value = CellularScanStatus(
                    phase = CellularScanPhase.UNAVAILABLE,
                    reason = "CELLULAR_ENGINE_CLOSED"
                )
                emergencyFlow.value = CellularEmergencyStatus(
                    phase = CellularEmergencyPhase.UNAVAILABLE,
                    reason = "CELLULAR_ENGINE_CLOSED"
                )
            }
        }
    }

    private fun attachSessionCollectors(
        adapters: CellularProductionAdapters,
        generation: Long,
        epoch: Long
    ) {
        // Collectors from the previous session are cancelled first, so only one generation's
        // collectors publish into the flows.
        cancelSessionJobs()
        sessionJobs += scope.launch { collectSessionState(adapters, generation, epoch) }
        sessionJobs += scope.launch { collectGateStatus(adapters, generation, epoch) }
        val scanAdapter = adapters.scanControl
            ?.takeIf { scanAdapterFailureCode() == null }
        if (scanAdapter != null) {
            sessionJobs += scope.launch { collectScanControl(scanAdapter, generation, epoch) }
        }
    }
}
