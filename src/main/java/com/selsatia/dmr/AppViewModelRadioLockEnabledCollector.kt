/*
 * Emits the radio lock flag from each preferences snapshot to the downstream collector.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppViewModelRadioLockEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A snapshot without the key emits false rather than null.
        downstream.emit(value[AppViewModel.RADIO_LOCK_ENABLED] ?: false)
    }
}
