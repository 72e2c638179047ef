/*
 * Pairs the receive and transmit frequencies as display strings.
 */
package com.selsatia.dmr.feature.radio

data class CompactCj1FrequencyPresentation(
    val receiveFrequency: String,
    val transmitFrequency: String
)
