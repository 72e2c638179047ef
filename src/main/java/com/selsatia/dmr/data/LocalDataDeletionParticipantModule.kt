package com.selsatia.dmr.data

import dagger.Module
import dagger.multibindings.Multibinds

/**
 * Declares the possibly empty set of local-data deletion participants.
 */
@Module
internal abstract class LocalDataDeletionParticipantModule {
    /**
     * Lets the set be injected even when no participant contributes, instead of failing as a
     * missing binding.
     */
    @Multibinds
    abstract fun localDataDeletionParticipants(): Set<LocalDataDeletionParticipant>
}
