/*
 * Wraps a preferences flow so that collectors receive ProgrammableButtonSettings, handing each
 * snapshot's conversion to AppViewModelProgrammableButtonSettingsCollector.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.Preferences
import com.selsatia.dmr.core.model.ProgrammableButtonSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppViewModelProgrammableButtonSettingsFlow(
    private val flow: Flow<Preferences>,
) : Flow<ProgrammableButtonSettings> {
    override suspend fun collect(transform: FlowCollector<ProgrammableButtonSettings>) {
        // Every collect call starts its own upstream collection with a new collector around the
        // caller's one, and nothing is cached between calls.
        flow.collect(AppViewModelProgrammableButtonSettingsCollector(transform))
    }
}
