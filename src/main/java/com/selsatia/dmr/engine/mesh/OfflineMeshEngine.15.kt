package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationPrivacyState
import com.selsatia.dmr.engine.api.CommunicationState
import java.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class OfflineMeshEngine(
    private val configuration: OfflineMeshConfiguration?,
    private val now: () -> Instant,
) : CommunicationEngine {

    internal var selectedChannel: MeshChannel? = null
    internal var activeRoute: MeshRouteAdvertisement? = null
    private var activeGateway: MeshGatewayAdvertisement? = null
    private var evidence: MeshReadinessReport? = null
    private var identity: MeshDeviceIdentity? = null
    private var connectAttempt: ConnectAttempt? = null
    private var closed: Boolean = false
    internal var channelSelectionInProgress: Boolean = false
    internal var session: AndroidMeshLinkSession? = null
    private val mode: OfflineMeshMode
    private val nodeRole: MeshNodeRole
    private val scope: CoroutineScope
    internal val mutex: Mutex
    internal val _state: MutableStateFlow<CommunicationState>
    private val _meshStatus: MutableStateFlow<MeshRuntimeStatus>

    private fun usableRoute(): MeshRouteAdvertisement? {
        // An expiry equal to now already counts as expired.
        val route = activeRoute?.takeIf { it.expiresAt.isAfter(now()) } ?: return null
        if (mode == OfflineMeshMode.GATEWAY) {
            // In gateway mode a route alone is not enough. The gateway needs a non-null expiry
            // that is still in the future.
            activeGateway?.takeIf { it.expiresAt?.isAfter(now()) == true } ?: return null
        }
        return route
    }

    private fun validateIdentity(value: MeshDeviceIdentity): String? = when {
        // The structural check runs first, so a malformed identity reports INVALID even when it
        // has also expired.
        value.radioId <= 0 || value.credentialFingerprint.isBlank() -> "MESH_IDENTITY_INVALID"
        !identityIsCurrent(value) -> "MESH_IDENTITY_EXPIRED"
        else -> null
    }

    // A production identity is also bounded by its revocation validity; an unreadable bound counts as expired.
    private fun effectiveIdentityExpiresAt(value: MeshDeviceIdentity): Instant {
        if (value !is ProductionMeshDeviceIdentity) return value.expiresAt
        // minOf keeps the earlier bound. For example, expiresAt at 12:00 with revocation validity
        // to 10:00 makes the identity expire at 10:00.
        return runCatching { Instant.ofEpochMilli(value.revocationValidUntilMs) }.fold(
            onSuccess = { minOf(value.expiresAt, it) },
            onFailure = { Instant.EPOCH },
        )
    }

    private fun identityIsCurrent(
        value: MeshDeviceIdentity? = identity
    ): Boolean = value != null && effectiveIdentityExpiresAt(value).isAfter(now())

    private fun validateEvidence(
        config: OfflineMeshConfiguration,
        openedIdentity: MeshDeviceIdentity,
        report: MeshReadinessReport,
    ): String? {
        val current = now()
        return when {
            report.evidenceId.isBlank() -> "MESH_EVIDENCE_INVALID"
            // Evidence issued in the future is rejected as well as evidence at or past its expiry.
            report.issuedAt.isAfter(current) || !report.expiresAt.isAfter(current) -> {
                "MESH_EVIDENCE_EXPIRED"
            }
            // Evidence only counts for the same release, mode, link kind and identity fingerprint
            // it was tested with.
            report.releaseId != config.releaseId ||
                report.requestedMode != config.mode ||
                report.testedLinkKind != config.adapter.kind ||
                report.testedIdentityFingerprint != openedIdentity.credentialFingerprint -> {
                "MESH_EVIDENCE_BINDING_MISMATCH"
            }
            else -> selectedFeatureReadiness(
                readinessFrom(
                    report,
                    true,
                    config.adapter.implementationCapabilities,
                ),
                config.mode,
                config.nodeRole,
            ).unmetGateCodes.firstOrNull()
        }
    }

    private fun attestationPasses(value: MeshSessionAttestation, role: MeshNodeRole): Boolean =
        value.realAndroidLink && value.authenticatedDiscoveryEnforced &&
            value.endToEndEncryptionEnforced && value.audioPersistenceDisabled &&
            value.delayedVoiceDisabled && value.revocableFloorRequestEnforced &&
            value.revocableLiveVoiceStartEnforced && (role == MeshNodeRole.USER || value.playbackDisabled)

    private fun selectedFeatureAvailable(): Boolean {
        val readiness = selectedFeatureReadiness(_meshStatus.value.readiness, mode, nodeRole).state
        return !channelSelectionInProgress &&
            selectedFeatureImplemented() &&
            readiness == MeshFeatureReadinessState.AVAILABLE &&
            evidence?.expiresAt?.isAfter(now()) == true &&
            identityIsCurrent() &&
            (selectedChannel == null || usableRoute() != null) &&
            (mode != OfflineMeshMode.GATEWAY ||
                activeGateway?.expiresAt?.isAfter(now()) == true) &&
            session != null &&
            _state.value.connection !in setOf(
                CommunicationConnectionState.DISCONNECTED,
                CommunicationConnectionState.CONNECTING,
                CommunicationConnectionState.FAULT,
            )
    }

    private fun runtimeAuthorizationFailureCode(): String? = when {
        !identityIsCurrent() -> "MESH_IDENTITY_EXPIRED"
        evidence?.expiresAt?.isAfter(now()) != true -> "MESH_EVIDENCE_EXPIRED"
        else -> null
    }

    /**
     * Codes are checked in a fixed order: identity, evidence, gateway, then the first unmet
     * readiness gate. ROUTE_UNAVAILABLE is the fallback when nothing else explains it.
     */
    private fun selectedUnavailableCode(): String {
        if (!identityIsCurrent()) return "MESH_IDENTITY_EXPIRED"
        if (evidence?.expiresAt?.isAfter(now()) != true) return "MESH_EVIDENCE_EXPIRED"
        if (mode == OfflineMeshMode.GATEWAY && activeGateway?.expiresAt?.isAfter(now()) != true) {
            return "MESH_GATEWAY_NOT_PRESENT"
        }
        return selectedFeatureReadiness(_meshStatus.value.readiness, mode, nodeRole)
            .unmetGateCodes.firstOrNull()
            ?: "MESH_ROUTE_UNAVAILABLE"
    }

    private fun setVerifying() {
        _state.value = _state.value.copy(
            connection = CommunicationConnectionState.CONNECTING,
            privacy = CommunicationPrivacyState.BLOCKED,
            requiresIdentityReverification = true,
            statusCode = "MESH_EVIDENCE_PENDING",
        )
        // Every feature reads VERIFYING, still narrowed by the adapter's implementation
        // capabilities, which may be absent when there is no configuration.
        _meshStatus.value = _meshStatus.value.copy(
            readiness = enforceImplementationAvailability(
                MeshReadinessMatrix.uniform(
                    MeshFeatureReadinessState.VERIFYING,
                    "MESH_EVIDENCE_PENDING",
                ),
                configuration?.adapter?.implementationCapabilities,
            ),
            floor = MeshFloorState.BLOCKED,
            statusCode = "MESH_EVIDENCE_PENDING",
        )
        refreshCapabilities()
    }

    private fun restoreIdleAfterFloorFailure(code: String) {
        // A floor failure must not cut off incoming audio, so a RECEIVING operation is left as it
        // is.
        if (_state.value.operation == CommunicationOperationState.RECEIVING) return
        _state.value = _state.value.copy(
            operation = CommunicationOperationState.IDLE,
            requiresIdentityReverification = usableRoute() == null || !selectedFeatureAvailable(),
            statusCode = code,
        )
        _meshStatus.value = _meshStatus.value.copy(floor = MeshFloorState.IDLE, statusCode = code)
    }

    private suspend fun registerConnectIdentity(
        attempt: ConnectAttempt,
        value: MeshDeviceIdentity,
    ): Boolean = withContext(NonCancellable) {
        // NonCancellable lets the lock be taken and the result returned even if the caller is
        // cancelled meanwhile. A false result means the attempt is stale or the engine is closed,
        // so the caller still owns the value and must dispose of it.
        mutex.withLock {
            // Reference identity, not equality: only the exact attempt that is still current may
            // record state. A superseded or closed attempt is refused.
            if (connectAttempt !== attempt || closed) return@withLock false
            attempt.identity = value
            true
        }
    }

    private suspend fun registerConnectSession(
        attempt: ConnectAttempt,
        value: AndroidMeshLinkSession,
    ): Boolean = withContext(NonCancellable) {
        mutex.withLock {
            if (connectAttempt !== attempt || closed) return@withLock false
            attempt.session = value
            true
        }
    }

    private suspend fun registerConnectSignalCollector(
        attempt: ConnectAttempt,
        value: Job,
        attachGate: CompletableDeferred<Unit>,
    ): Boolean = withContext(NonCancellable) {
        mutex.withLock {
            // Each attempt accepts one collector and one attach gate. A second registration is
            // refused rather than replacing the first.
            if (connectAttempt !== attempt || closed ||
                attempt.signalJob != null || attempt.signalAttachGate != null
            ) {
                return@withLock false
            }
            attempt.signalJob = value
            attempt.signalAttachGate = attachGate
            true
        }
    }
}
