/*
 * One selector step's result: a frame or null, plus flags showing how it was chosen.
 */
package com.selsatia.dmr.radio.cj1

internal data class Cj1GatewayTxFrameSelection(
    val frame: ByteArray?,
    val startupSilence: Boolean,
    val sourceUnderflow: Boolean,
    val usedGapReference: Boolean,
)
