/*
 * Enumerates the values that a FieldRelayPolicyStatus can hold in its unmetRequirements field, as
 * a set without duplicates.
 */
package com.selsatia.dmr.engine.mesh

/**
 * Individual requirements for field relay eligibility.
 */
enum class FieldRelayRequirement {
    VERIFIED_DESIGNATION,
    DESIGNATED_FIELD_RELAY_ROLE,
    NODE_ID_MATCH,
    EXTERNAL_POWER,
    THERMAL_SAFE,
    SCREEN_OFF_ELIGIBLE,
    AUDIO_PLAYBACK_DISABLED,
    HIGH_RELAY_PRIORITY,
    INCREASED_NEIGHBOR_CAPACITY,
    VERIFIED_GATEWAY_PREREQUISITES,
}
