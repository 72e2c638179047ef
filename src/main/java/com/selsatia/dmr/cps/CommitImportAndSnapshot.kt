package com.selsatia.dmr.cps

import com.selsatia.dmr.codeplugReplacementAllowed
import com.selsatia.dmr.core.model.Codeplug
import com.selsatia.dmr.data.CpsCodeplugImportReceipt
import com.selsatia.dmr.data.LocalDataMutationBarrier
import com.selsatia.dmr.data.LocalRadioRepository
import com.selsatia.dmr.radio.api.RadioController
import com.selsatia.dmr.service.RadioServiceStatus
import kotlin.jvm.internal.Ref

/**
 * Re-checks that the radio is stopped, commits the codeplug and returns the
 * import receipt together with the committed snapshot.
 */
internal suspend fun commitImportAndSnapshot(
    serviceStatus: RadioServiceStatus,
    controller: RadioController,
    repository: LocalRadioRepository,
    parsed: CpsSanitizedImport,
    lease: LocalDataMutationBarrier.CpsMutationLease,
    provider: CpsBridgeProvider,
    token: String,
    rollbackExpiresAtEpochMs: Ref.LongRef,
): Pair<CpsCodeplugImportReceipt, Codeplug> {
    val serviceRunning = serviceStatus.running.value
    // The stop check is repeated here rather than trusted from earlier, and a running service
    // blocks the commit whatever the controller state. The bare "RADIO_ACTIVE" message is picked
    // up as the error code by safeCpsErrorCode.
    if (serviceRunning || !codeplugReplacementAllowed(controller.state.value, serviceRunning)) {
        throw IllegalStateException("RADIO_ACTIVE")
    }
    // The repository's commit callback prepares the rollback record and marks
    // the import APPLYING.
    val receipt =
        repository.importCodeplug(parsed.codeplug, true, lease) {
            // The rollback record is prepared inside the commit callback, so its expiry reaches
            // the caller only through the LongRef once importCodeplug has returned.
            previous,
            committed,
            ->
            rollbackExpiresAtEpochMs.element =
                provider.rollback.save(token, previous, committed).expiresAtEpochMs
            provider.staging.markApplying(token)
        }
    // The snapshot is read after the commit, so it includes the new codeplug.
    return receipt to (repository.codeplugSnapshot() ?: error("CPS_CODEPLUG_UNAVAILABLE"))
}
