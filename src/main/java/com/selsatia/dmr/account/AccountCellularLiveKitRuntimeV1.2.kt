package com.selsatia.dmr.account

import android.content.Context
import android.os.Process
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import livekit.org.webrtc.AudioTrackSink

enum class AccountCellularMediaPhase {
    Unavailable,
    Idle,
    Connected,
    Degraded,
    RemoteAudio,
    LocalHold
}

/**
 * Context may be null only when a roomFactory is passed in, because the default factory calls
 * requireNotNull on it and throws IllegalArgumentException.
 */
class AccountCellularLiveKitRuntimeV1(
    context: Context?,
    private val api: AccountApiClient,
    private val account: AccountCellularAuthorizationSource,
    private val roomFactory: AccountCellularRoomFactory =
        LiveKitAccountCellularRoomFactory(requireNotNull(context).applicationContext),
    runtimeScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val now: () -> Instant = { Instant.now() },
    // Kills the whole process; exits with LOCAL_CAPTURE_FATAL_EXIT_CODE if that does not end it.
    private val terminateProcess: () -> Unit = {
        try {
            Process.killProcess(Process.myPid())
        } catch (_: Throwable) {
            exitProcess(LOCAL_CAPTURE_FATAL_EXIT_CODE)
        }
        exitProcess(LOCAL_CAPTURE_FATAL_EXIT_CODE)
    },
    private val localCaptureCloseTimeoutMillis: Long = LOCAL_CAPTURE_CLOSE_TIMEOUT_MS,
    private val startDaemonThread: (String, () -> Unit) -> Thread =
        { name, task -> thread(name = name, isDaemon = true, start = true, block = task) },
    private val afterFinalSourceRelease: suspend () -> Unit = {},
    private val incomingArchiveSinkFactory: AccountIncomingArchiveSinkFactory =
        DisabledAccountIncomingArchiveSinkFactory()
) : AccountCellularMediaRuntime {
    private val scope = runtimeScope
    private val sessionMutex = Mutex()
    private val floorMutex = Mutex()
    private val sessionJobsLock = Any()
    private val generation = AtomicLong(0L)
    private val connectAttemptEpoch = AtomicLong(0L)
    private val floorCycleCounter = AtomicLong(0L)
    private val remoteHintEpoch = AtomicLong(0L)
    private val pressEpoch = AtomicLong(0L)
    private val pressedState = AtomicLong(0L)
    private val mutableStatus = MutableStateFlow(AccountCellularMediaStatus())
    override val status: StateFlow<AccountCellularMediaStatus> = mutableStatus.asStateFlow()
    private val incomingArchiveSinks = LinkedHashMap<AccountCellularRemoteAudioTrack, AudioTrackSink>()

    @Volatile
    private var authorization: AccountCellularAuthorization? = null

    @Volatile
    private var room: AccountCellularRoom? = null

    @Volatile
    private var grant: AccountCellularLiveKitGrant? = null

    @Volatile
    private var activeFloor: AccountCellularFloorLease? = null

    @Volatile
    private var activeFloorCycle: Long? = null

    @Volatile
    private var activeFloorHoldEpoch: Long? = null

    private var roomEventsJob: Job? = null
    private var floorRenewalJob: Job? = null
    private var floorExpiryJob: Job? = null
    private var authorizationRefreshJob: Job? = null
    private var authorizationExpiryJob: Job? = null
    private var remoteHintExpiryJob: Job? = null
    private var authorizationRefreshOwner: Long? = null
    private var authorizationExpiryOwner: Long? = null

    init {
        scope.launch {
            account.cellularAuthorization.collect { newAuthorization ->
                try {
                    // NonCancellable lets the status and timer update finish even if the runtime
                    // scope is cancelled partway through.
                    withContext(NonCancellable) {
                        sessionMutex.withLock {
                            // The lock order is sessionMutex first, then floorMutex; this block
                            // and the check below both follow that order.
                            val sessionActive = floorMutex.withLock { hasActiveSessionLocked() }
                            val changedToUnavailable =
                                authorization?.canConnectCellular == true &&
                                    newAuthorization?.canConnectCellular != true
                            // A session is torn down only when authorization goes from connectable
                            // to not connectable. A new connectable value keeps the active
                            // session.
                            if (sessionActive && changedToUnavailable) terminateLocked()
                            // Timers from the previous authorization are cancelled before it is
                            // replaced, so they never act on the new value.
                            cancelAuthorizationLifecycleLocked()
                            authorization = newAuthorization
                            // Every authorization change resets the microphone and remote playback
                            // flags and sets publicStatus to Unknown, even when a session stays
                            // active.
                            mutableStatus.value =
                                mutableStatus.value.copy(
                                    phase =
                                        if (newAuthorization?.canConnectCellular == true) {
                                            AccountCellularMediaPhase.Idle
                                        } else {
                                            AccountCellularMediaPhase.Unavailable
                                        },
                                    cellularAvailable = newAuthorization?.canConnectCellular == true,
                                    localMicrophoneEnabled = false,
                                    localMicrophoneMuted = null,
                                    remotePlaying = false,
                                    publicStatus = AccountLiveFloorStatus.Unknown
                                )
                            // The active-session check is made again because terminateLocked above
                            // may have ended the session. Lifecycle timers start only when no
                            // session exists.
                            if (
                                newAuthorization?.canConnectCellular == true &&
                                !floorMutex.withLock { hasActiveSessionLocked() }
                            ) {
                                scheduleAuthorizationLifecycleLocked(newAuthorization)
                            }
                        }
                    }
                } catch (cause: ArithmeticException) {
                    withContext(NonCancellable) {
                        sessionMutex.withLock {
                            terminateLocked()
                            sealSession()
                            mutableStatus.value =
                                AccountCellularMediaStatus(
                                    phase = AccountCellularMediaPhase.Unavailable,
                                    cellularAvailable = false,
                                    localMicrophoneEnabled = false,
                                    localMicrophoneMuted = null,
                                    remotePlaying = false,
                                    publicStatus = AccountLiveFloorStatus.Unknown
                                )
                        }
                    }
                }
            }
        }
    }
    private companion object {
        const val FLOOR_ENABLE_MARGIN_MS = 100L
        const val FLOOR_HINT_TOPIC = "linkd.floor.v1"
        const val FLOOR_RENEW_INTERVAL_MS = 750L
        const val LOCAL_CAPTURE_CLOSE_TIMEOUT_MS = 1000L
        const val LOCAL_CAPTURE_FATAL_EXIT_CODE = 70
        const val MICROPHONE_CONTROL_TIMEOUT_MS = 1000L
        /**
         * The pressed state uses the low two bits. PRESSED_MASK 3 is 0b11, which matches
         * PRESSED_MASK_BITS = 2.
         */
        const val PRESSED_MASK = 3
        const val PRESSED_MASK_BITS = 2
        const val ROOM_CONNECT_TIMEOUT_MS = 15000L
        const val SERVER_REVALIDATION_WINDOW_MS = 60000L
    }

}
