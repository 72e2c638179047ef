/*
 * Keeps one directory per import token under root and moves each import through a persisted
 * lifecycle: reserve claims the directory, receive streams the payload to disk under a
 * 5,000,000-byte cap, and the mark methods advance the state. Each transition reads
 * status.properties, checks the current state against an allowed set, and rewrites the file by
 * temp-file, fsync and rename, followed by a directory sync. Every public operation runs under a
 * per-token monitor, so calls for one token are serialized while different tokens proceed in
 * parallel. cleanupExpired removes token directories whose last status is older than the TTL.
 */
package com.selsatia.dmr.cps

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-token import staging. Payload bytes are streamed to disk.
 */
class CpsImportStagingStore(
    private val root: File,
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    private val stagingTtlMillis: Long = 24L * 60L * 60L * 1_000L,
    private val syncDirectory: (File) -> Unit = CpsDirectoryDurability::sync,
) {
    // One monitor object per token, shared by every public method, so each status read-check-write
    // sequence for a token is serialized.
    private val tokenLocks = ConcurrentHashMap<String, Any>()
    // The TTL must be positive, and the root is created or checked before first use, so a bad root
    // fails at construction.
    init { require(stagingTtlMillis > 0L); ensureSafeRoot() }

    // Skips entries whose names are not valid tokens, and takes each token's lock before judging
    // its age, so it cannot race a transition on that token.
    fun cleanupExpired() {
        ensureSafeRoot()
        val now = nowEpochMillis()
        root.listFiles().orEmpty().forEach { directory ->
            val token = CpsBridgeContract.validTokenOrNull(directory.name) ?: return@forEach
            synchronized(lockFor(token)) {
                // An unreadable or missing status falls back to the directory mtime, which
                // writeStatus keeps equal to the last updatedAtEpochMs.
                val updatedAt = readStatusOrNull(token)?.updatedAtEpochMs
                    ?: directory.lastModified()
                // With the default 24 h TTL, updatedAt 1,000 expires once now reaches 86,401,000.
                // A timestamp in the future (now < updatedAt) or a zero mtime is never expired.
                if (updatedAt > 0L &&
                    now >= updatedAt &&
                    now - updatedAt >= stagingTtlMillis
                ) {
                    deleteTokenDirectory(directory)
                    // Drops the lock entry so the map does not grow with deleted tokens. A later
                    // call for the token creates a fresh monitor.
                    tokenLocks.remove(token)
                }
            }
        }
    }

    // Claims a new token in RECEIVING state and fails if the token directory already exists.
    fun reserve(token: String): CpsStageStatus = synchronized(lockFor(token)) {
        requireToken(token); ensureSafeRoot(); val directory = tokenDirectory(token)
        // mkdir is atomic and fails if the entry exists, so only one caller can claim a given
        // token even across processes sharing root.
        if (!directory.mkdir()) throw IllegalStateException("IMPORT_TOKEN_ALREADY_CLAIMED")
        // Makes the new directory entry durable before any status is written inside it.
        syncDirectory(root)
        val status = CpsStageStatus(
            token, CpsStageState.RECEIVING, updatedAtEpochMs = nowEpochMillis(),
        )
        // If the first status cannot be written, the half-created directory is removed so the
        // token can be reserved again.
        try {
            writeStatus(directory, status)
        } catch (error: Exception) {
            deleteTokenDirectory(directory)
            throw error
        }
        status
    }

    // Accepts the payload exactly once, and only while the status is RECEIVING. A missing or
    // unreadable status also counts as not receiving.
    fun receive(token: String, input: InputStream): CpsStageStatus = synchronized(lockFor(token)) {
        requireToken(token); val directory = existingTokenDirectory(token)
        val reserved = readStatusOrNull(token)
        if (reserved?.state != CpsStageState.RECEIVING) {
            throw IllegalStateException("IMPORT_NOT_RECEIVING")
        }
        val incoming = File(directory, INCOMING_FILE)
        val final = File(directory, PAYLOAD_FILE)
        // A leftover incoming file or a staged payload means an earlier receive ran, so a second
        // upload is refused rather than merged.
        if (incoming.exists() || final.exists()) throw IllegalStateException("IMPORT_PAYLOAD_ALREADY_EXISTS")
        var total = 0L
        try {
            incoming.outputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    // A zero-byte read is skipped rather than treated as end of stream. Only a
                    // negative count ends the loop.
                    val read = input.read(buffer); if (read < 0) break; if (read == 0) continue
                    total += read
                    // The cap is checked before writing, so at most 5,000,000 bytes reach disk. A
                    // stream of 5,000,001 bytes fails on the chunk that crosses the limit.
                    if (total > 5_000_000L) throw CpsImportTooLargeException()
                    output.write(buffer, 0, read)
                }
                // The data is flushed to the device before the rename, so payload.json never names
                // a file whose bytes were not synced.
                output.fd.sync()
            }
            // An empty stream throws here, and the catch below records it as FAILED with
            // IMPORT_RECEIVE_FAILED.
            if (total <= 0L) throw IllegalStateException("IMPORT_EMPTY")
            moveWithoutReplacement(incoming, final)
            syncDirectory(directory)
            val status = CpsStageStatus(token, CpsStageState.STAGED, total, nowEpochMillis())
            writeStatus(directory, status)
            status
        } catch (error: Exception) {
            // Any failure removes the partial file and persists a terminal status. Oversize
            // becomes REJECTED and everything else becomes FAILED, and the original exception is
            // rethrown to the caller.
            incoming.delete()
            val state = if (
                error is CpsImportTooLargeException
            ) CpsStageState.REJECTED else CpsStageState.FAILED
            writeStatus(
                directory,
                CpsStageStatus(
                    token,
                    state,
                    total,
                    nowEpochMillis(),
                    if (error is CpsImportTooLargeException) "IMPORT_TOO_LARGE" else "IMPORT_RECEIVE_FAILED",
                    if (error is CpsImportTooLargeException) "The import is larger than 5 MB." else "The import could not be staged.",
                )
            )
            throw error
        }
    }

    // Returns the staged bytes only in STAGED or VALIDATED, so payloads of committed, discarded or
    // failed imports are unreachable.
    fun payload(token: String): ByteArray = synchronized(lockFor(token)) {
        requireToken(token)
        val status = readStatusOrNull(token) ?: throw IllegalStateException("IMPORT_NOT_FOUND")
        if (status.state != CpsStageState.STAGED &&
            status.state != CpsStageState.VALIDATED
        ) {
            throw IllegalStateException("IMPORT_NOT_READY")
        }
        val file = File(existingTokenDirectory(token), PAYLOAD_FILE)
        // A symlink named payload.json is refused, so reads stay on a regular file inside the
        // token directory.
        if (!file.isFile || Files.isSymbolicLink(file.toPath())) {
            throw IllegalStateException("IMPORT_PAYLOAD_MISSING")
        }
        readBounded(file)
    }

    // VALIDATED is in its own allowed set, so repeating this call only refreshes the timestamp.
    fun markValidated(token: String) = updateStatus(
        token, setOf(CpsStageState.STAGED, CpsStageState.VALIDATED), CpsStageState.VALIDATED,
        "IMPORT_VALID", "The codeplug is valid and ready to commit.",
    )

    // Marks a staged or validated import invalid. The caller's text passes through
    // safeStatusMessage before it is stored.
    fun markInvalid(token: String, message: String) = updateStatus(
        token, setOf(CpsStageState.STAGED, CpsStageState.VALIDATED), CpsStageState.INVALID,
        "IMPORT_INVALID", safeStatusMessage(message),
    )
    // Also accepted from APPLYING, where a commit was attempted but its result could not be
    // confirmed.
    fun markCommitUnverified(token: String, message: String) = updateStatus(
        token,
        setOf(CpsStageState.STAGED, CpsStageState.VALIDATED, CpsStageState.APPLYING),
        CpsStageState.COMMIT_UNVERIFIED,
        "IMPORT_COMMIT_UNVERIFIED",
        safeStatusMessage(message),
    )

    // Once APPLYING, discard refuses the token. Only commit, commit-unverified or rollback can
    // move it on.
    fun markApplying(token: String) = updateStatus(
        token,
        setOf(CpsStageState.STAGED, CpsStageState.VALIDATED),
        CpsStageState.APPLYING,
        "IMPORT_APPLYING",
        "The codeplug transaction is applying and must be finalized or rolled back.",
    )

    // The payload files are deleted before COMMITTED is written, so a crash between the two leaves
    // the old state with no payload, and payload() then reports it missing.
    fun markCommitted(token: String): CpsStageStatus = synchronized(lockFor(token)) {
        val directory = existingTokenDirectory(token)
        val current = readStatusOrNull(token) ?: throw IllegalStateException("IMPORT_NOT_FOUND")
        if (current.state !in setOf(
                CpsStageState.STAGED,
                CpsStageState.VALIDATED,
                CpsStageState.APPLYING,
            )
        ) {
            throw IllegalStateException("IMPORT_NOT_READY")
        }
        File(directory, PAYLOAD_FILE).delete()
        File(directory, INCOMING_FILE).delete()
        val status = CpsStageStatus(
            token,
            CpsStageState.COMMITTED,
            current.sizeBytes,
            nowEpochMillis(),
            "IMPORT_COMMITTED",
            "The codeplug was committed and verified.",
        )
        writeStatus(directory, status); status
    }

    // Unlike commit, rollback is also accepted after COMMITTED and COMMIT_UNVERIFIED, keeping the
    // recorded size.
    fun markRolledBack(token: String): CpsStageStatus = synchronized(lockFor(token)) {
        val directory = existingTokenDirectory(token)
        val current = readStatusOrNull(token) ?: throw IllegalStateException("IMPORT_NOT_FOUND")
        if (current.state !in setOf(
                CpsStageState.STAGED,
                CpsStageState.VALIDATED,
                CpsStageState.APPLYING,
                CpsStageState.COMMIT_UNVERIFIED,
                CpsStageState.COMMITTED,
            )
        ) {
            throw IllegalStateException("ROLLBACK_NOT_AVAILABLE")
        }
        File(directory, PAYLOAD_FILE).delete()
        File(directory, INCOMING_FILE).delete()
        val status = CpsStageStatus(
            token,
            CpsStageState.ROLLED_BACK,
            current.sizeBytes,
            nowEpochMillis(),
            "IMPORT_ROLLED_BACK",
            "The exact pre-commit codeplug was restored and verified.",
        )
        writeStatus(directory, status); status
    }

    // Records ROLLED_BACK with no state check and recreates the token directory if it is gone, so
    // a rollback can be recorded even after cleanup removed the token.
    fun markRecoveredRolledBack(token: String): CpsStageStatus = synchronized(lockFor(token)) {
        requireToken(token)
        ensureSafeRoot()
        val directory = tokenDirectory(token)
        if (!directory.exists()) {
            if (!directory.mkdir()) {
                throw IllegalStateException("IMPORT_RECOVERY_STATUS_CREATE_FAILED")
            }
            syncDirectory(root)
        }
        if (!directory.isDirectory || Files.isSymbolicLink(directory.toPath())) {
            throw IllegalStateException("IMPORT_RECOVERY_STATUS_PATH_UNSAFE")
        }
        // With no readable prior status the size is recorded as 0.
        val current = readStatusOrNull(token)
        File(directory, PAYLOAD_FILE).delete()
        File(directory, INCOMING_FILE).delete()
        val status = CpsStageStatus(
            token,
            CpsStageState.ROLLED_BACK,
            current?.sizeBytes ?: 0L,
            nowEpochMillis(),
            "IMPORT_ROLLED_BACK",
            "The exact pre-commit codeplug was restored and verified.",
        )
        writeStatus(directory, status); status
    }

    // Only a COMMITTED import can be finalized. Discard and FINALIZED are outside every other
    // allowed set here.
    fun markFinalized(token: String) = updateStatus(
        token, setOf(CpsStageState.COMMITTED), CpsStageState.FINALIZED,
        "IMPORT_FINALIZED", "The verified codeplug commit was finalized.",
    )

    // Allowed only before any apply step. APPLYING, COMMITTED and later states throw
    // MUST_FINALIZE_OR_ROLLBACK.
    fun discard(token: String): CpsStageStatus = synchronized(lockFor(token)) {
        requireToken(token); val directory = existingTokenDirectory(token)
        val current = readStatusOrNull(token) ?: throw IllegalStateException("IMPORT_NOT_FOUND")
        if (current.state !in setOf(
                CpsStageState.RECEIVING,
                CpsStageState.STAGED,
                CpsStageState.VALIDATED,
                CpsStageState.INVALID,
                CpsStageState.REJECTED,
                CpsStageState.FAILED,
            )
        ) {
            throw IllegalStateException("MUST_FINALIZE_OR_ROLLBACK")
        }
        File(directory, PAYLOAD_FILE).delete()
        File(directory, INCOMING_FILE).delete()
        val status = CpsStageStatus(
            token,
            CpsStageState.DISCARDED,
            current.sizeBytes,
            nowEpochMillis(),
            "IMPORT_DISCARDED",
            "The staged import was discarded.",
        )
        writeStatus(directory, status)
        status
    }

    // An unknown token yields a NOT_FOUND status built in memory. Nothing is written, so polling
    // does not create directories.
    fun status(token: String): CpsStageStatus = synchronized(lockFor(token)) {
        requireToken(token)
        readStatusOrNull(token) ?: CpsStageStatus(
            token, CpsStageState.NOT_FOUND, updatedAtEpochMs = nowEpochMillis(),
        )
    }

    // Shared transition for state-only changes: it keeps the current size and replaces the code,
    // message and timestamp.
    private fun updateStatus(
        token: String, allowed: Set<CpsStageState>, state: CpsStageState, code: String, message: String,
    ): CpsStageStatus = synchronized(lockFor(token)) {
        val directory = existingTokenDirectory(token)
        val current = readStatusOrNull(token) ?: throw IllegalStateException("IMPORT_NOT_FOUND")
        if (current.state !in allowed) throw IllegalStateException("IMPORT_NOT_READY")
        val status = CpsStageStatus(token, state, current.sizeBytes, nowEpochMillis(), code, message)
        writeStatus(directory, status); status
    }

    // Returns null for a missing or symlinked directory or status file, so callers treat it the
    // same as a token that does not exist.
    private fun readStatusOrNull(token: String): CpsStageStatus? {
        val directory = tokenDirectory(token); if (!directory.isDirectory || Files.isSymbolicLink(directory.toPath())) return null
        val file = File(directory, STATUS_FILE); if (!file.isFile || Files.isSymbolicLink(file.toPath())) return null
        // Any parse failure, such as a missing key, a non-numeric size or an unknown state name,
        // yields null instead of throwing.
        return runCatching {
            val properties = Properties(); file.inputStream().use { properties.load(it) }
            CpsStageStatus(
                token,
                CpsStageState.valueOf(properties.getProperty("state")),
                properties.getProperty("sizeBytes").toLong(),
                properties.getProperty("updatedAtEpochMs").toLong(),
                properties.getProperty("code"),
                properties.getProperty("message").orEmpty(),
            )
        }.getOrNull()
    }


    // Writes to a temp file, syncs it, then renames it over status.properties, so readers see
    // either the old or the new status and never a partial one.
    private fun writeStatus(directory: File, status: CpsStageStatus) {
        val temp = File(directory, STATUS_TEMP_FILE); val destination = File(directory, STATUS_FILE)
        val properties = Properties().apply {
            setProperty("state", status.state.name); setProperty("sizeBytes", status.sizeBytes.toString())
            setProperty("updatedAtEpochMs", status.updatedAtEpochMs.toString()); setProperty("code", status.code)
            setProperty("message", safeStatusMessage(status.message))
        }
        temp.outputStream().use { properties.store(it, null); it.fd.sync() }
        moveReplacing(temp, destination)
        syncDirectory(directory)
        // Aligns the directory mtime with the status time, which cleanupExpired uses when the
        // status cannot be read.
        directory.setLastModified(status.updatedAtEpochMs)
    }

    // Checks the size before allocating, then counts again while reading in case the file grows
    // after the length check.
    private fun readBounded(file: File): ByteArray {
        require(file.length() in 1..5_000_000L) { "IMPORT_SIZE_INVALID" }
        // toInt cannot overflow because the require above limits the length to 5,000,000.
        val output = ByteArrayOutputStream(file.length().toInt())
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE); var total = 0L
            while (true) {
                val read = input.read(buffer); if (read < 0) break
                total += read; if (total > 5_000_000L) throw IllegalArgumentException("IMPORT_TOO_LARGE")
                output.write(buffer, 0, read)
            }
        }
        return output.toByteArray()
    }

    // Creates root on first use and rejects a root that is a symlink or not a directory.
    private fun ensureSafeRoot() {
        if (!root.exists()) {
            if (!root.mkdirs()) throw IllegalStateException("CPS_STAGING_DIRECTORY_UNAVAILABLE")
            // Syncs the parent so the newly created root entry itself survives a crash.
            root.parentFile?.takeIf { it.isDirectory }?.let(syncDirectory)
        }
        if (!root.isDirectory || Files.isSymbolicLink(root.toPath())) throw IllegalStateException("CPS_STAGING_DIRECTORY_UNSAFE")
    }
    private fun existingTokenDirectory(token: String): File {
        val directory = tokenDirectory(token)
        if (!directory.isDirectory || Files.isSymbolicLink(directory.toPath())) throw IllegalStateException("IMPORT_NOT_FOUND")
        return directory
    }
    private fun tokenDirectory(token: String): File {
        requireToken(token); val file = File(root, token)
        // Comparing canonical parents rejects any token whose path resolves outside root, for
        // example through a symlinked entry.
        if (file.canonicalFile.parentFile != root.canonicalFile) throw IllegalStateException("IMPORT_PATH_UNSAFE")
        return file
    }
    // Deletes only non-directory children, without following links. A symlinked token directory
    // has only the link removed, not its target's contents.
    private fun deleteTokenDirectory(directory: File) {
        if (!directory.exists()) return
        if (directory.canonicalFile.parentFile != root.canonicalFile) throw IllegalStateException("IMPORT_PATH_UNSAFE")
        if (!Files.isSymbolicLink(directory.toPath())) {
            directory.listFiles().orEmpty().forEach { child ->
                if (!Files.isDirectory(child.toPath(), LinkOption.NOFOLLOW_LINKS)) child.delete()
            }
        }
        // delete() succeeds only on an empty directory, so a nested subdirectory leaves it in
        // place, and root is synced only when the removal happened.
        if (directory.delete()) syncDirectory(root)
    }
    private fun requireToken(token: String) {
        require(CpsBridgeContract.validTokenOrNull(token) != null) { "INVALID_TOKEN" }
    }
    // computeIfAbsent returns the same monitor to concurrent callers for the same token.
    private fun lockFor(token: String): Any = tokenLocks.computeIfAbsent(token) { Any() }
    // The exists check plus a move without REPLACE_EXISTING means an existing payload.json is
    // never overwritten.
    private fun moveWithoutReplacement(source: File, destination: File) {
        if (destination.exists()) throw IllegalStateException("IMPORT_PAYLOAD_ALREADY_EXISTS")
        try {
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // The non-atomic fallback still fails if the destination exists, because no replace
            // option is given.
            Files.move(source.toPath(), destination.toPath())
        }
    }
    // Overwrites the destination, atomically where the file system allows it.
    private fun moveReplacing(source: File, destination: File) {
        try {
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
    }

    // File names inside each token directory. The temp name sits next to the status file so the
    // rename stays within one directory.
    private companion object {
        const val PAYLOAD_FILE = "payload.json"; const val INCOMING_FILE = "payload.incoming"
        const val STATUS_FILE = "status.properties"; const val STATUS_TEMP_FILE = "status.properties.tmp"
    }
}
