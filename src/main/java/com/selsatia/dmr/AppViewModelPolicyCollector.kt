/*
 * Converts each Preferences snapshot from upstream into a Cj1RuntimePolicy through
 * cj1RuntimePolicyFromPreferences, and emits exactly one policy per snapshot.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AppViewModelPolicyCollector(
    private val collector: FlowCollector<Cj1RuntimePolicy>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value.cj1RuntimePolicyFromPreferences())
    }
}
