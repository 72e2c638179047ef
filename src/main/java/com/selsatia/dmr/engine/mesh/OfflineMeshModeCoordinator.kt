package com.selsatia.dmr.engine.mesh

private const val AUTHORIZATION_EXPIRY_RECHECK_MS = 250L

/**
 * Returns the first failing gate in this fixed order, or null. The direct field test is required
 * in every mode. Implementation support and runtime gateway presence are not checked here.
 */
internal fun firstMissingReadinessGate(
    report: MeshReadinessReport,
    profile: OfflineMeshOperatingProfile,
): String? =
    listOf(
        report.supportedDevicePassed to "MESH_DEVICE_EVIDENCE_MISSING",
        report.androidLinkFieldTestPassed to "MESH_LINK_FIELD_TEST_MISSING",
        report.signedIdentityPassed to "MESH_IDENTITY_EVIDENCE_MISSING",
        report.authenticatedDiscoveryReviewPassed to "MESH_DISCOVERY_REVIEW_MISSING",
        report.endToEndLiveVoiceReviewPassed to "MESH_E2E_VOICE_REVIEW_MISSING",
        report.directFieldTestPassed to "MESH_DIRECT_FIELD_TEST_MISSING",
    ).firstNotNullOfOrNull { (passed, code) -> code.takeUnless { passed } }
        ?: run {
            // run is inline, so these returns exit firstMissingReadinessGate itself.
            if (profile.mode != OfflineMeshMode.DIRECT && !report.multiHopFieldTestPassed) {
                return "MESH_MULTIHOP_FIELD_TEST_MISSING"
            }
            // The field relay test is needed for the FIELD_RELAY role and for any GATEWAY mode
            // profile.
            if ((profile.nodeRole == MeshNodeRole.FIELD_RELAY || profile.mode == OfflineMeshMode.GATEWAY) &&
                !report.fieldRelayFieldTestPassed
            ) {
                return "MESH_FIELD_RELAY_TEST_MISSING"
            }
            if (profile.mode == OfflineMeshMode.GATEWAY && !report.gatewayBackendFieldTestPassed) {
                return "MESH_GATEWAY_BACKEND_TEST_MISSING"
            }
            null
        }

internal fun rfPrimaryStatus(): MeshCoordinationStatus = MeshCoordinationStatus(
    phase = MeshCoordinationPhase.CJ1_RF_PRIMARY,
    terminalCode = "MESH_COORDINATION_CJ1_RF_PRIMARY",
)

internal fun unavailableStatus(
    profile: OfflineMeshOperatingProfile,
    code: String,
): MeshCoordinationStatus = MeshCoordinationStatus(
    phase = MeshCoordinationPhase.UNAVAILABLE,
    selectedProfile = profile,
    terminalCode = code,
)

/**
 * Any other exception becomes MESH_COORDINATION_REQUEST_INVALID, and its own message is not kept
 * in the code.
 */
internal fun Throwable.coordinationCode(): String =
    (this as? MeshCoordinationException)?.code ?: "MESH_COORDINATION_REQUEST_INVALID"

internal fun <T> coordinationFailure(code: String, cause: Throwable? = null): Result<T> =
    Result.failure(MeshCoordinationException(code, cause))
