/*
 * Runs the radio as an Android foreground service. onCreate registers exported receivers for
 * hardware PTT and knob broadcasts and wires account presence and call alerts into an
 * AccountForegroundRadioExperience. It also launches collectors on the communication engine and
 * radio controller that drive the notification, wake lock, cues, fault recovery and media-playback
 * promotion. onStartCommand re-enters the foreground on every start, then acts on connect,
 * lock-to-RF, stop-TX, stop-radio and call-alert intents. PTT release, fenced by the receipt from
 * RadioServiceStatus, precedes lock-to-RF reconnects, user stops and teardown. onDestroy finishes
 * release and disconnect in a scope that outlives the main one.
 */
package com.selsatia.dmr.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.selsatia.dmr.PhysicalPttInputManager
import com.selsatia.dmr.R
import com.selsatia.dmr.account.AccountCallAlertDecision
import com.selsatia.dmr.account.AccountCellularAuthorization
import com.selsatia.dmr.account.AccountCellularPttEngineV1
import com.selsatia.dmr.account.AccountClientState
import com.selsatia.dmr.account.AccountForegroundRadioExperience
import com.selsatia.dmr.account.AccountRepository
import com.selsatia.dmr.audio.RadioCue
import com.selsatia.dmr.audio.RadioCueController
import com.selsatia.dmr.audio.radioCueFor
import com.selsatia.dmr.core.model.LinkdCallAlert
import com.selsatia.dmr.core.model.LinkdCallAlertState
import com.selsatia.dmr.core.model.LinkdPresenceStatus
import com.selsatia.dmr.core.model.LinkdRadioTransport
import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.cps.CpsDurableRecoveryFence
import com.selsatia.dmr.data.LocalDataMutationBarrier
import com.selsatia.dmr.data.LocalDataMutationBarrierState
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEvent
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.PttInputSource
import com.selsatia.dmr.engine.api.TransportAuthorizationGate
import com.selsatia.dmr.engine.api.TransportAuthorizationOperation
import com.selsatia.dmr.engine.api.TransportAuthorizationRequest
import com.selsatia.dmr.engine.hybrid.HybridAutoEngine
import com.selsatia.dmr.engine.mesh.OfflineMeshEngine
import com.selsatia.dmr.input.ACTION_CJ1_KNOB_TIMER
import com.selsatia.dmr.input.Cj1TopKnobInputBroker
import com.selsatia.dmr.input.EXTRA_CJ1_KNOB_TIMER
import com.selsatia.dmr.ptt.Cj1PhysicalPttBroadcastRouter
import com.selsatia.dmr.ptt.Cj1PhysicalPttBroadcasts
import com.selsatia.dmr.ptt.PhysicalKeyEdge
import com.selsatia.dmr.ptt.PhysicalPttInputBroker
import com.selsatia.dmr.ptt.PhysicalPttServiceRouter
import com.selsatia.dmr.ptt.PttCoordinator
import com.selsatia.dmr.radio.api.RadioController
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Foreground radio runtime: keeps the selected transport connected, routes the CJ-1 hardware PTT
 * and knob broadcasts, shows notification 10101 and account call alerts, and releases every PTT
 * source before it stops.
 */
@AndroidEntryPoint(Service::class)
class LinkdRadioService : Hilt_LinkdRadioService() {
    @Inject lateinit var controller: RadioController
    @Inject lateinit var communicationEngine: CommunicationEngine
    @Inject lateinit var hybridAutoEngine: HybridAutoEngine
    @Inject lateinit var offlineMeshEngine: OfflineMeshEngine
    @Inject lateinit var transportAuthorizationGate: TransportAuthorizationGate
    @Inject lateinit var pttCoordinator: PttCoordinator
    @Inject lateinit var accountRepository: AccountRepository
    @Inject internal lateinit var accountCellularEngine: AccountCellularPttEngineV1
    @Inject lateinit var physicalPttInputBroker: PhysicalPttInputBroker
    @Inject lateinit var cj1TopKnobInputBroker: Cj1TopKnobInputBroker
    @Inject lateinit var physicalPttInputManager: PhysicalPttInputManager
    @Inject lateinit var serviceStatus: RadioServiceStatus
    @Inject lateinit var localDataMutationBarrier: LocalDataMutationBarrier
    @Inject lateinit var cpsDurableRecoveryFence: CpsDurableRecoveryFence
    @Inject lateinit var radioCueController: RadioCueController

