/*
 * Turns PTT presses, gateway transmit requests and radio events into one transmit state machine
 * held in mutableState. Every phase change runs on a single coroutine that drains an unlimited
 * command channel, so handlers never interleave. press and release change an atomic bitmask of
 * held sources and bump a cancellation epoch; handleDown compares that epoch to the one in its
 * Down to notice releases during debounce or startup. Background collectors queue cancels on
 * device health, unowned radio transmit, disconnect and fault. They also start the receive hang
 * and timeout lockouts and keep gateMessage current.
 */
package com.selsatia.dmr.ptt

import com.selsatia.dmr.core.model.PrivacyAlgorithm
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.ValidationIssue
import com.selsatia.dmr.core.model.ValidationResult
import com.selsatia.dmr.core.model.ValidationSeverity
import com.selsatia.dmr.platform.DeviceHealthSnapshot
import com.selsatia.dmr.radio.api.RadioPrivacySessionState
import com.selsatia.dmr.core.model.OperationState
import com.selsatia.dmr.core.model.RadioEventType
import com.selsatia.dmr.core.model.RadioValidation
import com.selsatia.dmr.core.model.TransmitContext
import com.selsatia.dmr.core.model.TransmitGate
import com.selsatia.dmr.platform.AndroidDeviceHealthMonitor
import com.selsatia.dmr.platform.DeviceHealthSource
import com.selsatia.dmr.radio.api.PrivacySessionController
import com.selsatia.dmr.radio.api.RadioController
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Both timings must be zero or more, and zero disables the matching lockout.
 * ownerTestArc4TransmitCompiled is only passed on to ownerTestArc4PrivacyTransmitValidation.
 */
