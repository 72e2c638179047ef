/*
 * Holds the label, headline and detail strings for one displayed status.
 */
package com.selsatia.dmr.feature.privacy

data class EnhancedPrivacyStatusPresentation(
    val label: String,
    val headline: String,
    val detail: String,
)