    /**
     * Main-immediate scope for every collector and all intent work. It is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Outlives scope so the release and disconnect in onDestroy run to the end.
    private val teardownScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The receipt from serviceStarted() gates connect requests and physical PTT starts, and it is
     * passed back to serviceStatus when the service stops.
     */
    private var serviceReceipt = 0L
    /**
     * Set by the state collector on CONNECTED or DEGRADED and not reset in this class, so a FAULT
     * after any earlier session in this service's life can start recovery.
     */
    @Volatile internal var hadConnectedSession = false
    /**
     * Set by STOP_RADIO and onDestroy, and cleared by a connect or lock-to-RF request. A recovery
     * job ends at its next check while it is set.
     */
    @Volatile internal var userRequestedDisconnect = false
    /**
     * The FAULT handler starts a new round only when this is null or no longer active, so only one
     * round runs at a time.
     */
    internal var recoveryJob: Job? = null
    /**
     * Whether the last startForegroundCompat call included the media-playback type.
     */
    internal var mediaPlaybackForegroundActive = false
    internal var accountForegroundExperience: AccountForegroundRadioExperience? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Maps each alert id to its notification identity. A refresh uses it to skip alerts already
     * shown and to cancel alerts no longer pending.
     */
    private val callAlertNotifications = mutableMapOf<String, AccountCallAlertNotificationIdentity>()
    /**
     * Slots only ever grow, so each newly shown alert gets notification and request-code numbers
     * unused by earlier alerts in this service's life.
     */
    private var nextCallAlertSlot = 0

