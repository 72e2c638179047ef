/*
 * Exposes a preferences flow as a flow of the owner-test selected channel id, reading the key as
 * each snapshot arrives.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OwnerTestChannelIdFlow(
    private val source: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(OwnerTestChannelIdFlowCollector(collector))
    }
}
