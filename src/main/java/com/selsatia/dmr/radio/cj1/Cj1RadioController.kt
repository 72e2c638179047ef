/*
 * Drives a CJ-1 radio module through its hardware transport and an optional voice bridge. It
 * connects and initializes the module, programs analog or DMR channels, keys and releases
 * transmit, tracks receive from module status events, runs priority-aware scanning and writes ARC4
 * privacy keys. Public actions take actionMutex one at a time, and helpers ending in Locked expect
 * the caller to hold it already. Results reach callers through state, capability, privacy and
 * event flows. Scan rotation, scan resume, receive hang and transmit timeout run as jobs in scope.
 * The module must be connected before a channel is applied, and a channel must be applied before
 * privacy or transmit; each channel write ends any privacy session.
 */
package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.core.model.AnalyzerSample
import com.selsatia.dmr.core.model.CapabilityEvidence
import com.selsatia.dmr.core.model.ConnectionState
import com.selsatia.dmr.core.model.OperationState
import com.selsatia.dmr.core.model.PrivacyAlgorithm
import com.selsatia.dmr.core.model.RadioCapabilities
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioDiagnostics
import com.selsatia.dmr.core.model.RadioError
import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.model.RadioEventType
import com.selsatia.dmr.core.model.RadioIdentity
import com.selsatia.dmr.core.model.RadioMode
import com.selsatia.dmr.core.model.RadioState
import com.selsatia.dmr.core.model.ResumeMode
import com.selsatia.dmr.core.model.ScanList
import com.selsatia.dmr.radio.api.PrivacySessionController
import com.selsatia.dmr.radio.api.PrivacyWriteRequest
import com.selsatia.dmr.radio.api.RadioController
import com.selsatia.dmr.radio.api.RadioPrivacySessionState
import com.selsatia.dmr.radio.cj1.protocol.Cj1ChannelCodec
import com.selsatia.dmr.radio.cj1.protocol.Cj1Commands
import com.selsatia.dmr.radio.cj1.protocol.Cj1DigitalChannelConfiguration
import com.selsatia.dmr.radio.cj1.protocol.Cj1Packet
import com.selsatia.dmr.radio.cj1.protocol.Cj1PacketCodec
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Builds the channel order a scan steps through, placing priority channels before normal ones.
 * With channelIds [A, B, C], priority one P1 and priority two P2, the result is [P1, P2, A, P1, B,
 * P1, P2, C]. P1 comes before every normal channel, and P2 before every second one starting with
 * the first. Priority ids are added even when channelIds does not contain them.
 */
internal fun buildPriorityAwareScanRotation(scanList: ScanList): List<String> {
    val priorityOne = scanList.priorityOneChannelId
    val priorityTwo = scanList.priorityTwoChannelId
    // With no priority channels, the list is returned as given, duplicates included; an empty list
    // makes startScan fail.
    if (priorityOne == null && priorityTwo == null) return scanList.channelIds

    // Priority ids are taken out here so they appear only in their priority slots.
    val normalChannels = scanList.channelIds.filter { channelId ->
        channelId != priorityOne && channelId != priorityTwo
    }
    // When every listed channel is a priority channel, or the list is empty, the rotation is just
    // the one or two priority ids; distinct collapses them when both are the same id.
    if (normalChannels.isEmpty()) {
        return listOfNotNull(priorityOne, priorityTwo).distinct()
    }

    return buildList {
        normalChannels.forEachIndexed { index, channelId ->
            priorityOne?.let { add(it) }
            // Without priority one, P2 comes before every normal channel rather than every second
            // one.
            if (priorityTwo != null && (priorityOne == null || index % 2 == 0)) {
                add(priorityTwo)
            }
            add(channelId)
        }
    }
}

/**
 * Drives the CJ-1 module over [Cj1HardwareTransport]: one action at a time under [actionMutex],
 * with scan, receive hang, scan resume and transmit timeout as jobs in [scope].
 */
