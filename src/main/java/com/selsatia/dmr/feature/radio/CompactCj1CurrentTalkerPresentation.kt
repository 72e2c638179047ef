/*
 * Describes the current talker's source, saved flag and call type; destination name and ID labels
 * are nullable, but the summary is not.
 */
package com.selsatia.dmr.feature.radio

data class CompactCj1CurrentTalkerPresentation(
    val sourceIdentityLabel: String,
    val sourceRadioIdLabel: String,
    val sourceSaved: Boolean,
    val callTypeLabel: String,
    val destinationName: String?,
    val destinationIdLabel: String?,
    val destinationSummary: String
)
