/*
 * Checks runtime state and verified evidence against FieldRelayPolicy and reports every unmet
 * requirement, not just the first. Checks run independently, so a null designation fails both the
 * designation and the role checks.
 */
package com.selsatia.dmr.engine.mesh

/**
 * Evaluates which field relay requirements are not met by the given state and
 * verified evidence.
 */
class FieldRelayPolicyCore(
    private val policy: FieldRelayPolicy = FieldRelayPolicy(),
) {
    fun evaluate(
        state: FieldRelayRuntimeState,
        designation: VerifiedFieldRelayDesignation?,
        gatewayPrerequisites: VerifiedFieldRelayGatewayPrerequisites?,
        nowMs: Long,
    ): FieldRelayPolicyStatus {
        // The insertion-ordered set keeps unmetRequirements in check order and ignores repeats.
        val missing = linkedSetOf<FieldRelayRequirement>()

        // Expiry is exclusive, as in the authenticator: expiresAtMs equal to nowMs counts as
        // expired.
        if (designation == null || nowMs < 0L || designation.expiresAtMs <= nowMs) {
            missing += FieldRelayRequirement.VERIFIED_DESIGNATION
        }
        if (designation?.designatedRole != MeshNodeRole.FIELD_RELAY) {
            missing += FieldRelayRequirement.DESIGNATED_FIELD_RELAY_ROLE
        }
        if (!validNodeId(state.nodeId) || designation?.nodeId != state.nodeId) {
            missing += FieldRelayRequirement.NODE_ID_MATCH
        }
        if (!state.externalPowerConnected) {
            missing += FieldRelayRequirement.EXTERNAL_POWER
        }
        if (state.thermalState != FieldRelayThermalState.SAFE) {
            missing += FieldRelayRequirement.THERMAL_SAFE
        }
        if (!state.screenOffEligible) {
            missing += FieldRelayRequirement.SCREEN_OFF_ELIGIBLE
        }
        if (state.audioPlaybackEnabled) {
            missing += FieldRelayRequirement.AUDIO_PLAYBACK_DISABLED
        }
        // Priority must lie in minimumHighRelayPriority..100; with the default 80, values 79 and
        // 101 fail, while 80 and 100 pass.
        if (
            state.configuredRelayPriority < policy.minimumHighRelayPriority ||
            state.configuredRelayPriority > 100
        ) {
            missing += FieldRelayRequirement.HIGH_RELAY_PRIORITY
        }
        // Both capacities must lie in 1..10_000, and configured must reach standard plus the
        // policy margin; with the default margin 4, standard 8 needs configured 12 or more.
        if (
            state.standardNeighborCapacity !in 1..10_000 ||
            state.configuredNeighborCapacity !in 1..10_000 ||
            state.configuredNeighborCapacity <
            state.standardNeighborCapacity.toLong() + policy.minimumAdditionalNeighborCapacity
        ) {
            missing += FieldRelayRequirement.INCREASED_NEIGHBOR_CAPACITY
        }
        // Gateway prerequisites matter only when gatewayRequested is set; then they must exist,
        // match this node and be unexpired.
        if (
            state.gatewayRequested &&
            (
                gatewayPrerequisites == null ||
                    gatewayPrerequisites.nodeId != state.nodeId ||
                    gatewayPrerequisites.expiresAtMs <= nowMs
            )
        ) {
            missing += FieldRelayRequirement.VERIFIED_GATEWAY_PREREQUISITES
        }

        // The state is eligible exactly when no requirement was added, and the code string mirrors
        // that flag.
        return FieldRelayPolicyStatus(
            eligible = missing.isEmpty(),
            code = if (missing.isEmpty()) "FIELD_RELAY_POLICY_ELIGIBLE" else "FIELD_RELAY_POLICY_UNAVAILABLE",
            unmetRequirements = missing,
        )
    }
}