class Cj1RadioController internal constructor(
    private val transport: Cj1HardwareTransport,
    internal val voiceBridge: Cj1VoiceBridge?,
    runtimeConfiguration: Cj1RuntimeConfiguration,
    private val ownerTestPrivacyLabEnabled: Boolean = false,
    // Taken as AppModule passes it; nothing here restores owner-test material yet.
    @Suppress("UNUSED_PARAMETER")
    ownerTestPrivacyRestoreInstructionProvider: (() -> Cj1OwnerTestPrivacyRestoreInstruction?)? = null,
    private val deviceAuthorization: Cj1V012Arc4DeviceAuthorization? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : RadioController, PrivacySessionController {
    internal val runtime = runtimeConfiguration

    internal val mutableState = MutableStateFlow(RadioState())
    override val state: StateFlow<RadioState> = mutableState.asStateFlow()
    /**
     * Starts at the documented capabilities. connect replaces them with what the firmware resolver
     * reports, and closeSessionLocked resets them.
     */
    private val mutableCapabilities = MutableStateFlow(publicApiCapabilities)
    override val capabilities: StateFlow<RadioCapabilities> = mutableCapabilities.asStateFlow()
    /**
     * The buffer of 64 lets emit run ahead of a slow collector before it suspends. With no
     * collector at all, emitted events are dropped.
     */
    internal val mutableEvents = MutableSharedFlow<RadioEvent>(extraBufferCapacity = EVENT_BUFFER)
    override val events: Flow<RadioEvent> = mutableEvents.asSharedFlow()
    private val mutableAnalyzerSamples = MutableSharedFlow<AnalyzerSample>(extraBufferCapacity = EVENT_BUFFER)
    override val analyzerSamples: Flow<AnalyzerSample> = mutableAnalyzerSamples.asSharedFlow()
    internal val mutablePrivacySession = MutableStateFlow(RadioPrivacySessionState())
    override val privacySession: StateFlow<RadioPrivacySessionState> = mutablePrivacySession.asStateFlow()
    /**
     * Set from outside through setPrivacyTransitionTransmitInterlock. It is checked only when
     * transmit starts, so it does not end a transmit already running.
     */
    private val mutablePrivacyTransitionTransmitBlocked = MutableStateFlow(false)
    override val privacyTransitionTransmitBlocked: StateFlow<Boolean> =
        mutablePrivacyTransitionTransmitBlocked.asStateFlow()

    /**
     * Mutex is not reentrant: code that already holds it must call the Locked helpers and must not
     * take it again.
     */
    internal val actionMutex = Mutex()
    /**
     * Taken inside actionMutex, both when startTransmit checks the grant and when the grant is
     * set, so the check and the keying cannot interleave with a grant change.
     */
    internal val arc4TransmitAuthorizationMutex = Mutex()
    /**
     * Cleared by closeSessionLocked, so a new connection starts without encrypted-transmit
     * permission.
     */
    internal val arc4EncryptedTransmitGrant = AtomicBoolean(false)
    /**
     * Chosen again at each startTransmit from the runtime flag and the bridge flag.
     */
    @Volatile internal var exactComJotDirectMicrophoneTxActive = false
    @Volatile internal var scanJob: Job? = null
    @Volatile private var scanResumeJob: Job? = null
    @Volatile internal var receiveHangJob: Job? = null
    @Volatile internal var txTimeoutJob: Job? = null
    /**
     * Read and replaced only inside connect and closeSessionLocked, both under actionMutex.
     */
    private var sessionJobs: List<Job> = emptyList()
    /**
     * Conflated, so several wakeups sent before one is taken count as a single one.
     */
    internal val scanWakeup = Channel<Unit>(Channel.CONFLATED)
    @Volatile internal var currentScanList: ScanList? = null
    /**
     * A concurrent set, so it can be read without actionMutex. It is cleared each time scan state
     * stops.
     */
    internal val nuisanceChannelIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val capabilityResolver = Cj1FirmwareCapabilityResolver()
    private var identity: RadioIdentity? = null
    private var lastCommandLatencyMs: Long? = null
    /**
     * Null until the first privacy write. It is set to false before each write and to true only
     * after the module confirms it.
     */
    private var lastPrivacyWriteSucceeded: Boolean? = null

    override suspend fun connect(): Result<Unit> = runCatching {
        actionMutex.withLock {
            // An already connected radio succeeds at once; any other state, FAULT included, goes
            // through a full reconnect.
            if (mutableState.value.connection == ConnectionState.CONNECTED) return@withLock
            mutableState.value = mutableState.value.copy(connection = ConnectionState.CONNECTING, lastError = null)
            try {
                // A session left by a fault is closed before the new one starts.
                sessionJobs.forEach(Job::cancel)
                // The transport is opened before any command; if it fails, the catch closes
                // everything and rethrows.
                transport.open().getOrThrow()
                mutableState.value = mutableState.value.copy(connection = ConnectionState.INITIALIZING)
                // Waits initializationDelayMs before the first command is sent.
                delay(runtime.initializationDelayMs)
                // transactChecked throws unless the module echoes INITIALIZATION with success
                // status.
                transactChecked(Cj1Commands.INITIALIZATION, byteArrayOf(1))
                val moduleIdentity = readIdentityLocked()
                // Capabilities are resolved from the firmware string that readIdentityLocked has
                // just read.
                mutableCapabilities.value = capabilityResolver.resolve(moduleIdentity, publicApiCapabilities)
                // The voice bridge is opened only after the module answers, and a bridge failure
                // fails the whole connect.
                voiceBridge?.open()?.getOrThrow()
                // Event subscription always runs; the two bridge watchers run only when a bridge
                // exists, and listOfNotNull drops the missing ones.
                sessionJobs = listOfNotNull(
                    scope.launch { subscribeModuleEvents(transport) },
                    voiceBridge?.let { bridge -> scope.launch { watchVoiceBridgeDisconnect(bridge) } },
                    voiceBridge?.let { bridge -> scope.launch { watchVoicePathFailures(bridge) } },
                )
            } catch (error: Throwable) {
                // Any failure closes what was opened. A failure while closing is dropped, so the
                // original error is the one reported.
                closeSessionLocked()
                // Replaces the whole state with a fresh RadioState that carries only this error.
                mutableState.value = RadioState(lastError = RadioError("CJ1_CONNECT", error.safeCj1FailureSummary(), recoverable = true))
                throw error
            }
            // CONNECTED is published only after every step has succeeded.
            mutableState.value = mutableState.value.copy(connection = ConnectionState.CONNECTED, operation = OperationState.IDLE)
            mutableEvents.emit(RadioEvent(RadioEventType.CONNECTED))
        }
    }

    override suspend fun disconnect(): Result<Unit> = runCatching {
        actionMutex.withLock {
            if (mutableState.value.connection == ConnectionState.DISCONNECTED) return@withLock
            // Scan state is cleared before stopTransmitLocked, so its startScanResumeLocked finds
            // no scan list and launches no resume job.
            scanJob?.cancel()
            stopScanStateLocked()
            // Transmit is released while the transport is still open.
            stopTransmitLocked()
            receiveHangJob?.cancel()
            receiveHangJob = null
            // The session is closed before state is reset, and the close failure is held back
            // until the reset and the DISCONNECTED event have gone out.
            val failure = closeSessionLocked()
            mutableState.value = RadioState()
            mutableEvents.emit(RadioEvent(RadioEventType.DISCONNECTED))
            failure?.let { throw it }
        }
    }

    /** The module has no channel readback: the channel last applied is the current one. */
    override suspend fun readCurrentChannel(): Result<RadioChannel> = runCatching {
        // Reads state without actionMutex.
        checkNotNull(mutableState.value.currentChannel) { "No channel has been applied to the CJ-1." }
    }

    override suspend fun readIdentity(): Result<RadioIdentity> = runCatching {
        actionMutex.withLock {
            requireConnected()
            readIdentityLocked()
        }
    }

    /**
     * Built from the latest state without actionMutex, so it can run during a long action.
     */
    override suspend fun readDiagnostics(): Result<RadioDiagnostics> = runCatching {
        val current = mutableState.value
        RadioDiagnostics(
            identity = identity,
            transportPath = transport.transportPath.value,
            baudRate = transport.configuredBaudRate.value,
            pttPressed = current.operation == OperationState.TRANSMITTING,
            rxActive = current.operation == OperationState.RECEIVING,
            txActive = current.operation == OperationState.TRANSMITTING,
            rssiDbm = current.rssiDbm,
            berPercent = current.berPercent,
            microphoneLevel = null,
            speakerLevel = null,
            batteryPercent = current.batteryPercent,
            temperatureCelsius = current.temperatureCelsius,
            lastError = current.lastError,
            lastCommandLatencyMs = lastCommandLatencyMs,
            privacyCommandSupported = deviceAuthorization != null || ownerTestPrivacyLabEnabled,
            privacyKeyIdSupported = deviceAuthorization != null || ownerTestPrivacyLabEnabled,
            privacyAlgorithm = mutablePrivacySession.value.algorithm,
            lastPrivacyWriteSucceeded = lastPrivacyWriteSucceeded,
        )
    }

    /** A channel chosen by hand ends a running scan. */
    override suspend fun applyChannel(channel: RadioChannel): Result<Unit> = runCatching {
        actionMutex.withLock {
            // A channel change is refused while keyed. Connection is checked later, inside
            // applyChannelLocked.
            check(mutableState.value.operation != OperationState.TRANSMITTING) { "Stop transmitting before changing channel." }
            if (scanJob != null) {
                scanJob?.cancel()
                stopScanStateLocked()
                // SCAN_STOPPED carries the id of the channel that replaces the scan.
                mutableEvents.emit(RadioEvent(RadioEventType.SCAN_STOPPED, channelId = channel.id))
            }
            applyChannelLocked(channel)
        }
    }

    /** Null turns ARC4 privacy off. */
    override suspend fun applyPrivacyMaterial(material: PrivacyWriteRequest?): Result<Unit> = runCatching {
        actionMutex.withLock {
            requireConnected()
            val channel = checkNotNull(mutableState.value.currentChannel) { "Apply a channel before its privacy key." }
            // Encrypted-transmit permission is withdrawn before any privacy write, successful or
            // not.
            clearEncryptedTransmitAuthorization()
            // A write that throws below leaves this false.
            lastPrivacyWriteSucceeded = false
            if (material == null) {
                // Disabling needs no authorization; the frame is sent as sensitive so
                // transactChecked zeroes it.
                transactChecked(Cj1Commands.ENCRYPTION, Cj1V012Arc4Mode4Payload.disable(), sensitive = true)
                mutablePrivacySession.value = RadioPrivacySessionState()
                lastPrivacyWriteSucceeded = true
                return@withLock
            }
            // These checks run before the key bytes are touched, so a refused request never builds
            // a payload.
            check(material.algorithm == PrivacyAlgorithm.ARC4_40) { "The CJ-1 supports ARC4 (40-bit) privacy only." }
            check(channel.mode == RadioMode.DMR_TIER_II) { "Privacy keys apply to DMR channels only." }
            // Authorization compares the firmware string read at connect; with no identity, only
            // the lab flag allows the write.
            check(ownerTestPrivacyLabEnabled || deviceAuthorization?.moduleMatches(identity?.moduleFirmware) == true) {
                "Privacy writes are not authorized for this CJ-1 module."
            }
            // A missing key id is sent as 0, while the session below records the keyId as given.
            val payload = material.useBytes { key -> Cj1V012Arc4Mode4Payload.enable(material.keyId ?: 0, key) }
            try {
                transactChecked(Cj1Commands.ENCRYPTION, payload, sensitive = true)
            } finally {
                // The payload holds key material and is zeroed whether or not the write succeeds.
                payload.fill(0)
            }
            lastPrivacyWriteSucceeded = true
            // The session is tied to the channel that was current at the write; the next channel
            // write resets it.
            mutablePrivacySession.value = RadioPrivacySessionState(
                algorithm = PrivacyAlgorithm.ARC4_40,
                keyId = material.keyId,
                channelId = channel.id,
                hardwareWriteConfirmed = true,
            )
        }
    }

    /** Skips the current channel for the rest of this scan. */
    override suspend fun nuisanceDeleteCurrent(): Result<Unit> = runCatching {
        actionMutex.withLock {
            // Allowed only while the scan job is active.
            check(scanJob?.isActive == true) { "Nuisance delete works only while scanning." }
            val channel = checkNotNull(mutableState.value.currentChannel) { "No scan channel is selected." }
            // Adding an id that is already there changes nothing.
            nuisanceChannelIds += channel.id
            mutableEvents.emit(RadioEvent(RadioEventType.SCAN_NUISANCE_DELETED, channelId = channel.id))
            // When not transmitting, the receive hang and pending resume are dropped, so the scan
            // is back to SCANNING at once. While transmitting, the channel is only marked.
            if (mutableState.value.operation != OperationState.TRANSMITTING) {
                receiveHangJob?.cancel()
                receiveHangJob = null
                scanResumeJob?.cancel()
                mutableState.value = mutableState.value.copy(operation = OperationState.SCANNING, channelBusy = false)
            }
            // trySend does not suspend, and the conflated channel keeps at most one pending
            // wakeup.
            scanWakeup.trySend(Unit)
        }
    }

    override suspend fun setMonitor(enabled: Boolean): Result<Unit> = runCatching {
        actionMutex.withLock {
            requireConnected()
            // Payload 1 turns monitor on and 2 turns it off.
            transactChecked(Cj1Commands.MONITOR, byteArrayOf(if (enabled) 1 else 2))
        }
    }

    override suspend fun startScan(scanList: ScanList): Result<Unit> = runCatching {
        actionMutex.withLock {
            requireConnected()
            check(mutableState.value.operation != OperationState.TRANSMITTING) { "Stop transmitting before scanning." }
            val rotation = buildPriorityAwareScanRotation(scanList)
            // An empty rotation fails here, before any state changes.
            require(rotation.isNotEmpty()) { "Scan list '${scanList.name}' has no channels." }
            // A running scan is replaced: its job is cancelled and its state, nuisance set
            // included, is cleared.
            scanJob?.cancel()
            stopScanStateLocked()
            currentScanList = scanList
            mutableState.value = mutableState.value.copy(
                operation = OperationState.SCANNING,
                activeScanListId = scanList.id,
                scanTalkbackEnabled = scanList.talkbackEnabled,
            )
            mutableEvents.emit(RadioEvent(RadioEventType.SCAN_STARTED, message = scanList.id))
            // The job gets this rotation once, so later edits to the scan list do not change it.
            scanJob = scope.launch { runScanRotation(this@Cj1RadioController, rotation, scanList) }
        }
    }

    override suspend fun stopScan(): Result<Unit> = runCatching {
        actionMutex.withLock {
            // With nothing to stop, this succeeds without emitting SCAN_STOPPED.
            if (scanJob == null && currentScanList == null) return@withLock
            scanJob?.cancel()
            stopScanStateLocked()
            mutableEvents.emit(RadioEvent(RadioEventType.SCAN_STOPPED))
        }
    }

    override suspend fun startTransmit(): Result<Unit> = runCatching {
        actionMutex.withLock {
            requireConnected()
            // A second start while keyed succeeds without doing anything.
            if (mutableState.value.operation == OperationState.TRANSMITTING) return@withLock
            val channel = checkNotNull(mutableState.value.currentChannel) { "Apply a channel before transmitting." }
            check(!channel.receiveOnly) { "Channel '${channel.name}' is receive-only." }
            check(!mutablePrivacyTransitionTransmitBlocked.value) { "Transmit is blocked while the privacy state changes." }
            arc4TransmitAuthorizationMutex.withLock {
                // With an active privacy session, keying needs the grant; the check runs under the
                // grant mutex.
                check(!mutablePrivacySession.value.active || arc4EncryptedTransmitGrant.get()) {
                    "Encrypted transmit is not authorized on this channel."
                }
                val bridge = voiceBridge
                // Needs both the runtime flag and the bridge flag, so it is false when there is no
                // bridge.
                exactComJotDirectMicrophoneTxActive =
                    runtime.useExactComJotDirectMicrophoneTxContract && bridge?.exactComJotDirectMicrophoneTxContractEnabled == true
                try {
                    if (exactComJotDirectMicrophoneTxActive) {
                        // The module keys first, then the bridge writes microphone audio.
                        sendTransmitCommand(1)
                        checkNotNull(bridge).startTransmitWriter().getOrThrow()
                    } else {
                        bridge?.startTransmit()?.getOrThrow()
                        sendTransmitCommand(1)
                        bridge?.confirmTransmit()?.getOrThrow()
                    }
                } catch (error: Throwable) {
                    // Any failure runs finishTransmitStop before rethrowing, and state is never
                    // set to TRANSMITTING.
                    finishTransmitStop()
                    throw error
                }
            }
            // A pending scan resume is cancelled while keyed; stopTransmitLocked schedules a new
            // one.
            scanResumeJob?.cancel()
            // txStartedAt is what stopTransmitLocked uses to compute the TX_ENDED duration.
            mutableState.value = mutableState.value.copy(operation = OperationState.TRANSMITTING, txStartedAt = Instant.now())
            mutableEvents.emit(RadioEvent(RadioEventType.TX_STARTED, channelId = channel.id))
            txTimeoutJob = scope.launch { runTransmitTimeout(channel) }
        }
    }

    override suspend fun stopTransmit(): Result<Unit> = runCatching {
        actionMutex.withLock { stopTransmitLocked() }
    }

    override suspend fun setEncryptedTransmitTestAuthorization(enabled: Boolean): Result<Unit> = runCatching {
        actionMutex.withLock {
            // Turning the grant off is always accepted, even with no session.
            if (!enabled) {
                clearEncryptedTransmitAuthorization()
                return@withLock
            }
            val session = mutablePrivacySession.value
            // Needs a confirmed ARC4 (40-bit) session, which applyPrivacyMaterial sets after a
            // successful write.
            check(session.active && session.algorithm == PrivacyAlgorithm.ARC4_40) { "No confirmed ARC4 privacy session." }
            check(ownerTestPrivacyLabEnabled || deviceAuthorization?.permitsEncryptedTransmit() == true) {
                "Encrypted transmit is not authorized for this device."
            }
            // Set under the grant mutex so it cannot change during the check in startTransmit.
            arc4TransmitAuthorizationMutex.withLock { arc4EncryptedTransmitGrant.set(true) }
            mutablePrivacySession.value = session.copy(encryptedTransmitAuthorized = true)
        }
    }

    /**
     * Runs without actionMutex and affects only later startTransmit checks.
     */
    override fun setPrivacyTransitionTransmitInterlock(blocked: Boolean) {
        mutablePrivacyTransitionTransmitBlocked.value = blocked
    }

    /** Caller holds [actionMutex]. */
    internal suspend fun stopTransmitLocked() {
        // Does nothing unless transmitting, so callers may use it on every path.
        if (mutableState.value.operation != OperationState.TRANSMITTING) return
        txTimeoutJob?.cancel()
        txTimeoutJob = null
        finishTransmitStop()
        // Read before the reset below clears it. A start 2.5 s ago gives durationMs 2500.
        val startedAt = mutableState.value.txStartedAt
        mutableState.value = mutableState.value.copy(operation = OperationState.IDLE, txStartedAt = null)
        mutableEvents.emit(
            RadioEvent(
                RadioEventType.TX_ENDED,
                channelId = mutableState.value.currentChannel?.id,
                durationMs = startedAt?.let { Duration.between(it, Instant.now()).toMillis() },
            ),
        )
        // After TX, the scan resume is scheduled again if a scan is still active.
        startScanResumeLocked()
    }

    /** 1 keys the transmitter, 2 releases it. */
    internal suspend fun sendTransmitCommand(action: Int) {
        // The frame is built here and sent through transport.sendTransmitCommand, so no response
        // is decoded or checked and no latency is recorded.
        val frame = Cj1PacketCodec.encode(
            Cj1Packet(Cj1Commands.TRANSMIT, Cj1PacketCodec.OPERATION_WRITE, Cj1PacketCodec.REQUEST_SET, byteArrayOf(action.toByte())),
        )
        transport.sendTransmitCommand(frame).getOrThrow()
    }

    /**
     * Keeps the rest of the state and marks the connection FAULT. Because connect shortcuts only
     * on CONNECTED, a later connect reopens the session.
     */
    internal suspend fun setFault(code: String, error: Throwable) {
        val message = error.safeCj1FailureSummary()
        mutableState.value = mutableState.value.copy(
            connection = ConnectionState.FAULT,
            lastError = RadioError(code, message, recoverable = true),
        )
        mutableEvents.emit(RadioEvent(RadioEventType.FAULT, channelId = mutableState.value.currentChannel?.id, message = message))
    }

    /** A voice path that failed ends any transmit and faults the connection until it is reopened. */
    internal suspend fun handleVoiceBridgeFailure(bridge: Cj1VoiceBridge, reason: String, context: String) {
        // Reports from a bridge other than this controller's own are ignored.
        if (bridge !== voiceBridge) return
        actionMutex.withLock {
            // Failures are ignored unless connected, so a fault cannot land while connecting or
            // after disconnect.
            if (mutableState.value.connection != ConnectionState.CONNECTED) return@withLock
            stopTransmitLocked()
            setFault(context, IOException(reason))
        }
    }

    /**
     * A module-status event marks carrier on the channel: receive starts, and each further event
     * extends it until [Cj1RuntimeConfiguration.receiveHangTimeMs] passes without one.
     */
    internal suspend fun handleModuleEvent(packet: Cj1Packet) {
        // Only module-status events count; every other packet is ignored.
        if (packet.command != Cj1Commands.MODULE_STATUS || packet.operation != Cj1PacketCodec.OPERATION_MODULE_EVENT) return
        actionMutex.withLock {
            val current = mutableState.value
            // Events while keyed or not connected are ignored.
            if (current.connection != ConnectionState.CONNECTED || current.operation == OperationState.TRANSMITTING) {
                return@withLock
            }
            // Each event restarts the hang timer. With a hang time of 500 ms and events at 0 and
            // 300 ms, receive ends at 800 ms.
            receiveHangJob?.cancel()
            receiveHangJob = scope.launch {
                delay(runtime.receiveHangTimeMs)
                endReceive()
            }
            // A call already in progress only has its timer extended.
            if (current.operation == OperationState.RECEIVING) return@withLock
            val channel = current.currentChannel
            // The module names the call it hears: source radio and talkgroup, little-endian.
            val call = runCatching { transactChecked(Cj1Commands.RECEIVED_CALL_INFO, byteArrayOf(1)).data }.getOrNull()
                ?.takeIf { it.size >= 8 }?.let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN) }
            mutableState.value = current.copy(operation = OperationState.RECEIVING, channelBusy = true,
                sourceId = call?.getInt(0), destinationId = call?.getInt(4), activeCallType = channel?.callType)
            mutableEvents.emit(RadioEvent(RadioEventType.RX_STARTED, channelId = channel?.id))
            // A sample is emitted only with a current channel; it carries configured values and no
            // measured ones.
            if (channel != null) {
                mutableAnalyzerSamples.emit(
                    AnalyzerSample(
                        timestamp = Instant.now(),
                        frequencyHz = channel.rxFrequencyHz,
                        mode = channel.mode,
                        configuredChannelMode = channel.channelMode,
                        rssiDbm = null,
                        berPercent = null,
                        colorCode = channel.colorCode,
                        activeSlot = channel.receiveTimeSlot,
                        talkgroup = null,
                        sourceId = null,
                        callType = channel.callType,
                        privacyDetected = false,
                        talkerAlias = null,
                        audioQualityPercent = null,
                    ),
                )
            }
            // Schedules the scan resume from the start of receive; in CARRIER mode its delay is 0.
            startScanResumeLocked()
        }
    }

    internal suspend fun stopScanAfterFailure(message: String) {
        actionMutex.withLock {
            // Throws if this scan job was cancelled while waiting for the mutex, so a scan that
            // has been stopped or replaced does not have its state cleared again.
            currentCoroutineContext().ensureActive()
            // Called from the scan job itself, which returns right after.
            stopScanStateLocked()
            mutableState.value = mutableState.value.copy(lastError = RadioError("CJ1_SCAN_STOPPED", message, recoverable = true))
            mutableEvents.emit(RadioEvent(RadioEventType.SCAN_STOPPED, message = message))
        }
    }

    /** True when the channel was applied; false while the scan is paused on activity. */
    internal suspend fun tryApplyScanChannelSerialized(channel: RadioChannel): Result<Boolean> = runCatching {
        actionMutex.withLock {
            // Any other operation, such as receive or transmit, leaves the channel alone and
            // returns false.
            if (mutableState.value.operation != OperationState.SCANNING) return@withLock false
            applyChannelLocked(channel)
            true
        }
    }.onFailure { if (it is CancellationException) throw it }

    private suspend fun endReceive() {
        actionMutex.withLock {
            val ended = mutableState.value
            // A transmit or nuisance delete may have changed the operation since the timer
            // started; only a receive still in progress is ended.
            if (ended.operation != OperationState.RECEIVING) return@withLock
            mutableState.value = ended.copy(operation = OperationState.IDLE, channelBusy = false, sourceId = null, destinationId = null, activeCallType = null)
            // The event uses the values captured before they were cleared.
            mutableEvents.emit(RadioEvent(RadioEventType.RX_ENDED, channelId = ended.currentChannel?.id, sourceId = ended.sourceId,
                talkgroup = ended.destinationId, callType = ended.activeCallType))
        }
    }

    private fun startScanResumeLocked() {
        // Without a scan list and an active scan job, no resume is scheduled.
        val scanList = currentScanList ?: return
        if (scanJob?.isActive != true) return
        // TIME waits holdTimeMs, CARRIER resumes at once, and MANUAL schedules nothing.
        val resumeDelayMs = when (scanList.resumeMode) {
            ResumeMode.TIME -> scanList.holdTimeMs
            ResumeMode.CARRIER -> 0L
            ResumeMode.MANUAL -> return
        }
        scanResumeJob?.cancel()
        scanResumeJob = scope.launch { runScanResume(this@Cj1RadioController, resumeDelayMs, scanList) }
    }

    /**
     * Does not cancel scanJob; callers do that themselves.
     */
    private fun stopScanStateLocked() {
        scanResumeJob?.cancel()
        scanResumeJob = null
        scanJob = null
        currentScanList = null
        nuisanceChannelIds.clear()
        val current = mutableState.value
        mutableState.value = current.copy(
            operation = if (current.operation == OperationState.SCANNING) OperationState.IDLE else current.operation,
            activeScanListId = null,
            scanTalkbackEnabled = false,
        )
    }

    private suspend fun applyChannelLocked(channel: RadioChannel) {
        // Checked here so scan and manual paths both refuse to program a disconnected module.
        requireConnected()
        when (channel.mode) {
            RadioMode.DMR_TIER_II -> {
                // IDs, groups, contact, volume and gain come from the runtime for this channel;
                // the frame is sent as sensitive and zeroed after use.
                val payload = Cj1ChannelCodec.encodeDigital(
                    Cj1DigitalChannelConfiguration(
                        channel = channel,
                        localDmrId = runtime.localDmrId(channel),
                        receiveGroupIds = runtime.receiveGroupIds(channel),
                        transmitContactId = runtime.transmitContactId(channel),
                        volume = runtime.digitalChannelVolume,
                        microphoneGain = runtime.microphoneGain,
                    ),
                )
                transactChecked(Cj1Commands.DIGITAL_CHANNEL, payload, sensitive = true)
                // Output volume is a separate command that follows the channel write.
                transactChecked(Cj1Commands.VOLUME, byteArrayOf(runtime.digitalOutputVolume.toByte()))
            }
            RadioMode.ANALOG_FM -> {
                transactChecked(
                    Cj1Commands.ANALOG_CHANNEL,
                    Cj1ChannelCodec.encodeAnalog(channel, volume = runtime.analogChannelVolume),
                )
                transactChecked(Cj1Commands.VOLUME, byteArrayOf(runtime.analogOutputVolume.toByte()))
            }
        }
        // Sent only when the runtime sets a standalone gain value.
        runtime.standaloneMicrophoneGainCommandValue?.let { gain ->
            transactChecked(Cj1Commands.MICROPHONE_GAIN, byteArrayOf(gain.toByte()))
        }
        // Waits channelProgrammingSettleMs before the channel counts as applied.
        delay(runtime.channelProgrammingSettleMs)
        // Every channel write carries privacy off and the clear key, so any privacy session ends.
        if (mutablePrivacySession.value.algorithm != null) {
            clearEncryptedTransmitAuthorization()
            mutablePrivacySession.value = RadioPrivacySessionState()
        }
        // CHANNEL_CHANGED fires only when the id changes; reapplying the same id replaces the
        // stored channel silently.
        val changed = mutableState.value.currentChannel?.id != channel.id
        mutableState.value = mutableState.value.copy(currentChannel = channel)
        if (changed) mutableEvents.emit(RadioEvent(RadioEventType.CHANNEL_CHANGED, channelId = channel.id))
    }

    private suspend fun readIdentityLocked(): RadioIdentity {
        val response = transactChecked(Cj1Commands.VERSION, byteArrayOf(1))
        // The module may end the version string with a NUL.
        val firmware = response.data.toString(Charsets.US_ASCII).trimEnd('\u0000').trim().ifEmpty { null }
        // Also stored in identity for diagnostics and privacy authorization.
        return RadioIdentity(
            manufacturer = "ComJoT",
            model = "CJ-1",
            serialNumber = null,
            moduleFirmware = firmware,
            protocolVersion = null,
        ).also { identity = it }
    }

    /** Sends one write/set request and returns the response, which must echo it with success. */
    private suspend fun transactChecked(command: Int, data: ByteArray, sensitive: Boolean = false): Cj1Packet {
        val frame = Cj1PacketCodec.encode(
            Cj1Packet(command, Cj1PacketCodec.OPERATION_WRITE, Cj1PacketCodec.REQUEST_SET, data),
            sensitive,
        )
        // Measures only the transport exchange. 12,400,000 ns becomes 12 ms because of integer
        // division.
        val startedAt = System.nanoTime()
        val response = try {
            transport.transact(frame).getOrThrow()
        } finally {
            // A sensitive frame is zeroed even when the exchange throws.
            if (sensitive) frame.fill(0)
        }
        // Updated only when the exchange returns.
        lastCommandLatencyMs = (System.nanoTime() - startedAt) / 1_000_000L
        val packet = try {
            Cj1PacketCodec.decode(response)
        } finally {
            // A sensitive response is zeroed after decoding, even when decoding throws.
            if (sensitive) response.fill(0)
        }
        // A reply to a different command, or any status other than success, throws
        // IllegalStateException.
        check(packet.command == command) { "The CJ-1 answered command 0x${command.toString(16)} with 0x${packet.command.toString(16)}." }
        check(packet.statusOrRequest == Cj1PacketCodec.STATUS_SUCCESS) {
            "The CJ-1 refused command 0x${command.toString(16)} (status ${packet.statusOrRequest})."
        }
        return packet
    }

    private fun requireConnected() {
        check(mutableState.value.connection == ConnectionState.CONNECTED) { "The CJ-1 radio is not connected." }
    }

    /** Returns the first close failure, after closing everything. */
    private suspend fun closeSessionLocked(): Throwable? {
        // Jobs are cancelled first so they stop using the bridge and transport that close next.
        sessionJobs.forEach(Job::cancel)
        sessionJobs = emptyList()
        // Both are closed even when the bridge fails; the bridge failure is the one returned when
        // both fail.
        val bridgeFailure = voiceBridge?.close()?.exceptionOrNull()
        val transportFailure = transport.close().exceptionOrNull()
        // Identity, capabilities, privacy session and grant go back to their starting values.
        identity = null
        mutableCapabilities.value = publicApiCapabilities
        mutablePrivacySession.value = RadioPrivacySessionState()
        arc4EncryptedTransmitGrant.set(false)
        return bridgeFailure ?: transportFailure
    }

    companion object {
        private const val EVENT_BUFFER = 64

        /** What the CJ-1 public API documents (analog FM and DMR Tier II) and the scan this controller runs, before firmware is verified. */
        val publicApiCapabilities = RadioCapabilities(
            analogFm = true,
            dmrTier2 = true,
            scan = true,
            evidence = CapabilityEvidence.PUBLIC_API_DOCUMENTATION,
        )
    }
}
