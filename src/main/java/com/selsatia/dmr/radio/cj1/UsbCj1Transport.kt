/*
 * Opens, drives and closes one USB serial port to a CJ-1 radio module on Android, and publishes
 * its state as flows. open takes the lifecycle mutex, checks the configuration and USB host
 * support, picks one driver through the selection policy, waits for the user's USB permission,
 * configures the port and then installs and starts a continuous frame session. transact checks a
 * command frame, reads its command and data, and passes it to the current session; a failure there
 * shuts the session down and records a fault. Shared fields are written under lifecycleLock, so
 * the session's fatal callback, transact and close agree on which session is current.
 * txMayBeActive is shared with the duplex and is read on teardown to send a transmit stop before
 * the port closes.
 */
package com.selsatia.dmr.radio.cj1

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.selsatia.dmr.radio.api.RadioTransport
import com.selsatia.dmr.radio.cj1.protocol.Cj1Packet
import com.selsatia.dmr.radio.cj1.protocol.Cj1PacketCodec
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Android USB-host transport for a CJ-1 USB serial bridge.
 *
 * The transport stays closed until a VID/PID and baud rate are configured,
 * and refuses devices that expose more than one serial port.
 */
class UsbCj1Transport(
    context: Context,
    private val configuration: Cj1UsbConfiguration = Cj1UsbConfiguration.unconfigured(),
    private val prober: UsbSerialProber = UsbSerialProber.getDefaultProber(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : RadioTransport, Cj1TransportMetadata, Cj1ModuleEventSource {

    /**
     * The application context is used for the receiver, the PendingIntent and the package checks,
     * so no caller-supplied Activity is held.
     */
    private val appContext = context.applicationContext
    private val usbManager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * The mutex serialises open and close across suspension points. The plain lock guards session
     * and the published flows, and it is also taken from non-suspending callers such as
     * handleFatalSession.
     */
    private val lifecycleMutex = Mutex()
    private val lifecycleLock = Any()

    private val mutableIsOpen = MutableStateFlow(false)
    override val isOpen: StateFlow<Boolean> = mutableIsOpen.asStateFlow()

    private val mutableTransportPath = MutableStateFlow<String?>(null)
    override val transportPath: StateFlow<String?> = mutableTransportPath.asStateFlow()

    private val mutableBaudRate = MutableStateFlow<Int?>(null)
    override val configuredBaudRate: StateFlow<Int?> = mutableBaudRate.asStateFlow()

    /**
     * An unconfigured policy starts as HardwareConfigurationRequired. Any other policy starts as
     * NotScanned until open or close runs a scan.
     */
    private val mutableStatus = MutableStateFlow(
        if (configuration.accessPolicy == Cj1UsbAccessPolicy.Unconfigured) {
            Cj1UsbConnectionStatus.HardwareConfigurationRequired
        } else {
            Cj1UsbConnectionStatus.NotScanned
        },
    )
    val status: StateFlow<Cj1UsbConnectionStatus> = mutableStatus.asStateFlow()

    /**
     * There is no replay and there are 32 spare slots. tryEmit in the event sink returns false and
     * drops the packet when a subscriber falls that far behind.
     */
    private val mutableModuleEvents = MutableSharedFlow<Cj1Packet>(
        replay = 0,
        extraBufferCapacity = 32,
    )
    override val moduleEvents: Flow<Cj1Packet> = mutableModuleEvents.asSharedFlow()

    /**
     * Pairs the chosen driver with the baud rate and discovery flag returned by the selection
     * policy, so openLocked can report the access mode.
     */
    private data class SelectedDriver(
        val driver: UsbSerialDriver,
        val baudRate: Int,
        val controlledLabDiscovery: Boolean,
    )

    /**
     * These hold the open handles from openLocked until teardown; clearState drops the references
     * without closing them.
     */
    private var activeConnection: UsbDeviceConnection? = null
    private var activePort: UsbSerialPort? = null
    private var activeDescriptor: Cj1UsbDeviceDescriptor? = null
    private var session: Cj1ContinuousFrameSession? = null
    /**
     * When this is true at teardown, closeResourcesWithoutSession writes an emergency stop frame
     * before closing the port.
     */
    private val txMayBeActive = AtomicBoolean(false)

    /**
     * If already open this succeeds at once. On any failure the partly opened handles are closed.
     * The status becomes Fault unless HardwareConfigurationRequired was set, so
     * UsbHostUnavailable, NoCompatibleDevice or AwaitingPermission are replaced. The error is
     * rethrown so runCatching returns it.
     */
    override suspend fun open(): Result<Unit> = runCatching {
        lifecycleMutex.withLock {
            if (mutableIsOpen.value) return@withLock
            try {
                openLocked()
            } catch (error: Throwable) {
                closeResourcesWithoutSession()
                if (mutableStatus.value != Cj1UsbConnectionStatus.HardwareConfigurationRequired) {
                    mutableStatus.value = Cj1UsbConnectionStatus.Fault(safeMessage(error))
                }
                throw error
            }
        }
    }

    override suspend fun close(): Result<Unit> = runCatching {
        // The session is detached under both the mutex and the lock; shutdown and the status scan
        // also run under the mutex, so a concurrent open waits until they have finished.
        lifecycleMutex.withLock {
            val currentSession = synchronized(lifecycleLock) {
                val current = session
                clearState()
                current
            }
            // Without a session (open never ran or failed midway) only the raw port and connection
            // are closed; otherwise teardown is left to the session's shutdown.
            if (currentSession == null) {
                closeResourcesWithoutSession()
            } else {
                currentSession.shutdown()
            }
            // After close the status is rescanned, so it reads NotScanned when a driver with a
            // port is visible, never Connected.
            synchronized(lifecycleLock) {
                mutableStatus.value = discoverStatus()
            }
        }
    }

    override suspend fun transact(command: ByteArray, timeoutMs: Long): Result<ByteArray> = runCatching {
        // The limit is 9 + 1024 = 1033 bytes; a longer frame fails before any decoding.
        require(command.size <= MIN_FRAME_SIZE + MAX_DATA_BYTES) {
            "CJ-1 command frame exceeds the USB transport limit."
        }
        // The validator returns the command expected in the response, and the decoded frame must
        // carry that same command or check throws.
        val expectedResponse = validateCj1HardwareRequest(command)
        val decoded = Cj1PacketCodec.decode(command)
        val (expectedDataType, transmitStopped, mayControlTransmit) = try {
            check(decoded.command == expectedResponse)
            // Command 38 carries a transmit request; data byte 2 stops transmission.
            val dataType = if (decoded.command == 38) {
                // The data must be exactly one byte of value 1 or 2 after masking. For example,
                // [0x02] gives dataType 2 and transmitStopped true, and [0x01] gives 1, while
                // [0x03] or two bytes throw.
                decoded.data.singleOrNull()?.toInt()?.and(0xFF)?.takeIf { it in 1..2 }
                    ?: throw IllegalArgumentException("The CJ-1 transmit request is invalid.")
            } else null
            Triple(
                dataType,
                decoded.command == 38 && dataType == 0x02,
                decoded.command == 34 || decoded.command == 41,
            )
        } finally {
            // The decoded data copy is zeroed whether decoding of the fields succeeded or threw.
            decoded.data.fill(0)
        }
        // The session is read under the lock; null means close or a fatal error already detached
        // it.
        val activeSession = synchronized(lifecycleLock) {
            session ?: throw IllegalStateException("CJ-1 USB transport is closed.")
        }
        try {
            // The fourth argument is true only for command 38, the only case where
            // expectedDataType is set.
            activeSession.transact(
                command,
                expectedResponse,
                expectedDataType != null,
                mayControlTransmit,
                timeoutMs,
            )
        } catch (error: Throwable) {
            // Any failure shuts the session down, and a shutdown error is kept as suppressed on
            // the original one.
            runCatching { activeSession.shutdown() }.onFailure { closeError ->
                error.addSuppressed(closeError)
            }
            synchronized(lifecycleLock) {
                // State is cleared only if this session is still current, so a session installed
                // by a later open is left alone.
                if (session === activeSession) {
                    clearState()
                    mutableStatus.value = Cj1UsbConnectionStatus.Fault(safeMessage(error))
                }
            }
            throw error
        }.also {
            // The flag clears only after a stop request with data 2 returns successfully.
            if (transmitStopped) txMayBeActive.set(false)
        }
    }

    @Throws(IOException::class)
    private suspend fun openLocked() {
        if (configuration.accessPolicy == Cj1UsbAccessPolicy.Unconfigured) {
            mutableStatus.value = Cj1UsbConnectionStatus.HardwareConfigurationRequired
            throw IllegalStateException(
                "CJ-1 USB is disabled because no hardware-verified VID/PID and baud rate are configured.",
            )
        }
        if (!appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            mutableStatus.value = Cj1UsbConnectionStatus.UsbHostUnavailable
            throw IllegalStateException("This Android build does not expose USB host support.")
        }
        val selected = selectDriver()
        val driver = selected.driver
        // A driver must expose exactly one port; with more than one, open fails before permission
        // is requested.
        if (driver.ports.size != 1) {
            throw IllegalStateException(
                "The CJ-1 USB candidate exposes multiple serial ports. Refusing to guess which port controls RF.",
            )
        }
        val descriptor = Cj1UsbDeviceDescriptor(
            driver.device.vendorId,
            driver.device.productId,
            0,
        )
        // Permission is obtained before openDevice, which needs it.
        awaitPermission(driver.device, descriptor)
        mutableStatus.value = Cj1UsbConnectionStatus.Opening(descriptor)
        val connection = usbManager.openDevice(driver.device)
            ?: throw IllegalStateException("Android granted USB permission but could not open the serial device.")
        val port = driver.ports.getOrNull(0) ?: run {
            connection.close()
            throw IllegalStateException("The CJ-1 USB serial device exposes no usable port.")
        }
        // The handles are stored before port.open so the catch below can close them through
        // closeResourcesWithoutSession.
        activeConnection = connection
        activePort = port
        activeDescriptor = descriptor
        try {
            withContext(Dispatchers.IO) {
                port.open(connection)
                port.setParameters(
                    selected.baudRate,
                    UsbSerialPort.DATABITS_8,
                    UsbSerialPort.STOPBITS_1,
                    UsbSerialPort.PARITY_NONE,
                )
            }
        } catch (error: Throwable) {
            closeResourcesWithoutSession()
            throw IOException("The CJ-1 USB serial port could not be configured.", error)
        }
        val duplex = Cj1UsbFrameDuplex(port, connection, ioDispatcher, txMayBeActive)
        // lateinit lets fatalErrorSink refer to the session being built, so handleFatalSession can
        // compare it by identity.
        lateinit var installed: Cj1ContinuousFrameSession
        installed = Cj1ContinuousFrameSession(
            duplex = duplex,
            acknowledgeModuleEvents = true,
            dispatcher = ioDispatcher,
            eventSink = { mutableModuleEvents.tryEmit(it) },
            fatalErrorSink = { handleFatalSession(installed, it) },
        )
        synchronized(lifecycleLock) {
            session = installed
            mutableTransportPath.value =
                "usb://${descriptor.vendorId.toString(16).padStart(4, '0')}:" +
                    "${descriptor.productId.toString(16).padStart(4, '0')}/port/0"
            mutableBaudRate.value = selected.baudRate
            mutableIsOpen.value = true
            mutableStatus.value = Cj1UsbConnectionStatus.Connected(
                device = descriptor,
                baudRate = selected.baudRate,
                access = if (selected.controlledLabDiscovery) {
                    Cj1UsbConnectionAccess.CONTROLLED_LAB_DISCOVERY
                } else {
                    Cj1UsbConnectionAccess.OWNER_VERIFIED
                },
            )
        }
        // start runs only after the session and state are published, so its event and fatal
        // callbacks see it as current.
        installed.start()
    }

    private fun selectDriver(): SelectedDriver {
        // Drivers with no ports are dropped. If none remain, the status becomes
        // NoCompatibleDevice, and the message depends on whether Android sees any USB device at
        // all.
        val candidates = prober.findAllDrivers(usbManager)
            .filter { it.ports.isNotEmpty() }
        if (candidates.isEmpty()) {
            mutableStatus.value = Cj1UsbConnectionStatus.NoCompatibleDevice
            val suffix =
                if (usbManager.deviceList.isEmpty()) {
                    "No USB device is visible. The CJ-1 RF module may use an internal UART or vendor service instead of Android USB host."
                } else {
                    "No supported USB serial interface was found for the CJ-1 RF module."
                }
            throw IllegalStateException(suffix)
        }
        val selection = Cj1UsbSelectionPolicy.select(
            discoveredDevices = candidates.map {
                Cj1UsbDeviceId(it.device.vendorId, it.device.productId)
            },
            configuration = configuration,
        )
        // Drivers are matched by VID/PID, and the first match wins when two share an ID. check
        // fails if the policy returned an ID that is not in the list.
        val selectedIndex = candidates.indexOfFirst {
            Cj1UsbDeviceId(it.device.vendorId, it.device.productId) == selection.deviceId
        }
        check(selectedIndex >= 0)
        return SelectedDriver(
            driver = candidates[selectedIndex],
            baudRate = selection.baudRate,
            controlledLabDiscovery = selection.controlledLabDiscovery,
        )
    }

    @Suppress("DEPRECATION")
    private suspend fun awaitPermission(device: UsbDevice, descriptor: Cj1UsbDeviceDescriptor) {
        if (usbManager.hasPermission(device)) return
        mutableStatus.value = Cj1UsbConnectionStatus.AwaitingPermission(descriptor)
        // After 60 seconds withTimeout cancels the wait and throws, and the cancellation handler
        // unregisters the receiver.
        val granted = withTimeout(USB_PERMISSION_TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation: CancellableContinuation<Boolean> ->
                val installed = AtomicBoolean(false)
                lateinit var receiver: BroadcastReceiver
                fun unregister() {
                    // compareAndSet makes unregistering happen once across the receive, cancel and
                    // request-failure paths.
                    if (installed.compareAndSet(true, false)) {
                        runCatching { appContext.unregisterReceiver(receiver) }
                    }
                }
                receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        if (intent?.action != permissionAction) return
                        val eventDevice = usbDeviceExtra(intent)
                        // Broadcasts for other devices are ignored by comparing deviceId, and so
                        // are broadcasts with no device extra.
                        if (eventDevice?.deviceId != device.deviceId) return
                        val result = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        unregister()
                        if (continuation.isActive) continuation.resume(result)
                    }
                }
                val filter = IntentFilter(permissionAction)
                ContextCompat.registerReceiver(
                    appContext,
                    receiver,
                    filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
                // The flag is set only after registration, so an earlier unregister call does
                // nothing.
                installed.set(true)
                continuation.invokeOnCancellation { unregister() }
                // deviceId is the request code, giving each device its own PendingIntent. From
                // Android S, FLAG_MUTABLE lets the system add the device and grant extras.
                val pending = PendingIntent.getBroadcast(
                    appContext,
                    device.deviceId,
                    Intent(permissionAction).setPackage(appContext.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
                )
                try {
                    usbManager.requestPermission(device, pending)
                } catch (error: Throwable) {
                    unregister()
                    if (continuation.isActive) continuation.resumeWithException(error)
                }
            }
        }
        // A false result is reported as a denial; the status stays AwaitingPermission until open's
        // catch replaces it with Fault.
        if (!granted) throw IllegalStateException("USB permission for the CJ-1 RF module was denied.")
    }

    /**
     * Errors from a session that is no longer current are ignored, so a late failure cannot clear
     * a newer connection.
     */
    private fun handleFatalSession(failedSession: Cj1ContinuousFrameSession, error: Throwable) {
        synchronized(lifecycleLock) {
            if (session !== failedSession) return
            clearState()
            mutableStatus.value = Cj1UsbConnectionStatus.Fault(safeMessage(error))
        }
    }

    /**
     * Callers hold lifecycleLock. Only references and published values are reset here; nothing is
     * closed.
     */
    private fun clearState() {
        session = null
        activePort = null
        activeConnection = null
        activeDescriptor = null
        mutableIsOpen.value = false
        mutableTransportPath.value = null
        mutableBaudRate.value = null
    }

    /**
     * Each step runs in order even if an earlier one fails: the stop frame first, then the port,
     * then the connection.
     */
    private fun closeResourcesWithoutSession() {
        if (txMayBeActive.get()) emergencyTransmitStop(activePort)
        txMayBeActive.set(false)
        runCatching { activePort?.close() }
        runCatching { activeConnection?.close() }
        synchronized(lifecycleLock) { clearState() }
    }

    /**
     * The stop frame is command 38 with data 0x02, the same request that transact treats as
     * stopping transmission. The write is bounded by 250 ms.
     */
    private fun emergencyTransmitStop(port: UsbSerialPort?) {
        if (port == null) return
        val stop = Cj1PacketCodec.encode(
            Cj1Packet(
                command = 38,
                operation = 1,
                statusOrRequest = 1,
                data = byteArrayOf(0x02),
            ),
        )
        try {
            port.write(stop, EMERGENCY_TX_STOP_TIMEOUT_MS)
        } catch (_: Throwable) {
            // Best-effort only. The caller still closes every resource.
        }
        stop.fill(0)
    }

    /**
     * Makes the same checks as openLocked, but it returns a status instead of throwing, and it
     * asks for no permission.
     */
    private fun discoverStatus(): Cj1UsbConnectionStatus {
        if (configuration.accessPolicy == Cj1UsbAccessPolicy.Unconfigured) {
            return Cj1UsbConnectionStatus.HardwareConfigurationRequired
        }
        if (!appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            return Cj1UsbConnectionStatus.UsbHostUnavailable
        }
        return if (prober.findAllDrivers(usbManager).any { it.ports.isNotEmpty() }) {
            Cj1UsbConnectionStatus.NotScanned
        } else {
            Cj1UsbConnectionStatus.NoCompatibleDevice
        }
    }

    @Suppress("DEPRECATION")
    private fun usbDeviceExtra(intent: Intent): UsbDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }

    /**
     * The message is cut to 220 characters, then key, secret or token assignments are masked with
     * their matched spelling kept. For example, "Token: abc" becomes "Token=[REDACTED]". A null
     * message yields the exception's simple class name.
     */
    private fun safeMessage(error: Throwable): String =
        error.message
            ?.take(220)
            ?.replace(Regex("(?i)(key|secret|token)\\s*[:=]\\s*\\S+"), "$1=[REDACTED]")
            ?: error.javaClass.simpleName

    /**
     * Scoping the action to the package name keeps it separate from other apps' USB permission
     * broadcasts.
     */
    private val permissionAction: String
        get() = "${appContext.packageName}.action.CJ1_USB_PERMISSION"

    private companion object {
        const val MIN_FRAME_SIZE: Int = 9
        const val MAX_DATA_BYTES: Int = 1024
        const val EMERGENCY_TX_STOP_TIMEOUT_MS: Int = 250
        const val USB_PERMISSION_TIMEOUT_MS: Long = 60_000L
    }
}