    /**
     * Broadcast edges become the broker's pressed state: DOWN means pressed, and any other edge
     * means released.
     */
    private val physicalPttBroadcastRouter = Cj1PhysicalPttBroadcastRouter { edge ->
        physicalPttInputBroker.setPressed(edge == PhysicalKeyEdge.DOWN)
    }
    private val physicalPttReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            physicalPttBroadcastRouter.handle(intent.action)
        }
    }
    private val knobReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the timer extra is offered as 0.
            cj1TopKnobInputBroker.offer(intent.getIntExtra(EXTRA_CJ1_KNOB_TIMER, 0))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // 0 while a CPS programming lease or the previous run still owns the radio.
        serviceReceipt = serviceStatus.serviceStarted()
        // Channels are created on every onCreate. Android keeps an existing channel with the same
        // id and only updates its name.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannels(
            listOf(
                NotificationChannel(RADIO_CHANNEL_ID, "Radio", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(CALL_ALERT_CHANNEL_ID, "Call alerts", NotificationManager.IMPORTANCE_HIGH),
            )
        )
        // The firmware sends these broadcasts, so they must be exported.
        ContextCompat.registerReceiver(
            this,
            physicalPttReceiver,
            IntentFilter(Cj1PhysicalPttBroadcasts.ACTION_DOWN).apply {
                addAction(Cj1PhysicalPttBroadcasts.ACTION_UP)
            },
            ContextCompat.RECEIVER_EXPORTED,
        )
        ContextCompat.registerReceiver(
            this,
            knobReceiver,
            IntentFilter(ACTION_CJ1_KNOB_TIMER),
            ContextCompat.RECEIVER_EXPORTED,
        )
        // Repository calls are bound into small invokable objects and passed as function values.
        // The experience receives this service's main scope.
        val updatePresence = OnCreateUpdatePresence(accountRepository)
        val clearPresence = OnCreateClearPresence(accountRepository)
        val refreshCallAlerts = OnCreateRefreshCallAlerts(accountRepository)
        accountForegroundExperience = AccountForegroundRadioExperience(
            scope = scope,
            updatePresence = { groupId, status, transport -> updatePresence(groupId, status, transport) },
            clearPresence = { groupId -> clearPresence(groupId) },
            refreshCallAlerts = { refreshCallAlerts() },
            onCallAlertsRefreshed = OnCreatePublishCallAlerts(this),
        )
        // Connection state drives recovery, the wake lock, the notification and media-playback
        // promotion through OnCreateConnectionStateCollector.
        scope.launch {
            communicationEngine.state.collect(OnCreateConnectionStateCollector(this@LinkdRadioService, this))
        }
        // Engine events and controller events each map to radio cues through their own collector.
        scope.launch { communicationEngine.events.collect(OnCreateCueEventCollector(this@LinkdRadioService)) }
        scope.launch { controller.events.collect(OnCreateRadioEventCollector(this@LinkdRadioService)) }
        val foregroundGroupId = OnCreateForegroundGroupId(this)
        // Recomputes the account talkgroup whenever engine state, account state or cellular
        // authorization changes. Because of distinctUntilChanged, activate and deactivate run only
        // when the group id changes: null to "g1" activates, and a second "g1" does nothing.
        scope.launch {
            combine(
                communicationEngine.state,
                accountRepository.state,
                accountRepository.cellularAuthorization,
            ) { state, access, authorization -> foregroundGroupId(state, access, authorization) }
                .distinctUntilChanged()
                .collect(OnCreateForegroundExperienceCollector(this@LinkdRadioService))
        }
        // Each press and release launches its own coroutine, so the router's collection is never
        // blocked. A press requests a grant only if serviceStatus still accepts this receipt. A
        // release forces a release only when isPhysicalPttReleased reports false.
        scope.launch {
            PhysicalPttServiceRouter(
                onPress = {
                    scope.launch {
                        requestPttIfServiceGenerationAccepted(serviceStatus, serviceReceipt) {
                            requestPhysicalPttGrant()
                        }
                    }
                },
                onRelease = {
                    scope.launch { if (!isPhysicalPttReleased()) forceReleasePhysicalPtt() }
                },
            ).collect(physicalPttInputBroker.pressed)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start may come from startForegroundService, so go to the foreground first.
        startForegroundCompat(
            notification = buildNotification(communicationEngine.state.value),
            mediaPlaybackCapable = mediaPlaybackForegroundActive,
        )
        val stopSelfResult = OnStartCommandStopSelfResult(this)
        when (val action = intent?.action) {
            // Connect and lock-to-RF share guards. A receipt of 0 or less, or a pending CPS
            // durable recovery, refuses the request and stops the service for this startId.
            ACTION_LOCK_RF, actionFor(RadioNotificationAction.CONNECT) -> {
                if (serviceReceipt <= 0L || cpsDurableRecoveryFence.isPending()) {
                    stopSelfResult(startId)
                    return START_NOT_STICKY
                }
                // While the local data barrier is not OPEN, all PTT is released for deletion and
                // the service stops instead of connecting. A release failure does not prevent the
                // stop.
                if (localDataMutationBarrier.snapshot() != LocalDataMutationBarrierState.OPEN) {
                    scope.launch {
                        runCatching { ReleaseAllForDeletion(this@LinkdRadioService)() }
                        stopSelfResult(startId)
                    }
                    return START_NOT_STICKY
                }
                // A connect request clears any earlier user stop, so fault recovery can run again.
                userRequestedDisconnect = false
                scope.launch {
                    // Lock-to-RF releases all PTT before switching the hybrid engine to CJ-1 RF.
                    // If that release fails, the selected engine is disconnected and no reconnect
                    // is attempted.
                    if (action == ACTION_LOCK_RF) {
                        runCatching { ReleaseAllForReconnect(this@LinkdRadioService)() }
                            .onFailure {
                                runDisconnectAfterFailedRelease(DisconnectSelectionEngine(communicationEngine))
                                return@launch
                            }
                        LockToCj1Rf(hybridAutoEngine)()
                    } else if (!isConnectAuthorized(communicationEngine.state.value.transport)) {
                        return@launch
                    }
                    // Both the lock-to-RF and connect paths finish by calling EnsureConnected on
                    // this service.
                    EnsureConnected(this@LinkdRadioService)()
                }
            }

            // Stop-TX releases all PTT. If any release step fails, the selected engine is
            // disconnected.
            actionFor(RadioNotificationAction.STOP_TX) -> scope.launch {
                releaseAllServicePtt("Transmit stopped from the notification.")
                    .onFailure { runDisconnectAfterFailedRelease(DisconnectSelectionEngine(communicationEngine)) }
            }

            actionFor(RadioNotificationAction.STOP_RADIO) -> {
                // Set before the launch, so a FAULT during this teardown does not schedule
                // recovery. Any running recovery is cancelled too.
                userRequestedDisconnect = true
                recoveryJob?.cancel()
                scope.launch {
                    // A release failure is ignored: the engine is disconnected and the service
                    // stopped regardless.
                    runCatching { ReleaseAllForUserStop(this@LinkdRadioService)() }
                    DisconnectEngine(communicationEngine)()
                    stopSelfResult(startId)
                }
            }

            ACTION_CALL_ALERT_ACCEPT, ACTION_CALL_ALERT_DECLINE -> {
                // Without the alert id extra, the intent is ignored.
                val alertId = intent.getStringExtra(EXTRA_CALL_ALERT_ID) ?: return START_NOT_STICKY
                val decision = if (action == ACTION_CALL_ALERT_ACCEPT) {
                    AccountCallAlertDecision.ACCEPT
                } else {
                    AccountCallAlertDecision.DECLINE
                }
                // The accept or decline decision goes to the repository on the main scope.
                scope.launch { accountRepository.respondToCallAlert(alertId, decision) }
            }
        }
        // Every path returns START_NOT_STICKY, so Android does not recreate the service on its own
        // after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // User disconnect is marked and recovery cancelled first, so no reconnect can start during
        // teardown.
        userRequestedDisconnect = true
        recoveryJob?.cancel()
        // The receipt is captured before anything is torn down. serviceStopping is reported now,
        // but serviceStopped only after release and disconnect finish in teardownScope.
        val receipt = serviceReceipt
        serviceStatus.serviceStopping(receipt)
        unregisterReceiver(physicalPttReceiver)
        unregisterReceiver(knobReceiver)
        // onDestroy cannot suspend, so the experience is cancelled without waiting for it.
        accountForegroundExperience?.cancelWithoutJoin()
        accountForegroundExperience = null
        scope.cancel()
        // The transmit wake lock is dropped immediately rather than after the asynchronous
        // teardown.
        updateWakeLock(held = false, timeout = null)
        teardownScope.launch {
            // A release failure is swallowed so the disconnect and serviceStopped still run.
            runCatching { OnDestroyTeardownReleaseAll(this@LinkdRadioService)() }
            OnDestroyTeardownDisconnect(communicationEngine)()
            serviceStatus.serviceStopped(receipt)
        }
        super.onDestroy()
    }

    /**
     * Releases the broadcast, mapped-key and touch/Bluetooth PTT paths and stops any transmit,
     * with new PTT starts fenced off until the release is done. The first failure is returned.
     */
    internal suspend fun releaseAllServicePtt(reason: String): Result<Unit> {
        // If acquirePttStartFenceOrNull returns null, the release still runs, with no fence to
        // close afterwards.
        val fence = serviceStatus.acquirePttStartFenceOrNull(serviceReceipt)
        try {
            // Waits for PTT starts already in flight for this receipt before any source is
            // released.
            serviceStatus.awaitPttStartsDrained(serviceReceipt)
            physicalPttBroadcastRouter.release()
            ReleasePhysicalPtt(this)()
            physicalPttInputBroker.release()
            // The forceStop failure is captured rather than thrown, so every PttInputSource is
            // still released afterwards.
            val stopped = runCatching { pttCoordinator.forceStop(reason) }
            val released = PttInputSource.entries.map { source -> ReleasePttRef(communicationEngine)(source) }
            // The stop result comes first, then the sources in entry order. If forceStop succeeds
            // and the second source fails, that second failure is returned. If every step
            // succeeds, the result is success.
            return (listOf(stopped) + released).firstOrNull { it.isFailure } ?: Result.success(Unit)
        } finally {
            fence?.close()
        }
    }

    /** A few spaced reconnect attempts after a FAULT; stops at the first success or user stop. */
    internal fun scheduleBoundedRecovery() {
        // Attempt n waits n × RECOVERY_BASE_DELAY_MS, so the delays are 2, 4 and 6 seconds, and
        // attempts start about 2, 6 and 12 seconds after the FAULT plus the time taken by earlier
        // attempts.
        recoveryJob = scope.launch {
            for (attempt in 1..RECOVERY_ATTEMPTS) {
                delay(RECOVERY_BASE_DELAY_MS * attempt)
                if (userRequestedDisconnect) return@launch
                // A path whose PTT could not be released is not reconnected.
                if (runCatching { recoverInterruptedPath() }.isFailure) return@launch
                // After three failed attempts the job simply ends. A later FAULT can then schedule
                // a new round.
                if (EnsureConnected(this@LinkdRadioService)().isSuccess) return@launch
            }
        }
    }

    /** Partial wake lock while transmitting, bounded by the channel timeout when there is one. */
    internal fun updateWakeLock(held: Boolean, timeout: Int?) {
        // The lock is created once, on first use, and is not reference counted, so a single
        // release frees it.
        val lock = wakeLock ?: getSystemService(PowerManager::class.java)!!
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "linkd:radio-transmit")
            .also {
                it.setReferenceCounted(false)
                wakeLock = it
            }
        // Acquiring happens only when the lock is not already held. A new timeout while the lock
        // is held takes effect only after a release and a fresh acquire.
        if (!held) {
            if (lock.isHeld) lock.release()
        } else if (!lock.isHeld) {
            // The timeout is in seconds and acquire takes milliseconds: 60 gives 60000 ms, after
            // which the lock frees itself. Without a timeout the lock is held until released.
            if (timeout != null) lock.acquire(timeout * 1_000L) else lock.acquire()
        }
    }

    /**
     * The text joins the connection and operation names in lower case with underscores turned into
     * spaces: CONNECTED and TRANSMITTING give "connected, transmitting".
     */
    internal fun buildNotification(state: CommunicationState): Notification {
        val presentation = notificationPresentation(state.transport)
        val builder = NotificationCompat.Builder(this, RADIO_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_radio_notification)
            .setContentTitle(presentation.serviceTitle)
            .setContentText(
                "${state.connection.name.lowercase().replace('_', ' ')}, " +
                    state.operation.name.lowercase().replace('_', ' ')
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        openAppIntent(OPEN_APP_REQUEST_CODE)?.let(builder::setContentIntent)
        // Stop TX appears only while transmitting, and Connect only when the connection is neither
        // CONNECTED nor DEGRADED. The stop or disconnect action is always present.
        if (state.operation == CommunicationOperationState.TRANSMITTING) {
            // Each action's enum ordinal serves as its request code, so the three service
            // PendingIntents stay distinct.
            builder.addAction(0, "Stop TX", serviceIntent(RadioNotificationAction.STOP_TX.ordinal, actionFor(RadioNotificationAction.STOP_TX)))
        }
        if (state.connection != CommunicationConnectionState.CONNECTED &&
            state.connection != CommunicationConnectionState.DEGRADED
        ) {
            builder.addAction(0, "Connect", serviceIntent(RadioNotificationAction.CONNECT.ordinal, presentation.connectServiceAction))
        }
        builder.addAction(
            0,
            presentation.disconnectActionLabel,
            serviceIntent(RadioNotificationAction.STOP_RADIO.ordinal, actionFor(RadioNotificationAction.STOP_RADIO)),
        )
        return builder.build()
    }

    internal fun startForegroundCompat(notification: Notification, mediaPlaybackCapable: Boolean) {
        // Connected-device is always requested, microphone only when RECORD_AUDIO is granted, and
        // media playback only when the caller asks.
        val types = RadioForegroundServiceTypes(
            connectedDevice = true,
            // The microphone type is refused without the permission.
            microphone = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED,
            mediaPlayback = mediaPlaybackCapable,
        )
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, types.serviceTypeMask())
        // The media flag is recorded only after startForeground returns, so a promotion that
        // throws leaves the previous value.
        mediaPlaybackForegroundActive = types.mediaPlayback
    }

    /** The account talkgroup to keep present while account cellular is connected, else null. */
    internal fun accountCellularForegroundGroupId(state: CommunicationState): String? =
        accountRepository.state.value.selectedTalkgroupId.takeIf {
            state.transport == CommunicationTransport.CELLULAR &&
                (state.connection == CommunicationConnectionState.CONNECTED ||
                    state.connection == CommunicationConnectionState.DEGRADED)
        }

    /** Shows the pending alerts addressed to this user in the group and removes the others. */
    internal fun publishAccountCallAlertNotifications(cursor: String) {
        val account = accountRepository.state.value
        // The cursor is compared with each alert's group id. With no alert list, incoming is empty
        // and every alert already shown is cancelled.
        val incoming = account.callAlerts?.alerts.orEmpty().filter { alert ->
            alert.groupId == cursor &&
                alert.state == LinkdCallAlertState.PENDING &&
                alert.target.userId == account.user?.id
        }
        val manager = getSystemService(NotificationManager::class.java)!!
        for (alert in incoming) {
            // An alert already shown is skipped, so a refresh neither posts it again nor replays
            // the cue.
            if (alert.id in callAlertNotifications) continue
            // Slot n gets notification id 20000 + n and request codes 1000 + 3n, +1 and +2. Slot
            // 2, for example, gives notification 20002 and codes 1006 (open), 1007 (accept) and
            // 1008 (decline).
            val slot = nextCallAlertSlot++
            val identity = AccountCallAlertNotificationIdentity(
                notificationId = CALL_ALERT_NOTIFICATION_BASE + slot,
                openAppRequestCode = CALL_ALERT_REQUEST_CODE_BASE + slot * 3,
                acceptRequestCode = CALL_ALERT_REQUEST_CODE_BASE + slot * 3 + 1,
                declineRequestCode = CALL_ALERT_REQUEST_CODE_BASE + slot * 3 + 2,
            )
            callAlertNotifications[alert.id] = identity
            manager.notify(identity.notificationId, callAlertNotification(alert, identity))
            // The call-alert cue plays once for each newly shown alert.
            radioCueController.play(RadioCue.CALL_ALERT)
        }
        // Alerts that are no longer pending, have changed group or have left the list are
        // cancelled and forgotten. Their slots are not reused.
        val current = incoming.mapTo(HashSet()) { it.id }
        callAlertNotifications.keys.filter { it !in current }.forEach { alertId ->
            callAlertNotifications.remove(alertId)?.let { manager.cancel(it.notificationId) }
        }
    }

    /**
     * Asks the authorization gate about this transport and operation and returns only its
     * authorized flag.
     */
    internal suspend fun serviceAuthorizationAllows(
        transport: CommunicationTransport,
        operation: TransportAuthorizationOperation,
    ): Boolean = transportAuthorizationGate.evaluate(TransportAuthorizationRequest(transport, operation)).authorized

    /**
     * The notification auto-cancels when tapped. Accept and decline go back to this service with
     * the alert id as an extra.
     */
    private fun callAlertNotification(
        alert: LinkdCallAlert,
        identity: AccountCallAlertNotificationIdentity,
    ): Notification {
        val builder = NotificationCompat.Builder(this, CALL_ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_radio_notification)
            .setContentTitle("Call alert")
            .setContentText("${alert.sender.displayName} is calling you.")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .addAction(0, "Accept", callAlertIntent(identity.acceptRequestCode, ACTION_CALL_ALERT_ACCEPT, alert.id))
            .addAction(0, "Decline", callAlertIntent(identity.declineRequestCode, ACTION_CALL_ALERT_DECLINE, alert.id))
        openAppIntent(identity.openAppRequestCode)?.let(builder::setContentIntent)
        return builder.build()
    }

    /**
     * Maps each transport to its notification title. The connect action is the same for every
     * transport, and only CJ1_RF labels the stop action "Stop radio".
     */
    private fun notificationPresentation(transport: CommunicationTransport) =
        CommunicationNotificationPresentation(
            displayTransport = transport,
            serviceTitle = when (transport) {
                CommunicationTransport.CJ1_RF -> "CJ-1 RF radio"
                CommunicationTransport.CELLULAR -> "Cellular push-to-talk"
                CommunicationTransport.OFFLINE_DIRECT -> "Offline direct"
                CommunicationTransport.OFFLINE_MESH -> "Offline mesh"
                CommunicationTransport.MESH_GATEWAY -> "Mesh gateway"
            },
            connectServiceAction = actionFor(RadioNotificationAction.CONNECT),
            disconnectActionLabel = if (transport == CommunicationTransport.CJ1_RF) "Stop radio" else "Disconnect",
        )

    /**
     * Returns null when the package has no launch intent, and callers then set no content intent.
     */
    private fun openAppIntent(requestCode: Int): PendingIntent? =
        packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
            PendingIntent.getActivity(this, requestCode, launch, PENDING_INTENT_FLAGS)
        }

    private fun serviceIntent(requestCode: Int, action: String): PendingIntent =
        PendingIntent.getService(
            this,
            requestCode,
            Intent(this, LinkdRadioService::class.java).setAction(action),
            PENDING_INTENT_FLAGS,
        )

    /**
     * With FLAG_UPDATE_CURRENT, a matching PendingIntent would have its extras replaced. The
     * distinct request codes per alert slot keep each alert id on its own intent.
     */
    private fun callAlertIntent(requestCode: Int, action: String, alertId: String): PendingIntent =
        PendingIntent.getService(
            this,
            requestCode,
            Intent(this, LinkdRadioService::class.java).setAction(action).putExtra(EXTRA_CALL_ALERT_ID, alertId),
            PENDING_INTENT_FLAGS,
        )

    /**
     * ORs the requested foreground types. Connected device plus microphone, for example, gives the
     * two bits without media playback.
     */
    private fun RadioForegroundServiceTypes.serviceTypeMask(): Int =
        (if (connectedDevice) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0) or
            (if (microphone) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0) or
            (if (mediaPlayback) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0)

    companion object {
        const val ACTION_LOCK_RF = "com.selsatia.dmr.action.LOCK_RF"
        const val NOTIFICATION_ID = 10101
        private const val ACTION_CALL_ALERT_ACCEPT = "com.selsatia.dmr.action.CALL_ALERT_ACCEPT"
        private const val ACTION_CALL_ALERT_DECLINE = "com.selsatia.dmr.action.CALL_ALERT_DECLINE"
        private const val EXTRA_CALL_ALERT_ID = "alertId"
        private const val RADIO_CHANNEL_ID = "linkd_radio"
        private const val CALL_ALERT_CHANNEL_ID = "linkd_call_alerts"
        private const val OPEN_APP_REQUEST_CODE = 100
        private const val CALL_ALERT_NOTIFICATION_BASE = 20_000
        private const val CALL_ALERT_REQUEST_CODE_BASE = 1_000
        private const val RECOVERY_ATTEMPTS = 3
        private const val RECOVERY_BASE_DELAY_MS = 2_000L
        private const val PENDING_INTENT_FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

        /** Notification action strings: the enum name under the app's action prefix. */
        fun actionFor(action: RadioNotificationAction): String = "com.selsatia.dmr.action.${action.name}"
    }
}

