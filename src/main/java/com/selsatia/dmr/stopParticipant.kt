/*
 * Asks a participant to stop for deletion, with no time limit here.
 */
package com.selsatia.dmr

import com.selsatia.dmr.data.LocalDataDeletionParticipant

internal suspend fun stopParticipant(
        participant: LocalDataDeletionParticipant,
    ) = participant.stopForLocalDataDeletion()
