/*
 * Decides whether cellular PTT may move on to connecting by checking the backend configuration,
 * its release evidence, an optional owner-test gate and the declared support of four adapters.
 * report drives this: the helper methods add to one shared set of unmet requirements, and
 * collectBackendRequirements also returns the highest-priority backend code. The returned status
 * carries one failure code and every unmet requirement found before report returned. A backend
 * code always outranks any adapter code. failureCode is report reduced to its code.
 */
package com.selsatia.dmr.engine.cellular

import java.net.URI
import java.time.Instant

object CellularReadiness {
    fun report(
        backend: CellularBackendConfiguration?,
        adapters: CellularProductionAdapters?,
        execution: CellularExecutionContextV1 = CellularExecutionContextV1.Production,
        now: Instant = Instant.now(),
    ): CellularFeatureGateStatus {
        // Shared across the helpers, which add to it in place; being a set, BACKEND_ACCEPTANCE
        // added up to three times by the evidence checks appears once.
        val requirements = mutableSetOf<CellularGateRequirement>()
        // With no backend nothing else is checked, and the status has no configurationId.
        if (backend == null) {
            requirements += CellularGateRequirement.BACKEND_CONFIGURATION
            return unavailable(
                code = "CELLULAR_CONFIGURATION_MISSING",
                message = "Cellular PTT is unavailable until production backend configuration is provided.",
                requirements = requirements,
                executionContext = execution,
            )
        }
        // A null result means no backend requirement was added, since every backend requirement
        // leads to a non-null code.
        val backendCode = collectBackendRequirements(backend, requirements)
        // Only an OwnerTest context has a gate, so Production skips this check; a non-null code
        // from the gate ends the report early.
        val ownerTestCode = (execution as? CellularExecutionContextV1.OwnerTest)?.gate
            ?.failureCode(backend, now)
        if (ownerTestCode != null) {
            // Added whether or not field evidence exists; adapters are never examined on this
            // path, so no adapter requirements are listed.
            requirements += CellularGateRequirement.FIELD_ACCEPTANCE
            return unavailable(
                code = ownerTestCode,
                message = "Owner test authorization is expired or does not match this configuration; production remains unavailable.",
                requirements = requirements,
                configurationId = backend.configurationId,
                executionContext = execution,
            )
        }
        // Adapter requirements are collected even when backendCode is set, so the unmet list is
        // complete while the code still names the backend problem.
        collectAdapterRequirements(
            backend,
            adapters,
            execution,
            now,
            requirements,
        )
        if (requirements.isNotEmpty()) {
            // Adapters are tried in a fixed order: provisioning, relay, floor, audio. Because
            // backendCode is null here, every requirement is an adapter one, so the else branch is
            // reached only when live audio is the sole failing adapter.
            val code = backendCode ?: run {
                if (adapters == null) {
                    "CELLULAR_ADAPTERS_MISSING"
                } else {
                    when {
                        requirements.contains(CellularGateRequirement.PROVISIONING_ADAPTER) -> adapterFailureCode(
                            adapters.provisioning.support,
                            "CELLULAR_PROVISIONING",
                            execution,
                            backend,
                            now,
                        )
                        requirements.contains(CellularGateRequirement.RELAY_DISCOVERY_ADAPTER) -> adapterFailureCode(
                            adapters.relayDiscovery.support,
                            "CELLULAR_RELAY",
                            execution,
                            backend,
                            now,
                        )
                        requirements.contains(CellularGateRequirement.FLOOR_CONTROL_ADAPTER) -> adapterFailureCode(
                            adapters.floorControl.support,
                            "CELLULAR_FLOOR",
                            execution,
                            backend,
                            now,
                        )
                        else -> adapterFailureCode(
                            adapters.liveAudio.support,
                            "CELLULAR_AUDIO",
                            execution,
                            backend,
                            now,
                        )
                    }
                }
            }
            // Example: Production with only floor control failing its acceptance check gives
            // CELLULAR_FLOOR_ADAPTER_UNVERIFIED and a requirement set of just
            // FLOOR_CONTROL_ADAPTER.
            return unavailable(
                code = code,
                message = if (execution.mode == CellularExecutionModeV1.OWNER_TEST) {
                    "Owner test is unavailable until every signed test gate passes; production remains unavailable."
                } else {
                    "Cellular PTT is installed but unavailable until every listed production gate passes."
                },
                requirements = requirements,
                configurationId = backend.configurationId,
                executionContext = execution,
            )
        }
        // Reached only with an empty requirement set; no relay has been contacted yet.
        return CellularFeatureGateStatus(
            state = CellularGateState.READY_TO_CONNECT,
            code = if (execution.mode == CellularExecutionModeV1.OWNER_TEST) {
                "CELLULAR_OWNER_TEST_READY_TO_CONNECT"
            } else {
                "CELLULAR_READY_TO_CONNECT"
            },
            message = if (execution.mode == CellularExecutionModeV1.OWNER_TEST) {
                "Owner test only — production remains unavailable. A live relay connection is still required."
            } else {
                "Cellular PTT production gates passed; a live relay connection is still required."
            },
            configurationId = backend.configurationId,
            executionMode = execution.mode,
        )
    }