/** Cellular account playback needs the media-playback foreground only while connected. */
internal fun shouldActivateAccountCellularMediaPlayback(
    hasPrimaryChannel: Boolean,
    hasMediaPlaybackAuthorization: Boolean,
    transport: CommunicationTransport,
    connection: CommunicationConnectionState,
): Boolean = hasPrimaryChannel &&
    hasMediaPlaybackAuthorization &&
    transport == CommunicationTransport.CELLULAR &&
    (connection == CommunicationConnectionState.CONNECTED || connection == CommunicationConnectionState.DEGRADED)

/**
 * Collects every engine state in order on the service's main scope. Each state updates the
 * recovery bookkeeping, the wake lock and the radio notification, and for account cellular
 * sessions it may also promote the service to the media-playback foreground.
 */
private class OnCreateConnectionStateCollector(
    private val service: LinkdRadioService,
    private val scope: CoroutineScope,
) : FlowCollector<CommunicationState> {

    override suspend fun emit(value: CommunicationState) {
        when (value.connection) {
            // Records a live session so that a later FAULT can trigger recovery.
            CommunicationConnectionState.CONNECTED,
            CommunicationConnectionState.DEGRADED,
            -> service.hadConnectedSession = true

            CommunicationConnectionState.FAULT -> {
                // Recovery needs a prior session, no user disconnect, and no active recovery job;
                // a null job counts as inactive.
                if (
                    service.hadConnectedSession &&
                    !service.userRequestedDisconnect &&
                    (service.recoveryJob?.isActive != true)
                ) {
                    service.scheduleBoundedRecovery()
                }
            }

            else -> Unit
        }
        val transmitting = value.operation == CommunicationOperationState.TRANSMITTING
        // The channel timeout comes from the radio controller's current channel, which may be
        // null.
        val profile = service.controller.state.value.currentChannel
        // The channel timeout applies only on CJ1_RF; other transports pass null.
        val timeout = profile?.timeoutSeconds?.takeIf { value.transport == CommunicationTransport.CJ1_RF }
        // The wake lock is held only while transmitting.
        service.updateWakeLock(
            held = transmitting,
            timeout = timeout,
        )
        val notification = service.buildNotification(value)
        // hasPrimaryChannel is always true here, so the test depends on cellular authorization
        // being present, the CELLULAR transport and a live connection.
        val accountPlaybackCandidate = shouldActivateAccountCellularMediaPlayback(
            hasPrimaryChannel = true,
            hasMediaPlaybackAuthorization = service.accountRepository.cellularAuthorization.value != null,
            transport = value.transport,
            connection = value.connection,
        )
        // Non-candidates only refresh notification 10101.
        if (!accountPlaybackCandidate) {
            service.getSystemService(NotificationManager::class.java)!!
                .notify(LinkdRadioService.NOTIFICATION_ID, notification)
            return
        }
        // If already in the media-playback foreground, refresh the notification instead of
        // promoting again.
        if (service.mediaPlaybackForegroundActive) {
            service.getSystemService(NotificationManager::class.java)!!
                .notify(LinkdRadioService.NOTIFICATION_ID, notification)
            return
        }
        // Any exception from promotion counts as failure instead of propagating.
        val promoted = runCatching {
            service.startForegroundCompat(
                notification = notification,
                mediaPlaybackCapable = true,
            )
        }.isSuccess
        // Could not stay in the foreground: release PTT and drop the connection.
        if (!promoted) {
            // The release result is not checked, so the engine disconnects whether or not the
            // release succeeded.
            service.releaseAllServicePtt(
                "Cellular background receive could not stay foreground.",
            )
            service.communicationEngine.disconnect()
        }
    }
}

