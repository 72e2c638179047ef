package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransportKind
import com.selsatia.dmr.engine.api.EmergencyEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CellularPttEngine(
    private val sessionProvider: CellularSessionProvider? = null,
    private val identityVerifier: CellularIdentityVerifier? = null,
    private val entitlementVerifier: CellularEntitlementVerifier? = null,
    private val secureStorage: CellularSecureStorage? = null,
    private val backendAdapter: CellularBackendAdapter? = null,
    private val media: CellularMediaEngine? = null,
    private val clock: CellularClock? = null,
) : CommunicationEngine, AutoCloseable {
    override val kind: CommunicationTransportKind = CommunicationTransportKind.CELLULAR

    /**
     * Factory adapters are used only when none of the six collaborators is injected; a throwing
     * factory leaves them null.
     */
    private val productionAdapters = if (
        sessionProvider == null && identityVerifier == null && entitlementVerifier == null &&
        secureStorage == null && backendAdapter == null && media == null
    ) runCatching { CellularProductionAdapterFactory.createExpo55Adapters() }.getOrNull() else null
    /**
     * The injected set is wired only when all six are present; clock may still be null. A partial
     * set leaves both sources null and `adapters` null.
     */
    private val reviewedAdapters = if (
        sessionProvider != null && identityVerifier != null && entitlementVerifier != null &&
        secureStorage != null && backendAdapter != null && media != null
    ) {
        CellularReviewedAdapterWiring.createProductionAdapters(
            sessionProvider = sessionProvider,
            identityVerifier = identityVerifier,
            entitlementVerifier = entitlementVerifier,
            secureStorage = secureStorage,
            backendAdapter = backendAdapter,
            media = media,
            clock = clock,
        )
    } else null
    private val adapters = productionAdapters ?: reviewedAdapters
    /**
     * Needs the session provider, identity verifier and storage; if the boundary returns no
     * configuration, backend stays null.
     */
    private val backend = if (sessionProvider != null && identityVerifier != null && secureStorage != null) {
        CellularProductionBoundary.backendConfiguration(sessionProvider, secureStorage)?.let { configuration ->
            CellularBackendConfiguration(configuration.endpoint, configuration.bearerCredential)
        }
    } else null
    private val identityLifecycle = adapters?.identityLifecycle
    private var floorSession = adapters?.floorSession
    private val scheduler = adapters?.transmitFloor
    private val historyStore = adapters?.history

    private val pttMutex = Mutex()
    private val stateFlow = MutableStateFlow(CommunicationState())
    private val capabilityFlow = MutableStateFlow(CommunicationCapabilities.Disabled)
    private val emergencyFlow = MutableStateFlow(CellularEmergencyStatus())
    private var scanProvider = adapters?.scanProvider
    private var identity: VerifiedCellularIdentity? = null
    private var selectedRoute: CellularChannelRoute? = null
    private var activeScan: CellularScanSession? = null
    private var pendingCallRoute: CellularChannelRoute? = null
    private val callProvider = adapters?.callProvider
    private var activeCall: CellularCallSession? = null
    private val acknowledgedEmergencyIds = LinkedHashSet<String>()

    /**
     * Takes pttMutex itself, and Mutex is not reentrant, so this must be called without pttMutex
     * held or it suspends forever.
     */
    private suspend fun sendEmergencyLocked(event: EmergencyEvent): Result<Unit> {
        currentReadinessFailureCode()?.let { code ->
            emergencyFlow.value = CellularEmergencyStatus(CellularEmergencyPhase.UNAVAILABLE, code, event.id)
            return failure(code)
        }
        emergencyAdapterFailureCode()?.let { code ->
            emergencyFlow.value = CellularEmergencyStatus(CellularEmergencyPhase.UNAVAILABLE, code, event.id)
            return failure(code)
        }
        val transport = adapters?.emergencyTransport
            ?: return failure("CELLULAR_EMERGENCY_ADAPTER_MISSING")
        val connection = stateFlow.value.connection
        if (connection !in setOf(CommunicationConnectionState.CONNECTED, CommunicationConnectionState.DEGRADED)) {
            return emergencyFailure(event.id, "CELLULAR_EMERGENCY_NOT_CONNECTED")
        }
        if (!capabilityFlow.value.emergency) {
            return emergencyFailure(event.id, "CELLULAR_EMERGENCY_RECONNECT_REQUIRED")
        }
        validateEmergencyEvent(event)?.let { code -> return emergencyFailure(event.id, code) }
        // A running scan is stopped before the snapshot so the emergency is not sent while
        // scanning.
        if (pttMutex.withLock { activeScan != null }) {
            stopScanLocked("CELLULAR_SCAN_PREEMPTED_BY_EMERGENCY")
        }
        // Snapshot the shared fields under one lock so the checks and the request below see
        // consistent values while the network send runs unlocked.
        val context = pttMutex.withLock {
            EmergencyContext(
                identity = identity,
                floorSession = floorSession,
                selectedRoute = selectedRoute,
                alreadyAcknowledged = event.id in acknowledgedEmergencyIds,
            )
        }
        // Only acknowledged ids are recorded, so an event that failed earlier can be sent again.
        if (context.alreadyAcknowledged) {
            return emergencyFailure(event.id, "CELLULAR_EMERGENCY_EVENT_REPLAYED")
        }
        val verifiedIdentity = context.identity
            ?: return emergencyFailure(event.id, "CELLULAR_EMERGENCY_IDENTITY_UNAVAILABLE")
        val session = context.floorSession
            ?: return emergencyFailure(event.id, "CELLULAR_EMERGENCY_SESSION_UNAVAILABLE")
        // A null talkgroup skips the authorization check.
        event.talkgroupId?.let { eventTalkgroupId ->
            if (eventTalkgroupId !in verifiedIdentity.allowedTalkgroupIds) {
                return emergencyFailure(event.id, "CELLULAR_EMERGENCY_TALKGROUP_NOT_AUTHORIZED")
            }
        }
        // SENDING is published before the backend check, so a missing configuration still reports
        // failure after it.
        emergencyFlow.value = CellularEmergencyStatus(
            phase = CellularEmergencyPhase.SENDING,
            code = "CELLULAR_EMERGENCY_SENDING",
            eventId = event.id,
        )
        val currentBackend = backend
            ?: return emergencyFailure(event.id, "CELLULAR_EMERGENCY_CONFIGURATION_MISSING")
        val request = CellularEmergencyRequest(
            event = event,
            expectedRadioId = verifiedIdentity.radioId,
            expectedSessionEpoch = session.sessionEpoch,
            selectedRoute = context.selectedRoute,
        )
        // Any send failure force-closes the transport before reporting.
        val receipt = transport.send(currentBackend, verifiedIdentity, session, request).getOrElse {
            transport.forceClose()
            return emergencyFailure(event.id, "CELLULAR_EMERGENCY_SEND_FAILED")
        }
        // A bad receipt turns off the emergency capability, so later sends fail with
        // RECONNECT_REQUIRED until it is enabled again.
        if (!isValidEmergencyReceipt(receipt, event, session.sessionEpoch)) {
            capabilityFlow.update { it.copy(emergency = false) }
            transport.forceClose()
            return emergencyFailure(event.id, "CELLULAR_EMERGENCY_RECEIPT_INVALID")
        }
        pttMutex.withLock {
            // Keep the replay-protection set bounded by evicting the oldest acknowledged id.
            if (acknowledgedEmergencyIds.size >= 1024) {
                // LinkedHashSet keeps insertion order, so first() is the oldest id; once 1024 ids
                // are held, the 1025th acknowledgement evicts the first, and that first id is no
                // longer rejected as a replay.
                acknowledgedEmergencyIds.remove(acknowledgedEmergencyIds.first())
            }
            acknowledgedEmergencyIds.add(event.id)
        }
        emergencyFlow.value = CellularEmergencyStatus(
            phase = CellularEmergencyPhase.ACKNOWLEDGED,
            code = "CELLULAR_EMERGENCY_ACKNOWLEDGED",
            eventId = event.id,
            receiptId = receipt.receiptId,
        )
        // The selected route is attached only when the event names no talkgroup or the route
        // targets that talkgroup.
        val emergencyRoute = context.selectedRoute?.takeIf { route ->
            event.talkgroupId == null || route.destinationTalkgroupId == event.talkgroupId
        }
        emit(CommunicationEventType.EMERGENCY, emergencyRoute, verifiedIdentity.radioId, null, null, "CELLULAR_EMERGENCY_ACKNOWLEDGED")
        return Result.success(Unit)
    }
}
