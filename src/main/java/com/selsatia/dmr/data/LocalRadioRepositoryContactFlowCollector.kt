/*
 * Turns each emitted list of contact entities into Contact models, keeping their order, and passes
 * the result on; empty lists pass through as empty lists.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.ContactEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.Contact
import kotlinx.coroutines.flow.FlowCollector

class LocalRadioRepositoryContactFlowCollector(
    private val collector: FlowCollector<List<Contact>>,
) : FlowCollector<List<ContactEntity>> {
    override suspend fun emit(value: List<ContactEntity>) {
        collector.emit(value.map { it.toModel() })
    }
}