private class OnCreateCueEventCollector(private val service: LinkdRadioService) :
    FlowCollector<CommunicationEvent> {

    override suspend fun emit(value: CommunicationEvent) {
        // CJ1_RF events never play a cue here; only other transports do.
        if (value.transport == CommunicationTransport.CJ1_RF) return
        // Event types without a mapped cue are ignored.
        val cue = radioCueFor(value.type) ?: return
        // Cues for events outside CJ1_RF go to the shared cue controller.
        service.radioCueController.play(cue)
    }
}

private class OnCreateRadioEventCollector(private val service: LinkdRadioService) :
    FlowCollector<RadioEvent> {

    override suspend fun emit(value: RadioEvent) {
        // No transport filter here: every event type with a mapped cue plays it.
        val cue = radioCueFor(value.type) ?: return
        // Controller events use the same cue mapping as engine events.
        service.radioCueController.play(cue)
    }
}

/**
 * Adapts the combine lambda in onCreate. Changes to access or authorization trigger a
 * recomputation, but the account state is read again from the repository rather than taken from
 * access.
 */
private class OnCreateForegroundGroupId(private val service: LinkdRadioService) {

    /**
     * The result depends only on state, and may be null.
     */
    suspend operator fun invoke(
        state: CommunicationState,
        access: AccountClientState,
        cellularAuthorization: AccountCellularAuthorization?,
    ): String? = service.accountCellularForegroundGroupId(state)
}

