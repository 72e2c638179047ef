/*
 * Authorization for an owner test execution, with its formats checked at construction. failureCode
 * first compares the gate's scope with a CellularBackendConfiguration, then checks expiry and the
 * injected currency callback. requireCurrent turns any non-null code into an exception.
 */
package com.selsatia.dmr.engine.cellular

import java.net.URI
import java.time.Instant

class CellularOwnerTestExecutionGateV1(
    val authorizationId: String,
    val configurationId: String,
    val configurationDigestSha256: String,
    val controlPlaneOrigin: URI,
    val relayTopologySha256: String,
    val acceptanceEvidenceId: String,
    val protocolVersion: Int,
    val expiresAt: Instant,
    private val current: CellularOwnerTestExecutionCurrentV1,
) {
    init {
        // The origin must be a bare https host whose path is empty or "/"; relayTopologySha256 is
        // format-checked here but never compared in failureCode.
        require(
            OPAQUE_EXECUTION_ID.matches(authorizationId) &&
                OPAQUE_EXECUTION_ID.matches(configurationId) &&
                configurationDigestSha256.isExecutionSha256() &&
                controlPlaneOrigin.scheme == "https" &&
                !controlPlaneOrigin.host.isNullOrBlank() &&
                controlPlaneOrigin.userInfo == null &&
                controlPlaneOrigin.query == null &&
                controlPlaneOrigin.fragment == null &&
                (controlPlaneOrigin.path.isNullOrEmpty() || controlPlaneOrigin.path == "/") &&
                relayTopologySha256.isExecutionSha256() &&
                EXECUTION_EVIDENCE_ID.matches(acceptanceEvidenceId) &&
                protocolVersion == 1 &&
                expiresAt.toEpochMilli() > 0
        ) { "CELLULAR_OWNER_TEST_EXECUTION_INVALID" }
    }

    /**
     * Returns null when the gate applies. Scope is checked first, so a gate that is both expired
     * and for another configuration reports SCOPE_MISMATCH.
     */
    fun failureCode(backend: CellularBackendConfiguration, now: Instant): String? {
        val scopeMatches =
            configurationId == backend.configurationId &&
                configurationDigestSha256 == backend.configurationDigestSha256 &&
                controlPlaneOrigin == backend.controlPlaneOrigin &&
                acceptanceEvidenceId == backend.releaseEvidence.backendAcceptanceId
        if (!scopeMatches) return "CELLULAR_OWNER_TEST_EXECUTION_SCOPE_MISMATCH"
        // Expiry is exclusive, so now equal to expiresAt counts as expired. A callback that throws
        // is treated as not current instead of propagating.
        val stillCurrent = now.isBefore(expiresAt) && runCatching { current.isCurrent(now) }.getOrDefault(false)
        return if (stillCurrent) null else "CELLULAR_OWNER_TEST_EXECUTION_EXPIRED"
    }

    fun requireCurrent(backend: CellularBackendConfiguration, now: Instant) {
        // Throws IllegalArgumentException, not CellularOperationException.
        failureCode(backend, now)?.let { throw IllegalArgumentException(it) }
    }
}
