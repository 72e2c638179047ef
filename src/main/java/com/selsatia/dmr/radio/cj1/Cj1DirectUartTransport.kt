/*
 * Opens the CJ-1 internal UART after identity checks, powers the module up, and runs a continuous
 * frame session that carries request/response transactions, one-way transmit writes and
 * unsolicited module events into a shared flow. The suspending lifecycleMutex serializes open and
 * close. The lifecycleLock monitor guards the connection and session fields, so the transaction
 * and fatal-error paths, which do not take the mutex, see a consistent session. A failed
 * transaction, a failed one-way write or a reader fault shuts that session, clears state if it is
 * still current, and powers the module down. ARC4 write and disable authority are flags set at
 * open and after a version response, and they reset whenever state is cleared.
 */
package com.selsatia.dmr.radio.cj1

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.IOException
import java.util.concurrent.TimeUnit
import android.util.Log
import com.selsatia.dmr.radio.api.RadioTransport
import com.selsatia.dmr.radio.cj1.protocol.Cj1Packet
import com.selsatia.dmr.radio.cj1.protocol.Cj1PacketCodec
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the direct CJ-1 serial handle on `/dev/ttyS1` at 57,600 Bd.
 */
class Cj1DirectUartTransport(
    private val identityProvider: () -> Cj1UartDeviceIdentity,
    private val connectionFactory: Cj1UartConnectionFactory,
    private val powerController: Cj1UartPowerController,
    private val ioDispatcher: CoroutineDispatcher,
    private val allowUnverifiedPrivacyLabWrite: Boolean = false,
    private val receiveOnlyLabRuntimeAuthorized: Boolean = false,
    private val patchedFirmwareAuthorization: Cj1V012Arc4PatchedFirmwareAuthorization? = null,
    private val arc4DeviceAuthorization: Cj1V012Arc4DeviceAuthorization? = null,
    /**
     * Returns a SHA-256 device-binding digest. It is invoked only when the ARC4 device authorization
     * applies to the exact CJ-1 model and requires a device binding; the returned buffer is zeroed after use.
     */
    private val deviceBindingSha256Provider: () -> ByteArray? = { null },
) : RadioTransport, Cj1TransportMetadata, Cj1ModuleEventSource, Cj1TransmitCommandTransport,
    Cj1TransportFailureSource,
    Cj1Arc4WriteAuthorizationSource {

    // Wires the Android identity source, connection factory, sysfs power controller and IO
    // dispatcher; receive-only lab runtime stays off and no patched-firmware authorization is
    // passed.
    constructor(
        allowUnverifiedPrivacyLabWrite: Boolean = false,
        arc4DeviceAuthorization: Cj1V012Arc4DeviceAuthorization? = null,
        deviceBindingSha256Provider: () -> ByteArray? = { null },
    ) : this(
        Cj1UartDeviceIdentity.Companion::current,
        AndroidCj1UartConnectionFactory,
        Cj1UartPowerControllerImpl(AndroidCj1SysfsWriter),
        Dispatchers.IO,
        allowUnverifiedPrivacyLabWrite,
        false,
        null,
        arc4DeviceAuthorization,
        deviceBindingSha256Provider,
    )

    // Read and written only under lifecycleLock; both are null whenever the port is closed.
    private var connection: Cj1UartConnection? = null
    private var session: Cj1ContinuousFrameSession? = null
    // Serializes open and close; transact and sendTransmitCommand take only lifecycleLock, so they
    // can run alongside these.
    private val lifecycleMutex = Mutex()
    private val lifecycleLock = Any()
    private val mutableIsOpen = MutableStateFlow(false)
    // Shared with the frame duplex; cleared here after a successful transmit-stop command.
    private val txMayBeActive = AtomicBoolean(false)
    // Set before power-up is attempted, so a power-up that throws is still followed by a
    // power-down attempt; powerDownIfNeeded clears it.
    private val modulePowerMayBeOn = AtomicBoolean(false)
    // The three ARC4 flags are reset together by clearState; write and disable authority each need
    // two of them plus an open port.
    private val arc4DeviceBindingAuthorized = AtomicBoolean(false)
    private val arc4LiveModuleAuthorized = AtomicBoolean(false)
    private val arc4RecoveryDeviceModelAuthorized = AtomicBoolean(false)

    override val isOpen: StateFlow<Boolean> = mutableIsOpen.asStateFlow()

    private val mutableTransportPath = MutableStateFlow<String?>(null)
    override val transportPath: StateFlow<String?> = mutableTransportPath.asStateFlow()

    private val mutableConfiguredBaudRate = MutableStateFlow<Int?>(null)
    override val configuredBaudRate: StateFlow<Int?> = mutableConfiguredBaudRate.asStateFlow()

    private val mutableLastFailureSummary = MutableStateFlow<String?>(null)
    override val lastFailureSummary: StateFlow<String?> = mutableLastFailureSummary.asStateFlow()

    // With no collectors, emitted events are dropped; with collectors, tryEmit returns false once
    // the 32 extra slots are full, and the event is lost rather than suspending the reader.
    private val mutableModuleEvents = MutableSharedFlow<Cj1Packet>(
        extraBufferCapacity = MODULE_EVENT_BUFFER_CAPACITY,
    )
    override val moduleEvents: Flow<Cj1Packet> = mutableModuleEvents.asSharedFlow()

    override suspend fun open(): Result<Unit> = runCatching {
        lifecycleMutex.withLock {
            // Opening an already open transport succeeds without doing anything.
            if (mutableIsOpen.value) {
                return@withLock
            }
            // The failure summary is cleared only here, so after a failure it stays until the next
            // open.
            mutableLastFailureSummary.value = null
            val identity = identityProvider()
            // Throws on any identity mismatch before the device is opened or powered.
            verifyDeviceIdentity(identity)
            // Live-module authorization must be re-established for every opened connection.
            arc4LiveModuleAuthorized.set(false)
            // Recovery (disable) authority requires the exact CJ-1 model.
            arc4RecoveryDeviceModelAuthorized.set(identity.model.equals(EXPECTED_PRODUCT, ignoreCase = true))
            // Returns false instead of throwing, so a failed binding only withholds ARC4 write
            // authority and leaves the ordinary open path untouched.
            arc4DeviceBindingAuthorized.set(verifyArc4DeviceBindingWithoutAffectingClearPath(identity))
            var openedConnection: Cj1UartConnection? = null
            try {
                openedConnection = connectionFactory.open()
                modulePowerMayBeOn.set(true)
                powerController.powerUp()
                val duplex = Cj1UartFrameDuplex(
                    connection = openedConnection,
                    txMayBeActive = txMayBeActive,
                    dispatcher = ioDispatcher,
                )
                // lateinit lets the fatal-error sink capture the session it is passed into;
                // handleFatalSession then ignores faults from any session that is no longer
                // current.
                lateinit var openedSession: Cj1ContinuousFrameSession
                openedSession = Cj1ContinuousFrameSession(
                    duplex = duplex,
                    acknowledgeModuleEvents = false,
                    dispatcher = ioDispatcher,
                    eventSink = { packet -> mutableModuleEvents.tryEmit(packet) },
                    fatalErrorSink = { error -> handleFatalSession(openedSession, error) },
                )
                // Fields are published under the lock before start(), so a fatal callback from the
                // started reader finds its own session current.
                synchronized(lifecycleLock) {
                    connection = openedConnection
                    session = openedSession
                    mutableTransportPath.value = TRANSPORT_PATH
                    mutableConfiguredBaudRate.value = BAUD_RATE
                    mutableIsOpen.value = true
                }
                openedSession.start()
            } catch (error: Throwable) {
                // Undoes any published state. Failures to close the connection or to power down
                // are attached as suppressed to the original error.
                synchronized(lifecycleLock) {
                    clearState()
                }
                openedConnection
                    ?.let { runCatching { it.close() }.exceptionOrNull() }
                    ?.let(error::addSuppressed)
                runCatching {
                    powerDownIfNeeded()
                }.exceptionOrNull()?.let(error::addSuppressed)
                // runCatching around the whole call turns this into Result.failure.
                throw IOException("Could not open the verified CJ-1 internal UART.", error)
            }
        }
    }

    override suspend fun close(): Result<Unit> = runCatching {
        lifecycleMutex.withLock {
            var firstFailure: Throwable? = null
            // Detaching the session and clearing state happen in one locked step, so any
            // transaction started after this point sees a closed port.
            val sessionToClose = synchronized(lifecycleLock) {
                val sessionToClose = session
                clearState()
                sessionToClose
            }
            // The session is shut down while the lifecycle mutex is still held, so a concurrent
            // open waits until shutdown and power-down have finished.
            if (sessionToClose != null) {
                runCatching { sessionToClose.shutdown() }.onFailure { firstFailure = it }
            } else {
                runCatching {
                    connection?.close()
                    txMayBeActive.set(false)
                }.onFailure { firstFailure = it }
            }
            // Power-down is attempted even if shutdown failed. Its failure is attached to the
            // earlier failure, or becomes the result if there was none.
            runCatching { powerDownIfNeeded() }.onFailure { error ->
                val first = firstFailure
                if (first != null) first.addSuppressed(error) else firstFailure = error
            }
            // Return the first shutdown failure after attempting both steps.
            firstFailure?.let { throw it }
        }
    }

    override suspend fun transact(command: ByteArray, timeoutMs: Long): Result<ByteArray> = runCatching {
        // Returns the validated command code; ARC4 authority is sampled from the current flags at
        // call time.
        val commandCode = validateCj1HardwareRequest(
            command,
            allowUnverifiedPrivacyLabWrite,
            receiveOnlyLabRuntimeAuthorized,
            patchedFirmwareAuthorization != null,
            verifiedArc4DeviceWriteAuthorized = isArc4WriteAuthorized(),
            verifiedArc4V012DisableAuthorized = isArc4DisableAuthorized(),
        )
        // Non-null only for a well-formed transmit frame; its action byte sets isTransmit and
        // decides whether txMayBeActive is cleared.
        val transmitAction = decodeTransmitAction(command)
        // A concurrent close leaves session null, so this throws instead of using a detached
        // session.
        val activeSession = synchronized(lifecycleLock) {
            session ?: throw IllegalStateException("The CJ-1 internal UART is closed.")
        }
        try {
            val response = activeSession.transact(
                frame = command,
                expectedCommand = commandCode,
                isTransmit = transmitAction != null,
                sensitive = commandCode == 34 || commandCode == 41,
                timeoutMs = timeoutMs,
            )
            // A command-52 response is the only thing that grants or revokes live-module ARC4
            // authority; a non-matching response revokes it.
            if (commandCode == 52) {
                updateArc4LiveModuleAuthorization(response)
            }
            if (transmitAction == TRANSMIT_STOP) txMayBeActive.set(false)
            response
        } catch (error: Throwable) {
            // Records and logs the failure, then shuts the session down; each secondary failure is
            // attached to the original as suppressed.
            recordFailureIfMissing(error)
            logError("CJ-1 UART transaction failed for command 0x${commandCode.toString(16)}; closing the port.", error)
            runCatching { activeSession.shutdown() }
                .exceptionOrNull()
                ?.let(error::addSuppressed)
            val current = synchronized(lifecycleLock) {
                // Clear and power down only if no other close or open has already replaced this
                // session; a replaced session's power was handled by whoever replaced it.
                (session === activeSession).also { if (it) clearState() }
            }
            if (current) runCatching { powerDownIfNeeded() }.exceptionOrNull()?.let(error::addSuppressed)
            throw IOException("The CJ-1 internal UART transaction failed; the port was closed.", error)
        }
    }

    /**
     * Writes a validated stock transmit command one-way on the UART. ARC4 write and recovery frames
     * are never authorized on this path.
     */
    override suspend fun sendTransmitCommand(command: ByteArray, timeoutMs: Long): Result<Unit> = runCatching {
        // Only the thrown exception matters here; the returned command code is unused on this
        // path.
        validateCj1HardwareRequest(
            command,
            allowUnverifiedPrivacyLabWrite,
            receiveOnlyLabRuntimeAuthorized,
            patchedFirmwareAuthorization != null,
        )
        // Any frame that decodeTransmitAction rejects fails here, before the session is touched.
        val transmitAction = requireNotNull(decodeTransmitAction(command)) {
            "Only a validated CJ-1 transmit command can use the stock one-way path."
        }
        val activeSession = synchronized(lifecycleLock) {
            session ?: throw IllegalStateException("The CJ-1 internal UART is closed.")
        }
        try {
            activeSession.writeOneWay(command, timeoutMs)
            if (transmitAction == TRANSMIT_STOP) txMayBeActive.set(false)
        } catch (error: Throwable) {
            recordFailureIfMissing(error)
            logError("CJ-1 UART one-way transmit command failed; closing the port.", error)
            runCatching { activeSession.shutdown() }
                .exceptionOrNull()
                ?.let(error::addSuppressed)
            // Same ownership check as in transact: only the still-current session is cleared and
            // powered down.
            val current = synchronized(lifecycleLock) {
                (session === activeSession).also { if (it) clearState() }
            }
            if (current) runCatching { powerDownIfNeeded() }.exceptionOrNull()?.let(error::addSuppressed)
            throw IOException("The CJ-1 transmit command write failed; the port was closed.", error)
        }
    }

    /**
     * Always fails: the independent ARC4 lab emergency lane is unavailable.
     */
    internal suspend fun emergencyStopAndPowerDown(
        stopCommand: ByteArray,
        stopTimeoutMs: Long = EMERGENCY_STOP_TIMEOUT_MS,
    ): Result<Unit> {
        return Result.failure(IllegalStateException("The independent ARC4 lab emergency lane is unavailable."))
    }

    private data class EmergencyDetachedSession(
        val session: Cj1ContinuousFrameSession?,
        val connection: Cj1UartConnection?,
    )

    // Called from the session's fatal-error sink. The identity check makes late faults from a
    // closed or replaced session no-ops. A power-down failure is only logged, because there is no
    // caller to receive it.
    private fun handleFatalSession(failedSession: Cj1ContinuousFrameSession, error: Throwable) {
        synchronized(lifecycleLock) {
            if (session !== failedSession) return
            recordFailureIfMissing(error)
            clearState()
        }
        logError("CJ-1 UART reader ended; closing the session.", error)
        runCatching { powerDownIfNeeded() }
            .exceptionOrNull()
            ?.let { logError("CJ-1 module power-down failed after a UART fault.", it) }
    }

    // Every caller holds lifecycleLock. Resets all published flows and all three ARC4 flags, so no
    // authority outlives the connection.
    private fun clearState() {
        connection = null
        session = null
        mutableIsOpen.value = false
        mutableTransportPath.value = null
        mutableConfiguredBaudRate.value = null
        arc4DeviceBindingAuthorized.set(false)
        arc4LiveModuleAuthorized.set(false)
        arc4RecoveryDeviceModelAuthorized.set(false)
    }

    // Example: an open port with a matching device binding but no matching version response yet
    // returns false.
    override fun isArc4WriteAuthorized(): Boolean {
        return mutableIsOpen.value &&
            arc4DeviceBindingAuthorized.get() &&
            arc4LiveModuleAuthorized.get()
    }

    override fun isArc4DisableAuthorized(): Boolean {
        return mutableIsOpen.value &&
            arc4RecoveryDeviceModelAuthorized.get() &&
            arc4LiveModuleAuthorized.get()
    }

    // Order: no authorization or a wrong model gives false, and no required binding gives true.
    // Otherwise the provider's digest decides. A provider that throws is treated as a null digest
    // and still passed to deviceBindingMatches.
    private fun verifyArc4DeviceBindingWithoutAffectingClearPath(
        identity: Cj1UartDeviceIdentity,
    ): Boolean {
        val authorization = arc4DeviceAuthorization ?: return false
        if (!identity.model.equals(EXPECTED_PRODUCT, ignoreCase = true)) return false
        if (!authorization.requiresDeviceBinding()) return true

        val digest = runCatching { deviceBindingSha256Provider() }.getOrNull()
        return try {
            authorization.deviceBindingMatches(digest)
        } finally {
            // The digest is wiped even if the match check throws.
            digest?.fill(0)
        }
    }

    // Any decode error or failed require is caught by runCatching and yields false, which revokes
    // authority.
    private fun updateArc4LiveModuleAuthorization(responseFrame: ByteArray) {
        var packetData: ByteArray? = null
        val authorized = runCatching {
            val packet = Cj1PacketCodec.decode(responseFrame)
            packetData = packet.data
            require(packet.command == 52)
            require(packet.operation == 0)
            require(packet.statusOrRequest == 0)
            val expected = "DMR003N.UV4P.V012".toByteArray(Charsets.US_ASCII)
            // Example: the 17-byte version string matches, and 18 bytes ending in 0x00 also match;
            // 18 bytes ending in any other byte, or 16 bytes, do not.
            val data = packet.data
            // The module may append a single NUL terminator to the version string.
            data.contentEquals(expected) ||
                (data.size == expected.size + 1 &&
                    data.last() == 0.toByte() &&
                    data.copyOf(expected.size).contentEquals(expected))
        }.getOrDefault(false)
        // The decoded payload is wiped whether or not it matched.
        packetData?.fill(0)
        arc4LiveModuleAuthorized.set(authorized)
    }

    private fun recordFailureIfMissing(error: Throwable) {
        // Keeps only the first failure since the last open.
        if (mutableLastFailureSummary.value == null) {
            mutableLastFailureSummary.value = error.safeCj1FailureSummary()
        }
    }

    // Log write failures are advisory and must not mask the original fault.
    private fun logError(message: String, error: Throwable) {
        runCatching { Log.e(TAG, message, error) }
    }

    private fun powerDownIfNeeded() {
        // compareAndSet lets only one of several concurrent failure paths call powerDown.
        if (!modulePowerMayBeOn.compareAndSet(true, false)) return
        try {
            powerController.powerDown()
        } catch (error: Throwable) {
            // Restoring the flag on failure lets a later close or failed operation try the
            // power-down again.
            modulePowerMayBeOn.set(true)
            throw error
        }
    }

    private fun verifyDeviceIdentity(identity: Cj1UartDeviceIdentity) {
        // The manufacturer must match, and model, device and product must each equal the single
        // expected product name, ignoring case.
        if (!identity.manufacturer.equals(EXPECTED_MANUFACTURER, ignoreCase = true)) {
            throw IllegalStateException("Direct CJ-1 UART is unavailable on this manufacturer.")
        }
        listOf(identity.model, identity.device, identity.product).forEach { name ->
            if (!name.equals(EXPECTED_PRODUCT, ignoreCase = true)) {
                throw IllegalStateException("Direct CJ-1 UART is unavailable on this Android product.")
            }
        }
    }

    // Accepts only a frame of exactly MIN_TRANSMIT_FRAME_BYTES with four fixed header bytes, and
    // returns byte 8 as 0..255. Example: a matching frame with byte 8 = 0x02 yields TRANSMIT_STOP;
    // a 9- or 11-byte frame yields null.
    private fun decodeTransmitAction(frame: ByteArray): Int? =
        frame.takeIf {
            it.size == MIN_TRANSMIT_FRAME_BYTES &&
                it[1].toInt().and(0xFF) == 0x26 &&
                it[2].toInt().and(0xFF) == 0x01 &&
                it[6].toInt().and(0xFF) == 0x00 &&
                it[7].toInt().and(0xFF) == 0x01
        }?.get(8)?.toInt()?.and(0xFF)

    companion object {
        const val TAG = "LinkdCj1Uart"
        const val TRANSPORT_PATH = "uart:///dev/ttyS1"
        const val EXPECTED_MANUFACTURER = "ComJoTRadios"
        const val EXPECTED_PRODUCT = "CJ_1UV"
        const val BAUD_RATE = 57_600
        const val MIN_TRANSMIT_FRAME_BYTES = 10
        const val TRANSMIT_STOP = 0x02
        const val EMERGENCY_STOP_TIMEOUT_MS = 300L
        const val EMERGENCY_CLOSE_TIMEOUT_MS = 500L
        const val MODULE_EVENT_BUFFER_CAPACITY = 32

        fun createArc4ListenLabTransport(
            authorization: Cj1V012Arc4PatchedFirmwareAuthorization,
        ): Cj1DirectUartTransport =
            throw IllegalStateException(
                "The ARC4 UART authorization exists only in the isolated lab variant.",
            )
    }
}

