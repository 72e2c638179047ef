/*
 * Selects the app's keystore aliases, and deletes a directory tree confined to a root. Each file
 * in the tree is zero-filled, synced and truncated before it is removed. Every entry is re-checked
 * against the canonical root.
 */
@file:JvmName("LocalSecurityDataEraserKt")

package com.selsatia.dmr.core.security

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.Enumeration

private const val LINKD_KEY_ALIAS_PREFIX = "linkd_dmr_"

/**
 * Returns only the aliases carrying the Linkd app key prefix, sorted.
 */
fun linkdAppKeyAliases(aliases: Enumeration<String>): List<String> =
    aliases.toList().filter { it.startsWith(LINKD_KEY_ALIAS_PREFIX) }.sorted()

/**
 * Overwrites every regular file beneath [target], removes all directories, and deletes [target] itself.
 * [target] must lie strictly inside [root].
 * Symbolic links are rejected because deleting through one could operate outside the intended directory.
 */
fun securelyDeleteTreeWithin(
    root: File,
    target: File,
) {
    // Canonical paths resolve "..", so a target such as root/a/../.. cannot pass the prefix test.
    val canonicalRoot = root.canonicalFile.toPath()
    val canonicalTarget = target.canonicalFile.toPath()
    require(canonicalTarget != canonicalRoot && canonicalTarget.startsWith(canonicalRoot)) {
        "LOCAL_SECURITY_DATA_PATH_INVALID"
    }
    // A missing target returns quietly, but only after the path check has passed.
    if (!target.exists()) return
    require(!Files.isSymbolicLink(target.toPath())) { "LOCAL_SECURITY_DATA_SYMLINK_REJECTED" }
    securelyDeleteEntry(canonicalRoot, target)
}

private fun securelyDeleteEntry(
    rootPath: Path,
    entry: File,
) {
    // Each entry is checked again during recursion, so a nested entry resolving outside the root
    // stops the deletion.
    require(entry.canonicalFile.toPath().startsWith(rootPath)) { "LOCAL_SECURITY_DATA_PATH_INVALID" }
    require(!Files.isSymbolicLink(entry.toPath())) { "LOCAL_SECURITY_DATA_PATH_INVALID" }

    if (entry.isDirectory) {
        // listFiles returns null on an I/O error, and that case fails instead of being treated as
        // an empty directory.
        val children = checkNotNull(entry.listFiles()) { "LOCAL_SECURITY_DATA_DELETE_FAILED" }
        // Children are removed first because File.delete fails on a non-empty directory.
        children.forEach { securelyDeleteEntry(rootPath, it) }
        require(entry.delete()) { "LOCAL_SECURITY_DATA_DELETE_FAILED" }
    } else {
        require(entry.isFile) { "LOCAL_SECURITY_DATA_PATH_INVALID" }
        overwriteAndDelete(entry)
    }
}

private fun overwriteAndDelete(file: File) {
    RandomAccessFile(file, "rw").use { random ->
        val originalLength = random.length()
        val zeroes = ByteArray(8192)
        try {
            random.seek(0)
            var remaining = originalLength
            while (remaining > 0) {
                // Writes in chunks of at most 8192 bytes; a 20000-byte file is written as 8192,
                // 8192 and 3616.
                val count = minOf(remaining, zeroes.size.toLong()).toInt()
                random.write(zeroes, 0, count)
                remaining -= count.toLong()
            }
            // Syncing before truncation pushes the zeroes to storage, so they are not simply
            // dropped along with the shortened length.
            random.fd.sync()
            random.setLength(0)
            random.fd.sync()
        } finally {
            zeroes.fill(0)
        }
    }
    // The file is deleted only after use has closed it.
    require(file.delete()) { "LOCAL_SECURITY_DATA_DELETE_FAILED" }
}
