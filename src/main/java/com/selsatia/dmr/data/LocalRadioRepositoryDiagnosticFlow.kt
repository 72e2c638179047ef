/*
 * Exposes a diagnostic-snapshot entity flow as a DiagnosticSnapshot flow. Collection is cold: each
 * collect call starts source anew and wraps the caller's collector.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.DiagnosticSnapshotEntity
import com.selsatia.dmr.core.model.DiagnosticSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocalRadioRepositoryDiagnosticFlow(
    private val source: Flow<List<DiagnosticSnapshotEntity>>,
) : Flow<List<DiagnosticSnapshot>> {
    override suspend fun collect(collector: FlowCollector<List<DiagnosticSnapshot>>) {
        source.collect(LocalRadioRepositoryDiagnosticFlowCollector(collector))
    }
}