/**
 * Open and byte-configure the selected CJ-1 UART path.
 *
 * Only the hardware-verified pairs are accepted: `/dev/ttyS1` at 57600 baud and `/dev/ttyS0`
 * at 230400 baud. Keeping the pair atomic prevents combining either port with the other rate.
 */
fun openAndroidCj1UartConnection(devicePath: String, baudRate: Int): Cj1UartConnection {
    // Path and rate are checked as a pair, so /dev/ttyS1 at 230400 is rejected.
    require(
        devicePath == "/dev/ttyS1" && baudRate == 57600 ||
            devicePath == "/dev/ttyS0" && baudRate == 230400,
    ) { "Only hardware-verified CJ-1 UART path/rate pairs are accepted." }
    val descriptor = try {
        Os.open(devicePath, OsConstants.O_RDWR, 0)
    } catch (exception: ErrnoException) {
        // Errno failures surface as IOException with the ErrnoException as cause.
        throw exception.asIOException()
    }

    // If configuring fails, the descriptor is closed before rethrowing. A close failure is
    // discarded, so the configure error is the one thrown.
    try {
        Cj1UartNative.configure(descriptor, baudRate)
        return AndroidCj1UartConnection(descriptor)
    } catch (throwable: Throwable) {
        runCatching { Os.close(descriptor) }
        throw throwable
    }
}

/**
 * Based on System.nanoTime, so it measures only elapsed time and is unaffected by wall-clock
 * changes.
 */
internal fun monotonicMillis(): Long = TimeUnit.NANOSECONDS.toMillis(System.nanoTime())

/**
 * Falls back to a fixed message when the errno exception has none.
 */
internal fun ErrnoException.asIOException(): IOException =
    IOException(message ?: "CJ-1 UART operation failed.", this)
