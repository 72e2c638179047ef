package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.RadioProfileEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.RadioProfile
import kotlinx.coroutines.flow.FlowCollector

class LocalRadioRepositoryProfileFlowCollector<T>(
    private val collector: FlowCollector<List<RadioProfile>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only the List type is checked at runtime; a wrong element type fails inside toModel.
        @Suppress("UNCHECKED_CAST")
        val entities = value as List<RadioProfileEntity>
        collector.emit(entities.map { it.toModel() })
    }
}
