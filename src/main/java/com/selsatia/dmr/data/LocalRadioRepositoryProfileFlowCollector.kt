/*
 * Maps each emitted list of profile entities to RadioProfile models, keeping their order and
 * count, and forwards the new list to the wrapped collector.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.RadioProfileEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.RadioProfile
import kotlinx.coroutines.flow.FlowCollector

class LocalRadioRepositoryProfileFlowCollector(
    private val collector: FlowCollector<List<RadioProfile>>,
) : FlowCollector<List<RadioProfileEntity>> {
    override suspend fun emit(value: List<RadioProfileEntity>) {
        collector.emit(value.map { it.toModel() })
    }
}
