/*
 * Builds CJ-1 status snapshots for the settings screen's state report and its diagnostics
 * submission. cj1RuntimeFeatureState reads the stored policy once from the preferences store and
 * samples the current values of the transport, radio and device health flows. The report and
 * diagnostics builders both call it, so each result reflects the moment it is built rather than a
 * stream. Nothing here writes state; the only shared state touched is the transport history, which
 * is copied under its lock.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.Cj1DiagnosticModuleState
import com.selsatia.dmr.account.Cj1FeatureStateReport
import com.selsatia.dmr.account.Cj1ObservedTransport
import com.selsatia.dmr.account.Cj1PrivacySafeDiagnostics
import com.selsatia.dmr.core.model.ConnectionState
import com.selsatia.dmr.core.model.OperationState
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import java.time.Instant
import kotlinx.coroutines.flow.first

/**
 * The CJ-1 runtime as it stands: the stored policy, the selected transport, the radio's keying and
 * the device's temperature. No Bluetooth PTT endpoint is tracked, so it reads disconnected.
 */
internal suspend fun AppViewModel.cj1RuntimeFeatureState(): Cj1RuntimeFeatureState {
    // first() suspends until the preferences store yields a snapshot and then stops collecting, so
    // the policy is read once per call, not observed.
    val policy = AppViewModelPolicyFlow(context.linkdPreferences.data).first()
    // This may be null while no transport status exists yet; the observed transport then reads
    // UNAVAILABLE and transitionInFlight reads false.
    val transport = cj1TransportRuntime.value
    return Cj1RuntimeFeatureState(
        requestedTransport = policy.requestedTransport,
        observedTransport = transport?.toObservedTransport() ?: Cj1ObservedTransport.UNAVAILABLE,
        isKeyed = radioState.value.operation == OperationState.TRANSMITTING,
        transitionInFlight = transport?.transitionInFlight == true,
        nearbyDirectEnabled = policy.nearbyDirectEnabled,
        physicalProfile = policy.physicalProfile,
        bluetoothAudioRoute = policy.bluetoothAudioRoute,
        bluetoothPttRequested = policy.bluetoothPttRequested,
        thermalState = deviceHealthMonitor.state.value.toCj1ThermalState(),
        reconnectCount = policy.reconnectCount,
        appliedConfigVersion = policy.appliedConfigVersion,
        diagnosticsAllowed = policy.diagnosticsAllowed,
        rollbackAvailable = policy.rollbackAvailable,
    )
}

/** The settings' "Report state": this device's CJ-1 runtime for the organization's site. */
internal suspend fun AppViewModel.cj1FeatureStateReport(organizationId: String, propertyId: String, deviceId: String): Cj1FeatureStateReport {
    val runtime = cj1RuntimeFeatureState()
    // The arguments are positional, so their order must match the report constructor's parameters.
    // The timestamp is taken after the runtime state was read.
    return Cj1FeatureStateReport(
        organizationId, propertyId, deviceId, runtime.requestedTransport, runtime.observedTransport, runtime.handoffReason,
        runtime.isKeyed, runtime.nearbyQueuedCount, runtime.physicalProfile, runtime.bluetoothAudioRoute,
        runtime.bluetoothPttEnabled, runtime.bluetoothConnected, runtime.thermalState, runtime.reconnectCount,
        runtime.appliedConfigVersion, Instant.now(),
    )
}

/** The settings' "Send safe diagnostics": module states and transport history, no content. */
internal suspend fun AppViewModel.cj1PrivacySafeDiagnostics(organizationId: String, propertyId: String, deviceId: String): Cj1PrivacySafeDiagnostics =
    buildCj1PrivacySafeDiagnostics(
        organizationId, propertyId, deviceId, cj1RuntimeFeatureState(),
        transportHistory = synchronized(cj1TransportHistoryLock) { cj1TransportHistory.toList() },
        rfModuleState = when (radioState.value.connection) {
            // Only CONNECTED counts as ready and only FAULT as degraded; every other radio
            // connection state reports the module as unavailable.
            ConnectionState.CONNECTED -> Cj1DiagnosticModuleState.READY
            ConnectionState.FAULT -> Cj1DiagnosticModuleState.DEGRADED
            else -> Cj1DiagnosticModuleState.UNAVAILABLE
        },
        cellularModuleState = when (cellularPttEngine.state.value.connection) {
            // The cellular engine's states map the same way, with DEGRADED in place of FAULT.
            CommunicationConnectionState.CONNECTED -> Cj1DiagnosticModuleState.READY
            CommunicationConnectionState.DEGRADED -> Cj1DiagnosticModuleState.DEGRADED
            else -> Cj1DiagnosticModuleState.UNAVAILABLE
        },
        bluetoothModuleState = Cj1DiagnosticModuleState.UNAVAILABLE,
        now = Instant.now(),
    )
