package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant

private const val EMERGENCY_CLOCK_SKEW_MS = 30_000L

private const val MAX_EMERGENCY_EVENT_AGE_MS = 300_000L

/**
 * MESH_GATEWAY_NOT_PRESENT is not in this set because it comes from runtime gateway presence, not
 * from the report or the implementation.
 */
internal val evidenceGateFailureCodes = setOf(
    "MESH_DEVICE_EVIDENCE_MISSING",
    "MESH_LINK_FIELD_TEST_MISSING",
    "MESH_IDENTITY_EVIDENCE_MISSING",
    "MESH_DISCOVERY_REVIEW_MISSING",
    "MESH_E2E_VOICE_REVIEW_MISSING",
    "MESH_DIRECT_FIELD_TEST_MISSING",
    "MESH_MULTIHOP_FIELD_TEST_MISSING",
    "MESH_FIELD_RELAY_TEST_MISSING",
    "MESH_GATEWAY_BACKEND_TEST_MISSING",
    "MESH_DIRECT_IMPLEMENTATION_UNAVAILABLE",
    "MESH_MULTIHOP_IMPLEMENTATION_UNAVAILABLE",
    "MESH_FIELD_RELAY_IMPLEMENTATION_UNAVAILABLE",
    "MESH_GATEWAY_IMPLEMENTATION_UNAVAILABLE",
)

internal fun <T> failure(code: String, cause: Throwable? = null): Result<T> =
    Result.failure(MeshEngineException(code, cause))

internal fun deniedGrant(reason: PttDenyReason, code: String): Result<PttGrant.Denied> =
    Result.success(PttGrant.Denied(reason = reason, code = code))

internal fun cancelledGrant(): Result<PttGrant.Denied> =
    deniedGrant(PttDenyReason.SAFETY_BLOCKED, "MESH_PTT_REQUEST_CANCELLED")

internal fun immediateDenied(reason: PttDenyReason, code: String): PttPreparation.Immediate =
    PttPreparation.Immediate(grant = deniedGrant(reason, code))

internal fun immediateFailure(code: String): PttPreparation.Immediate =
    PttPreparation.Immediate(grant = failure(code))

/**
 * An empty list means AVAILABLE. distinct() drops repeated codes and keeps first-seen order.
 */
private fun featureReadiness(
    feature: MeshFeature,
    codes: List<String>,
): MeshFeatureReadiness = MeshFeatureReadiness(
    feature = feature,
    state = if (codes.isEmpty()) MeshFeatureReadinessState.AVAILABLE else MeshFeatureReadinessState.UNAVAILABLE,
    failureCodes = codes.distinct(),
)

/**
 * A null implementation returns the matrix unchanged. readinessFrom instead treats null as
 * supporting no feature.
 */
private fun enforceImplementationAvailability(
    matrix: MeshReadinessMatrix,
    implementation: MeshAdapterImplementationCapabilities?,
): MeshReadinessMatrix {
    if (implementation == null) {
        return matrix
    }
    return MeshReadinessMatrix(
        direct = enforceImplementationAvailability(matrix.direct, implementation),
        mesh = enforceImplementationAvailability(matrix.mesh, implementation),
        fieldRelay = enforceImplementationAvailability(matrix.fieldRelay, implementation),
        gateway = enforceImplementationAvailability(matrix.gateway, implementation),
    )
}

/**
 * An unsupported feature replaces all existing failure codes with the single implementation code,
 * so evidence codes are dropped.
 */
private fun enforceImplementationAvailability(
    readiness: MeshFeatureReadiness,
    implementation: MeshAdapterImplementationCapabilities?,
): MeshFeatureReadiness {
    if (readiness.feature in (implementation?.supportedFeatures ?: emptySet())) {
        return readiness
    }
    return MeshFeatureReadiness(
        feature = readiness.feature,
        state = MeshFeatureReadinessState.UNAVAILABLE,
        failureCodes = listOf(implementationUnavailableCode(readiness.feature)),
    )
}

/**
 * There is no else branch, so a new MeshFeature value needs a code here before this compiles.
 */
private fun implementationUnavailableCode(feature: MeshFeature): String = when (feature) {
    MeshFeature.OFFLINE_DIRECT -> "MESH_DIRECT_IMPLEMENTATION_UNAVAILABLE"
    MeshFeature.OFFLINE_MESH -> "MESH_MULTIHOP_IMPLEMENTATION_UNAVAILABLE"
    MeshFeature.FIELD_RELAY -> "MESH_FIELD_RELAY_IMPLEMENTATION_UNAVAILABLE"
    MeshFeature.MESH_GATEWAY -> "MESH_GATEWAY_IMPLEMENTATION_UNAVAILABLE"
}

