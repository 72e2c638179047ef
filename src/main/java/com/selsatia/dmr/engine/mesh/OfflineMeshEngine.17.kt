package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType
import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEvent
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationPrivacyState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttInputSource
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OfflineMeshEngine(
    private val mode: OfflineMeshMode,
    private val nodeRole: MeshNodeRole = MeshNodeRole.FIELD_OPERATOR,
    private val configuration: OfflineMeshConfiguration? = null,
    private val now: () -> Instant = { Instant.now() },
) : CommunicationEngine {
    // Guards the mutable fields below; members ending in Locked expect the caller to hold it.
    private val mutex = Mutex()
    // DROP_OLDEST with 128 spare slots means tryEmit never suspends, and a backlog loses its
    // oldest events first. replay = 1 hands a late collector the latest event.
    private val _events = MutableSharedFlow<CommunicationEvent>(
        replay = 1,
        extraBufferCapacity = 128,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val events: Flow<CommunicationEvent> = _events
    private val _state = MutableStateFlow(initialState())
    override val state: StateFlow<CommunicationState> = _state.asStateFlow()
    private val _capabilities = MutableStateFlow(initialCapabilities())
    override val capabilities: StateFlow<CommunicationCapabilities> = _capabilities.asStateFlow()
    private val _meshStatus = MutableStateFlow(initialMeshStatus())
    val meshStatus: StateFlow<MeshRuntimeStatus> = _meshStatus.asStateFlow()

    override val transport: CommunicationTransport
        get() = CommunicationTransport.OFFLINE_MESH

    private var evidence: MeshReadinessReport? = null
    private var identity: MeshDeviceIdentity? = null
    private var selectedChannel: MeshChannel? = null
    private var active = false
    private var pttCallEpoch = 0uL
    private var activePttSource: PttInputSource? = null
    // Stamped into each MeshSignalSource; a source whose epoch no longer matches is treated as
    // stale.
    private var lifecycleEpoch = 0uL
    private var session: AndroidMeshLinkSession? = null
    private var sessionAttestation: MeshSessionAttestation? = null
    private var bleLease: MeshBleLease? = null
    private var leaseExpiryJob: Job? = null
    private var nearbyLease: MeshNearbyLease? = null
    private var activeGateway: MeshGatewayAdvertisement? = null
    private val enrolledGateways = mutableMapOf<String, MeshGatewayAdvertisement>()
    // Insertion-ordered, so iteration follows the order in which peers were first added.
    private val authenticatedPeers = linkedMapOf<String, MeshPeerAdvertisement>()
    private val lastPeerRssi = mutableMapOf<String, Int>()
    private val announceChallenges =
        mutableMapOf<String, Pair<MeshNodeAnnounce, ByteArray>>()
    private val lostRouteFloorByChannel = mutableMapOf<String, LostRouteFloor>()
    private val lostGatewayFloorById = mutableMapOf<String, LostGatewayFloor>()
    // A source stays here until its release is seen, blocking a new press from that source.
    private val releaseRequiredSources = linkedSetOf<PttInputSource>()

    private fun refreshCapabilities() {
        // Every capability flag below is ANDed with this, so an unready engine reports none.
        val selected = selectedFeatureAvailableWithoutRecursion()
        _capabilities.value = CommunicationCapabilities(
            transport,
            selected,
            selected && callTypeAvailable(CommunicationCallType.GROUP, identity),
            selected && callTypeAvailable(CommunicationCallType.PRIVATE, identity),
            false,
            selected && emergencyFramesAvailable(),
            selected && mode == OfflineMeshMode.DIRECT,
            false,
            selected,
            false,
            selected && mode == OfflineMeshMode.GATEWAY,
            selected && sessionAttestation?.endToEndEncryptionEnforced == true,
        )
    }

    private fun callTypeAvailable(
        callType: CommunicationCallType,
        candidateIdentity: MeshDeviceIdentity?,
    ): Boolean {
        val config = configuration ?: return false
        val adapter = config.adapter ?: return false
        if (callType !in adapter.supportedCallTypes) return false

        // Only a ProductionMeshDeviceIdentity can enable a call type; any other identity, or null,
        // yields false.
        val identity = candidateIdentity as? ProductionMeshDeviceIdentity
            ?: return false
        return when (callType) {
            CommunicationCallType.GROUP ->
                identity.allowedTalkgroupIds.isNotEmpty()

            CommunicationCallType.PRIVATE ->
                identity.privateCallsAllowed

            // ALL_CALL is never offered, even when the adapter lists it.
            CommunicationCallType.ALL_CALL -> false
        }
    }

    private fun selectedFeatureAvailableWithoutRecursion(): Boolean {
        val readiness = selectedFeatureReadiness(
            _meshStatus.value.readiness,
            mode,
            nodeRole,
        )
        if (!selectedFeatureImplemented() ||
            readiness.state != MeshFeatureReadinessState.AVAILABLE
        ) return false
        val readinessEvidence = evidence ?: return false
        val expiry = readinessEvidence.expiresAt ?: return false
        // An expiry equal to now counts as expired.
        if (!expiry.isAfter(now())) return false
        // A missing route only blocks readiness once a channel is selected.
        if (!identityIsCurrent() || (selectedChannel != null && usableRoute() == null)) {
            return false
        }
        // Gateway mode also needs a live gateway; a null gateway expiry blocks readiness, as with
        // the evidence expiry.
        if (mode == OfflineMeshMode.GATEWAY) {
            val gateway = activeGateway ?: return false
            val gatewayExpiry = gateway.expiresAt ?: return false
            if (!gatewayExpiry.isAfter(now())) return false
        }
        // Needs both a session and its attestation, and a connection that is not down, still
        // connecting or faulted.
        return session != null && sessionAttestation != null &&
            _state.value.connection !in setOf(
                CommunicationConnectionState.DISCONNECTED,
                CommunicationConnectionState.CONNECTING,
                CommunicationConnectionState.FAULT,
            )
    }

    private fun selectedFeatureImplemented(): Boolean {
        val implementation =
            configuration?.adapter?.implementationCapabilities
        // With no adapter or capabilities the set is empty, so no feature counts as implemented.
        return implementation?.supportedFeatures.orEmpty()
            .contains(selectedMeshFeature(mode, nodeRole))
    }

    private fun emergencyFramesImplemented(): Boolean =
        configuration?.adapter?.implementationCapabilities
            ?.liveEmergencyFrames == true

    // Needs both adapter support and a passed emergency field test in the evidence.
    private fun emergencyFramesAvailable(): Boolean =
        emergencyFramesImplemented() &&
            evidence?.emergencyFieldTestPassed == true

    private fun refreshNeighborCount() {
        // Prunes peers whose expiry is at or before now before the count is published.
        authenticatedPeers.entries.removeAll {
            !it.value.expiresAt.isAfter(now())
        }
        _state.value = _state.value.copy(neighborCount = authenticatedPeers.size)
        _meshStatus.value = _meshStatus.value.copy(
            neighborCount = authenticatedPeers.size,
        )
    }

    private fun updateRouteStatus(route: MeshRouteAdvertisement?) {
        _meshStatus.value = _meshStatus.value.copy(
            selectedRoute = route?.let {
                MeshRouteStatus(
                    routeId = it.routeId,
                    hopCount = it.hopCount,
                    backupPathCount = it.backupPathCount,
                    routeEpoch = it.routeEpoch,
                    expiresAt = it.expiresAt,
                )
            },
        )
    }

    // Reference identity on the session plus the epoch match, so a signal from an earlier session
    // or lifecycle is not applied.
    private fun signalSourceCurrentLocked(source: MeshSignalSource): Boolean =
        session === source.session && lifecycleEpoch == source.epoch

    private suspend fun recordRejectedFromSignal(
        source: MeshSignalSource,
        code: String,
    ) {
        mutex.withLock {
            // A stale source is dropped silently: no detail code and no FAULT event.
            if (signalSourceCurrentLocked(source)) recordRejectedLocked(code)
        }
    }

    // Keeps the highest lost epoch per channel; an equal epoch keeps the later expiry.
    private fun recordLostRouteEpochLocked(
        route: MeshRouteAdvertisement,
        sameEpochLaterExpiryAllowed: Boolean = false,
    ) {
        // A lower epoch than the stored floor changes nothing.
        val current = lostRouteFloorByChannel[route.channelId]
        if (current == null || route.routeEpoch > current.routeEpoch) {
            lostRouteFloorByChannel[route.channelId] = LostRouteFloor(
                routeEpoch = route.routeEpoch,
                expiresAt = route.expiresAt,
                sameEpochLaterExpiryAllowed = sameEpochLaterExpiryAllowed,
            )
        } else if (route.routeEpoch == current.routeEpoch) {
            // Example: floor epoch 5 expiring at T1 and a new epoch-5 route expiring at T2 > T1
            // keep epoch 5 with expiry T2. The flag is ANDed, so once false it stays false for
            // that epoch.
            lostRouteFloorByChannel[route.channelId] = LostRouteFloor(
                routeEpoch = current.routeEpoch,
                expiresAt = maxOf(current.expiresAt, route.expiresAt),
                sameEpochLaterExpiryAllowed =
                    current.sameEpochLaterExpiryAllowed &&
                        sameEpochLaterExpiryAllowed,
            )
        }
    }

    // Same floor rule as for routes, keyed by gatewayId; callers must always state the flag.
    private fun recordLostGatewayEpochLocked(
        gateway: MeshGatewayAdvertisement,
        sameEpochLaterExpiryAllowed: Boolean,
    ) {
        val current = lostGatewayFloorById[gateway.gatewayId]
        if (current == null || gateway.routeEpoch > current.routeEpoch) {
            lostGatewayFloorById[gateway.gatewayId] = LostGatewayFloor(
                routeEpoch = gateway.routeEpoch,
                expiresAt = gateway.expiresAt,
                sameEpochLaterExpiryAllowed =
                    sameEpochLaterExpiryAllowed,
            )
        } else if (gateway.routeEpoch == current.routeEpoch) {
            lostGatewayFloorById[gateway.gatewayId] = LostGatewayFloor(
                routeEpoch = current.routeEpoch,
                expiresAt = maxOf(current.expiresAt, gateway.expiresAt),
                sameEpochLaterExpiryAllowed =
                    current.sameEpochLaterExpiryAllowed &&
                        sameEpochLaterExpiryAllowed,
            )
        }
    }

    private fun recordRejectedLocked(code: String) {
        _state.value = _state.value.copy(detailCode = code)
        _meshStatus.value = _meshStatus.value.copy(
            detailCode = code,
        )
        // Every rejection reaches collectors as a FAULT carrying the same code.
        emitEvent(CommunicationEventType.FAULT, detailCode = code)
    }

    private fun emitEvent(
        type: CommunicationEventType,
        channel: MeshChannel? = selectedChannel,
        sourceRadioId: Int? = null,
        callType: CommunicationCallType? = null,
        destinationTalkgroupId: Int? = null,
        destinationRadioId: Int? = null,
        durationMs: Long? = null,
        hopCount: Int? = _state.value.hopCount,
        detailCode: String? = null,
        timestamp: Instant = now(),
    ) {
        // The result is ignored; with DROP_OLDEST the emit does not fail for lack of buffer space.
        _events.tryEmit(
            CommunicationEvent(
                type = type,
                timestamp = timestamp,
                transport = transport,
                channelId = channel?.id,
                sourceRadioId = sourceRadioId,
                callType = callType,
                destinationTalkgroupId = destinationTalkgroupId,
                destinationRadioId = destinationRadioId,
                durationMs = durationMs,
                hopCount = hopCount,
                detailCode = detailCode,
            ),
        )
    }

    // Besides denying, blocks privacy and records the code in both state and mesh status.
    private fun denyAndLatch(
        source: PttInputSource,
        reason: PttDenyReason,
        code: String,
    ): PttPreparation {
        // A fresh press cannot arm a source whose release has not been seen.
        releaseRequiredSources += source
        _state.value = _state.value.copy(
            privacyBlocked = true,
            detailCode = code,
        )
        _meshStatus.value = _meshStatus.value.copy(
            detailCode = code,
        )
        return immediateDenied(reason, code)
    }

    // Starts blocked; the code tells an unconfigured engine apart from one still awaiting
    // evidence.
    private fun initialState() = CommunicationState(
        transport = transport,
        privacy = CommunicationPrivacyState.BLOCKED,
        privacyBlocked = true,
        detailCode = if (configuration == null) "MESH_NOT_CONFIGURED" else "MESH_EVIDENCE_PENDING",
    )

    private fun initialCapabilities() = CommunicationCapabilities(
        transport = transport,
    )

    // All features start uniformly unconfigured or pending; enforceImplementationAvailability then
    // gets the adapter's capabilities, or null when there is no adapter.
    private fun initialMeshStatus() = MeshRuntimeStatus(
        selectedMode = mode,
        nodeRole = nodeRole,
        readiness = enforceImplementationAvailability(
            MeshReadinessMatrix.uniform(
                if (configuration == null) {
                    MeshFeatureReadinessState.UNCONFIGURED
                } else {
                    MeshFeatureReadinessState.PENDING_EVIDENCE
                },
                if (configuration == null) "MESH_NOT_CONFIGURED" else "MESH_EVIDENCE_PENDING",
            ),
            configuration?.adapter?.implementationCapabilities,
        ),
        detailCode = if (configuration == null) "MESH_NOT_CONFIGURED" else "MESH_EVIDENCE_PENDING",
    )
}
