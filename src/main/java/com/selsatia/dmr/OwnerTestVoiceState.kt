/*
 * Immutable snapshot of a cellular push-to-talk session, with changedAt defaulting to construction
 * time; copy() keeps the old changedAt unless it is passed explicitly.
 */
package com.selsatia.dmr

import java.time.Instant

data class OwnerTestVoiceState(
    val connection: OwnerTestVoiceConnection = OwnerTestVoiceConnection.STOPPED,
    val talkgroupId: Int = 1,
    val transmitting: Boolean = false,
    val remoteSpeaking: Boolean = false,
    val remoteIdentity: String? = null,
    val remoteRadioId: Int? = null,
    val participantCount: Int = 0,
    val status: String = "Cellular PTT stopped",
    val failureCode: String? = null,
    val changedAt: Instant = Instant.now(),
) {
    /**
     * True only in the READY connection phase.
     */
    val ready: Boolean
        get() = connection == OwnerTestVoiceConnection.READY
}
