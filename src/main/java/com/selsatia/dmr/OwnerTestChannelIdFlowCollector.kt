/*
 * Emits the owner-test selected channel id from each preferences snapshot, or null when the key is
 * absent, once per snapshot.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class OwnerTestChannelIdFlowCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppViewModel.OWNER_TEST_SELECTED_CHANNEL_ID])
    }
}
