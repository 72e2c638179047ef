/*
 * Holds a contact action's label and accessibility text; sourceRadioIdToSave is nullable.
 */
package com.selsatia.dmr.feature.radio

data class CompactCj1ContactActionPresentation(
    val label: String,
    val contentDescription: String,
    val sourceRadioIdToSave: Int?
)
