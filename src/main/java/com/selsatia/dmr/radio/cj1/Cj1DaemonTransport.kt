package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.radio.api.RadioTransport
import com.selsatia.dmr.radio.cj1.protocol.Cj1Packet
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.selsatia.dmr.radio.cj1.protocol.Cj1ChannelCodec
import com.selsatia.dmr.radio.cj1.protocol.Cj1PacketCodec

/**
 * Open state, path and baud rate are published as StateFlows, and module events from the session
 * are forwarded into a shared flow. One connection and one session exist at a time, set by open
 * and dropped by close, by a failed transaction or by a fatal session error.
 */
class Cj1DaemonTransport @JvmOverloads internal constructor(
    private val connectionFactory: Cj1DaemonConnectionFactory,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : RadioTransport, Cj1TransportMetadata, Cj1ModuleEventSource {
    /**
     * The mutex serializes open and close across suspension points. The plain monitor guards the
     * connection, session and flow values, because transact and the fatal-error callback touch
     * them without suspending and without the mutex.
     */
    private val lifecycleMutex = Mutex()
    private val lifecycleLock = Any()
    private val mutableIsOpen = MutableStateFlow(false)
    override val isOpen: StateFlow<Boolean> = mutableIsOpen.asStateFlow()
    private val mutableTransportPath = MutableStateFlow<String?>(null)
    override val transportPath: StateFlow<String?> = mutableTransportPath.asStateFlow()
    private val mutableConfiguredBaudRate = MutableStateFlow<Int?>(null)
    override val configuredBaudRate: StateFlow<Int?> = mutableConfiguredBaudRate.asStateFlow()
    /**
     * With no replay, events emitted while nobody collects are not kept for later collectors.
     */
    private val mutableModuleEvents = MutableSharedFlow<Cj1Packet>(
        extraBufferCapacity = MODULE_EVENT_BUFFER_CAPACITY,
    )
    override val moduleEvents: Flow<Cj1Packet> = mutableModuleEvents.asSharedFlow()

    private var connection: Cj1DaemonConnection? = null
    private var session: Cj1ContinuousFrameSession? = null

    /**
     * The no-argument constructor uses the Android connection factory and Dispatchers.IO for all
     * blocking work.
     */
    constructor() : this(AndroidCj1DaemonConnectionFactory)

    override suspend fun open(): Result<Unit> = runCatching {
        lifecycleMutex.withLock {
            // A second open while already open succeeds without reconnecting.
            if (mutableIsOpen.value) return@withLock
            var opened: Cj1DaemonConnection? = null
            try {
                // The blocking connect runs inside runInterruptible, so cancelling the caller
                // interrupts the connecting thread instead of waiting out the timeout.
                opened = runInterruptible(ioDispatcher) {
                    connectionFactory.connect(CONNECT_TIMEOUT_MS)
                }
                val duplex = Cj1DaemonFrameDuplex(
                    connection = checkNotNull(opened),
                    dispatcher = ioDispatcher,
                )
                // lateinit lets the fatal-error lambda capture the very session it is passed to,
                // so the callback can check whether that session is still the current one.
                lateinit var openedSession: Cj1ContinuousFrameSession
                openedSession = Cj1ContinuousFrameSession(
                    duplex = duplex,
                    acknowledgeModuleEvents = false,
                    dispatcher = ioDispatcher,
                    eventSink = mutableModuleEvents::tryEmit,
                ) { error -> handleFatalSession(openedSession, error) }
                // All published state changes together under the monitor, so a reader holding the
                // lock never sees isOpen true without a session.
                synchronized(lifecycleLock) {
                    connection = opened
                    session = openedSession
                    mutableTransportPath.value = TRANSPORT_PATH
                    mutableConfiguredBaudRate.value = null
                    mutableIsOpen.value = true
                }
                // The session starts only after it is published; if start throws, the catch below
                // clears that state again.
                openedSession.start()
            } catch (error: Throwable) {
                synchronized(lifecycleLock) {
                    clearState()
                }
                runCatching { opened?.close() }
                throw IOException(
                    "Could not connect to the protected CJ-1 radio service at $SOCKET_PATH: " +
                        error.safeTransportMessage(),
                    error,
                )
            }
        }
    }

    override suspend fun close(): Result<Unit> = runCatching {
        // Only the state swap happens under the mutex, so a slow shutdown does not hold up a
        // following open.
        val sessionToClose = lifecycleMutex.withLock {
            synchronized(lifecycleLock) {
                // also returns the session read before clearState sets the field to null.
                session.also { clearState() }
            }
        }
        // The session is shut down after the lifecycle mutex has been released.
        sessionToClose?.shutdown()
    }

    override suspend fun transact(command: ByteArray, timeoutMs: Long): Result<ByteArray> = runCatching {
        // Validation runs before the session is looked up, so a malformed or disallowed frame
        // fails without touching the connection. The returned tag selects the rest of the
        // handling.
        val tag = validateCj1HardwareRequest(command)
        // Responses to these requests are wiped from memory when the transaction fails.
        val sensitive = tag == 0x29 || tag == 0x22
        var returnedResponse: ByteArray? = null
        // transact does not take the lifecycle mutex. It keeps using the session read here even if
        // close clears the field meanwhile.
        val activeSession = synchronized(lifecycleLock) {
            session ?: throw IllegalStateException("The protected CJ-1 radio service is closed.")
        }
        try {
            val response = activeSession.transact(
                command,
                tag,
                tag == 0x26,
                sensitive,
                timeoutMs,
            )
            returnedResponse = response
            validateDaemonResponse(response, tag, sensitive)
            response
        } catch (error: Throwable) {
            // returnedResponse is set only once the session has answered, so this wipe applies
            // only when checking a received response failed.
            if (sensitive) returnedResponse?.fill(0)
            runCatching { activeSession.shutdown() }.onFailure(error::addSuppressed)
            synchronized(lifecycleLock) {
                // The identity check keeps a failure of an old session from clearing a session
                // that a newer open already published.
                if (session === activeSession) clearState()
            }
            throw IOException(
                "The protected CJ-1 radio transaction failed; the connection was closed.",
                error,
            )
        }
    }

    /** A fatal failure of the current session must not leave an open transport. */
    private fun handleFatalSession(failedSession: Cj1ContinuousFrameSession, error: Throwable) {
        // Comparing by identity means a fatal error reported after close or a reopen changes
        // nothing.
        synchronized(lifecycleLock) {
            if (session === failedSession) clearState()
        }
    }

    private fun clearState() {
        connection = null
        session = null
        mutableIsOpen.value = false
        mutableTransportPath.value = null
        mutableConfiguredBaudRate.value = null
    }

    private companion object {
        const val SOCKET_PATH = "/dev/socket/linkdradiod"
        const val TRANSPORT_PATH = "unix://$SOCKET_PATH"

        // Bounds only the connect step of opening the transport.
        const val CONNECT_TIMEOUT_MS = 1_500

        // tryEmit drops module events once this buffer is full.
        const val MODULE_EVENT_BUFFER_CAPACITY = 32
    }
}

/**
 * Returns the command of a frame only when it is a set-type write request for an allowed command
 * whose data has the exact shape for that command; every rejection throws. All authorization flags
 * default to false, and the transport passes none of them.
 */
internal fun validateCj1HardwareRequest(
    frame: ByteArray,
    allowUnverifiedPrivacyLabWrite: Boolean = false,
    receiveOnlyLabRuntimeAuthorized: Boolean = false,
    patchedFirmwareIdentityAuthorized: Boolean = false,
    verifiedArc4DeviceWriteAuthorized: Boolean = false,
    verifiedArc4V012DisableAuthorized: Boolean = false,
): Int {
    // The size limit is checked before decoding, so an oversized frame is never parsed.
    require(frame.size <= 1033) { "CJ-1 request frame exceeds the protected service limit." }
    val packet = Cj1PacketCodec.decode(frame)
    // For these two commands the decoded data is zeroed in the finally block, whether validation
    // passes or fails.
    val wipeData = packet.command == 0x22 || packet.command == 0x29
    try {
        require(packet.operation == 1) { "The CJ-1 hardware transport accepts write requests only." }
        require(packet.statusOrRequest == 1) { "The CJ-1 hardware transport accepts set requests only." }
        when (packet.command) {
            0x22 -> {
                require(packet.data.size == 0xa3) { "The digital-channel request has an invalid length." }
                // Byte 150 and the eight bytes 151 to 158 are handed over; copyOfRange excludes
                // index 159.
                validatePrivacyOff(packet.data[150], packet.data.copyOfRange(151, 159))
            }
            0x23 -> require(packet.data.size == 0x13) { "The analog-channel request has an invalid length." }
            0x27 -> require(packet.data.contentEquals(byteArrayOf(1))) { "The CJ-1 hardware request is invalid." }
            // Only a single data byte of 1 or 2 passes; a 0 byte or a two-byte array fails.
            0x26 -> require(packet.data.size == 1 && (packet.data[0] == 1.toByte() || packet.data[0] == 2.toByte())) { "The transmit request is invalid." }
            0x29 -> {
                // A disable request (enable byte 0) may also pass with the V012 disable authorization alone.
                validateExactV012Arc4Mode4Payload(packet.data)
                val disableOperation = packet.data[1] == 0.toByte()
                // Because && binds tighter than ||, this reads as gate, or device-write
                // authorization, or disable together with V012 authorization.
                require(
                    Cj1Arc4LabWriteGate.isAllowed(
                        false,
                        allowUnverifiedPrivacyLabWrite,
                        receiveOnlyLabRuntimeAuthorized,
                        patchedFirmwareIdentityAuthorized,
                    ) || verifiedArc4DeviceWriteAuthorized || disableOperation && verifiedArc4V012DisableAuthorized,
                ) {
                    "CJ-1 privacy command 0x29 requires the isolated listen lab or the exact device-bound V012 selector-1 authorization."
                }
            }
            // The and binds before in, so the byte is read unsigned: 0x05 passes, while 0xFF
            // becomes 255 and fails.
            0x2a -> require(packet.data.size == 1 && packet.data[0].toInt() and 0xff in 0..5) { "The microphone-gain request is invalid." }
            0x2f -> require(packet.data.size == 1 && (packet.data[0] == 1.toByte() || packet.data[0] == 2.toByte())) { "The monitor request is invalid." }
            0x2e -> require(packet.data.size == 1 && packet.data[0].toInt() and 0xff in 1..9) { "The CJ-1 volume request has an invalid value." }
            0x2b, 0x32, 0x34 -> require(packet.data.contentEquals(byteArrayOf(1))) { "The CJ-1 hardware request is invalid." }
            // Only the length is checked here, so any single byte value is accepted.
            0x3b -> require(packet.data.size == 1) { "The transmit-timeout request has an invalid length." }
            else -> error("Command 0x${packet.command.toString(16).padStart(2, '0')} is not available through the CJ-1 hardware transport.")
        }
        return packet.command
    } finally {
        if (wipeData) packet.data.fill(0)
    }
}

/**
 * Checks a V012 mode-4 ARC4 payload: selector, enable flag, KID and a 32-byte key area.
 */
fun validateExactV012Arc4Mode4Payload(payload: ByteArray) {
    // The layout by index is: 0 selector, 1 enable flag, 2 KID, and 3 to 34 the 32-byte key area.
    require(payload.size == 35) {
        "V012 mode 4 requires selector, enable, KID, and a 32-byte key area."
    }
    require(payload[0] == 0x04.toByte()) {
        "Only the audited V012 dynamic mode-4 selector is allowed."
    }
    when (payload[1]) {
        // drop(8) checks bytes 8 to 34, so an enable payload carries key bytes at 3 to 7 and 27
        // zeros after them. The KID at index 2 is not checked here.
        0x01.toByte() -> require(payload.drop(8).all { it == 0.toByte() }) {
            "ARC4 mode 4 must contain five raw key bytes followed by 27 zero bytes."
        }
        // A disable payload must be zero from index 2 onward, so only selector 4 remains non-zero.
        // Any enable value other than 0 or 1 reaches error, which throws IllegalStateException.
        0x00.toByte() -> {
            require(payload[2] == 0.toByte()) { "ARC4 mode-4 disable must contain a zero KID." }
            require(payload.drop(3).all { it == 0.toByte() }) {
                "ARC4 mode-4 disable must contain a zero key area."
            }
        }
        else -> error("The audited V012 mode-4 enable value is invalid.")
    }
}

/**
 * Accepts only selector 2 together with a key field equal to CLEAR_KEY_FILLER.
 */
private fun validatePrivacyOff(selector: Byte, keyBytes: ByteArray) {
    try {
        require(selector == 2.toByte()) { "Unverified Enhanced Privacy writes are blocked." }
        require(keyBytes.contentEquals(Cj1ChannelCodec.CLEAR_KEY_FILLER)) {
            "Privacy-disable requests must not contain key material."
        }
    } finally {
        // keyBytes is the copy made by copyOfRange at the call site, so this zeroes that copy on
        // every path.
        keyBytes.fill(0)
    }
}

/**
 * Accepts a response only when it answers the expected command with operation 0 and a status of 0,
 * 1 or 2. Transmit 0x26 also needs status 0, so a 0x26 reply with status 1 passes the range test
 * and is then rejected.
 */
internal fun validateDaemonResponse(frame: ByteArray, expectedCommand: Int, sensitive: Boolean) {
    val packet = Cj1PacketCodec.decode(frame)
    try {
        if (packet.command != expectedCommand) {
            throw IllegalArgumentException("The protected radio service returned a response for another command.")
        }
        if (packet.operation !=  0) {
            throw IllegalArgumentException("The protected radio service returned an invalid response operation.")
        }
        if (packet.statusOrRequest < 0 || packet.statusOrRequest >= 3) {
            throw IllegalArgumentException("The protected radio service returned an invalid response status.")
        }
        if (expectedCommand == 0x26 && packet.statusOrRequest !=  0) {
            throw IllegalArgumentException("The protected radio service did not confirm the transmit command.")
        }
    } finally {
        // Sensitive decoded data is zeroed even when the checks pass; transact still returns the
        // frame it was given.
        if (sensitive) packet.data.fill(0)
    }
}

/**
 * Builds a one-line error text: the message is cut to 220 characters, or the class simple name is
 * used when there is no message. Line breaks and tabs become spaces. Then the case-insensitive
 * regex replaces the value after key, secret or token followed by a colon or equals sign. For
 * example, "Token = abc1 ok" becomes "Token=[REDACTED] ok", keeping the word's original spelling.
 */
internal fun Throwable.safeTransportMessage(): String = (message?.take(220) ?: javaClass.simpleName)
    .replace(Regex("[\\r\\n\\t]"), " ")
    .replace(Regex("(?i)(key|secret|token)\\s*[:=]\\s*\\S+"), "$1=[REDACTED]")
