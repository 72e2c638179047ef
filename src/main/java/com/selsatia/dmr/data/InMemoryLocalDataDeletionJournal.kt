/*
 * Keeps the deletion journal phase in memory, starting as null. Each operation first throws its
 * configured failure, if one is set, and only otherwise reads, stores or clears the phase.
 */
package com.selsatia.dmr.data

class InMemoryLocalDataDeletionJournal : LocalDataDeletionJournal {
    var phase: LocalDataDeletionJournalPhase? = null
        private set
    var readFailure: Throwable? = null
    var writeFailure: Throwable? = null
    var clearFailure: Throwable? = null

    override fun read(): LocalDataDeletionJournalPhase? {
        readFailure?.let { throw it }
        return phase
    }

    override fun write(phase: LocalDataDeletionJournalPhase) {
        writeFailure?.let { throw it }
        this.phase = phase
    }

    override fun clear() {
        clearFailure?.let { throw it }
        phase = null
    }
}
