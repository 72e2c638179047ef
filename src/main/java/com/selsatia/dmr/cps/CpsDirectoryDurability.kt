/*
 * Forces a directory's entries to disk by fsyncing a read-only descriptor, after rejecting
 * non-directories and symbolic links.
 */
package com.selsatia.dmr.cps

import android.system.Os
import android.system.OsConstants
import java.io.File
import java.nio.file.Files

internal object CpsDirectoryDurability {
    fun sync(directory: File) {
        check(
            directory.isDirectory &&
                !Files.isSymbolicLink(directory.toPath())
        ) { "CPS_DIRECTORY_UNSAFE" }
        val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(descriptor)
        } finally {
            // Runs even when fsync throws, so the descriptor is still closed.
            Os.close(descriptor)
        }
    }
}
