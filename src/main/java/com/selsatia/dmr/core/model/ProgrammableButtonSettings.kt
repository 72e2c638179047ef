/*
 * Assigns a radio action to the short and long presses of two buttons; any omitted argument keeps
 * its default.
 */
package com.selsatia.dmr.core.model

data class ProgrammableButtonSettings(
    val buttonOneShort: ProgrammableRadioAction = ProgrammableRadioAction.SCAN,
    val buttonOneLong: ProgrammableRadioAction = ProgrammableRadioAction.LAST_HEARD,
    val buttonTwoShort: ProgrammableRadioAction = ProgrammableRadioAction.MONITOR,
    val buttonTwoLong: ProgrammableRadioAction = ProgrammableRadioAction.ENHANCED_PRIVACY,
)
