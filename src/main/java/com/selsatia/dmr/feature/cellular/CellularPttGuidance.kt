/*
 * Holds the text for a control's label and message together with the next action the user is
 * pointed toward.
 */
package com.selsatia.dmr.feature.cellular

data class CellularPttGuidance(
    val controlLabel: String,
    val message: String,
    val nextAction: CellularPttNextAction,
)
