package com.selsatia.dmr.data

/** A component that must be stopped before local data is deleted. */
internal interface LocalDataDeletionParticipant {
    val localDataDeletionParticipantId: String

    suspend fun stopForLocalDataDeletion()

    fun verifyStoppedForLocalDataDeletion()

    /**
     * Defaults to a no-op, so only participants that reopen need to override it.
     */
    fun reopenAfterVerifiedLocalSetup() = Unit
}
