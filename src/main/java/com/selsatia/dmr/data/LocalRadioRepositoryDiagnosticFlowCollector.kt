package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.DiagnosticSnapshotEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.DiagnosticSnapshot
import kotlinx.coroutines.flow.FlowCollector

class LocalRadioRepositoryDiagnosticFlowCollector<T>(
    private val collector: FlowCollector<List<DiagnosticSnapshot>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val entities = value as List<DiagnosticSnapshotEntity>
        // An empty source list is emitted as an empty list rather than skipped.
        collector.emit(entities.map { it.toModel() })
    }
}
