package com.selsatia.dmr.engine.mesh

/**
 * Result of evaluating the field relay policy.
 */
data class FieldRelayPolicyStatus(
    val eligible: Boolean,
    val code: String,
    val unmetRequirements: Set<FieldRelayRequirement>,
)
