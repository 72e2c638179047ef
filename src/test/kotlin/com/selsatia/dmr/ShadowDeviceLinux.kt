package com.selsatia.dmr

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructPollfd
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric's libcore opens files but fakes read, write and poll (read returns 0 bytes). This
 * shadow opens the device's /dev nodes under the device root that [ShadowLocalSocket.ROOT_PROPERTY]
 * names (never the host's own /dev), and reads, writes and polls them for real, so the app's UART
 * code (android.system.Os over libcore) reaches a character device a stand-in provides there;
 * directories open as ShadowDirectoryLinux opens them.
 * Named in src/test/resources/robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowDeviceLinux : ShadowDirectoryLinux() {
    private class Device(val file: RandomAccessFile) {
        val input = FileInputStream(file.fd)
    }

    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor {
        if (!path.startsWith("/dev/")) return super.open(path, flags, mode)
        val file = try {
            RandomAccessFile(Path.of(System.getProperty(ShadowLocalSocket.ROOT_PROPERTY, "/nonexistent"), path).toFile(), "rw")
        } catch (error: IOException) {
            throw ErrnoException("open", OsConstants.ENOENT)
        }
        return file.fd.also { devices[it] = Device(file) }
    }

    @Implementation
    protected fun read(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int): Int {
        val device = devices[fd] ?: return 0
        return try {
            device.file.read(bytes, byteOffset, byteCount).coerceAtLeast(0)
        } catch (error: IOException) {
            throw ErrnoException("read", OsConstants.EIO)
        }
    }

    @Implementation
    protected fun write(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int): Int {
        val device = devices[fd] ?: return 0
        try {
            device.file.write(bytes, byteOffset, byteCount)
        } catch (error: IOException) {
            throw ErrnoException("write", OsConstants.EIO)
        }
        return byteCount
    }

    /** Input is ready when the device holds bytes; output always is. */
    @Implementation
    protected fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val ready = fds.count { poll ->
                val device = devices[poll.fd]
                val input = device != null && runCatching { device.input.available() > 0 }.getOrDefault(false)
                val events = poll.events.toInt()
                poll.revents = ((if (input) events and OsConstants.POLLIN else 0) or
                    (if (device != null) events and OsConstants.POLLOUT else 0)).toShort()
                poll.revents.toInt() != 0
            }
            if (ready > 0 || System.currentTimeMillis() >= deadline) return ready
            Thread.sleep(2)
        }
    }

    @Implementation
    override fun close(descriptor: FileDescriptor) {
        devices.remove(descriptor)?.file?.close() ?: super.close(descriptor)
    }

    private companion object {
        val devices = ConcurrentHashMap<FileDescriptor, Device>()
    }
}
