package com.selsatia.dmr.data

/** Phases recorded in the local-data deletion journal. */
internal enum class LocalDataDeletionJournalPhase {
    SEALED,

    DELETED,

    INITIALIZING,
}
