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

/**
 * Transport over the local daemon socket. Any failed transaction closes the whole connection, so
 * callers must open again afterwards.
 */
internal class Cj1DaemonTransport @JvmOverloads constructor(
    private val connectionFactory: Cj1DaemonConnectionFactory,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : RadioTransport, Cj1TransportMetadata, Cj1ModuleEventSource {
    /**
     * The mutex serializes open and close across suspension. The plain lock guards the fields for
     * transact and the fatal callback, which cannot suspend.
     */
    private val lifecycleMutex = Mutex()
    private val lifecycleLock = Any()
    private val mutableIsOpen = MutableStateFlow(false)
    override val isOpen: StateFlow<Boolean> = mutableIsOpen.asStateFlow()
    private val mutableTransportPath = MutableStateFlow<String?>(null)
    override val transportPath: StateFlow<String?> = mutableTransportPath.asStateFlow()
    private val mutableConfiguredBaudRate = MutableStateFlow<Int?>(null)
    override val configuredBaudRate: StateFlow<Int?> = mutableConfiguredBaudRate.asStateFlow()
    private val mutableModuleEvents = MutableSharedFlow<Cj1Packet>(
        extraBufferCapacity = MODULE_EVENT_BUFFER_CAPACITY,
    )
    override val moduleEvents: Flow<Cj1Packet> = mutableModuleEvents.asSharedFlow()

    private var connection: Cj1DaemonConnection? = null
    private var session: Cj1ContinuousFrameSession? = null

    constructor() : this(AndroidCj1DaemonConnectionFactory)

    override suspend fun open(): Result<Unit> = runCatching {
        lifecycleMutex.withLock {
            if (mutableIsOpen.value) return@withLock
            var opened: Cj1DaemonConnection? = null
            try {
                opened = runInterruptible(ioDispatcher) {
                    // runInterruptible lets cancelling open interrupt the blocking connect.
                    connectionFactory.connect(CONNECT_TIMEOUT_MS)
                }
                val duplex = Cj1DaemonFrameDuplex(
                    connection = checkNotNull(opened),
                    ioDispatcher = ioDispatcher,
                )
                // lateinit lets the fatal-error callback refer to the session it is passed to.
                lateinit var openedSession: Cj1ContinuousFrameSession
                openedSession = Cj1ContinuousFrameSession(
                    duplex = duplex,
                    serializeWriters = false,
                    dispatcher = ioDispatcher,
                    moduleEventSink = mutableModuleEvents::tryEmit,
                ) { error -> handleFatalSession(openedSession, error) }
                // All fields are published together before start(), so a fatal error raised during
                // start already matches the current session and clears it.
                synchronized(lifecycleLock) {
                    connection = opened
                    session = openedSession
                    mutableTransportPath.value = TRANSPORT_PATH
                    mutableConfiguredBaudRate.value = null
                    mutableIsOpen.value = true
                }
                openedSession.start()
            } catch (error: Throwable) {
                synchronized(lifecycleLock) {
                    clearState()
                }
                // A failure while closing is ignored so the connect error stays the reported
                // cause.
                runCatching { opened?.close() }
                throw IOException(
                    "Could not connect to the protected CJ-1 radio service at $SOCKET_PATH: " +
                        safeTransportMessage(error),
                    error,
                )
            }
        }
    }

    override suspend fun close(): Result<Unit> = runCatching {
        val sessionToClose = lifecycleMutex.withLock {
            synchronized(lifecycleLock) {
                // The session is captured before clearState nulls the field.
                session.also { clearState() }
            }
        }
        // The session is shut down after the lifecycle mutex has been released.
        sessionToClose?.shutdown()
    }

    override suspend fun transact(command: ByteArray, timeoutMs: Long): Result<ByteArray> = runCatching {
        val tag = validateCj1HardwareRequest(command)
        // Responses to these requests are wiped from memory when the transaction fails.
        val sensitive = tag == 0x29 || tag == 0x22
        var returnedResponse: ByteArray? = null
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
            // The response is kept before validation so a rejected sensitive response is still
            // zeroed.
            returnedResponse = response
            validateDaemonResponse(response, tag, sensitive)
            response
        } catch (error: Throwable) {
            if (sensitive) returnedResponse?.fill(0)
            // A shutdown failure is attached to the original error instead of replacing it.
            runCatching { activeSession.shutdown() }.onFailure(error::addSuppressed)
            synchronized(lifecycleLock) {
                // The identity check leaves alone a newer session that a concurrent close and open
                // has installed.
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
        synchronized(lifecycleLock) {
            // A late failure from a replaced session must not clear the newer one.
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