    /**
     * Null means report returned READY_TO_CONNECT; it defaults to the same execution context and
     * current time as report.
     */
    fun failureCode(
        backend: CellularBackendConfiguration?,
        adapters: CellularProductionAdapters?,
        execution: CellularExecutionContextV1 = CellularExecutionContextV1.Production,
        now: Instant = Instant.now(),
    ): String? = report(backend, adapters, execution, now)
        .takeIf { it.state == CellularGateState.UNAVAILABLE }
        ?.code

    /**
     * All checks add their requirements first; the code is then chosen by priority: mismatch,
     * invalid configuration, origin, TLS policy, then incomplete evidence.
     */
    private fun collectBackendRequirements(
        configuration: CellularBackendConfiguration,
        requirements: MutableSet<CellularGateRequirement>,
    ): String? {
        // Both maximum ages must be strictly positive, and the region list must be non-empty with
        // no blank ids.
        val structurallyValid =
            configuration.configurationId.isNotBlank() &&
                configuration.configurationDigestSha256.isSha256() &&
                configuration.requiredRelayRegionIds.isNotEmpty() &&
                configuration.requiredRelayRegionIds.all { it.isNotBlank() } &&
                !configuration.maximumRelayMeasurementAge.isZero &&
                !configuration.maximumRelayMeasurementAge.isNegative &&
                !configuration.maximumRevocationCheckAge.isZero &&
                !configuration.maximumRevocationCheckAge.isNegative
        if (!structurallyValid) {
            requirements += CellularGateRequirement.BACKEND_CONFIGURATION
        }
        if (!configuration.controlPlaneOrigin.isSecureOrigin()) {
            requirements += CellularGateRequirement.SECURE_CONTROL_PLANE
        }
        if (configuration.tlsTrustPolicyId.isBlank()) {
            requirements += CellularGateRequirement.TLS_TRUST_POLICY
        }
        val evidence = configuration.releaseEvidence
        if (evidence.ownerApprovalId.isBlank()) {
            requirements += CellularGateRequirement.OWNER_APPROVAL
        }
        if (evidence.backendAcceptanceId.isBlank()) {
            requirements += CellularGateRequirement.BACKEND_ACCEPTANCE
        }
        if (evidence.deviceAcceptanceId.isBlank()) {
            requirements += CellularGateRequirement.DEVICE_ACCEPTANCE
        }
        if (evidence.fieldAcceptanceId.isBlank()) {
            requirements += CellularGateRequirement.FIELD_ACCEPTANCE
        }
        if (!evidence.backendConfigurationDigestSha256.isSha256()) {
            requirements += CellularGateRequirement.BACKEND_ACCEPTANCE
        }
        // Case-insensitive, so hex digests that differ only in letter case match. A mismatch
        // returns before the other codes are chosen. Example: a blank configurationId plus a
        // mismatched digest yields the mismatch code, with both BACKEND_CONFIGURATION and
        // BACKEND_ACCEPTANCE in the set.
        if (!evidence.backendConfigurationDigestSha256.equals(
                configuration.configurationDigestSha256,
                ignoreCase = true,
            )
        ) {
            requirements += CellularGateRequirement.BACKEND_ACCEPTANCE
            return "CELLULAR_EVIDENCE_CONFIGURATION_MISMATCH"
        }
        if (CellularGateRequirement.BACKEND_CONFIGURATION in requirements) {
            return "CELLULAR_BACKEND_CONFIGURATION_INVALID"
        }
        if (CellularGateRequirement.SECURE_CONTROL_PLANE in requirements) {
            return "CELLULAR_BACKEND_ORIGIN_INVALID"
        }
        if (CellularGateRequirement.TLS_TRUST_POLICY in requirements) {
            return "CELLULAR_TLS_TRUST_POLICY_MISSING"
        }
        val releaseEvidenceRequirements = setOf(
            CellularGateRequirement.OWNER_APPROVAL,
            CellularGateRequirement.BACKEND_ACCEPTANCE,
            CellularGateRequirement.DEVICE_ACCEPTANCE,
            CellularGateRequirement.FIELD_ACCEPTANCE,
        )
        // Checked last, so structural, origin and TLS problems are reported ahead of missing
        // evidence.
        if (requirements.any { it in releaseEvidenceRequirements }) {
            return "CELLULAR_RELEASE_EVIDENCE_INCOMPLETE"
        }
        return null
    }

