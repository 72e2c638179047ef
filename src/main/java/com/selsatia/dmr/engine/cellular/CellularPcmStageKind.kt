/*
 * Stage kinds; CellularPcmProcessingPipeline requires one of each, in exactly this declaration
 * order.
 */
package com.selsatia.dmr.engine.cellular

enum class CellularPcmStageKind {
    NOISE_SUPPRESSION,
    BAND_SHAPING,
    AUTOMATIC_GAIN_CONTROL,
    LIMITER,
}