// Each tier inherits the failure codes of the tier below it: direct -> mesh -> field relay -> gateway.
internal fun readinessFrom(
    report: MeshReadinessReport,
    runtimeGatewayPresent: Boolean,
    implementation: MeshAdapterImplementationCapabilities?,
): MeshReadinessMatrix {
    // These evidence codes apply to every tier because each tier list starts from this one.
    val foundation = buildList {
        if (!report.supportedDevicePassed) add("MESH_DEVICE_EVIDENCE_MISSING")
        if (!report.androidLinkFieldTestPassed) add("MESH_LINK_FIELD_TEST_MISSING")
        if (!report.signedIdentityPassed) add("MESH_IDENTITY_EVIDENCE_MISSING")
        if (!report.authenticatedDiscoveryReviewPassed) add("MESH_DISCOVERY_REVIEW_MISSING")
        if (!report.endToEndLiveVoiceReviewPassed) add("MESH_E2E_VOICE_REVIEW_MISSING")
    }

    // Example: if only multiHopFieldTestPassed is false and all features are supported, direct is
    // AVAILABLE. Mesh, fieldRelay and gateway each carry MESH_MULTIHOP_FIELD_TEST_MISSING.
    val direct = buildList {
        addAll(foundation)
        if (!report.directFieldTestPassed) add("MESH_DIRECT_FIELD_TEST_MISSING")
        // A null implementation counts as an empty feature set, so every tier gets its
        // implementation code.
        if (MeshFeature.OFFLINE_DIRECT !in (implementation?.supportedFeatures ?: emptySet())) {
            add("MESH_DIRECT_IMPLEMENTATION_UNAVAILABLE")
        }
    }

    val mesh = buildList {
        addAll(direct)
        if (!report.multiHopFieldTestPassed) add("MESH_MULTIHOP_FIELD_TEST_MISSING")
        if (MeshFeature.OFFLINE_MESH !in (implementation?.supportedFeatures ?: emptySet())) {
            add("MESH_MULTIHOP_IMPLEMENTATION_UNAVAILABLE")
        }
    }

    val fieldRelay = buildList {
        addAll(mesh)
        if (!report.fieldRelayFieldTestPassed) add("MESH_FIELD_RELAY_TEST_MISSING")
        if (MeshFeature.FIELD_RELAY !in (implementation?.supportedFeatures ?: emptySet())) {
            add("MESH_FIELD_RELAY_IMPLEMENTATION_UNAVAILABLE")
        }
    }

    val gateway = buildList {
        addAll(fieldRelay)
        if (!report.gatewayBackendFieldTestPassed) add("MESH_GATEWAY_BACKEND_TEST_MISSING")
        // Runtime gateway absence affects only the gateway tier, because no later tier inherits
        // from it.
        if (!runtimeGatewayPresent) add("MESH_GATEWAY_NOT_PRESENT")
        if (MeshFeature.MESH_GATEWAY !in (implementation?.supportedFeatures ?: emptySet())) {
            add("MESH_GATEWAY_IMPLEMENTATION_UNAVAILABLE")
        }
    }

    return MeshReadinessMatrix(
        direct = featureReadiness(MeshFeature.OFFLINE_DIRECT, direct),
        mesh = featureReadiness(MeshFeature.OFFLINE_MESH, mesh),
        fieldRelay = featureReadiness(MeshFeature.FIELD_RELAY, fieldRelay),
        gateway = featureReadiness(MeshFeature.MESH_GATEWAY, gateway),
    )
}

internal fun selectedFeatureReadiness(
    matrix: MeshReadinessMatrix,
    mode: OfflineMeshMode,
    role: MeshNodeRole,
): MeshFeatureReadiness = when {
    // GATEWAY mode wins over role, and the FIELD_RELAY role wins over MULTI_HOP mode. Keep this
    // order in step with selectedMeshFeature.
    mode == OfflineMeshMode.GATEWAY -> matrix.gateway
    role == MeshNodeRole.FIELD_RELAY -> matrix.fieldRelay
    mode == OfflineMeshMode.MULTI_HOP -> matrix.mesh
    else -> matrix.direct
}

/**
 * This must pick the same tier as selectedFeatureReadiness for the same mode and role.
 */
internal fun selectedMeshFeature(mode: OfflineMeshMode, role: MeshNodeRole): MeshFeature = when {
    mode == OfflineMeshMode.GATEWAY -> MeshFeature.MESH_GATEWAY
    role == MeshNodeRole.FIELD_RELAY -> MeshFeature.FIELD_RELAY
    mode == OfflineMeshMode.MULTI_HOP -> MeshFeature.OFFLINE_MESH
    else -> MeshFeature.OFFLINE_DIRECT
}

/**
 * isLetterOrDigit accepts Unicode letters and digits as well as ASCII.
 */
internal fun isEmergencyIdCharacter(value: Char): Boolean =
    value.isLetterOrDigit() || value == '.' || value == '_' || value == ':' || value == '-'

// Wraps around to zero instead of overflowing.
internal fun incrementMeshContinuityEpoch(value: Long): Long =
    if (value == Long.MAX_VALUE) 0L else value + 1L
