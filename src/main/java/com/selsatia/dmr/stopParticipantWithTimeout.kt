/*
 * Limits a participant's stop to 15 seconds; withTimeout throws TimeoutCancellationException once
 * that time passes.
 */
package com.selsatia.dmr

import com.selsatia.dmr.data.LocalDataDeletionParticipant
import kotlinx.coroutines.withTimeout

internal suspend fun stopParticipantWithTimeout(
        participant: LocalDataDeletionParticipant,
    ) = withTimeout(15_000L) {
        stopParticipant(participant)
    }
