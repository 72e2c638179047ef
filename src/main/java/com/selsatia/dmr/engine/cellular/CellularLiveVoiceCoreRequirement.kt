/*
 * Each readiness condition the live voice core gate can report as unmet, one per checked component
 * or rule.
 */
package com.selsatia.dmr.engine.cellular

enum class CellularLiveVoiceCoreRequirement {
    VALID_OPUS_PROFILE,
    PRODUCTION_OPUS_ADAPTER,
    NOISE_SUPPRESSION_STAGE,
    BAND_SHAPING_STAGE,
    AUTOMATIC_GAIN_CONTROL_STAGE,
    LIMITER_STAGE,
    PCM_STAGE_ORDER,
    EPHEMERAL_KEY_ADAPTER
}
