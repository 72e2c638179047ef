package com.selsatia.dmr.data

import dagger.Binds
import dagger.Module

/** Binds the Android journal implementation. */
@Module
internal abstract class LocalDataDeletionJournalModule {
    /**
     * Every injection of the journal interface receives AndroidLocalDataDeletionJournal.
     */
    @Binds
    abstract fun bindLocalDataDeletionJournal(
        journal: AndroidLocalDataDeletionJournal,
    ): LocalDataDeletionJournal
}
