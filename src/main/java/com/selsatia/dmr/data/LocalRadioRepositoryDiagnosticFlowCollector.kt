/*
 * Converts each emitted list of snapshot entities to DiagnosticSnapshot models in order, then
 * emits that list; an exception from toModel or from downstream propagates out of emit.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.DiagnosticSnapshotEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.DiagnosticSnapshot
import kotlinx.coroutines.flow.FlowCollector

class LocalRadioRepositoryDiagnosticFlowCollector(
    private val collector: FlowCollector<List<DiagnosticSnapshot>>,
) : FlowCollector<List<DiagnosticSnapshotEntity>> {
    override suspend fun emit(value: List<DiagnosticSnapshotEntity>) {
        collector.emit(value.map { it.toModel() })
    }
}
