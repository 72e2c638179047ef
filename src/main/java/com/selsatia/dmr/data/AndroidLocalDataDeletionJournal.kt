/*
 * Stores one deletion phase as a single short ASCII line, using Android's AtomicFile in the
 * no-backup directory. read returns null when neither the journal nor its .new or .bak companions
 * exist, rejects any file over the size limit, and maps content to a phase only on an exact match,
 * otherwise it throws. write syncs the file before committing it and then fsyncs the parent
 * directory so the commit survives a crash. clear deletes, checks that all three paths are gone,
 * and then syncs the directory.
 */
package com.selsatia.dmr.data

import android.content.Context
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileInputStream
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Stores the durable deletion phase under the application's no-backup root.
 * The file format is intentionally tiny and versioned so every phase transition is explicit.
 */
@Singleton
class AndroidLocalDataDeletionJournal @Inject constructor(
    @ApplicationContext context: Context,
) : LocalDataDeletionJournal {
    private val baseFile: File = File(context.noBackupFilesDir, JOURNAL_FILE_NAME)
    private val atomicFile = AtomicFile(baseFile)
    /**
     * The base path plus the sibling names AtomicFile may leave behind; read and clear check all
     * of them, not just the base file.
     */
    private val possibleFiles = listOf(
        baseFile,
        File("${baseFile.path}.new"),
        File("${baseFile.path}.bak"),
    )

    override fun read(): LocalDataDeletionJournalPhase? {
        if (possibleFiles.none(File::exists)) return null
        // Each existing file's size is checked before opening, so an oversized leftover fails
        // before any bytes are read.
        possibleFiles.filter(File::exists).forEach { file ->
            check(file.length() <= MAX_JOURNAL_BYTES) { "LOCAL_DATA_DELETION_JOURNAL_OVERSIZE" }
        }
        // The match includes the trailing newline, for example
        // "LINKD_LOCAL_DATA_DELETION_V1:SEALED\n"; any other content, including a truncated line,
        // throws.
        return when (atomicFile.openRead().use { it.readBounded().toString(Charsets.US_ASCII) }) {
            encoded(LocalDataDeletionJournalPhase.INITIALIZING) -> LocalDataDeletionJournalPhase.INITIALIZING
            encoded(LocalDataDeletionJournalPhase.SEALED) -> LocalDataDeletionJournalPhase.SEALED
            encoded(LocalDataDeletionJournalPhase.DELETED) -> LocalDataDeletionJournalPhase.DELETED
            else -> error("LOCAL_DATA_DELETION_JOURNAL_INVALID")
        }
    }

    override fun write(phase: LocalDataDeletionJournalPhase) {
        val output = atomicFile.startWrite()
        try {
            output.write(encoded(phase).toByteArray(Charsets.US_ASCII))
            output.flush()
            // The data is fsynced before finishWrite commits it, so the committed file cannot be
            // empty after a crash.
            output.fd.sync()
            atomicFile.finishWrite(output)
        } catch (error: Throwable) {
            // failWrite discards the partial temporary file, so the previous phase stays readable,
            // and the error is rethrown.
            atomicFile.failWrite(output)
            throw error
        }
        syncParentDirectory()
    }

    override fun clear() {
        atomicFile.delete()
        // Throws if AtomicFile.delete left any companion file behind, since read would otherwise
        // still find a journal.
        check(possibleFiles.none(File::exists)) {
            "LOCAL_DATA_DELETION_JOURNAL_CLEAR_FAILED"
        }
        syncParentDirectory()
    }

    private fun FileInputStream.readBounded(): ByteArray {
        // The buffer is one byte larger than the limit, so a 97-byte file fills it and is then
        // rejected by the check below.
        val buffer = ByteArray(MAX_JOURNAL_BYTES + 1)
        var total = 0
        while (total < buffer.size) {
            val read = read(buffer, total, buffer.size - total)
            if (read < 0) break
            total += read
        }
        // The extra single-byte read() must hit end of stream, which proves no bytes remain past
        // the buffer.
        check(total <= MAX_JOURNAL_BYTES && read() < 0) { "LOCAL_DATA_DELETION_JOURNAL_OVERSIZE" }
        return buffer.copyOf(total)
    }

    private fun syncParentDirectory() {
        val parent = checkNotNull(baseFile.parentFile)
        // Opens the directory read-only just to fsync it, which makes the rename or delete
        // durable.
        val descriptor = Os.open(parent.absolutePath, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }

    private companion object {
        const val JOURNAL_FILE_NAME = "linkd-local-data-deletion-phase-v1"
        const val MAGIC = "LINKD_LOCAL_DATA_DELETION_V1:"
        /**
         * The longest encoded phase is 29 magic characters plus 12 for INITIALIZING plus a
         * newline, 42 bytes, well below 96.
         */
        const val MAX_JOURNAL_BYTES = 96

        fun encoded(phase: LocalDataDeletionJournalPhase) = "$MAGIC${phase.name}\n"
    }
}
