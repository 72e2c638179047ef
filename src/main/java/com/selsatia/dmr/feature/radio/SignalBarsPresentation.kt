/*
 * Immutable value pairing a number of lit signal bars with text describing them for accessibility.
 */
package com.selsatia.dmr.feature.radio

data class SignalBarsPresentation(
    val activeBars: Int,
    val contentDescription: String
)