private class OnCreateForegroundExperienceCollector(private val service: LinkdRadioService) :
    FlowCollector<String?> {

    /**
     * Null deactivates and a group id activates; nothing happens while no experience exists.
     */
    override suspend fun emit(value: String?) {
        // Runs on every distinct group id, including the first.
        if (value == null) {
            service.accountForegroundExperience?.deactivate()
        } else {
            service.accountForegroundExperience?.activate(value)
        }
    }
}

/**
 * These repository adapters let onCreate pass plain function values to the foreground experience.
 */
private class OnCreateUpdatePresence(private val repository: AccountRepository) {

    /**
     * Forwards the group, status and route to the repository unchanged.
     */
    suspend operator fun invoke(
        groupId: String,
        status: LinkdPresenceStatus,
        route: LinkdRadioTransport,
    ): Unit =
        repository.updatePresence(groupId, status, route)
}

private class OnCreateClearPresence(private val repository: AccountRepository) {

    /**
     * Suspends until the repository clears presence for this group.
     */
    suspend operator fun invoke(groupId: String): Unit =
        repository.clearPresence(groupId)
}

private class OnCreateRefreshCallAlerts(private val repository: AccountRepository) {

    /**
     * Suspends until the repository refreshes call alerts; takes no input.
     */
    suspend operator fun invoke(): Unit =
        repository.refreshCallAlerts()
}

