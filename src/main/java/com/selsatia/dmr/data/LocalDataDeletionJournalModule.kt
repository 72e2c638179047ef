/*
 * Makes the journal interface injectable across the app-wide SingletonComponent graph.
 */
package com.selsatia.dmr.data

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Binds the Android journal implementation. */
@Module
@InstallIn(SingletonComponent::class)
internal abstract class LocalDataDeletionJournalModule {
    @Binds
    abstract fun bindLocalDataDeletionJournal(
        journal: AndroidLocalDataDeletionJournal,
    ): LocalDataDeletionJournal
}
