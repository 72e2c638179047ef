/*
 * Turns CJ-1 runtime state into account-facing and core diagnostic models.
 * resolveCj1SignedConfigurationApplyMode takes a verified signed configuration, its replay
 * disposition and the persisted runtime policy, and decides whether to apply it with a backup or
 * to re-dispatch one already applied. Two extensions reduce transport status and device thermal
 * condition to CJ-1 enums. buildCj1PrivacySafeDiagnostics passes runtime state through the core
 * privacy-safe bundle builder, then copies bounded values into a Cj1PrivacySafeDiagnostics record,
 * using private mappers that bridge the CJ-1 module and thermal enums to core ones.
 */
package com.selsatia.dmr

import com.selsatia.dmr.account.Cj1DiagnosticModuleState
import com.selsatia.dmr.account.Cj1ObservedTransport
import com.selsatia.dmr.account.Cj1PrivacySafeDiagnostics
import com.selsatia.dmr.account.Cj1SignedConfigurationPayload
import com.selsatia.dmr.account.Cj1ThermalState
import com.selsatia.dmr.core.identity.SignedConfigurationReplayDisposition
import com.selsatia.dmr.core.model.DiagnosticModuleSnapshot
import com.selsatia.dmr.core.model.DiagnosticModuleState
import com.selsatia.dmr.core.model.DiagnosticReconnectState
import com.selsatia.dmr.core.model.DiagnosticThermalSnapshot
import com.selsatia.dmr.core.model.DiagnosticThermalState
import com.selsatia.dmr.core.model.DiagnosticTransportSnapshot
import com.selsatia.dmr.core.model.DiagnosticTransportState
import com.selsatia.dmr.core.model.PrivacySafeDiagnosticBundleBuilder
import com.selsatia.dmr.core.model.PrivacySafeDiagnosticInput
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.platform.DeviceHealthSnapshot
import com.selsatia.dmr.platform.DeviceThermalCondition
import java.time.Instant

/**
 * Returns the mode inside a Result, so a policy conflict reaches the caller as a failure and not
 * as a thrown exception.
 */
internal fun resolveCj1SignedConfigurationApplyMode(
    persisted: Cj1RuntimePolicy,
    payload: Cj1SignedConfigurationPayload,
    replayDisposition: SignedConfigurationReplayDisposition,
): Result<Cj1SignedConfigurationApplyMode> = runCatching {
    when (replayDisposition) {
        SignedConfigurationReplayDisposition.FIRST_VERIFICATION -> {
            Cj1SignedConfigurationApplyMode.APPLY_WITH_BACKUP
        }

        SignedConfigurationReplayDisposition.EXACT_RETRY -> {
            // An exact retry whose version differs from the persisted one is treated like a first
            // verification, so it is applied with a backup again.
            if (persisted.appliedConfigVersion != payload.configVersion) {
                Cj1SignedConfigurationApplyMode.APPLY_WITH_BACKUP
            } else {
                // When the versions match, every other field must match too. Otherwise check
                // throws IllegalStateException with this message, and runCatching turns it into a
                // failed Result.
                check(persisted.matches(payload)) {
                    "CJ1_SIGNED_CONFIG_RECOVERY_POLICY_CONFLICT"
                }
                Cj1SignedConfigurationApplyMode.REDISPATCH_ALREADY_APPLIED
            }
        }
    }
}

/**
 * Compares all seven policy fields, the config version included, so a payload counts as already
 * applied only if it would change nothing.
 */
private fun Cj1RuntimePolicy.matches(payload: Cj1SignedConfigurationPayload): Boolean {
    return requestedTransport == payload.requestedTransport &&
        nearbyDirectEnabled == payload.nearbyEnabled &&
        physicalProfile == payload.physicalProfile &&
        bluetoothAudioRoute == payload.bluetoothAudioRoute &&
        bluetoothPttRequested == payload.bluetoothPttEnabled &&
        diagnosticsAllowed == payload.diagnosticsAllowed &&
        appliedConfigVersion == payload.configVersion
}

fun Cj1TransportRuntimeStatus.toObservedTransport(): Cj1ObservedTransport = when {
    // Any connection state other than CONNECTED or DEGRADED reports UNAVAILABLE, whatever
    // transport is selected.
    selectedConnection !in setOf(
        CommunicationConnectionState.CONNECTED,
        CommunicationConnectionState.DEGRADED,
    ) -> Cj1ObservedTransport.UNAVAILABLE

    selectedTransport == CommunicationTransport.CJ1_RF -> Cj1ObservedTransport.RF
    selectedTransport == CommunicationTransport.CELLULAR -> Cj1ObservedTransport.CELLULAR
    else -> Cj1ObservedTransport.UNAVAILABLE
}