    /**
     * Adds one requirement per adapter when its acceptance fails for this context, configuration
     * and time, or when any of its capability flags is false. Inside each run block, bare names
     * refer to that adapter's support properties.
     */
    private fun collectAdapterRequirements(
        configuration: CellularBackendConfiguration,
        adapters: CellularProductionAdapters?,
        executionContext: CellularExecutionContextV1,
        now: Instant,
        requirements: MutableSet<CellularGateRequirement>,
    ) {
        if (adapters == null) {
            requirements += setOf(
                CellularGateRequirement.PROVISIONING_ADAPTER,
                CellularGateRequirement.RELAY_DISCOVERY_ADAPTER,
                CellularGateRequirement.FLOOR_CONTROL_ADAPTER,
                CellularGateRequirement.LIVE_AUDIO_ADAPTER,
            )
            return
        }
        adapters.provisioning.support.run {
            if (
                !acceptance.isAcceptedForExecutionV1(executionContext, configuration, now) ||
                !signedRadioIds || !signedAliases || !expirationChecks ||
                !revocationChecks || !talkgroupAuthorization
            ) {
                requirements += CellularGateRequirement.PROVISIONING_ADAPTER
            }
        }
        adapters.relayDiscovery.support.run {
            if (
                !acceptance.isAcceptedForExecutionV1(executionContext, configuration, now) ||
                !authenticatedDirectory || !measuresRtt || !measuresJitter ||
                !measuresPacketLoss || !measuresAvailability
            ) {
                requirements += CellularGateRequirement.RELAY_DISCOVERY_ADAPTER
            }
        }
        adapters.floorControl.support.run {
            if (
                !acceptance.isAcceptedForExecutionV1(executionContext, configuration, now) ||
                !oneTalkerLeases || !leaseExpiration || !currentTalkerEvents ||
                !relayFailover
            ) {
                requirements += CellularGateRequirement.FLOOR_CONTROL_ADAPTER
            }
        }
        // Live audio demands the most: every listed encryption, replay, memory-only, logging,
        // persistence and transmit-binding flag must be true.
        adapters.liveAudio.support.run {
            if (
                !acceptance.isAcceptedForExecutionV1(executionContext, configuration, now) ||
                !narrowbandOpus ||
                !endToEndEncryption || !perCallEphemeralKeys ||
                !replayProtection || !memoryOnlyAudio || !payloadLoggingDisabled ||
                !audioPersistenceAbsent || !exactTransmitContextBinding ||
                !revocableTransmitPermitEnforced
            ) {
                requirements += CellularGateRequirement.LIVE_AUDIO_ADAPTER
            }
        }
    }

    /**
     * The support object is matched by type, and an unrecognised type counts as not accepted.
     * Acceptance is evaluated again with the same time, so it agrees with
     * collectAdapterRequirements. If it passes, a capability flag must have failed, giving
     * INCOMPLETE; otherwise the result is UNVERIFIED. Example: prefix CELLULAR_RELAY with failed
     * acceptance gives CELLULAR_RELAY_ADAPTER_UNVERIFIED.
     */
    private fun adapterFailureCode(
        support: Any?,
        prefix: String,
        executionContext: CellularExecutionContextV1,
        configuration: CellularBackendConfiguration,
        now: Instant,
    ): String {
        val acceptance = when (support) {
            is ProvisioningAdapterSupport ->
                support.acceptance.isAcceptedForExecutionV1(executionContext, configuration, now)
            is RelayDiscoveryAdapterSupport ->
                support.acceptance.isAcceptedForExecutionV1(executionContext, configuration, now)
            is FloorControlAdapterSupport ->
                support.acceptance.isAcceptedForExecutionV1(executionContext, configuration, now)
            is LiveAudioAdapterSupport ->
                support.acceptance.isAcceptedForExecutionV1(executionContext, configuration, now)
            else -> false
        }
        return if (acceptance) {
            "${prefix}_ADAPTER_INCOMPLETE"
        } else {
            "${prefix}_ADAPTER_UNVERIFIED"
        }
    }

    /**
     * configurationId stays null only in the missing-backend case.
     */
    private fun unavailable(
        code: String,
        message: String,
        requirements: Set<CellularGateRequirement>,
        configurationId: String? = null,
        executionContext: CellularExecutionContextV1 = CellularExecutionContextV1.Production,
    ): CellularFeatureGateStatus = CellularFeatureGateStatus(
        state = CellularGateState.UNAVAILABLE,
        code = code,
        message = message,
        unmetRequirements = requirements,
        configurationId = configurationId,
        executionMode = executionContext.mode,
    )
}

/**
 * Accepts only an https origin with a non-blank host and no user info, query or fragment; the path
 * must be empty or "/", so a path such as "/api" fails.
 */
private fun URI.isSecureOrigin(): Boolean =
    scheme.equals("https", ignoreCase = true) &&
        !host.isNullOrBlank() &&
        userInfo == null &&
        query == null &&
        fragment == null &&
        (path.isNullOrEmpty() || path == "/")

