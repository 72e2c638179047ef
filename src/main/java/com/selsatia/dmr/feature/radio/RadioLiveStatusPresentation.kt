/*
 * Pairs a status label and detail text with a CompactCj1OperationTone for display.
 */
package com.selsatia.dmr.feature.radio

internal data class RadioLiveStatusPresentation(
    val label: String,
    val detail: String,
    val tone: CompactCj1OperationTone,
)
