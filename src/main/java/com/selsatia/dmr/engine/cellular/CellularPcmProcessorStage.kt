/*
 * Pluggable PCM step that mutates a frame in place and declares its kind and capabilities.
 */
package com.selsatia.dmr.engine.cellular

interface CellularPcmProcessorStage {
    val support: CellularPcmStageSupport
    fun processInPlace(samples: ShortArray, profile: NarrowbandOpusProfile): Result<Unit>
}
