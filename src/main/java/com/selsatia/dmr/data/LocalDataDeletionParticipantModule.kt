package com.selsatia.dmr.data

import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.Multibinds

/**
 * Declares the possibly empty set of local-data deletion participants.
 */
@Module
@InstallIn(SingletonComponent::class)
internal abstract class LocalDataDeletionParticipantModule {
    /**
     * Lets the set be injected even when no participant contributes, instead of failing as a
     * missing binding.
     */
    @Multibinds
    abstract fun localDataDeletionParticipants(): Set<LocalDataDeletionParticipant>
}
