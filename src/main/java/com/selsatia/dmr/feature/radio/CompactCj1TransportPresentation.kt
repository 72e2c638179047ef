/*
 * Holds the label, content description and RF-selected flag for a compact transport display.
 */
package com.selsatia.dmr.feature.radio

data class CompactCj1TransportPresentation(
    val label: String,
    val contentDescription: String,
    val rfSelected: Boolean,
)
