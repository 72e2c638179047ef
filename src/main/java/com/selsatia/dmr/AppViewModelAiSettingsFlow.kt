/*
 * Exposes a preferences flow as a flow of AI feature settings by routing every collection through
 * AppViewModelAiSettingsCollector.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.Preferences
import com.selsatia.dmr.core.model.AiFeatureSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppViewModelAiSettingsFlow(
    private val flow: Flow<Preferences>,
) : Flow<AiFeatureSettings> {
    override suspend fun collect(transform: FlowCollector<AiFeatureSettings>) {
        // Each collect call starts its own upstream collection around a new wrapper for this
        // caller's collector.
        flow.collect(AppViewModelAiSettingsCollector(transform))
    }
}
