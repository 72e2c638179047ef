/*
 * Holds already formatted text for a parameter grid, plus a signal-bar presentation and a flag for
 * whether privacy is active.
 */
package com.selsatia.dmr.feature.radio

data class CompactCj1ParameterGridPresentation(
    val modeValue: String,
    val colorCodeValue: String,
    val slotValue: String,
    val destinationLabel: String,
    val destinationValue: String,
    val powerValue: String,
    val signalLabel: String,
    val signalBars: SignalBarsPresentation,
    val scanValue: String,
    val privacyValue: String,
    val privacyActive: Boolean,
)
