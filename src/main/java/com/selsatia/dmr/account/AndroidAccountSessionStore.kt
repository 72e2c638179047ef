/*
 * Persists an account session, a journal of pending admin intents and an installation identifier
 * as files in one directory under the app's no-backup files directory. Session and journal data
 * are sealed by envelope objects backed by keystore ciphers. They are written through AtomicFile
 * with fsync of the file and then the directory, and read back through a size-capped reader that
 * zeroes its buffers. Every public operation serializes on one lock object. An unreadable session
 * is wiped and reported as absent, while an unreadable journal throws; deviceRegistration creates
 * the installation ID on first use.
 */
package com.selsatia.dmr.account

import android.content.Context
import android.os.Build
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import com.selsatia.dmr.core.model.LinkdDeviceBadge
import com.selsatia.dmr.core.security.AndroidKeystoreLocalAtRestCipher
import com.selsatia.dmr.di.cj1RfPrimaryPlatform
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AndroidAccountSessionStore @Inject constructor(
    @ApplicationContext context: Context
) : AccountSessionStore, AccountInstallationIdentity {
    private val protectedDirectory = File(context.applicationContext.noBackupFilesDir, PROTECTED_DIRECTORY_NAME)
    private val sessionBaseFile = File(protectedDirectory, SESSION_FILE_NAME)
    private val adminIntentBaseFile = File(protectedDirectory, ADMIN_INTENT_FILE_NAME)
    private val installationBaseFile = File(protectedDirectory, INSTALLATION_FILE_NAME)
    /**
     * Each AtomicFile may leave ".new" or ".bak" siblings next to its base file, so existence and
     * cleanup checks look at all three paths rather than the base file alone.
     */
    private val sessionFile = AtomicFile(sessionBaseFile)
    private val adminIntentFile = AtomicFile(adminIntentBaseFile)
    private val installationFile = AtomicFile(installationBaseFile)
    private val envelope = AccountSessionEnvelope(
        AndroidKeystoreLocalAtRestCipher(ACCOUNT_SESSION_KEY_ALIAS)
    )
    private val adminIntentEnvelope = AccountAdminIntentEnvelope(
        AndroidKeystoreLocalAtRestCipher(ACCOUNT_ADMIN_INTENT_KEY_ALIAS)
    )
    /**
     * Guards every file and key operation; writeAdminIntent and clearAdminIntent call
     * readAdminIntents while holding it, which works because JVM monitors are reentrant.
     */
    private val lock = Any()

    init {
        val base = context.applicationContext.noBackupFilesDir.canonicalFile.toPath()
        val directory = protectedDirectory.canonicalFile.toPath()
        // Canonical paths resolve symlinks, so construction fails unless the store directory lies
        // strictly inside noBackupFilesDir, for example when the directory resolves somewhere
        // else.
        require(directory != base && directory.startsWith(base)) { "ACCOUNT_STORE_PATH_INVALID" }
    }

    override fun read(): AccountSession? = synchronized(lock) {
        // Checking all three artifacts lets a leftover temporary or backup file still reach
        // openRead, even when the base file is missing.
        if (!sessionArtifacts().any(File::exists)) return@synchronized null
        runCatching {
            sessionFile.openRead().use { input ->
                readBounded(input, MAXIMUM_SESSION_ENVELOPE_BYTES).let { bytes ->
                    try {
                        envelope.open(bytes)
                    } finally {
                        // The plaintext-bearing copy is zeroed whether open returns or throws.
                        bytes.fill(0)
                    }
                }
            }
        }.getOrElse {
            // An unreadable session is discarded together with its key; cleanup failures are ignored.
            runCatching {
                invalidateAccountSessionStorage(
                    ::clearSessionArtifacts,
                    envelope::deleteKey,
                    ::syncDirectoryIfPresent
                )
            }
            // A damaged session and a missing session both yield null, so callers cannot tell them
            // apart.
            null
        }
    }

    override fun write(session: AccountSession) {
        synchronized(lock) {
            ensureDirectory()
            val bytes = envelope.seal(session)
            // The range matches the read cap, so no envelope is stored that readBounded would
            // later reject, and empty output is refused.
            require(bytes.size in 1..MAXIMUM_SESSION_ENVELOPE_BYTES) {
                "ACCOUNT_SESSION_ENVELOPE_SIZE_INVALID"
            }
            try { writeAtomic(sessionFile, bytes) } finally { bytes.fill(0) }
        }
    }

    override fun readAdminIntents(): List<AccountAdminIntentJournal> = synchronized(lock) {
        if (!adminIntentArtifacts().any(File::exists)) return@synchronized emptyList()
        try {
            adminIntentFile.openRead().use { input ->
                readBounded(input, MAXIMUM_ADMIN_INTENT_ENVELOPE_BYTES).let { bytes ->
                    try {
                        adminIntentEnvelope.open(bytes)
                    } finally {
                        bytes.fill(0)
                    }
                }
            }
        } catch (error: Throwable) {
            // Unlike read, a bad journal is left on disk and reported; writeAdminIntent and
            // clearAdminIntent therefore throw as well until the file is removed.
            throw IllegalStateException("ACCOUNT_ADMIN_INTENT_UNREADABLE", error)
        }
    }

    override fun writeAdminIntent(journal: AccountAdminIntentJournal) {
        synchronized(lock) {
            val existing = readAdminIntents()
            val current = existing.firstOrNull { it.actorUserId == journal.actorUserId }
            if (current != null) {
                // A repeated submission of an equal journal is a no-op, while a different journal
                // for the same actor is refused, so each actor has at most one entry.
                check(current == journal) { "ACCOUNT_ADMIN_INTENT_ALREADY_PENDING" }
                return
            }
            val next = existing + journal
            // With 8 entries stored, a new actor would make 9, which fails before anything is
            // written.
            require(next.size <= MAXIMUM_ADMIN_INTENTS) { "ACCOUNT_ADMIN_JOURNAL_CAPACITY" }
            ensureDirectory()
            val bytes = adminIntentEnvelope.seal(next)
            require(bytes.size in 1..MAXIMUM_ADMIN_INTENT_ENVELOPE_BYTES) {
                "ACCOUNT_ADMIN_INTENT_ENVELOPE_SIZE_INVALID"
            }
            try { writeAtomic(adminIntentFile, bytes) } finally { bytes.fill(0) }
        }
    }

    override fun clearAdminIntent(actorUserId: String, idempotencyKey: String) {
        synchronized(lock) {
            val existing = readAdminIntents()
            val current = existing.firstOrNull { it.actorUserId == actorUserId } ?: return
            // A missing actor returns silently, but clearing an existing entry requires the
            // matching idempotency key.
            check(current.idempotencyKey == idempotencyKey) { "ACCOUNT_ADMIN_INTENT_CLEAR_MISMATCH" }
            val next = existing.filterNot { it.actorUserId == actorUserId }
            // Removing the last entry deletes the files instead of sealing an empty list.
            if (next.isEmpty()) {
                clearAdminIntentArtifacts()
                syncDirectoryIfPresent()
            } else {
                val bytes = adminIntentEnvelope.seal(next)
                require(bytes.size in 1..MAXIMUM_ADMIN_INTENT_ENVELOPE_BYTES) {
                    "ACCOUNT_ADMIN_INTENT_ENVELOPE_SIZE_INVALID"
                }
                try { writeAtomic(adminIntentFile, bytes) } finally { bytes.fill(0) }
            }
        }
    }

    override fun clear() = synchronized(lock) {
        invalidateAccountSessionStorage(
            ::clearSessionArtifacts,
            envelope::deleteKey,
            ::syncDirectoryIfPresent
        )
    }

    override fun deviceRegistration(): AccountDeviceRegistration = synchronized(lock) {
        ensureDirectory()
        // readInstallationId deletes an invalid file and returns null, so a fresh random UUID
        // replaces it here.
        val installationId = readInstallationId()
            ?: UUID.randomUUID().toString().also { value ->
                writeAtomic(installationFile, "$value\n".toByteArray(Charsets.US_ASCII))
            }
        AccountDeviceRegistration(
            installationId = installationId,
            name = deviceName(),
            appVersion = "0.2.63-cj1-public-beta".take(40),
            reportedDeviceType = if (
                cj1RfPrimaryPlatform(Build.MANUFACTURER ?: "", Build.DEVICE ?: "", Build.PRODUCT ?: "")
            ) LinkdDeviceBadge.CJ1 else LinkdDeviceBadge.ANDROID
        )
    }

    private fun readInstallationId(): String? {
        if (!installationArtifacts().any(File::exists)) return null
        return runCatching {
            installationFile.openRead().use { input ->
                readBounded(input, MAXIMUM_INSTALLATION_ID_BYTES).let { bytes ->
                    try {
                        val value = bytes.toString(Charsets.US_ASCII).trim()
                        // UUID.fromString also accepts short forms, so comparing its canonical
                        // output with the lowercased input rejects them; "1-2-3-4-5" parses to
                        // "00000001-0002-0003-0004-000000000005", which differs. Uppercase text
                        // passes, and the lowercase canonical form is returned.
                        UUID.fromString(value).toString().also { canonical ->
                            check(canonical == value.lowercase(Locale.ROOT)) {
                                "ACCOUNT_INSTALLATION_ID_INVALID"
                            }
                        }
                    } finally {
                        bytes.fill(0)
                    }
                }
            }
        }.getOrElse {
            // Reached on oversize, parse or format failure; the trailing newline written by
            // deviceRegistration is removed by trim and does not cause this.
            installationFile.delete()
            null
        }
    }

    private fun ensureDirectory() {
        if (!protectedDirectory.exists()) {
            // A newly created directory's entry is made durable by fsyncing its parent.
            require(protectedDirectory.mkdirs()) { "ACCOUNT_STORE_DIRECTORY_UNAVAILABLE" }
            syncParentDirectory()
        }
        // Also catches an existing path that is a regular file.
        require(protectedDirectory.isDirectory) { "ACCOUNT_STORE_DIRECTORY_INVALID" }
    }

    private fun writeAtomic(file: AtomicFile, bytes: ByteArray) {
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            stream.flush()
            // The data reaches disk before finishWrite commits the file, so a crash cannot commit
            // an incomplete file.
            stream.fd.sync()
            file.finishWrite(stream)
        } catch (error: Throwable) {
            // Discards the temporary file and rethrows; the previous contents stay in place.
            file.failWrite(stream)
            throw error
        }
        // Fsyncing the directory makes the commit of the new file durable.
        syncDirectoryIfPresent()
    }

    private fun clearSessionArtifacts() {
        sessionFile.delete()
        // Deletion counts as done only when no base, temporary or backup file remains.
        check(sessionArtifacts().none(File::exists)) { "ACCOUNT_SESSION_CLEAR_FAILED" }
    }

    private fun clearAdminIntentArtifacts() {
        adminIntentFile.delete()
        check(adminIntentArtifacts().none(File::exists)) { "ACCOUNT_ADMIN_INTENT_CLEAR_FAILED" }
    }

    private fun sessionArtifacts(): List<File> = atomicArtifacts(sessionBaseFile)

    private fun adminIntentArtifacts(): List<File> = atomicArtifacts(adminIntentBaseFile)

    private fun installationArtifacts(): List<File> = atomicArtifacts(installationBaseFile)

    // The base file plus the temporary and backup files AtomicFile may leave behind.
    private fun atomicArtifacts(base: File): List<File> =
        listOf(base, File(base.path + ".new"), File(base.path + ".bak"))

    // Reads at most maximumBytes and fails if the stream holds more.
    private fun readBounded(input: FileInputStream, maximumBytes: Int): ByteArray {
        // One spare byte detects overflow: with a 64-byte cap, a 65-byte file fills the buffer,
        // offset becomes 65 and the require fails.
        val buffer = ByteArray(maximumBytes + 1)
        var offset = 0
        while (offset < buffer.size) {
            val count = input.read(buffer, offset, buffer.size - offset)
            if (count < 0) break
            offset += count
        }
        // When offset is within the cap, the loop ended at end of stream, so the extra read
        // confirms nothing follows.
        require(offset <= maximumBytes && input.read() < 0) { "ACCOUNT_STORE_FILE_OVERSIZE" }
        // Returns an exact-length copy and zeroes the scratch buffer.
        return buffer.copyOf(offset).also { buffer.fill(0) }
    }

    private fun syncParentDirectory() {
        // Opening the directory read-only gives a descriptor that fsync can flush, persisting its
        // directory entries.
        val descriptor = Os.open(checkNotNull(protectedDirectory.parentFile).absolutePath, OsConstants.O_RDONLY, 0)
        try { Os.fsync(descriptor) } finally { Os.close(descriptor) }
    }

    private fun syncDirectoryIfPresent() {
        // Does nothing before the directory exists, so clearing an empty store does not fail.
        if (!protectedDirectory.isDirectory) return
        val descriptor = Os.open(protectedDirectory.absolutePath, OsConstants.O_RDONLY, 0)
        try { Os.fsync(descriptor) } finally { Os.close(descriptor) }
    }

    /**
     * Manufacturer "Google" with model "Pixel" gives "Google Pixel"; distinct collapses an exact
     * repeat of the two. The result is capped at 80 characters, and the fallback is used when both
     * fields are blank.
     */
    private fun deviceName(): String = listOf(Build.MANUFACTURER, Build.MODEL)
        .map { it.trim() }
        .filter(String::isNotEmpty)
        .distinct()
        .joinToString(" ")
        .take(80)
        .ifBlank { "Android device" }

    companion object {
        const val PROTECTED_DIRECTORY_NAME = "linkd-account-v1"
        private const val SESSION_FILE_NAME = "session.aesgcm"
        private const val ADMIN_INTENT_FILE_NAME = "admin-intent.aesgcm"
        private const val INSTALLATION_FILE_NAME = "installation-id"
        /**
         * These caps bound both sealing and reading, so an oversized file is rejected before it is
         * decrypted.
         */
        private const val MAXIMUM_SESSION_ENVELOPE_BYTES = 32_768
        private const val MAXIMUM_ADMIN_INTENT_ENVELOPE_BYTES = 32_768
        private const val MAXIMUM_ADMIN_INTENTS = 8
        private const val MAXIMUM_INSTALLATION_ID_BYTES = 64
        const val ACCOUNT_ADMIN_INTENT_KEY_ALIAS = "linkd_dmr_account_admin_intent_v2"
        const val ACCOUNT_SESSION_KEY_ALIAS = "linkd_dmr_account_session_v1"
    }
}
