package com.selsatia.dmr.cps

import com.selsatia.dmr.codeplugReplacementAllowed
import com.selsatia.dmr.core.model.Codeplug
import com.selsatia.dmr.data.LocalRadioRepository
import com.selsatia.dmr.radio.api.RadioController
import com.selsatia.dmr.service.RadioServiceStatus

/** Restores the rollback baseline under the caller's mutation lease and returns the persisted snapshot. */
internal suspend fun rollbackPersistedSnapshot(
    serviceStatus: RadioServiceStatus,
    controller: RadioController,
    repository: LocalRadioRepository,
    record: CpsRollbackRecord,
    resolutionLeases: CpsBridgeProvider.ResolutionLeases,
): Codeplug {
    val serviceRunning = serviceStatus.running.value
    // Same stop check as the commit path; the bare code becomes the client-facing RADIO_ACTIVE
    // error.
    if (serviceRunning || !codeplugReplacementAllowed(controller.state.value, serviceRunning)) {
        throw IllegalStateException("RADIO_ACTIVE")
    }
    // Mutating helper; the caller already holds the mutation lease.
    repository.restoreCpsRollback(
        record.baseline,
        record.expectedCommitted,
        resolutionLeases.mutation,
    )
    // Read after the restore, so the returned snapshot is the restored baseline as persisted.
    return repository.codeplugSnapshot() ?: error("CPS_CODEPLUG_UNAVAILABLE")
}