/**
 * The foreground experience calls this after a refresh, and it publishes that cursor's alerts.
 */
private class OnCreatePublishCallAlerts(private val service: LinkdRadioService) :
    (String) -> Unit {

    /**
     * Usable as a plain (String) -> Unit; passes the cursor through unchanged.
     */
    override fun invoke(cursor: String) {
        service.publishAccountCallAlertNotifications(cursor)
    }
}

/**
 * Lets coroutines launched by onStartCommand stop the service for their own startId, so a later
 * start keeps it running.
 */
private class OnStartCommandStopSelfResult(private val service: LinkdRadioService) :
    (Int) -> Boolean {

    /**
     * Stops only when startId matches the latest start; returns whether it stopped.
     */
    override fun invoke(startId: Int): Boolean =
        service.stopSelfResult(startId)
}

private class OnDestroyTeardownReleaseAll(private val service: LinkdRadioService) {

    /**
     * Called inside runCatching in onDestroy, so the thrown failure never stops the disconnect
     * that follows.
     */
    suspend operator fun invoke() {
        // A failed release throws out of this call instead of returning.
        service.releaseAllServicePtt("Radio service stopping.").getOrThrow()
    }
}

private class OnDestroyTeardownDisconnect(private val engine: CommunicationEngine) {

    /**
     * Returns the engine's Result without unwrapping it; the caller handles failure.
     */
    suspend operator fun invoke(): Result<Unit> = engine.disconnect()
}
