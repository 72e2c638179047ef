package com.selsatia.dmr

import java.io.File
import java.io.FileDescriptor
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * Robolectric's libcore opens no directory (its open goes through RandomAccessFile, so
 * Os.open of a directory fails with EIO) and its fsync does nothing. The app opens a directory
 * read-only to fsync it after a rename (CPS stores, deletion journal, account session): this
 * shadow opens directories through the JVM and fsyncs them with FileChannel.force; files keep
 * Robolectric's own handling. ShadowDeviceLinux, named in src/test/resources/robolectric.properties,
 * extends it (one shadow per framework class).
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
open class ShadowDirectoryLinux : ShadowLinux() {
    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor {
        if (!File(path).isDirectory) return super.open(path, flags, mode)
        return FileDescriptor().also { directories[it] = FileChannel.open(File(path).toPath(), StandardOpenOption.READ) }
    }

    @Implementation
    open fun fsync(descriptor: FileDescriptor) {
        directories[descriptor]?.force(true)
    }

    @Implementation
    protected open fun close(descriptor: FileDescriptor) {
        directories.remove(descriptor)?.close()
    }

    private companion object {
        val directories = ConcurrentHashMap<FileDescriptor, FileChannel>()
    }
}
