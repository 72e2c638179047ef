/*
 * Reads, writes and clears a journal phase; read may return null or throw IOException.
 */
package com.selsatia.dmr.data

import java.io.IOException

interface LocalDataDeletionJournal {
    @Throws(IOException::class)
    fun read(): LocalDataDeletionJournalPhase?

    fun write(phase: LocalDataDeletionJournalPhase)

    fun clear()
}
