package com.selsatia.dmr.data

/** Phases recorded in the local-data deletion journal. */
enum class LocalDataDeletionJournalPhase {
    SEALED,

    DELETED,

    INITIALIZING,
}
