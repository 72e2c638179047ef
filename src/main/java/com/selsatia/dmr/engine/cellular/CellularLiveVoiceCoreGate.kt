/*
 * Checks whether an Opus profile, an Opus adapter, four PCM processing stages and a call key
 * adapter are ready for live voice. Every failed check is collected rather than stopping at the
 * first one. The status reports ready only when no requirement is unmet.
 */
package com.selsatia.dmr.engine.cellular

object CellularLiveVoiceCoreGate {
    fun evaluate(
        profile: NarrowbandOpusProfile,
        opusAdapter: CellularNarrowbandOpusAdapter?,
        pcmStages: List<CellularPcmProcessorStage>,
        keyAdapter: CellularEphemeralCallKeyAdapter?
    ): CellularLiveVoiceCoreGateStatus {
        // Insertion-ordered set, so unmet requirements are reported in check order and each
        // appears at most once.
        val unmet = linkedSetOf<CellularLiveVoiceCoreRequirement>()
        if (!profile.isValid) unmet += CellularLiveVoiceCoreRequirement.VALID_OPUS_PROFILE
        // A null adapter, or a null support on it, yields null, which the != true test counts as
        // unmet.
        if (opusAdapter?.support?.accepts(profile) != true) {
            unmet += CellularLiveVoiceCoreRequirement.PRODUCTION_OPUS_ADAPTER
        }

        val stageByKind = pcmStages.groupBy { it.support.kind }
        // Exact list equality, so a missing, duplicated, extra or reordered stage fails; for
        // example, LIMITER placed before AUTOMATIC_GAIN_CONTROL fails here even if every stage is
        // otherwise acceptable.
        if (pcmStages.map { it.support.kind } != REQUIRED_STAGE_ORDER) {
            unmet += CellularLiveVoiceCoreRequirement.PCM_STAGE_ORDER
        }
        for ((kind, requirement) in requiredStageRequirements) {
            // singleOrNull returns null for two stages of the same kind, so a duplicate also fails
            // that kind's own requirement.
            val stage = stageByKind[kind]?.singleOrNull()
            // The stage must be production-accepted, memory-only and not log payloads, and it must
            // take a whole profile frame: with 320 samples per frame, a stage with a maximum of
            // 160 fails.
            if (
                stage == null ||
                !stage.support.acceptance.isAcceptedMediaComponent() ||
                !stage.support.memoryOnly ||
                !stage.support.payloadLoggingDisabled ||
                stage.support.maximumFrameSamples < profile.samplesPerFrame
            ) {
                unmet += requirement
            }
        }

        if (keyAdapter?.support?.accepted() != true) {
            unmet += CellularLiveVoiceCoreRequirement.EPHEMERAL_KEY_ADAPTER
        }
        // The code string is the only field that varies with readiness besides the flag and the
        // set.
        return CellularLiveVoiceCoreGateStatus(
            unmet.isEmpty(),
            if (unmet.isEmpty()) "CELLULAR_LIVE_VOICE_CORE_READY_FOR_ADAPTER_INTEGRATION" else "CELLULAR_LIVE_VOICE_CORE_UNAVAILABLE",
            unmet
        )
    }

    private val requiredStageRequirements = mapOf(
        CellularPcmStageKind.NOISE_SUPPRESSION to CellularLiveVoiceCoreRequirement.NOISE_SUPPRESSION_STAGE,
        CellularPcmStageKind.BAND_SHAPING to CellularLiveVoiceCoreRequirement.BAND_SHAPING_STAGE,
        CellularPcmStageKind.AUTOMATIC_GAIN_CONTROL to CellularLiveVoiceCoreRequirement.AUTOMATIC_GAIN_CONTROL_STAGE,
        CellularPcmStageKind.LIMITER to CellularLiveVoiceCoreRequirement.LIMITER_STAGE
    )
    private val REQUIRED_STAGE_ORDER = listOf(
        CellularPcmStageKind.NOISE_SUPPRESSION,
        CellularPcmStageKind.BAND_SHAPING,
        CellularPcmStageKind.AUTOMATIC_GAIN_CONTROL,
        CellularPcmStageKind.LIMITER
    )
}
