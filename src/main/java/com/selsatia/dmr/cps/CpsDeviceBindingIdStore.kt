/*
 * Creates, once per directory, a random ID file and afterwards rereads it, with calls serialized
 * by a per-instance lock. getOrCreate rejects a root that is not a directory or is a symbolic
 * link, and a target whose canonical path leaves the root. It returns an existing valid ID.
 * Otherwise it writes a fresh value to a uniquely named temporary file, syncs it and moves it into
 * place. A malformed or non-regular existing file throws instead of being replaced.
 */
package com.selsatia.dmr.cps

import java.io.File
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.UUID

/**
 * Per-install random device binding ID, stored as 64 lowercase hex characters
 * in the no-backup directory.
 */
class CpsDeviceBindingIdStore(
    private val noBackupRoot: File,
) {
    private companion object {
        const val FILE_NAME = "cps-device-binding-id-v1"
    }

    private val lock = Any()

    fun getOrCreate(): String =
        synchronized(lock) {
            if (!noBackupRoot.isDirectory || java.nio.file.Files.isSymbolicLink(noBackupRoot.toPath())) {
                throw IllegalStateException("CPS_DEVICE_BINDING_DIRECTORY_UNSAFE")
            }
            val target = File(noBackupRoot, FILE_NAME)
            if (target.canonicalFile.parentFile != noBackupRoot.canonicalFile) {
                throw IllegalStateException("CPS_DEVICE_BINDING_PATH_UNSAFE")
            }
            readExisting(target)?.let { return it }
            // 32 random bytes become 64 hex characters, the form readExisting accepts.
            val value = ByteArray(32).also(SecureRandom()::nextBytes).toLowerHex()
            // The UUID keeps concurrent writers in other processes or instances from sharing one
            // temporary file.
            val temporary = File(noBackupRoot, "$FILE_NAME.${UUID.randomUUID()}.tmp")
            var writeFailure: Exception? = null
            try {
                FileOutputStream(temporary, false).use { stream ->
                    stream.write(value.toByteArray(StandardCharsets.US_ASCII))
                    // Syncing before the move means the file that appears under the final name
                    // already has its content written to disk.
                    stream.fd.sync()
                }
                try {
                    Files.move(
                        temporary.toPath(),
                        target.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    // Without REPLACE_EXISTING, this move fails if the target already exists, and
                    // the failure lands in the catch below.
                    Files.move(temporary.toPath(), target.toPath())
                }
            } catch (error: Exception) {
                writeFailure = error
            }
            if (writeFailure != null) {
                // Remove the temporary file; keep a valid ID if one was written anyway.
                temporary.delete()
                // If another writer created a valid target first, its ID is returned; otherwise
                // the original failure is rethrown.
                val concurrentWinner =
                    readExisting(target) ?: throw writeFailure
                return concurrentWinner
            }
            return readExisting(target)
                ?: throw IllegalStateException("CPS_DEVICE_BINDING_CREATE_FAILED")
        }

    private fun readExisting(target: File): String? {
        if (!target.exists()) return null
        if (!target.isFile || java.nio.file.Files.isSymbolicLink(target.toPath())) {
            throw IllegalStateException("CPS_DEVICE_BINDING_FILE_UNSAFE")
        }
        val value = target.readText(StandardCharsets.US_ASCII).trim()
        if (!value.matches(Regex("[0-9a-f]{64}"))) {
            throw IllegalStateException("CPS_DEVICE_BINDING_ID_INVALID")
        }
        return value
    }

    /**
     * Example: byte -1 masks to 0xff and gives "ff"; 0x0a gives "0a".
     */
    private fun ByteArray.toLowerHex(): String {
        val digits = "0123456789abcdef"
        val out = StringBuilder(size * 2)
        for (byte in this) {
            val value = byte.toInt() and 0xff
            out.append(digits[value ushr 4])
            out.append(digits[value and 0x0f])
        }
        return out.toString()
    }
}
