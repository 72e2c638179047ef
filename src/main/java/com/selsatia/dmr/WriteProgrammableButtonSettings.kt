/*
 * Stores the four programmable button actions in preferences, one AppViewModel key per button and
 * press length, each saved as its name.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.MutablePreferences

import com.selsatia.dmr.core.model.ProgrammableButtonSettings

/**
 * Changes persist only when the enclosing DataStore edit commits.
 */
internal fun MutablePreferences.writeProgrammableButtonSettings(settings: ProgrammableButtonSettings) {
    set(
        AppViewModel.PROGRAMMABLE_BUTTON_ONE_SHORT,
        settings.buttonOneShort.name,
    )
    set(
        AppViewModel.PROGRAMMABLE_BUTTON_ONE_LONG,
        settings.buttonOneLong.name,
    )
    set(
        AppViewModel.PROGRAMMABLE_BUTTON_TWO_SHORT,
        settings.buttonTwoShort.name,
    )
    set(
        AppViewModel.PROGRAMMABLE_BUTTON_TWO_LONG,
        settings.buttonTwoLong.name,
    )
}
