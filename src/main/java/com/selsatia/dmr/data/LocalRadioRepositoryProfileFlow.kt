/*
 * Exposes a radio-profile entity flow as a RadioProfile flow; source is subscribed only when
 * collect runs, and again on each separate collect call.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.RadioProfileEntity
import com.selsatia.dmr.core.model.RadioProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocalRadioRepositoryProfileFlow(
    private val source: Flow<List<RadioProfileEntity>>,
) : Flow<List<RadioProfile>> {
    override suspend fun collect(collector: FlowCollector<List<RadioProfile>>) {
        source.collect(LocalRadioRepositoryProfileFlowCollector(collector))
    }
}
