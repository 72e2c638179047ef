/*
 * Runs a fixed four-stage PCM chain over a single frame. open validates the profile, stage order,
 * acceptance, security flags and capacity, then keeps a frozen copy of the stages. process copies
 * the input, lets each stage mutate the copy in order, and hands the result to
 * OwnedCellularPcmFrame; on failure the copy is zeroed.
 */
package com.selsatia.dmr.engine.cellular

import java.util.Collections

class CellularPcmProcessingPipeline private constructor(
    val profile: NarrowbandOpusProfile,
    private val stages: List<CellularPcmProcessorStage>,
) {
    fun process(samples: ShortArray): Result<OwnedCellularPcmFrame> {
        if (samples.size != profile.samplesPerFrame) {
            return Result.failure(IllegalArgumentException("CELLULAR_PCM_FRAME_SIZE_INVALID"))
        }
        // Working on a copy leaves the caller's array untouched even when a stage fails midway.
        val candidate = samples.copyOf()
        return runCatching {
            // getOrThrow turns the first stage failure into an exception, so later stages are
            // skipped and that failure is returned.
            stages.forEach { stage -> stage.processInPlace(candidate, profile).getOrThrow() }
            OwnedCellularPcmFrame.takeOwned(profile, candidate)
        }.onFailure {
            candidate.fill(0)
        }
    }

    companion object {
        private const val MAX_PCM_FRAME_SAMPLES = 480

        private val REQUIRED_ORDER = listOf(
            CellularPcmStageKind.NOISE_SUPPRESSION,
            CellularPcmStageKind.BAND_SHAPING,
            CellularPcmStageKind.AUTOMATIC_GAIN_CONTROL,
            CellularPcmStageKind.LIMITER,
        )

        fun open(profile: NarrowbandOpusProfile, stages: List<CellularPcmProcessorStage>): Result<CellularPcmProcessingPipeline> = runCatching {
            require(profile.isValid) { "CELLULAR_OPUS_PROFILE_INVALID" }
            // Comparing the mapped kinds with REQUIRED_ORDER demands exactly four stages, one per
            // kind, in this order; a missing, extra or swapped stage fails.
            require(stages.map { it.support.kind } == REQUIRED_ORDER) { "CELLULAR_PCM_STAGE_ORDER_INVALID" }
            stages.forEach { stage ->
                val support = stage.support
                require(support.acceptance.isAcceptedMediaComponent()) { "CELLULAR_PCM_STAGE_UNVERIFIED" }
                require(support.memoryOnly && support.payloadLoggingDisabled) { "CELLULAR_PCM_STAGE_SECURITY_INCOMPLETE" }
                // A stage's capacity must cover the frame yet not exceed the cap: a 160-sample
                // profile with a stage maximum of 480 passes, while a stage maximum of 481 fails.
                require(profile.samplesPerFrame <= support.maximumFrameSamples && support.maximumFrameSamples <= MAX_PCM_FRAME_SAMPLES) {
                    "CELLULAR_PCM_STAGE_CAPACITY_INVALID"
                }
            }
            // Copying into a new list means later changes to the caller's list cannot reach the
            // pipeline.
            CellularPcmProcessingPipeline(profile, Collections.unmodifiableList(ArrayList(stages)))
        }
    }
}
