package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.ContactEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.Contact
import kotlinx.coroutines.flow.FlowCollector

class LocalRadioRepositoryContactFlowCollector<T>(
    private val collector: FlowCollector<List<Contact>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val entities = value as List<ContactEntity>
        // The whole list is mapped before emitting, so downstream never sees a partially converted
        // list.
        collector.emit(entities.map { it.toModel() })
    }
}
