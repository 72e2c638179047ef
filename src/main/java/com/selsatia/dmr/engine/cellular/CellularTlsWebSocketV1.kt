/*
 * Runs a client WebSocket over a pinned TLS 1.3 socket that carries encoded media frames both
 * ways. connect opens the socket, checks the leaf key pin and performs the HTTP upgrade with the
 * ticket headers, and only then launches readLoop, which decodes binary frames into frameEvents
 * and answers pings. send encodes a frame and writes it masked under writeMutex, with a watchdog
 * that closes the socket if a blocking write stalls. Every failure path ends in forceClose, which
 * acts once, drops the streams, closes the frame queue and emits a single Closed or Fault event.
 * Buffers holding keys, tickets, requests and payloads are zeroed once used.
 */
package com.selsatia.dmr.engine.cellular

import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.experimental.xor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CellularTlsWebSocketV1(
    private val endpoint: URI,
    private val trustPolicy: CellularTlsTrustPolicyV1,
    private val ticketBytes: ByteArray,
    private val ticketSignatureDer: ByteArray,
    private val socketFactory: SSLSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory,
    parentScope: CoroutineScope? = null,
) : AutoCloseable {
    /**
     * Close and Pong carry no payload because readServerFrame zeroes and drops theirs; only Binary
     * and Ping payloads reach readLoop, which zeroes them after use.
     */
    private sealed interface ServerFrame {
        data class Binary(val payload: ByteArray) : ServerFrame
        data object Pong : ServerFrame
        data class Ping(val payload: ByteArray) : ServerFrame
        data object Close : ServerFrame
    }

    init {
        requireEndpoint(endpoint)
        // The ticket must be 64 to 2048 bytes and the DER signature 8 to 72 bytes, so a bad ticket
        // fails at construction and never reaches the network.
        require(ticketBytes.size in 64..2048 && ticketSignatureDer.size in 8..72) {
            "CELLULAR_MEDIA_TICKET_INVALID"
        }
    }

    /**
     * A given parent scope is borrowed and left running by close; only a scope created here is
     * cancelled there.
     */
    private val scope = parentScope ?: CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val ownsScope = parentScope == null
    /**
     * offer on this queue returning false ends the connection with a backpressure fault rather
     * than blocking the reader.
     */
    private val frameEvents = OwnedCellularWebSocketFrameQueueV1()
    /**
     * With no replay, a collector that subscribes after the terminal event misses it; the extra
     * buffer lets tryEmit succeed without suspending.
     */
    private val statusEvents = MutableSharedFlow<CellularWebSocketEventV1>(extraBufferCapacity = 8)
    val events: Flow<CellularWebSocketEventV1> = merge(frameEvents.events, statusEvents.asSharedFlow())
    /**
     * Serialises media frames and pong replies so the bytes of two frames never interleave on the
     * shared output stream.
     */
    private val writeMutex = Mutex()
    private val stateMutex = Mutex()
    private val random = SecureRandom()
    /**
     * Set only by forceClose; checked by connect, sendBinary and the read loop so that nothing
     * restarts after a close.
     */
    @Volatile private var closed = false
    /**
     * socket, input and output are null before connect, after a failed upgrade and after
     * forceClose.
     */
    private var socket: SSLSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    private var readerJob: Job? = null

    /**
     * Only one connect can succeed per instance: a second call, or one after close, fails the
     * state check inside the lock.
     */
    suspend fun connect(): Result<Unit> = runCatching {
        stateMutex.withLock {
            check(!closed && socket == null) { "CELLULAR_MEDIA_SOCKET_STATE_INVALID" }
            var pending: SSLSocket? = null
            val opened = try {
                // pending keeps the socket even when cancellation strikes after openTlsSocket
                // returns, so the catch below can still close it.
                withContext(Dispatchers.IO) { openTlsSocket().also { pending = it } }
            } catch (error: Throwable) {
                // NonCancellable lets the cleanup run when the error itself is a cancellation.
                withContext(Dispatchers.IO + NonCancellable) { runCatching { pending?.close() } }
                throw error
            }
            socket = opened
            input = BufferedInputStream(opened.inputStream, IO_BUFFER_SIZE)
            output = BufferedOutputStream(opened.outputStream, IO_BUFFER_SIZE)
            try {
                val readTimeout = opened.soTimeout
                // withTimeout cannot interrupt a blocking read, so the socket read timeout is
                // narrowed to the same 10 s for the upgrade and restored to the value
                // openTlsSocket set.
                opened.soTimeout = UPGRADE_TIMEOUT_MILLIS.toInt()
                withTimeout(UPGRADE_TIMEOUT_MILLIS) {
                    withContext(Dispatchers.IO) { performUpgrade() }
                }
                opened.soTimeout = readTimeout
            } catch (error: Throwable) {
                socket = null
                input = null
                output = null
                withContext(Dispatchers.IO + NonCancellable) { runCatching { opened.close() } }
                throw error
            }
            // The reader starts only after a verified upgrade, so readLoop never parses HTTP
            // response bytes as frames.
            readerJob = scope.launch { readLoop() }
        }
    }

    suspend fun send(frame: CellularMediaFrameV1): Result<Unit> {
        // An encoding failure is returned without touching the socket; only write-path failures
        // close the connection.
        val bytes = runCatching { CellularMediaWireCodecV1.encodeFrame(frame) }
            .getOrElse { return Result.failure(it) }
        return try {
            sendBinary(bytes)
        } finally {
            // The encoded copy is zeroed whether the send succeeded or not.
            bytes.fill(0)
        }
    }

    private suspend fun sendBinary(payload: ByteArray): Result<Unit> {
        val result = runCatching {
            // A size outside 1..12288 is caught by runCatching like any write error, so it also
            // force-closes the connection.
            require(payload.size in 1..MAX_FRAME_BYTES) {
                "CELLULAR_MEDIA_FRAME_SIZE_INVALID"
            }
            writeMutex.withLock {
                check(!closed) { "CELLULAR_MEDIA_SOCKET_CLOSED" }
                val stream = output ?: error("CELLULAR_MEDIA_SOCKET_NOT_CONNECTED")
                val frame = maskedClientFrame(OPCODE_BINARY, payload)
                val watchdog = startWriteWatchdog()
                try {
                    withTimeout(WRITE_TIMEOUT_MILLIS) {
                        withContext(Dispatchers.IO) {
                            stream.write(frame)
                            stream.flush()
                        }
                    }
                } finally {
                    watchdog.cancel()
                    frame.fill(0)
                }
            }
        }
        // Any failure, including a timeout or a closed socket, tears down the whole connection, so
        // callers must reconnect with a new instance.
        if (result.isFailure) forceClose("CELLULAR_MEDIA_SEND_FAILED")
        return result
    }

    private fun openTlsSocket(): SSLSocket {
        val host = endpoint.host ?: error("CELLULAR_MEDIA_ENDPOINT_INVALID")
        // A URI without an explicit port gives -1, which maps to 443.
        val port = if (endpoint.port == -1) 443 else endpoint.port
        val raw = socketFactory.createSocket(host, port)
        val tls = raw as? SSLSocket ?: error("CELLULAR_TLS_SOCKET_INVALID")
        try {
            tls.enabledProtocols = arrayOf("TLSv1.3")
            val parameters = tls.sslParameters ?: SSLParameters()
            // The HTTPS identification algorithm makes the handshake check the certificate's host
            // name against host.
            parameters.endpointIdentificationAlgorithm = "HTTPS"
            parameters.protocols = arrayOf("TLSv1.3")
            tls.sslParameters = parameters
            // This read timeout stays in force for readLoop after connect restores it.
            tls.soTimeout = 65_000
            tls.tcpNoDelay = true
            tls.keepAlive = true
            tls.startHandshake()

            // The leaf certificate's public key hash must be one of the pinned values.
            val leaf = tls.session.peerCertificates
                .mapNotNull { it as? X509Certificate }
                .firstOrNull()
                ?: error("CELLULAR_TLS_PEER_CERTIFICATE_REQUIRED")
            // The digest covers the encoded public key of the first X509 certificate in the peer
            // chain; the result of hex must equal a pinned string exactly.
            val spkiHash = MessageDigest.getInstance("SHA-256")
                .digest(leaf.publicKey.encoded)
                .let(::hex)
            require(spkiHash in trustPolicy.certificateSpkiSha256Pins) {
                "CELLULAR_TLS_PIN_MISMATCH"
            }
            return tls
        } catch (error: Throwable) {
            // Closing here covers handshake and pin failures, so no unverified socket leaves this
            // method.
            tls.close()
            throw error
        }
    }

    private fun performUpgrade() {
        val inputStream = input ?: error("CELLULAR_MEDIA_SOCKET_NOT_CONNECTED")
        val outputStream = output ?: error("CELLULAR_MEDIA_SOCKET_NOT_CONNECTED")
        val keyBytes = ByteArray(16)
        random.nextBytes(keyBytes)
        val secWebSocketKey = Base64.getEncoder().encodeToString(keyBytes)
        keyBytes.fill(0)
        val request = buildString {
            append("GET /v1/media HTTP/1.1\r\n")
            append("Host: ").append(endpoint.host ?: error("CELLULAR_MEDIA_ENDPOINT_INVALID"))
            if (endpoint.port != -1 && endpoint.port != 443) append(":").append(endpoint.port)
            append("\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n")
            append("Sec-WebSocket-Version: 13\r\n")
            append("Sec-WebSocket-Key: ").append(secWebSocketKey).append("\r\n")
            // The path is fixed at /v1/media whatever path the endpoint URI holds.
            append("Sec-WebSocket-Protocol: linkd-dmr-media.v1\r\n")
            append("X-Linkd-Media-Ticket: ")
                .append(Base64.getUrlEncoder().withoutPadding().encodeToString(ticketBytes))
                .append("\r\n")
            append("X-Linkd-Media-Ticket-Signature: ")
                .append(Base64.getUrlEncoder().withoutPadding().encodeToString(ticketSignatureDer))
                .append("\r\n")
            append("Cache-Control: no-store\r\n\r\n")
        }.toByteArray(Charsets.US_ASCII)
        try {
            outputStream.write(request)
            outputStream.flush()
        } finally {
            // The request holds the encoded ticket and signature, so it is wiped after writing
            // even if the write throws.
            request.fill(0)
        }

        val responseBytes = readHttpHeaders(inputStream)
        try {
            val lines = responseBytes.toString(Charsets.US_ASCII)
                .removeSuffix("\r\n\r\n")
                .split("\r\n")
            // Only this exact status line is accepted; any other status or HTTP version is a
            // rejection.
            require(lines.firstOrNull() == "HTTP/1.1 101 Switching Protocols") {
                "CELLULAR_MEDIA_UPGRADE_REJECTED"
            }
            // Header names are case-insensitive; duplicates are rejected.
            val headers = LinkedHashMap<String, String>()
            for (line in lines.drop(1)) {
                val separator = line.indexOf(':')
                // The colon must be neither first nor last, so a line like ":x" or "Name:" fails.
                require(separator > 0 && separator < line.lastIndex) {
                    "CELLULAR_MEDIA_UPGRADE_INVALID"
                }
                val name = line.substring(0, separator).lowercase()
                val value = line.substring(separator + 1).trim()
                // put returns the earlier value for a repeated name, so a second "Upgrade" line
                // fails regardless of case.
                require(
                    name.matches(Regex("[a-z0-9-]+")) && value.isNotEmpty() &&
                        headers.put(name, value) == null
                ) {
                    "CELLULAR_MEDIA_UPGRADE_INVALID"
                }
            }
            // Connection is matched as a token list, so "keep-alive, Upgrade" passes; any
            // extension header fails because frames are sent uncompressed and unextended.
            require(
                headers["upgrade"]?.lowercase() == "websocket" &&
                    headers["connection"]?.split(',')?.any {
                        it.trim().equals("upgrade", ignoreCase = true)
                    } == true &&
                    headers["sec-websocket-protocol"] == "linkd-dmr-media.v1" &&
                    headers["sec-websocket-extensions"] == null &&
                    headers["sec-websocket-accept"] == webSocketAccept(secWebSocketKey)
            ) { "CELLULAR_MEDIA_UPGRADE_INVALID" }
        } finally {
            responseBytes.fill(0)
        }
    }

    private suspend fun readLoop() {
        val stream = input ?: run {
            forceClose("CELLULAR_MEDIA_SOCKET_NOT_CONNECTED")
            return
        }
        try {
            // closed is rechecked each pass; forceClose from a writer or watchdog closes the
            // socket, so the blocked read below throws and ends the loop.
            while (!closed) {
                when (val frame = withContext(Dispatchers.IO) { readServerFrame(stream) }) {
                    is ServerFrame.Binary -> {
                        val decoded = try {
                            CellularMediaWireCodecV1.decodeFrame(frame.payload)
                        } finally {
                            frame.payload.fill(0)
                        }
                        // The decoded frame is queued without suspending; a full queue ends the
                        // connection with a backpressure fault.
                        check(frameEvents.offer(decoded)) {
                            "CELLULAR_MEDIA_EVENT_BACKPRESSURE"
                        }
                    }
                    is ServerFrame.Ping -> {
                        // The ping payload is echoed masked in the pong, then wiped from the
                        // received copy.
                        val pong = maskedClientFrame(OPCODE_PONG, frame.payload)
                        frame.payload.fill(0)
                        try {
                            writeMutex.withLock {
                                val out = output ?: error("CELLULAR_MEDIA_SOCKET_NOT_CONNECTED")
                                val watchdog = startWriteWatchdog()
                                try {
                                    withContext(Dispatchers.IO) {
                                        out.write(pong)
                                        out.flush()
                                    }
                                } finally {
                                    watchdog.cancel()
                                }
                            }
                        } finally {
                            pong.fill(0)
                        }
                    }
                    ServerFrame.Pong -> Unit
                    ServerFrame.Close -> {
                        // A server close frame gets no close reply; the socket is simply closed
                        // and Closed is emitted.
                        forceClose(null)
                        return
                    }
                }
            }
            forceClose(null)
        } catch (error: Throwable) {
            // Only well-formed error codes are passed on; anything else is reported generically.
            val code = error.message
                ?.takeIf { it.matches(Regex("[A-Z0-9_]{3,96}")) }
                ?: "CELLULAR_MEDIA_RECEIVE_FAILED"
            // If the error came from a socket another path already closed, forceClose returns
            // early and the first code stays the one reported.
            forceClose(code)
        }
    }

    private fun readServerFrame(stream: InputStream): ServerFrame {
        val first = stream.readRequired()
        val second = stream.readRequired()
        val fin = (first and 0x80) != 0
        val reserved = first and 0x70
        val masked = (second and 0x80) != 0
        val opcode = first and 0x0f
        // Rejected headers are logged with their raw byte values before the require below fails.
        if (!fin || reserved != 0 || masked) {
            Log.e(
                "LinkdCellularWebSocket",
                "Invalid server frame header first=$first second=$second",
            )
        }
        // Fragmented frames, reserved bits and masked server frames are all refused; opcodes 0 and
        // 1 fail the next check.
        require(fin && reserved == 0 && !masked) { "CELLULAR_WEBSOCKET_FRAME_INVALID" }
        require(opcode in setOf(OPCODE_BINARY, OPCODE_CLOSE, OPCODE_PING, OPCODE_PONG)) {
            "CELLULAR_WEBSOCKET_OPCODE_INVALID"
        }

        val length7 = second and 0x7f
        val length = when (length7) {
            in 0..125 -> length7.toLong()
            // A 126 prefix must carry a length of at least 126; for example 0x00 0x64, which is
            // 100, is non-canonical and rejected.
            126 -> stream.readUnsignedShort().toLong().also {
                require(it >= 126) { "CELLULAR_WEBSOCKET_LENGTH_NONCANONICAL" }
            }
            else -> stream.readLong().also {
                // A 127 prefix needs more than 65535; a length with the top bit set reads as
                // negative and also fails here.
                require(it > 0xffffL) { "CELLULAR_WEBSOCKET_LENGTH_NONCANONICAL" }
            }
        }
        // Control frames may carry at most 125 bytes.
        require(length <= MAX_FRAME_BYTES && ((opcode and 0x08) == 0 || length <= 125)) {
            "CELLULAR_WEBSOCKET_FRAME_TOO_LARGE"
        }
        // The length is at most 12288 by now, so the Int conversion cannot overflow.
        val payload = stream.readExact(Math.toIntExact(length))
        return when (opcode) {
            OPCODE_BINARY -> ServerFrame.Binary(payload)
            OPCODE_PING -> ServerFrame.Ping(payload)
            OPCODE_CLOSE -> {
                payload.fill(0)
                ServerFrame.Close
            }
            else -> {
                payload.fill(0)
                ServerFrame.Pong
            }
        }
    }

    private fun maskedClientFrame(opcode: Int, payload: ByteArray): ByteArray {
        require(opcode in setOf(OPCODE_BINARY, OPCODE_CLOSE, OPCODE_PING, OPCODE_PONG) &&
            ((opcode and 0x08) == 0 || payload.size <= 125)) {
            "CELLULAR_WEBSOCKET_OPCODE_INVALID"
        }
        // Example: a 200-byte payload needs 2 extended bytes, so the mask starts at offset 4 and
        // the buffer is 4 + 4 + 200 = 208 bytes.
        val extendedBytes = when {
            payload.size < 126 -> 0
            payload.size <= 65535 -> 2
            else -> 8
        }
        val maskingKeyOffset = 2 + extendedBytes
        val buffer = ByteBuffer.allocate(maskingKeyOffset + 4 + payload.size)
            .order(ByteOrder.BIG_ENDIAN)
        buffer.put((0x80 or opcode).toByte())
        when (extendedBytes) {
            // The top bit 0x80 marks the frame as masked; 0xfe and 0xff below are that bit with
            // length codes 126 and 127.
            0 -> buffer.put((0x80 or payload.size).toByte())
            2 -> {
                buffer.put(0xfe.toByte())
                buffer.putShort(payload.size.toShort())
            }
            else -> {
                buffer.put(0xff.toByte())
                buffer.putLong(payload.size.toLong())
            }
        }
        // Client-to-server frames are masked with a fresh random key.
        val mask = ByteArray(4).also(random::nextBytes)
        buffer.put(mask)
        // Byte i is XORed with mask byte i mod 4, so the key repeats every four bytes.
        payload.forEachIndexed { index, byte -> buffer.put(byte xor mask[index % 4]) }
        mask.fill(0)
        return buffer.array()
    }

    // A blocking write ignores coroutine timeouts, so a write still running after
    // WRITE_TIMEOUT_MILLIS is ended by closing the socket under it.
    private fun startWriteWatchdog(): Job = scope.launch(Dispatchers.IO) {
        // A write that finishes first cancels this job before the delay ends; otherwise closing
        // the socket unblocks the write and sets closed so later sends fail.
        delay(WRITE_TIMEOUT_MILLIS)
        forceClose("CELLULAR_MEDIA_SEND_FAILED")
    }

    @Synchronized
    private fun forceClose(code: String?) {
        if (closed) return
        closed = true
        runCatching { socket?.close() }
        socket = null
        input = null
        output = null
        // Closing the frame queue ends its event stream alongside the status event.
        frameEvents.close()
        if (code == null) {
            statusEvents.tryEmit(CellularWebSocketEventV1.Closed)
        } else {
            statusEvents.tryEmit(CellularWebSocketEventV1.Fault(code))
        }
    }

    override fun close() {
        // forceClose runs first so that the reader sees closed and the socket is shut before its
        // job is cancelled.
        forceClose(null)
        readerJob?.cancel()
        readerJob = null
        // The ticket arrays belong to the caller but are wiped here, so they cannot be reused
        // after close.
        ticketBytes.fill(0)
        ticketSignatureDer.fill(0)
        if (ownsScope) scope.cancel()
    }

    private companion object {
        const val IO_BUFFER_SIZE = 16384
        const val UPGRADE_TIMEOUT_MILLIS = 10_000L
        const val WRITE_TIMEOUT_MILLIS = 2_000L
        /**
         * Caps payloads in both directions; it is below 65535, so sendBinary never reaches the
         * 8-byte length form.
         */
        const val MAX_FRAME_BYTES = 12288
        const val OPCODE_BINARY = 2
        const val OPCODE_CLOSE = 8
        const val OPCODE_PING = 9
        const val OPCODE_PONG = 10
    }
}

