/*
 * Builds ProgrammableButtonSettings from each preferences snapshot by reading four slots, short
 * and long press for buttons one and two, then forwarding the result.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.Preferences
import com.selsatia.dmr.core.model.ProgrammableButtonSettings
import com.selsatia.dmr.core.model.ProgrammableRadioAction
import kotlinx.coroutines.flow.FlowCollector

class AppViewModelProgrammableButtonSettingsCollector(
    private val downstream: FlowCollector<ProgrammableButtonSettings>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val transformed = downstream.run {
            // Each slot passes its own default to parseProgrammableRadioAction: SCAN for
            // one-short, LAST_HEARD for one-long, MONITOR for two-short and ENHANCED_PRIVACY for
            // two-long.
            ProgrammableButtonSettings(
                buttonOneShort = value[AppViewModel.PROGRAMMABLE_BUTTON_ONE_SHORT]
                    .parseProgrammableRadioAction(ProgrammableRadioAction.SCAN),
                buttonOneLong = value[AppViewModel.PROGRAMMABLE_BUTTON_ONE_LONG]
                    .parseProgrammableRadioAction(ProgrammableRadioAction.LAST_HEARD),
                buttonTwoShort = value[AppViewModel.PROGRAMMABLE_BUTTON_TWO_SHORT]
                    .parseProgrammableRadioAction(ProgrammableRadioAction.MONITOR),
                buttonTwoLong = value[AppViewModel.PROGRAMMABLE_BUTTON_TWO_LONG]
                    .parseProgrammableRadioAction(ProgrammableRadioAction.ENHANCED_PRIVACY),
            )
        }
        // Emission happens only after all four slots are read, so downstream receives one complete
        // settings object per snapshot.
        downstream.emit(transformed)
    }
}
