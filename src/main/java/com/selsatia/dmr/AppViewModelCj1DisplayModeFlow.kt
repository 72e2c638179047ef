/*
 * Adapts a preferences flow into a flow of Cj1DisplayMode by collecting upstream through
 * AppViewModelCj1DisplayModeCollector.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.Preferences
import com.selsatia.dmr.core.model.Cj1DisplayMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppViewModelCj1DisplayModeFlow(
    private val flow: Flow<Preferences>,
) : Flow<Cj1DisplayMode> {
    override suspend fun collect(transform: FlowCollector<Cj1DisplayMode>) {
        // Every collect call opens a new upstream collection that wraps this caller's collector,
        // so subscribers share no collector state.
        flow.collect(AppViewModelCj1DisplayModeCollector(transform))
    }
}
