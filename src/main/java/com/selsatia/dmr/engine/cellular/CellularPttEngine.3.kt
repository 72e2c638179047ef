package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationPrivacyState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import java.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CellularPttEngine(
    private val backend: CellularBackendConfiguration?,
    private val adapters: CellularProductionAdapters?,
    private val clock: Clock,
    private val execution: CellularExecutionContextV1,
) : CommunicationEngine, AutoCloseable {

    private var acceptingPtt = false
    private var activeScanSession: CellularScanSession? = null
    private var floorSession: CellularFloorSession? = null
    private var identity: VerifiedCellularIdentity? = null
    private var relay: CellularRelayMeasurement? = null
    private var safetyFaultLatched = false
    private var sessionGeneration = 0L
    private val pttMutex = Mutex()
    private val stateFlow: MutableStateFlow<CommunicationState>
    private val capabilityFlow: MutableStateFlow<CommunicationCapabilities>
    private val gateFlow: MutableStateFlow<CellularFeatureGateStatus>
    private val scanFlow: MutableStateFlow<CellularScanStatus>
    private val emergencyFlow: MutableStateFlow<CellularEmergencyStatus>
    private val acknowledgedEmergencyIds = LinkedHashSet<String>()
    override val state: StateFlow<CommunicationState>

    private suspend fun connectLocked(): Result<Unit> {
        // Execution failure is rechecked after every suspending adapter call because it can change
        // while the call is suspended, and it always wins over the adapter's own error.
        currentExecutionFailureAndFault()?.let { return failure(it) }
        // A latched safety fault blocks every reconnect; only an explicit reset could clear it,
        // never a retry.
        if (safetyFaultLatched) return failure("CELLULAR_SAFETY_FAULT_LATCHED")
        // Already connected or degraded counts as success, so repeated calls do not rebuild the
        // session.
        if (stateFlow.value.connection in setOf(
                CommunicationConnectionState.CONNECTED,
                CommunicationConnectionState.DEGRADED,
            )
        ) return Result.success(Unit)
        val startupValidationNow = clock.instant()
        val preflight = CellularReadiness.failureCode(backend, adapters, execution, startupValidationNow)
        val configuredBackend = backend
        val productionAdapters = adapters
        // On preflight or missing configuration only lastErrorCode changes; the connection state
        // is left as it was, and the gate report is rebuilt from a fresh instant.
        if (preflight != null || configuredBackend == null || productionAdapters == null) {
            val code = preflight ?: "CELLULAR_CONFIGURATION_MISSING"
            stateFlow.update {
                it.copy(
                    lastErrorCode = code,
                )
            }
            gateFlow.value = CellularReadiness.report(backend, adapters, execution, clock.instant())
            return failure(code)
        }

        setConnecting()
        // The adapter's error is dropped and mapped to a fixed code.
        val identity = productionAdapters.provisioning.loadVerifiedIdentity(configuredBackend).getOrElse { error ->
            currentExecutionFailureAndFault()?.let { return failure(it) }
            return connectFault("CELLULAR_PROVISIONING_FAILED", CellularGateRequirement.VERIFIED_DEVICE_IDENTITY)
        }
        currentExecutionFailureAndFault()?.let { return failure(it) }
        validateIdentity(identity)?.let { return connectFault(it, CellularGateRequirement.VERIFIED_DEVICE_IDENTITY) }

        val discovered = productionAdapters.relayDiscovery.discoverAndMeasure(configuredBackend, identity).getOrElse { error ->
            currentExecutionFailureAndFault()?.let { return failure(it) }
            return connectFault("CELLULAR_RELAY_DISCOVERY_FAILED", CellularGateRequirement.LIVE_RELAY_SESSION)
        }
        currentExecutionFailureAndFault()?.let { return failure(it) }
        // One stale measurement fails the whole connect, even if others are fresh, so staleness is
        // checked before filtering.
        if (discovered.any { isStaleRelayMeasurement(it) }) {
            return connectFault(
                "CELLULAR_RELAY_MEASUREMENT_STALE",
                CellularGateRequirement.LIVE_RELAY_SESSION,
            )
        }
        val valid = discovered.filter(::isValidRelayMeasurement)
        // Every required region must be among the valid measurements; an empty required set always
        // passes.
        if (!valid.map { it.regionId }.containsAll(configuredBackend.requiredRelayRegionIds)) {
            return connectFault(
                "CELLULAR_REQUIRED_RELAY_REGION_MISSING",
                CellularGateRequirement.LIVE_RELAY_SESSION,
            )
        }
        val selected = selectBestRelay(valid)
            ?: return connectFault("CELLULAR_NO_AVAILABLE_RELAY", CellularGateRequirement.LIVE_RELAY_SESSION)

        val session = productionAdapters.floorControl.connect(configuredBackend, selected, identity).getOrElse { error ->
            currentExecutionFailureAndFault()?.let { return failure(it) }
            // Both closes run into separate vals before the && so a failed floor close never skips
            // the audio close. If either fails, the safety fault is latched instead of a plain
            // connect fault.
            val floorClosed = productionAdapters.floorControl.forceClose().isSuccess
            val audioClosed = productionAdapters.liveAudio.forceClose().isSuccess
            if (!(floorClosed && audioClosed)) {
                enterSafetyFault("CELLULAR_FLOOR_CONNECT_CLEANUP_FAILED")
                return failure("CELLULAR_FLOOR_CONNECT_CLEANUP_FAILED")
            }
            return connectFault("CELLULAR_FLOOR_CONNECT_FAILED", CellularGateRequirement.LIVE_RELAY_SESSION)
        }
        currentExecutionFailureAndFault()?.let { return failure(it) }
        if (!isValidFloorSession(session)) {
            if (!productionAdapters.floorControl.disconnect().isSuccess) {
                enterSafetyFault("CELLULAR_FLOOR_SESSION_INVALID_TEARDOWN_FAILED")
                return failure("CELLULAR_FLOOR_SESSION_INVALID")
            }
            // The result is discarded; the caller always gets the invalid-session code.
            connectFault("CELLULAR_FLOOR_SESSION_INVALID", CellularGateRequirement.LIVE_RELAY_SESSION)
            return failure("CELLULAR_FLOOR_SESSION_INVALID")
        }
        productionAdapters.liveAudio.connect(
            configuration = configuredBackend,
            relay = selected,
            identity = identity,
            activeFloorSession = session,
        ).getOrElse { error ->
            currentExecutionFailureAndFault()?.let { return failure(it) }
            // Both teardown steps run even if the first fails.
            val floorDisconnected = productionAdapters.floorControl.disconnect().isSuccess
            val audioClosed = productionAdapters.liveAudio.forceClose().isSuccess
            if (!(floorDisconnected && audioClosed)) {
                enterSafetyFault("CELLULAR_AUDIO_CONNECT_TEARDOWN_FAILED")
                return failure("CELLULAR_AUDIO_CONNECT_TEARDOWN_FAILED")
            }
            return connectFault("CELLULAR_AUDIO_CONNECT_FAILED", CellularGateRequirement.LIVE_RELAY_SESSION)
        }
        currentExecutionFailureAndFault()?.let { return failure(it) }
        // The identity is checked again because time has passed during the connects. Floor and
        // audio are live here, so a failure latches the safety fault.
        validateIdentity(identity)?.let {
            enterSafetyFault(it)
            return failure(it)
        }
        val scanAvailable = scanAdapterFailureCode() == null
        val emergencyAvailable = emergencyAdapterFailureCode() == null

        var publicAvailabilityCode: String? = null
        var generation: Long? = null
        // Execution failure and the latch are rechecked under the lock, since either may have
        // changed while unlocked. If set, nothing is published.
        pttMutex.withLock {
            publicAvailabilityCode = currentExecutionFailureCodeNow()
                ?: if (safetyFaultLatched) stateFlow.value.lastErrorCode ?: "CELLULAR_SAFETY_FAULT_LATCHED" else null
            if (publicAvailabilityCode != null) return@withLock
            this.identity = identity
            this.relay = selected
            this.floorSession = session
            activeScanSession = null
            acknowledgedEmergencyIds.clear()
            acceptingPtt = true
            // The captured generation ties collectors and expiry timers to this session; a later
            // change of sessionGeneration makes them stale.
            generation = sessionGeneration
            scanFlow.value = if (scanAvailable) {
                CellularScanStatus(CellularScanPhase.READY, "CELLULAR_SCAN_READY")
            } else {
                disconnectedScanStatus()
            }
            emergencyFlow.value = if (emergencyAvailable) {
                CellularEmergencyStatus(CellularEmergencyPhase.READY, "CELLULAR_EMERGENCY_READY")
            } else {
                disconnectedEmergencyStatus()
            }
            stateFlow.value = CommunicationState(
                transport = CommunicationTransport.CELLULAR,
                connection = CommunicationConnectionState.CONNECTED,
                operationState = CommunicationOperationState.IDLE,
                selfRadioId = identity.radioId,
                rttMs = selected.rttMs,
                jitterMs = selected.jitterMs,
                packetLossPercent = selected.packetLossPercent,
                regionId = selected.regionId,
                privacyState = CommunicationPrivacyState.ENCRYPTED_VERIFIED,
                degraded = false,
            )
            capabilityFlow.value = CommunicationCapabilities(
                CommunicationTransport.CELLULAR,
                true,
                identity.allowedTalkgroupIds.isNotEmpty(),
                identity.privateCallsAllowed,
                scanAvailable,
                emergencyAvailable,
                false,
                true,
                true,
                false,
                false,
                true,
            )
            gateFlow.value = CellularFeatureGateStatus(
                state = CellularGateState.AVAILABLE,
                reasonCode = if (execution.mode == CellularExecutionModeV1.OWNER_TEST) {
                    "CELLULAR_OWNER_TEST_CONNECTED"
                } else {
                    "CELLULAR_AVAILABLE"
                },
                userMessage = if (execution.mode == CellularExecutionModeV1.OWNER_TEST) {
                    "Owner test only — production remains unavailable. Connected to a verified live relay."
                } else {
                    "Cellular PTT is connected through a verified live relay."
                },
                configurationId = configuredBackend.configurationId,
                executionMode = execution.mode,
            )
            // Bind the session streams only after the accepted snapshot is
            // published; later observations stay tied to this generation.
            attachSessionCollectors(productionAdapters, requireNotNull(generation), session.sessionEpoch)
            scheduleIdentityExpiry(
                requireNotNull(generation),
                identity,
            )
            scheduleIdentityFreshnessExpiry(
                requireNotNull(generation),
                identity,
                configuredBackend.maximumRevocationCheckAge,
            )
        }
        // Runs after the lock is released; enterSafetyFault is called only if not already latched.
        publicAvailabilityCode?.let { code ->
            if (!safetyFaultLatched) enterSafetyFault(code)
            return failure(code)
        }
        // The session is confirmed again in a second locked check, because collectors or expiry
        // may have faulted or replaced it after the first lock was released.
        val publicReady = pttMutex.withLock {
            !safetyFaultLatched &&
                acceptingPtt &&
                generation == sessionGeneration &&
                currentExecutionFailureCodeNow() == null &&
                stateFlow.value.connection == CommunicationConnectionState.CONNECTED
        }
        if (!publicReady) {
            // Fallback order: execution failure, then the recorded error, then the generic latch
            // code.
            val code = currentExecutionFailureCodeNow()
                ?: stateFlow.value.lastErrorCode
                ?: "CELLULAR_SAFETY_FAULT_LATCHED"
            if (!safetyFaultLatched) enterSafetyFault(code)
            return failure(code)
        }
        // CONNECTED is emitted only after the second check passes, outside the lock.
        emit(CommunicationEventType.CONNECTED)
        return Result.success(Unit)
    }
}