/**
 * Folds nine device conditions into five CJ-1 levels. For example, MODERATE becomes WARM and
 * SHUTDOWN becomes CRITICAL.
 */
fun DeviceHealthSnapshot.toCj1ThermalState(): Cj1ThermalState = when (thermalCondition) {
    DeviceThermalCondition.NOMINAL -> Cj1ThermalState.NORMAL
    DeviceThermalCondition.LIGHT,
    DeviceThermalCondition.MODERATE,
    -> Cj1ThermalState.WARM

    DeviceThermalCondition.SEVERE -> Cj1ThermalState.HOT
    DeviceThermalCondition.CRITICAL,
    DeviceThermalCondition.EMERGENCY,
    DeviceThermalCondition.SHUTDOWN,
    -> Cj1ThermalState.CRITICAL

    DeviceThermalCondition.UNKNOWN -> Cj1ThermalState.UNKNOWN
}

internal fun buildCj1PrivacySafeDiagnostics(
    organizationId: String,
    propertyId: String,
    deviceId: String,
    runtime: Cj1RuntimeFeatureState,
    transportHistory: List<Cj1ObservedTransport>,
    rfModuleState: Cj1DiagnosticModuleState,
    cellularModuleState: Cj1DiagnosticModuleState,
    bluetoothModuleState: Cj1DiagnosticModuleState,
    now: Instant,
): Cj1PrivacySafeDiagnostics {
    // Only the RF module state goes into the core bundle. The cellular and Bluetooth states skip
    // the builder and are copied straight into the result.
    val bundle = PrivacySafeDiagnosticBundleBuilder().build(
        input = PrivacySafeDiagnosticInput(
            capturedAtMs = now.toEpochMilli(),
            module = DiagnosticModuleSnapshot(
                state = rfModuleState.toCoreModuleState(),
                firmwareVersion = null,
                lastErrorCode = null,
            ),
            transport = DiagnosticTransportSnapshot(
                selectedTransport = runtime.observedTransport.name,
                state = if (runtime.observedTransport == Cj1ObservedTransport.UNAVAILABLE) {
                    DiagnosticTransportState.DISCONNECTED
                } else {
                    DiagnosticTransportState.CONNECTED
                },
                qualityPercent = null,
                latencyBucket = null,
            ),
            thermal = DiagnosticThermalSnapshot(
                state = runtime.thermalState.toCoreThermalState(),
                roundedCelsius = null,
            ),
            reconnect = DiagnosticReconnectState(
                attemptCount = runtime.reconnectCount,
                successfulReconnectCount = 0,
                lastBackoffMs = null,
                lastResultCode = null,
            ),
            droppedFrameCount = 0,
            transportChangeCount = transportHistory
                .zipWithNext()
                .count { (before, after) -> before != after },
        ),
        untrustedMetadata = emptyMap(),
    )
    // The builder gets an empty metadata map, and this check throws IllegalStateException if it
    // still returns any metadata.
    check(bundle.metadata.isEmpty())

    return Cj1PrivacySafeDiagnostics(
        organizationId = organizationId,
        propertyId = propertyId,
        deviceId = deviceId,
        thermalState = runtime.thermalState,
        reconnectCount = bundle.reconnect.attemptCount.coerceAtMost(10_000),
        transportHistory = transportHistory.takeLast(32),
        rfModuleState = rfModuleState,
        cellularModuleState = cellularModuleState,
        bluetoothModuleState = bluetoothModuleState,
        clientGeneratedAt = now,
    )
}

/**
 * CJ-1 has no absent or initializing states, so UNAVAILABLE maps to ABSENT and UNKNOWN maps to
 * INITIALIZING.
 */
private fun Cj1DiagnosticModuleState.toCoreModuleState(): DiagnosticModuleState = when (this) {
    Cj1DiagnosticModuleState.READY -> DiagnosticModuleState.READY
    Cj1DiagnosticModuleState.DEGRADED -> DiagnosticModuleState.DEGRADED
    Cj1DiagnosticModuleState.UNAVAILABLE -> DiagnosticModuleState.ABSENT
    Cj1DiagnosticModuleState.UNKNOWN -> DiagnosticModuleState.INITIALIZING
}

private fun Cj1ThermalState.toCoreThermalState(): DiagnosticThermalState = when (this) {
    Cj1ThermalState.NORMAL -> DiagnosticThermalState.NOMINAL
    Cj1ThermalState.WARM -> DiagnosticThermalState.WARM
    Cj1ThermalState.HOT -> DiagnosticThermalState.HOT
    Cj1ThermalState.CRITICAL -> DiagnosticThermalState.CRITICAL
    Cj1ThermalState.UNKNOWN -> DiagnosticThermalState.UNKNOWN
}
