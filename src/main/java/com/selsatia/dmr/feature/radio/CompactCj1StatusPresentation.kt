/*
 * Carries four preformatted status strings; data-class equality compares all of them.
 */
package com.selsatia.dmr.feature.radio

data class CompactCj1StatusPresentation(
    val signalLabel: String,
    val signalValue: String,
    val batteryValue: String,
    val scanValue: String,
)
