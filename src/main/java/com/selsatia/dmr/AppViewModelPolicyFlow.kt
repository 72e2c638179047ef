/*
 * Turns a Preferences flow into a Cj1RuntimePolicy flow, where each collect call subscribes to
 * upstream anew and maps snapshots through AppViewModelPolicyCollector.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppViewModelPolicyFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Cj1RuntimePolicy> {
    override suspend fun collect(
        collector: FlowCollector<Cj1RuntimePolicy>,
    ) {
        upstream.collect(AppViewModelPolicyCollector(collector))
    }
}