private const val WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

private const val MAX_UPGRADE_RESPONSE_BYTES = 8192

private fun requireEndpoint(endpoint: URI) {
    // Scheme and host are checked at construction; userinfo, query and fragment are forbidden
    // since the upgrade request could not carry them anyway.
    require(
        endpoint.scheme.equals("wss", ignoreCase = true) &&
            !endpoint.host.isNullOrBlank() &&
            endpoint.userInfo == null &&
            endpoint.query == null &&
            endpoint.fragment == null
    ) { "CELLULAR_MEDIA_ENDPOINT_INVALID" }
}

// Reads up to and including the blank line that ends the HTTP response headers.
private fun readHttpHeaders(stream: InputStream): ByteArray {
    val buffer = java.io.ByteArrayOutputStream()
    var tail = 0
    // tail holds the last four bytes read, since shl drops the oldest byte; it equals 0x0d0a0d0a
    // exactly after CR LF CR LF.
    while (tail != 0x0d0a0d0a) {
        // The size is checked before each read, so at most 8192 bytes are consumed.
        require(buffer.size() < MAX_UPGRADE_RESPONSE_BYTES) { "CELLULAR_MEDIA_UPGRADE_TOO_LARGE" }
        val next = stream.readRequired()
        buffer.write(next)
        tail = (tail shl 8) or next
    }
    return buffer.toByteArray()
}

