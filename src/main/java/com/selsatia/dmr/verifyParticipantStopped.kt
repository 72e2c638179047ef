/*
 * Checks, without suspending, whether a participant reports itself stopped for deletion.
 */
package com.selsatia.dmr

import com.selsatia.dmr.data.LocalDataDeletionParticipant

internal fun verifyParticipantStopped(
        participant: LocalDataDeletionParticipant,
    ) = participant.verifyStoppedForLocalDataDeletion()
