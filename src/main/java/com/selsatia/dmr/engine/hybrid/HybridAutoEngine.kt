package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant
import com.selsatia.dmr.engine.api.TransportAuthorizationDecision

private const val AUTHORIZATION_MONITOR_SNAPSHOT_STALE = "HYBRID_AUTHORIZATION_MONITOR_SNAPSHOT_STALE"

private val retryableAddOnFailureCodes = setOf(
    "HYBRID_ADD_ON_UNAVAILABLE",
    "HYBRID_SWITCH_CONNECT_FAILED",
    "HYBRID_SWITCH_CHANNEL_FAILED",
)

private val liveConnections = setOf(
    CommunicationConnectionState.CONNECTED,
    CommunicationConnectionState.DEGRADED,
)

private val meshTransports = setOf(
    CommunicationTransport.OFFLINE_DIRECT,
    CommunicationTransport.OFFLINE_MESH,
    CommunicationTransport.MESH_GATEWAY,
)

/**
 * Wraps the code in HybridEngineException so stableCode can read it back.
 */
private fun <T> failure(code: String, cause: Throwable? = null): Result<T> =
    Result.failure(HybridEngineException(code, cause))

/**
 * The marker cause lets retry logic recognise an authorization denial whatever its code.
 */
private fun <T> authorizationFailure(
    decision: TransportAuthorizationDecision,
): Result<T> = failure(decision.code, TransportAuthorizationDeniedMarker(decision.code))

/**
 * A denial is a successful Result carrying a Denied grant, not a failure.
 */
private fun denied(reason: PttDenyReason, code: String): Result<PttGrant> =
    Result.success(PttGrant.Denied(reason = reason, code = code))

/**
 * A success or a non-hybrid exception yields the fallback.
 */
private fun stableCode(result: Result<*>, fallback: String): String =
    (result.exceptionOrNull() as? HybridEngineException)?.code ?: fallback

private fun isRetryableAddOnTransitionFailure(result: Result<*>): Boolean {
    val exception = result.exceptionOrNull() as? HybridEngineException
    // An authorization denial is always retryable. A non-hybrid failure falls back to
    // HYBRID_ADD_ON_UNAVAILABLE, so it also counts as retryable.
    return exception?.cause is TransportAuthorizationDeniedMarker ||
        stableCode(result, "HYBRID_ADD_ON_UNAVAILABLE") in retryableAddOnFailureCodes
}

private fun validateConfiguration(
    configuration: HybridAutomaticConfiguration?,
    qualitySource: HybridQualitySource?,
    cellular: CommunicationEngine,
    mesh: CommunicationEngine,
): HybridAutomaticGateStatus {
    // With no configuration, only AUTOMATIC_CONFIGURATION is reported and the other checks are
    // skipped.
    if (configuration == null) return HybridAutomaticGateStatus(
        HybridAutomaticGateState.UNCONFIGURED,
        "HYBRID_AUTOMATIC_NOT_CONFIGURED",
        "Automatic mode is unavailable until a production measurement policy is provided.",
        setOf(HybridAutomaticGateRequirement.AUTOMATIC_CONFIGURATION),
    )
    // An insertion-ordered set, so requirements are reported in check order.
    val invalid = linkedSetOf<HybridAutomaticGateRequirement>()
    if (configuration.configurationId.isBlank()) {
        invalid += HybridAutomaticGateRequirement.CONFIGURATION_ID
    }
    // A quality source must be present and its id must equal the configured id exactly.
    if (configuration.qualitySourceId.isBlank() ||
        qualitySource == null ||
        qualitySource.sourceId.isBlank() ||
        qualitySource.sourceId != configuration.qualitySourceId
    ) {
        invalid += HybridAutomaticGateRequirement.QUALITY_SOURCE
    }
    // The measurement age must be strictly positive.
    if (configuration.maximumMeasurementAge.isZero ||
        configuration.maximumMeasurementAge.isNegative
    ) {
        invalid += HybridAutomaticGateRequirement.MEASUREMENT_AGE_POLICY
    }
    val installedAddOns = setOf(cellular.transport, mesh.transport)
    // Every enabled transport must be one reported by the cellular or mesh engine. For example,
    // enabling CJ1_RF fails unless one of them reports it.
    if (configuration.enabledAddOnTransports.isEmpty() ||
        configuration.enabledAddOnTransports.any { it !in installedAddOns }
    ) {
        invalid += HybridAutomaticGateRequirement.ADD_ON_TRANSPORT
    }
    return if (invalid.isEmpty()) HybridAutomaticGateStatus(
        HybridAutomaticGateState.READY,
        "HYBRID_AUTOMATIC_READY",
        "Automatic mode may use only fresh measurements from the configured production source.",
        configurationId = configuration.configurationId,
    ) else HybridAutomaticGateStatus(
        HybridAutomaticGateState.UNAVAILABLE,
        "HYBRID_AUTOMATIC_CONFIGURATION_INVALID",
        "Automatic mode is installed but its production configuration is incomplete.",
        invalid,
        configuration.configurationId.ifBlank { null },
    )
}

/** Fixed ordering used to break ties between add-on transports. */
private fun addOnTieBreak(transport: CommunicationTransport): Int = when (transport) {
    // CELLULAR ranks first and CJ1_RF last. This when has no else branch, so a new transport value
    // will not compile until it is ranked.
    CommunicationTransport.CELLULAR -> 0
    CommunicationTransport.OFFLINE_DIRECT -> 1
    CommunicationTransport.OFFLINE_MESH -> 2
    CommunicationTransport.MESH_GATEWAY -> 3
    CommunicationTransport.CJ1_RF -> 4
}
