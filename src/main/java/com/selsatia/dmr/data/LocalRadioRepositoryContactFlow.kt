/*
 * Exposes a contact-entity flow as a Contact flow; nothing is read until collect runs, and each
 * collect call subscribes to source separately.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.ContactEntity
import com.selsatia.dmr.core.model.Contact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocalRadioRepositoryContactFlow(
    private val source: Flow<List<ContactEntity>>,
) : Flow<List<Contact>> {
    override suspend fun collect(collector: FlowCollector<List<Contact>>) {
        source.collect(LocalRadioRepositoryContactFlowCollector(collector))
    }
}