// RFC 6455: base64 of the SHA-1 of the key followed by the fixed GUID.
private fun webSocketAccept(key: String): String =
    Base64.getEncoder().encodeToString(
        MessageDigest.getInstance("SHA-1").digest((key + WEBSOCKET_GUID).toByteArray(Charsets.US_ASCII))
    )

private fun InputStream.readRequired(): Int {
    val value = read()
    // A -1 end-of-stream becomes an EOFException whose message matches the code pattern readLoop
    // forwards.
    if (value < 0) throw java.io.EOFException("CELLULAR_WEBSOCKET_EOF")
    return value
}

/**
 * Big-endian: bytes 0x01 0x00 give 256.
 */
private fun InputStream.readUnsignedShort(): Int = (readRequired() shl 8) or readRequired()

private fun InputStream.readLong(): Long {
    var value = 0L
    // Eight big-endian bytes fill the Long; a first byte of 0x80 or more yields a negative value.
    repeat(8) { value = (value shl 8) or readRequired().toLong() }
    return value
}

private fun InputStream.readExact(size: Int): ByteArray {
    val bytes = ByteArray(size)
    var offset = 0
    while (offset < size) {
        // read returns fewer bytes than asked when data arrives in pieces, so the loop continues
        // from offset.
        val count = read(bytes, offset, size - offset)
        if (count < 0) {
            // The partial payload is wiped before the EOF is thrown.
            bytes.fill(0)
            throw java.io.EOFException("CELLULAR_WEBSOCKET_EOF")
        }
        offset += count
    }
    return bytes
}
