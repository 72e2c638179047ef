/*
 * Groups formatted receive and transmit frequencies, mode and destination lines, and a privacy
 * flag.
 */
package com.selsatia.dmr.feature.radio

data class CompactCj1TechnicalPresentation(
    val receiveFrequency: String,
    val transmitFrequency: String,
    val modeLine: String,
    val destinationLine: String,
    val privacyActive: Boolean,
)
