/*
 * Builds a sanitized diagnostic snapshot with a random UUID, stores it with a prune step, and
 * returns the built snapshot.
 */
package com.selsatia.dmr.data

import androidx.room.withTransaction
import com.selsatia.dmr.core.database.toEntity
import com.selsatia.dmr.core.model.DiagnosticSnapshot
import com.selsatia.dmr.core.model.RadioDiagnostics
import com.selsatia.dmr.core.model.RadioState
import java.time.Instant
import java.util.UUID

internal suspend fun LocalRadioRepository.saveDiagnosticSnapshotBody(
    diagnostics: RadioDiagnostics,
    state: RadioState,
    timestamp: Instant,
): DiagnosticSnapshot {
    val snapshot = DiagnosticSnapshotSanitizer.create(
        diagnostics = diagnostics,
        radioState = state,
        id = UUID.randomUUID().toString(),
        timestamp = timestamp,
    )
    database.withTransaction {
        database.diagnosticDao().insert(snapshot.toEntity())
        // The prune runs in the same transaction as the insert, so both commit or fail together.
        database.diagnosticDao().pruneToNewest(100)
    }
    return snapshot
}