@Singleton
class PttCoordinator(
    private val controller: RadioController,
    private val deviceHealth: DeviceHealthSource,
    private val receiveHangTimeMs: Long = DEFAULT_RECEIVE_HANG_TIME_MS,
    private val timeoutLockoutTimeMs: Long = DEFAULT_TX_TIMEOUT_LOCKOUT_MS,
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val ownerTestArc4TransmitCompiled: Boolean = true,
) {
    /**
     * Injected constructor that uses the Android health monitor as the DeviceHealthSource, with
     * default timings and Dispatchers.IO.
     */
    @Inject
    constructor(
        controller: RadioController,
        deviceHealth: AndroidDeviceHealthMonitor,
    ) : this(
        controller = controller,
        deviceHealth = deviceHealth as DeviceHealthSource,
    )

    /**
     * Uses EmptyDeviceHealthSource in place of device health readings, with all other settings at
     * their defaults.
     */
    internal constructor(controller: RadioController) : this(
        controller = controller,
        deviceHealth = EmptyDeviceHealthSource,
    )

    /**
     * Runs before the properties below are created, so a negative timing such as -1 throws
     * IllegalArgumentException before any collector starts.
     */
    init {
        require(receiveHangTimeMs >= 0) { "Receive hang time must not be negative." }
        require(timeoutLockoutTimeMs >= 0) { "TX timeout lockout must not be negative." }
    }

    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the others launched in
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + coroutineDispatcher)
    /**
     * One bit per PttSource (source.bit); zero means no control is held.
     */
    private val pressedMask = AtomicInteger(0)
    /**
     * Bumped by every effective release, by clearPressedSources and by handled radio stops. A Down
     * whose saved epoch no longer matches must not key the radio.
     */
    private val cancellationEpoch = AtomicLong(0)
    /**
     * Set when a health cancel is queued, so repeated bad snapshots queue only one Cancel;
     * setReleasedState clears it.
     */
    private val healthStopQueued = AtomicBoolean(false)
    /**
     * Set as soon as the radio reports that transmit ended or timed out, before the command is
     * handled. It is cleared when a new local or gateway transmit begins.
     */
    private val radioStopReported = AtomicBoolean(false)
    /**
     * True from a successful prepare until finishGatewayRelease or a confirmed stopRadio; while
     * set, a physical release does not stop the radio.
     */
    private val gatewayOwnsTransmit = AtomicBoolean(false)
    /**
     * Unlimited capacity, so trySend from non-suspending callers is not refused for lack of room;
     * only the loop launched below reads it.
     */
    private val commands = Channel<PttCommand>(Channel.UNLIMITED)
    /**
     * Null when the controller does not implement PrivacySessionController. The two flows below
     * then fall back to fixed values: a default session state and a transition block that stays
     * false.
     */
    private val privacySessionController = controller as? PrivacySessionController
    private val privacySession: StateFlow<RadioPrivacySessionState> =
        privacySessionController?.privacySession
            ?: MutableStateFlow(RadioPrivacySessionState())
    private val privacyTransitionTransmitBlocked: StateFlow<Boolean> =
        privacySessionController?.privacyTransitionTransmitBlocked
            ?: MutableStateFlow(false)
    private val mutableState = MutableStateFlow(PttCoordinatorState())
    val state: StateFlow<PttCoordinatorState> = mutableState.asStateFlow()
    private val mutableReceiveHangLocked = MutableStateFlow(false)
    val receiveHangLocked: StateFlow<Boolean> = mutableReceiveHangLocked.asStateFlow()
    private var receiveHangJob: Job? = null
    private var timeoutLockoutJob: Job? = null
    private val mutableTimeoutLocked = MutableStateFlow(false)
    val timeoutLocked: StateFlow<Boolean> = mutableTimeoutLocked.asStateFlow()
    /**
     * Seeded from validateTransmit alone. It must stay below every field that validateTransmit
     * reads, because Kotlin runs initializers in order. Once it starts, the collector below
     * replaces it with the full transmitRejectionMessage.
     */
    private val mutableGateMessage = MutableStateFlow(validateTransmit(pttHeld = true).issues.firstOrNull()?.message)

    /**
     * Reason transmit would currently be rejected, or null when transmit is permitted.
     */
    val gateMessage: StateFlow<String?> = mutableGateMessage.asStateFlow()

    /**
     * Starts five coroutines in scope: the gate message updater, the health interlock, the command
     * loop, the unowned-transmit watchdog and the radio event handler.
     */
    init {
        scope.launch {
            // Recompute the gate message whenever any input of the transmit gate changes.
            val radioAndPrivacy = combine(
                controller.state,
                privacySession,
                privacyTransitionTransmitBlocked,
            ) { _, _, _ -> }
            // The three radio and privacy flows are folded into one Unit flow so that all seven
            // inputs fit a five-argument combine. The values are ignored; transmitRejectionMessage
            // re-reads each source, and the StateFlow drops repeated equal messages.
            combine(
                radioAndPrivacy,
                controller.capabilities,
                deviceHealth.state,
                mutableReceiveHangLocked,
                mutableTimeoutLocked,
            ) { _, _, _, _, _ ->
                transmitRejectionMessage(pttHeld = true)
            }.collect { gateMessage ->
                mutableGateMessage.value = gateMessage
            }
        }
        scope.launch {
            // Snapshots with no interlock reason are skipped, so a healthy reading never cancels
            // anything.
            deviceHealth.state.collect { snapshot ->
                val reason = snapshot.liveTransmitInterlockReason() ?: return@collect
                // Reacts only while keying or transmitting. The compareAndSet admits one Cancel
                // until setReleasedState clears the flag.
                if (mutableState.value.phase in LIVE_HEALTH_STOP_PHASES &&
                    healthStopQueued.compareAndSet(false, true)
                ) {
                    // Forgets held controls and bumps the epoch. A pending Down then aborts,
                    // stopRadio ends in ARMED instead of RELEASE_TO_ARM, and later releases of
                    // those controls find no bit to clear and queue nothing.
                    clearPressedSources()
                    // Resets the flag if the send is refused, so a later bad snapshot can try
                    // again.
                    if (!commands.trySend(PttCommand.Cancel(reason)).isSuccess) {
                        healthStopQueued.set(false)
                    }
                }
            }
        }
        scope.launch {
            // Handlers run one at a time in send order. A suspending handler, such as the debounce
            // delay or stopRadio, holds back every later command, which is why handlers re-read
            // the mask and epoch instead of relying on command order.
            for (command in commands) {
                when (command) {
                    is PttCommand.Down -> handleDown(command)
                    is PttCommand.Up -> handleUp(command)
                    is PttCommand.Cancel -> try {
                        handleCancel(command.reason)
                    } finally {
                        // Completed in finally so that forceStop's await also returns when
                        // handleCancel throws.
                        command.acknowledgement?.complete(Unit)
                    }
                    is PttCommand.RadioStopped -> handleRadioStopped(command)
                    is PttCommand.PrepareGateway -> command.acknowledgement.complete(
                        handlePrepareGateway()
                    )
                    is PttCommand.ConfirmGateway -> command.acknowledgement.complete(
                        handleConfirmGateway()
                    )
                    is PttCommand.BeginGatewayRelease -> {
                        handleBeginGatewayRelease()
                        // Acknowledged only after the phase change, so the caller resumes with
                        // STOPPING already published.
                        command.acknowledgement.complete(Unit)
                    }
                    is PttCommand.FinishGatewayRelease -> command.acknowledgement.complete(
                        handleFinishGatewayRelease()
                    )
                }
            }
        }
        scope.launch {
            // Catches the radio transmitting while the coordinator is not keying, transmitting or
            // stopping. Gateway transmits pass because handlePrepareGateway publishes STARTING
            // before the radio keys.
            controller.state.collect { radio ->
                if (
                    radio.operation == OperationState.TRANSMITTING &&
                    mutableState.value.phase !in setOf(
                        PttPhase.STARTING,
                        PttPhase.TRANSMITTING,
                        PttPhase.STOPPING,
                    )
                ) {
                    // The queued Cancel finds the radio transmitting and routes through stopRadio;
                    // clearing the mask first lets it end in ARMED.
                    clearPressedSources()
                    commands.trySend(
                        PttCommand.Cancel(
                            "The CJ-1 reported transmit without an app-owned PTT session.",
                        ),
                    )
                }
            }
        }
        scope.launch {
            controller.events.collect { event ->
                when (event.type) {
                    // A new reception cancels any running hang timer and unlocks at once; the next
                    // RX_ENDED restarts the full period.
                    RadioEventType.RX_STARTED -> clearReceiveHangLock()
                    RadioEventType.RX_ENDED -> startReceiveHangLock()
                    // Disconnect and fault drop both lockouts before the second when queues the
                    // cancel.
                    RadioEventType.DISCONNECTED,
                    RadioEventType.FAULT,
                        -> {
                        clearReceiveHangLock()
                        clearTimeoutLockout()
                    }
                    else -> Unit
                }
                when (event.type) {
                    RadioEventType.DISCONNECTED,
                    RadioEventType.FAULT,
                        -> {
                        clearPressedSources()
                        // Uses the event's own message when present; otherwise a fixed text chosen
                        // by event type.
                        commands.trySend(
                            PttCommand.Cancel(
                                event.message ?: when (event.type) {
                                    RadioEventType.DISCONNECTED -> "The radio disconnected and PTT was canceled."
                                    RadioEventType.FAULT -> "The radio reported a fault and PTT was canceled."
                                    else -> error("Unreachable radio cancellation event.")
                                },
                            ),
                        )
                    }
                    RadioEventType.TX_ENDED -> reportStoppedTransmit(
                        event.message ?: RADIO_TX_ENDED_MESSAGE,
                        timedOut = false,
                    )
                    // The lockout is set before RadioStopped is queued, so the gate already
                    // rejects a re-press when the stop is handled.
                    RadioEventType.TX_TIMEOUT -> {
                        startTimeoutLockout()
                        reportStoppedTransmit(
                            event.message ?: RADIO_TX_TIMEOUT_MESSAGE,
                            timedOut = true,
                        )
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * Computed fresh from current values rather than read from gateMessage, which updates only
     * when its collector runs.
     */
    internal fun currentGateMessage(): String? = transmitRejectionMessage(pttHeld = true)

    /**
     * True only while the coordinator is TRANSMITTING, the radio reports transmitting, and no end
     * or timeout was reported since keying. Because the flag is set at report time, this turns
     * false before the RadioStopped command is handled.
     */
    internal fun hasConfirmedTransmitLease(): Boolean =
        mutableState.value.phase == PttPhase.TRANSMITTING &&
            !radioStopReported.get() &&
            controller.state.value.operation == OperationState.TRANSMITTING

    /**
     * True when neither the coordinator nor the radio is transmitting; RELEASE_TO_ARM, FAULT,
     * ARMED and DEBOUNCING all count as unkeyed.
     */
    internal fun hasConfirmedLocalUnkey(): Boolean =
        mutableState.value.phase !in setOf(
            PttPhase.STARTING,
            PttPhase.TRANSMITTING,
            PttPhase.STOPPING,
        ) && controller.state.value.operation != OperationState.TRANSMITTING

    internal fun reportStoppedTransmit(
        reason: String = RADIO_TX_ENDED_MESSAGE,
        timedOut: Boolean = false,
    ) {
        // The flag is set before queuing so hasConfirmedTransmitLease turns false at once.
        radioStopReported.set(true)
        commands.trySend(PttCommand.RadioStopped(reason, timedOut))
    }

    fun press(source: PttSource) {
        // updateMask returns false when the bit is already set. A second press of a held source
        // therefore queues nothing; a press of another source queues its own Down.
        if (!updateMask { mask -> mask or source.bit }) return
        commands.trySend(PttCommand.Down(source, cancellationEpoch.get()))
    }

    fun release(source: PttSource) {
        // Only a source that was held counts. The epoch is bumped before Up is queued, so a Down
        // still debouncing aborts even if another source stays held.
        if (!updateMask { mask -> mask and source.bit.inv() }) return
        cancellationEpoch.incrementAndGet()
        commands.trySend(PttCommand.Up(source))
    }

    /**
     * The gateway calls are checked in this order by their handlers. Prepare needs ARMED and
     * publishes STARTING; confirm needs STARTING and a transmitting radio; begin moves to
     * STOPPING; finish needs the radio idle and returns to ARMED.
     */
    internal suspend fun prepareGatewayTransmit(): Result<Unit> {
        val acknowledgement = CompletableDeferred<Result<Unit>>()
        commands.send(PttCommand.PrepareGateway(acknowledgement))
        return acknowledgement.await()
    }

    internal suspend fun confirmGatewayTransmit(): Result<Unit> {
        val acknowledgement = CompletableDeferred<Result<Unit>>()
        commands.send(PttCommand.ConfirmGateway(acknowledgement))
        return acknowledgement.await()
    }

    internal suspend fun beginGatewayRelease() {
        val acknowledgement = CompletableDeferred<Unit>()
        commands.send(PttCommand.BeginGatewayRelease(acknowledgement))
        acknowledgement.await()
    }

    internal suspend fun finishGatewayRelease(): Result<Unit> {
        val acknowledgement = CompletableDeferred<Result<Unit>>()
        commands.send(PttCommand.FinishGatewayRelease(acknowledgement))
        return acknowledgement.await()
    }

    /**
     * Clears held sources first so a pending Down aborts, then suspends until the loop has handled
     * this Cancel.
     */
    suspend fun forceStop(reason: String) {
        clearPressedSources()
        val acknowledgement = CompletableDeferred<Unit>()
        commands.send(PttCommand.Cancel(reason, acknowledgement))
        acknowledgement.await()
    }

    private suspend fun handleDown(command: PttCommand.Down) {
        // Presses that arrive in any other phase are dropped, including RELEASE_TO_ARM and FAULT.
        if (mutableState.value.phase != PttPhase.ARMED) return

        mutableState.value = PttCoordinatorState(
            phase = PttPhase.DEBOUNCING,
            activeSources = currentSources(),
        )
        // Holds the command loop for 75 ms by default, so an Up queued meanwhile is handled only
        // after this method returns.
        delay(PRESS_DEBOUNCE_MS)

        // For example, the Down saved epoch 4 and a release during debounce bumped it to 5, so the
        // press returns to ARMED without keying.
        if (pressedMask.get() == 0 || cancellationEpoch.get() != command.cancellationEpoch) {
            setReleasedState()
            return
        }

        // A rejected press waits in RELEASE_TO_ARM with the reason; handleUp returns to ARMED only
        // after every source is released.
        transmitRejectionMessage(pttHeld = true)?.let { issue ->
            mutableState.value = PttCoordinatorState(
                phase = PttPhase.RELEASE_TO_ARM,
                activeSources = currentSources(),
                message = issue,
            )
            return
        }

        mutableState.value = PttCoordinatorState(
            phase = PttPhase.STARTING,
            activeSources = currentSources(),
        )

        // Re-check once STARTING is published, before keying the radio.
        transmitRejectionMessage(pttHeld = true)?.let { issue ->
            mutableState.value = PttCoordinatorState(
                phase = PttPhase.RELEASE_TO_ARM,
                activeSources = currentSources(),
                message = issue,
            )
            return
        }

        val result = controller.startTransmit()
        // The failure text passes through safeMessage before it is shown.
        if (result.isFailure) {
            mutableState.value = PttCoordinatorState(
                phase = PttPhase.RELEASE_TO_ARM,
                activeSources = currentSources(),
                message = result.exceptionOrNull().safeMessage(),
            )
            return
        }

        // A release or cancel during startTransmit means the radio may now be keyed, so it is
        // stopped rather than just marked released.
        if (pressedMask.get() == 0 || cancellationEpoch.get() != command.cancellationEpoch) {
            stopRadio("PTT was released while transmit was starting.")
            return
        }

        // Cleared before TRANSMITTING is published so that hasConfirmedTransmitLease can report
        // true.
        radioStopReported.set(false)
        mutableState.value = PttCoordinatorState(
            phase = PttPhase.TRANSMITTING,
            activeSources = currentSources(),
        )
    }

    private fun handlePrepareGateway(): Result<Unit> {
        // Refused while a gateway transmit is active, while any physical control is held, or
        // outside ARMED.
        if (
            gatewayOwnsTransmit.get() ||
            pressedMask.get() != 0 ||
            mutableState.value.phase != PttPhase.ARMED
        ) {
            return Result.failure(
                IllegalStateException("Another PTT source already owns transmit."),
            )
        }
        transmitRejectionMessage(pttHeld = true)?.let { issue ->
            return Result.failure(IllegalStateException(issue))
        }
        gatewayOwnsTransmit.set(true)
        radioStopReported.set(false)
        // No activeSources are recorded, because no physical control is held.
        mutableState.value = PttCoordinatorState(phase = PttPhase.STARTING)
        return Result.success(Unit)
    }

    private fun handleConfirmGateway(): Result<Unit> =
        if (
            gatewayOwnsTransmit.get() &&
            mutableState.value.phase == PttPhase.STARTING &&
            controller.state.value.operation == OperationState.TRANSMITTING
        ) {
            mutableState.value = PttCoordinatorState(phase = PttPhase.TRANSMITTING)
            Result.success(Unit)
        } else {
            // On failure nothing changes: the phase stays STARTING and the gateway keeps
            // ownership.
            Result.failure(IllegalStateException("The CJ-1 did not confirm gateway transmit ownership."))
        }

    private fun handleBeginGatewayRelease() {
        // Without gateway ownership the phase is left alone and the caller is still acknowledged.
        if (gatewayOwnsTransmit.get()) {
            mutableState.value = PttCoordinatorState(phase = PttPhase.STOPPING)
        }
    }

    private fun handleFinishGatewayRelease(): Result<Unit> {
        // Refused while the radio still reports transmitting; ownership and phase stay as they
        // are.
        if (controller.state.value.operation == OperationState.TRANSMITTING) {
            return Result.failure(IllegalStateException("The CJ-1 gateway transmit is still active."))
        }
        gatewayOwnsTransmit.set(false)
        setReleasedState()
        return Result.success(Unit)
    }

    private suspend fun handleUp(command: PttCommand.Up) {
        // In active phases any single release stops a local transmit; stopRadio then waits in
        // RELEASE_TO_ARM if other sources are still held. In other phases the state returns to
        // ARMED only when the mask is empty.
        when (mutableState.value.phase) {
            PttPhase.STARTING,
            PttPhase.TRANSMITTING,
            PttPhase.STOPPING,
                -> if (!gatewayOwnsTransmit.get()) {
                // A physical release never ends a gateway-owned transmit.
                stopRadio("PTT released.")
            }
            PttPhase.DEBOUNCING,
            PttPhase.RELEASE_TO_ARM,
            PttPhase.FAULT,
            PttPhase.ARMED,
                -> if (pressedMask.get() == 0) {
                setReleasedState()
            }
        }
    }

    private suspend fun handleCancel(reason: String) {
        // Stops the radio if it or the coordinator is transmitting. Otherwise every phase,
        // including FAULT and RELEASE_TO_ARM, returns to ARMED, with the reason kept only when the
        // radio has a lastError.
        if (
            controller.state.value.operation == OperationState.TRANSMITTING ||
            mutableState.value.phase in setOf(
                PttPhase.STARTING,
                PttPhase.TRANSMITTING,
                PttPhase.STOPPING,
            )
        ) {
            stopRadio(reason)
            return
        }
        setReleasedState(message = if (controller.state.value.lastError != null) reason else null)
    }

    private suspend fun handleRadioStopped(command: PttCommand.RadioStopped) {
        val phase = mutableState.value.phase
        // STOPPING is excluded because stopRadio is already settling that phase; ARMED, DEBOUNCING
        // and FAULT have nothing to stop.
        if (phase !in setOf(
                PttPhase.STARTING,
                PttPhase.TRANSMITTING,
                PttPhase.RELEASE_TO_ARM,
            )
        ) return
        // Bumped so a Down that saved the old epoch cannot key after the radio stopped.
        cancellationEpoch.incrementAndGet()
        if (
            phase in setOf(PttPhase.STARTING, PttPhase.TRANSMITTING) &&
            controller.state.value.operation == OperationState.TRANSMITTING
        ) {
            stopRadio(command.reason)
            return
        }
        if (pressedMask.get() == 0) {
            setReleasedState()
        } else if (phase != PttPhase.RELEASE_TO_ARM || command.timedOut) {
            mutableState.value = PttCoordinatorState(
                phase = PttPhase.RELEASE_TO_ARM,
                activeSources = currentSources(),
                message = releaseToArmMessage(command.reason),
            )
        }
    }

    private suspend fun stopRadio(reason: String) {
        // STOPPING is published before the suspending stop call, so the watchdog and the health
        // collector see an active phase meanwhile.
        mutableState.value = PttCoordinatorState(
            phase = PttPhase.STOPPING,
            activeSources = currentSources(),
            message = reason,
        )

        controller.stopTransmit()
            .onSuccess {
                gatewayOwnsTransmit.set(false)

                if (pressedMask.get() == 0) {
                    setReleasedState()
                } else {
                    mutableState.value = PttCoordinatorState(
                        phase = PttPhase.RELEASE_TO_ARM,
                        activeSources = currentSources(),
                        message = "Release every PTT control before transmitting again.",
                    )
                }
                return
            }

        // When stop is not confirmed, the connection is closed and the state parks in FAULT; only
        // a Cancel, or an Up with no held source, returns it to ARMED.
        controller.disconnect()
        mutableState.value = PttCoordinatorState(
            phase = PttPhase.FAULT,
            activeSources = currentSources(),
            message = "Transmit stop was not confirmed; the CJ-1 connection was closed.",
        )
    }

    private fun validateTransmit(pttHeld: Boolean): ValidationResult {
        val radio = controller.state.value
        val hardwareHealth = deviceHealth.state.value
        // Android readings override the radio's own when present. For example, device 42% and
        // radio 60% gives 42%; a device value of null keeps 60%.
        val effectiveRadio = radio.copy(
            batteryPercent = hardwareHealth.batteryPercent ?: radio.batteryPercent,
            temperatureCelsius = hardwareHealth.batteryTemperatureCelsius
                ?: radio.temperatureCelsius,
        )
        val channel = effectiveRadio.currentChannel
        // With no current channel the channel checks contribute no issues.
        val baseValidation = channel?.let {
            RadioValidation.channel(
                channel = it,
                capabilities = controller.capabilities.value,
            )
        } ?: ValidationResult()
        val privacyValidation = ownerTestArc4PrivacyTransmitValidation(
            ownerTestArc4TransmitCompiled = ownerTestArc4TransmitCompiled,
            channel = channel,
            session = privacySession.value,
        )
        // A missing temperature counts as 0.0, so only a reading of 80.0 or more, or the device
        // block, raises thermalFault.
        return TransmitGate.validate(
            TransmitContext(
                state = effectiveRadio,
                capabilities = controller.capabilities.value,
                channel = channel,
                channelValidation = baseValidation,
                privacyValidation,
                pttHeld = pttHeld,
                thermalFault = hardwareHealth.blocksTransmit ||
                    (effectiveRadio.temperatureCelsius ?: 0.0) >= 80.0,
                minimumBatteryPercent = MINIMUM_TRANSMIT_BATTERY_PERCENT,
                timeoutLockout = mutableTimeoutLocked.value,
            ),
        )
    }

    /**
     * First reason transmit would be rejected: the receive hang-time lock, then a pending
     * privacy transition, then the [TransmitGate] checks. Returns `null` when transmit may proceed.
     */
    private fun transmitRejectionMessage(pttHeld: Boolean): String? {
        if (mutableReceiveHangLocked.value) {
            return "Receive hang time active \u2014 PTT locked."
        }
        if (privacyTransitionTransmitBlocked.value) {
            return "PTT is blocked while the channel privacy state is being confirmed."
        }
        // Only the first issue's message is returned; null when TransmitGate reports none.
        return validateTransmit(pttHeld = pttHeld).issues.firstOrNull()?.message
    }

    private fun startReceiveHangLock() {
        // Each RX_ENDED restarts the whole period; with the default of 750 ms, transmit unlocks
        // 750 ms after the latest reception ended.
        receiveHangJob?.cancel()
        // A hang time of zero disables the lock entirely.
        if (receiveHangTimeMs <= 0) {
            mutableReceiveHangLocked.value = false
            return
        }
        mutableReceiveHangLocked.value = true
        receiveHangJob = scope.launch {
            delay(receiveHangTimeMs)
            mutableReceiveHangLocked.value = false
        }
    }

    private fun clearReceiveHangLock() {
        receiveHangJob?.cancel()
        receiveHangJob = null
        mutableReceiveHangLocked.value = false
    }

    /**
     * Locks transmit for [timeoutLockoutTimeMs] after the radio's transmit timeout fired.
     */
    private fun startTimeoutLockout() {
        // Each TX_TIMEOUT restarts the full window, 2000 ms by default; a window of zero leaves
        // transmit unlocked.
        timeoutLockoutJob?.cancel()
        if (timeoutLockoutTimeMs <= 0) {
            mutableTimeoutLocked.value = false
            return
        }
        mutableTimeoutLocked.value = true
        timeoutLockoutJob = scope.launch {
            delay(timeoutLockoutTimeMs)
            timeoutLockoutJob = null
            mutableTimeoutLocked.value = false
        }
    }

    private fun clearTimeoutLockout() {
        timeoutLockoutJob?.cancel()
        timeoutLockoutJob = null
        mutableTimeoutLocked.value = false
    }

    private fun setReleasedState(message: String? = null) {
        // Re-arms the health interlock so the next live transmit can queue its own Cancel.
        healthStopQueued.set(false)
        mutableState.value = PttCoordinatorState(
            phase = PttPhase.ARMED,
            activeSources = emptySet(),
            message = message,
        )
    }

    private fun clearPressedSources() {
        // Held controls are forgotten, and the epoch bump aborts any Down still in flight.
        pressedMask.set(0)
        cancellationEpoch.incrementAndGet()
    }

    private fun currentSources(): Set<PttSource> {
        val mask = pressedMask.get()
        // For example, a mask with the bits of two sources set yields a set of those two sources,
        // in enum order.
        return PttSource.entries
            .filter { source -> mask and source.bit != 0 }
            .toSet()
    }

    private fun updateMask(transform: (Int) -> Int): Boolean {
        // Compare-and-set loop: it retries when another thread changed the mask between read and
        // write. It returns false when the transform leaves the mask unchanged, such as pressing a
        // held source or releasing one not held.
        while (true) {
            val existing = pressedMask.get()
            val updated = transform(existing)
            if (updated == existing) {
                return false
            }
            if (pressedMask.compareAndSet(existing, updated)) {
                return true
            }
        }
    }

    /**
     * Falls back to a fixed text when there is no throwable or message, cuts it to 180 characters,
     * then rewrites key, secret or token assignments in any case. For example, "token: abc"
     * becomes "token=[REDACTED]".
     */
    private fun Throwable?.safeMessage(): String =
        (this?.message ?: "The CJ-1 rejected the transmit request.")
            .take(180)
            .replace(Regex("(?i)(key|secret|token)\\s*[:=]\\s*\\S+"), "$1=[REDACTED]")

    internal companion object {
        const val DEFAULT_TX_TIMEOUT_LOCKOUT_MS = 2000L
        const val DEFAULT_RECEIVE_HANG_TIME_MS = 750L
        const val PRESS_DEBOUNCE_MS = 75L
        const val RADIO_TX_TIMEOUT_MESSAGE = "Transmit stopped by the timeout timer."
        const val RADIO_TX_ENDED_MESSAGE = "The CJ-1 reported that transmit ended."
        // The health interlock queues a stop only in these phases.
        val LIVE_HEALTH_STOP_PHASES = setOf(
            PttPhase.STARTING,
            PttPhase.TRANSMITTING,
        )
    }
}

/**
 * Shared by the pre-key TransmitGate check and liveTransmitInterlockReason, so refusing to key and
 * stopping a live transmit use the same threshold.
 */
private const val MINIMUM_TRANSMIT_BATTERY_PERCENT = 5

/**
 * Returns null when no privacy session is active. Otherwise the result is clean
 * only when the owner-test ARC4 transmit path is compiled in and the session is
 * ARC4, hardware-confirmed, authorized and bound to [channel].
 */
fun ownerTestArc4PrivacyTransmitValidation(
    ownerTestArc4TransmitCompiled: Boolean,
    channel: RadioChannel?,
    session: RadioPrivacySessionState,
): ValidationResult? {
    // An inactive session adds no privacy check. An active one fails if any condition below is
    // unmet; for example, an authorized ARC4_40 session bound to another channel id, or no channel
    // at all, yields the error.
    if (!session.active) return null
    val encryptedTransmitReady = ownerTestArc4TransmitCompiled &&
        session.algorithm == PrivacyAlgorithm.ARC4_40 &&
        session.hardwareWriteConfirmed &&
        session.encryptedTransmitAuthorized &&
        channel != null &&
        session.channelId == channel.id
    return if (encryptedTransmitReady) {
        ValidationResult()
    } else {
        ValidationResult(
            listOf(
                ValidationIssue(
                    "privacy",
                    "Encrypted PTT needs an acknowledged ARC4 session and " +
                        "an active radio-service authorization.",
                    ValidationSeverity.ERROR,
                ),
            ),
        )
    }
}

/**
 * The reason is joined with a single space, so it should end with its own punctuation.
 */
internal fun releaseToArmMessage(reason: String): String = "$reason Release every PTT control before transmitting again."

/**
 * Returns why transmit must stop: a severe thermal condition or a battery level
 * below [MINIMUM_TRANSMIT_BATTERY_PERCENT]; null when neither applies.
 */
internal fun DeviceHealthSnapshot.liveTransmitInterlockReason(): String? = when {
    // Thermal is checked first, so when both apply only the thermal reason is returned. A null
    // battery never triggers a stop; 4% does, 5% does not.
    blocksTransmit ->
        "Transmit stopped because Android reported a severe thermal condition."
    batteryPercent != null &&
        batteryPercent < MINIMUM_TRANSMIT_BATTERY_PERCENT ->
        "Transmit stopped because the battery fell below the transmit threshold."
    else -> null
}
