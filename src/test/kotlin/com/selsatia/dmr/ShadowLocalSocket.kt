/*
 * Bridges LocalSocket to a non-blocking JDK SocketChannel. Connect opens the channel and registers
 * it with a selector for reads. The input stream reads in a loop and waits on the selector between
 * empty reads. The output stream spins until its buffer is drained, and close releases both the
 * channel and the selector. The timeout from setSoTimeout is read on every wait, so it can change
 * between reads.
 */
package com.selsatia.dmr

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.SocketTimeoutException
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.nio.file.Path
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric has no AF_UNIX sockets (LocalSocket.connect throws): this shadow connects a
 * filesystem-namespace LocalSocket through the JDK's Unix-domain sockets, with the device's root
 * directory at [ROOT_PROPERTY], so the app's daemon path reaches a stand-in listening there.
 * Named in src/test/resources/robolectric.properties.
 */
@Implements(LocalSocket::class)
class ShadowLocalSocket {
    /**
     * Null until connect. The streams use checkNotNull, so using them before connect throws
     * IllegalStateException.
     */
    private var channel: SocketChannel? = null
    private var selector: Selector? = null
    /**
     * Volatile because setSoTimeout and a reading thread may run on different threads. A value of
     * 0 means wait without limit.
     */
    @Volatile private var timeoutMs = 0

    @Implementation
    protected fun connect(endpoint: LocalSocketAddress) {
        // With the property unset, the endpoint name resolves under the host's root directory.
        val root = System.getProperty(ROOT_PROPERTY, "/")
        val opened = SocketChannel.open(UnixDomainSocketAddress.of(Path.of(root, endpoint.name)))
        // The channel must be non-blocking to register with a selector. Reads then return 0
        // instead of blocking, and the read loop below handles that.
        opened.configureBlocking(false)
        selector = Selector.open().also { opened.register(it, SelectionKey.OP_READ) }
        channel = opened
    }

    @Implementation
    protected fun setSoTimeout(n: Int) {
        timeoutMs = n
    }

    @Implementation
    protected fun getInputStream(): InputStream = object : InputStream() {
        override fun read(): Int {
            val one = ByteArray(1)
            // Masks to 0..255 so that a byte of 0xFF is not mistaken for end of stream (-1).
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(target: ByteArray, offset: Int, length: Int): Int {
            val buffer = ByteBuffer.wrap(target, offset, length)
            while (true) {
                val read = checkNotNull(channel).read(buffer)
                // Returns any nonzero count, including -1 at end of stream. Only 0 means no data
                // yet.
                if (read != 0) return read
                if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
                // select returns 0 when nothing became ready. With a positive timeout that counts
                // as timed out; with 0 the loop retries. For example, with timeoutMs 500 and no
                // data, read throws SocketTimeoutException after about 500 ms.
                if (checkNotNull(selector).select(timeoutMs.toLong()) == 0 && timeoutMs > 0) throw SocketTimeoutException()
                // Clearing the selected keys lets the next select count the channel afresh once it
                // becomes readable again.
                selector?.selectedKeys()?.clear()
            }
        }
    }

    @Implementation
    protected fun getOutputStream(): OutputStream = object : OutputStream() {
        override fun write(byte: Int) = write(byteArrayOf(byte.toByte()), 0, 1)

        override fun write(source: ByteArray, offset: Int, length: Int) {
            val buffer = ByteBuffer.wrap(source, offset, length)
            // A non-blocking write may accept no bytes when the socket buffer is full. The loop
            // yields and retries until every byte of the range is sent.
            while (buffer.hasRemaining()) if (checkNotNull(channel).write(buffer) == 0) Thread.yield()
        }
    }

    @Implementation
    protected fun close() {
        channel?.close()
        selector?.close()
    }

    companion object {
        const val ROOT_PROPERTY = "device.root"
    }
}
