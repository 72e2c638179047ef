/*
 * Exposes radio, codeplug and preference state as eagerly started StateFlows with fixed defaults,
 * and turns each screen action into a coroutine on viewModelScope that reports its outcome through
 * the messages flow. Channel and privacy changes share one epoch counter: each new intent closes
 * the transition interlock and increments it, and later steps reopen the interlock or clear state
 * only while their epoch is still current, so a superseded apply cannot undo a newer one. Radio
 * programming that carries privacy state runs under cj1ChannelApplyMutex. Top-knob steps go
 * through a queue drained by one loop started in init, and deleting local data runs a coordinator
 * sequence under a mutation-barrier seal.
 */
package com.selsatia.dmr

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.selsatia.dmr.core.model.Cj1ChannelApplyRequest
import com.selsatia.dmr.core.model.Cj1ChannelApplySource
import com.selsatia.dmr.data.CodeplugImportConfirmationResult
import com.selsatia.dmr.data.CodeplugImportCoordinator
import com.selsatia.dmr.data.CodeplugImportState
import com.selsatia.dmr.input.Cj1KnobStepQueue
import com.selsatia.dmr.input.Cj1KnobTraceRequest
import com.selsatia.dmr.input.Cj1KnobTraceTerminal
import com.selsatia.dmr.input.Cj1QueuedKnobStep
import com.selsatia.dmr.input.Cj1TopKnobDirection
import com.selsatia.dmr.input.Cj1TopKnobRouter
import com.selsatia.dmr.input.nextCj1ChannelForKnob
import com.selsatia.dmr.input.orderedCj1ChannelsForZone
import com.selsatia.dmr.radio.api.PrivacySessionController
import com.selsatia.dmr.radio.api.RadioPrivacySessionState
import com.selsatia.dmr.service.LinkdRadioService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filterNotNull
import com.selsatia.dmr.engine.api.CommunicationTransport
import android.os.PowerManager
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selsatia.dmr.account.AppCellularEngine
import com.selsatia.dmr.account.Cj1BluetoothAudioRoute
import com.selsatia.dmr.account.Cj1PhysicalProfile
import com.selsatia.dmr.account.Cj1RequestedTransport
import com.selsatia.dmr.account.Cj1SignedConfigurationPayload
import com.selsatia.dmr.audio.ChannelAnnouncementController
import com.selsatia.dmr.audio.RadioCueController
import com.selsatia.dmr.core.identity.DeviceProvisioningClient
import com.selsatia.dmr.core.identity.SignedConfigurationReplayDisposition
import com.selsatia.dmr.core.model.AiFeatureSettings
import com.selsatia.dmr.core.model.AnalyzerSample
import com.selsatia.dmr.core.model.Cj1DisplayMode
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.EditorSaveResult
import com.selsatia.dmr.core.model.MetadataRetentionPolicy
import com.selsatia.dmr.core.model.ProgrammableButtonSettings
import com.selsatia.dmr.core.model.ProgrammableRadioAction
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioCueSettings
import com.selsatia.dmr.core.model.RadioDiagnostics
import com.selsatia.dmr.core.model.RadioIdentity
import com.selsatia.dmr.core.model.RadioProfile
import com.selsatia.dmr.core.model.RadioState
import com.selsatia.dmr.core.model.RxGroupList
import com.selsatia.dmr.core.model.ScanList
import com.selsatia.dmr.core.model.Talkgroup
import com.selsatia.dmr.core.model.Zone
import com.selsatia.dmr.core.security.LocalSecurityDataEraser
import com.selsatia.dmr.data.ContactCsvCodec
import com.selsatia.dmr.data.LocalDataDeletionCoordinator
import com.selsatia.dmr.data.LocalDataDeletionParticipant
import com.selsatia.dmr.data.LocalDataDeletionResult
import com.selsatia.dmr.data.LocalDataMutationBarrier
import com.selsatia.dmr.data.UncertainLocalDataDeletionSealException
import com.selsatia.dmr.data.LocalDataShutdownAction
import com.selsatia.dmr.data.attemptEveryLocalDataShutdownAction
import com.selsatia.dmr.data.throwIfLocalDataShutdownIncomplete
import com.selsatia.dmr.data.LocalRadioRepository
import com.selsatia.dmr.data.ZoneCodeplugExportCodec
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.PttInputSource
import com.selsatia.dmr.engine.hybrid.HybridAutoEngine
import com.selsatia.dmr.engine.mesh.AndroidMeshPlatformProbe
import com.selsatia.dmr.engine.mesh.DirectPeerQueueStore
import com.selsatia.dmr.engine.mesh.OfflineMeshEngine
import com.selsatia.dmr.engine.mesh.OfflineMeshModeCoordinator
import com.selsatia.dmr.input.AndroidCj1KnobTraceSink
import com.selsatia.dmr.input.Cj1KnobTraceLifecycle
import com.selsatia.dmr.input.Cj1TopKnobInputBroker
import com.selsatia.dmr.platform.AndroidDeviceHealthMonitor
import com.selsatia.dmr.ptt.PhysicalPttInputBroker
import com.selsatia.dmr.ptt.PhysicalKeyEdge
import com.selsatia.dmr.ptt.PttCoordinator
import com.selsatia.dmr.radio.api.RadioController
import com.selsatia.dmr.service.RadioServiceStatus
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import com.selsatia.dmr.reconnectRadio as reconnectRadioBody
import com.selsatia.dmr.updateAiSettings as persistAiSettings
import com.selsatia.dmr.updateMetadataRetentionPolicy as applyMetadataRetentionPolicy

/** The app's view model: radio state, the local codeplug and every local action of the screens. */
@HiltViewModel
class AppViewModel @Inject internal constructor(
    @param:ApplicationContext internal val context: Context,
    internal val repository: LocalRadioRepository,
    internal val controller: RadioController,
    internal val communicationEngine: CommunicationEngine,
    internal val cellularPttEngine: AppCellularEngine,
    internal val offlineMeshEngine: OfflineMeshEngine,
    internal val offlineMeshModeCoordinator: OfflineMeshModeCoordinator,
    internal val directPeerQueueStore: DirectPeerQueueStore,
    internal val hybridAutoEngine: HybridAutoEngine,
    internal val pttCoordinator: PttCoordinator,
    internal val physicalPttInputBroker: PhysicalPttInputBroker,
    internal val physicalPttInputManager: PhysicalPttInputManager,
    internal val deviceHealthMonitor: AndroidDeviceHealthMonitor,
    internal val localSecurityDataEraser: LocalSecurityDataEraser,
    internal val ownerTestCj1PrivacyLabStore: OwnerTestCj1PrivacyLabStore,
    internal val arc4PrivacyProfileStore: Arc4PrivacyProfileStore,
    internal val ownerTestCj1Arc4AuthorizationGate: OwnerTestCj1Arc4AuthorizationGate,
    internal val localDataMutationBarrier: LocalDataMutationBarrier,
    internal val localDataDeletionParticipants: Set<@JvmSuppressWildcards LocalDataDeletionParticipant>,
    internal val serviceStatus: RadioServiceStatus,
    internal val deviceProvisioningClient: DeviceProvisioningClient,
    internal val androidMeshPlatformProbe: AndroidMeshPlatformProbe,
    internal val radioCueController: RadioCueController,
    internal val cj1TopKnobInputBroker: Cj1TopKnobInputBroker,
    internal val channelAnnouncementController: ChannelAnnouncementController,
) : ViewModel() {
    // Replay is zero, so tryEmit drops a message when no collector is subscribed, and also when 16
    // undelivered messages are already buffered for a slow collector; screens see only messages
    // posted while they collect.
    internal val mutableMessages = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val messages: SharedFlow<String> = mutableMessages.asSharedFlow()

    // The controller's own flow, not a copy; many checks below read radioState.value at the moment
    // they run, so they see the connection and channel of that instant rather than of when the
    // action was requested.
    val radioState: StateFlow<RadioState> = controller.state

    // Each repository list starts as empty until the repository's first emission, so code that
    // reads these values early, such as moveZone, duplicateZone or the knob step loop, works on an
    // empty list.
    val profiles = repository.profiles.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val zones = repository.zones.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val channels = repository.channels.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val contacts = repository.contacts.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val talkgroups = repository.talkgroups.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val rxGroups = repository.rxGroups.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val scanLists = repository.scanLists.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val recentEvents = repository.recentRadioEvents.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    // Per-channel last activity derived from the same recent-event stream as recentEvents; it
    // starts as an empty map.
    val channelLastActivity = ChannelLastActivityFlow(repository.recentRadioEvents)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // One projection of the stored privacy profiles feeds two states: the public privacyProfiles
    // list built through the sanitized wrapper, and the internal enhancedPrivacyProfiles list
    // built through the enhanced wrapper.
    private val privacyProjection = AppViewModelProjectionFlow(repository.privacyProfiles)
    val privacyProfiles = AppViewModelSanitizedFlow(privacyProjection)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    internal val enhancedPrivacyProfiles = AppViewModelEnhancedFlow(privacyProjection)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Receives every loaded retention policy through the onEach below, before that policy becomes
    // the state's value.
    internal val metadataPersistenceGate = MetadataPersistenceGate()
    // Starts as DISABLED until the preferences are first read, so the gate and the screens see the
    // disabled policy during that window.
    val metadataRetentionPolicy: StateFlow<MetadataRetentionPolicy> =
        metadataRetentionPolicy(MetadataRetentionFlow(context.linkdPreferences.data))
            .onEach(metadataPersistenceGate::updateFromLoadedPolicy)
            .stateIn(viewModelScope, SharingStarted.Eagerly, MetadataRetentionPolicy.DISABLED)
    // On a read failure, catch emits the defaults and the upstream preferences flow has ended, so
    // later preference changes no longer reach this state; the same holds for the display mode,
    // radio lock, button settings and runtime policy flows that follow.
    val aiSettings = AppViewModelAiSettingsFlow(context.linkdPreferences.data)
        .catch { emitDefaultAiSettings(this, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, AiFeatureSettings())
    // Both the initial value and the failure fallback are NIGHT.
    val cj1DisplayMode = AppViewModelCj1DisplayModeFlow(context.linkdPreferences.data)
        .catch { emit(Cj1DisplayMode.NIGHT) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, Cj1DisplayMode.NIGHT)
    val radioLockEnabled = AppViewModelRadioLockEnabledFlow(context.linkdPreferences.data)
        .catch { emitDisabledRadioLockOnFlowFailure(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val programmableButtonSettings = AppViewModelProgrammableButtonSettingsFlow(context.linkdPreferences.data)
        .catch { emitDefaultProgrammableButtonSettings(this, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, ProgrammableButtonSettings())
    // Null until the PTT input manager's mapping has produced a key code.
    val physicalPttKeyCode = AppViewModelPhysicalPttKeyCodeFlow(physicalPttInputManager.mapping)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    // Transport, nearby-direct, Bluetooth, physical-profile and diagnostics toggles below all read
    // this state's current value to compute what they write back.
    internal val cj1RuntimePolicy = AppViewModelPolicyFlow(context.linkdPreferences.data)
        .catch { emit(Cj1RuntimePolicy()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, Cj1RuntimePolicy())
    val radioCueSettings: StateFlow<RadioCueSettings> = radioCueController.settings
    // The summary flow receives this view model as a second argument; the state is null until it
    // emits.
    val provisionedIdentity = AppViewModelSummaryFlow(repository.latestDeviceIdentity, this)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    // The running flag only triggers a re-read: each emission of running maps to whatever receipt
    // the service reports at that moment, so this state updates when running changes, starting
    // from the receipt read at construction.
    val radioServiceGeneration: StateFlow<Long?> = serviceStatus.running
        .map { serviceStatus.currentReceiptOrNull() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, serviceStatus.currentReceiptOrNull())

    // Each private mutable state is exposed as a read-only StateFlow of the same name without the
    // prefix; internal code writes the mutable one directly.
    internal val mutableIdentity = MutableStateFlow<RadioIdentity?>(null)
    val identity: StateFlow<RadioIdentity?> = mutableIdentity.asStateFlow()
    internal val mutableDiagnostics = MutableStateFlow<RadioDiagnostics?>(null)
    val diagnostics: StateFlow<RadioDiagnostics?> = mutableDiagnostics.asStateFlow()
    internal val mutableTxTimeoutWarning = MutableStateFlow<String?>(null)
    internal val mutableActiveScanListId = MutableStateFlow<String?>(null)
    val activeScanListId: StateFlow<String?> = mutableActiveScanListId.asStateFlow()
    internal val mutableActiveEnhancedPrivacyProfileId = MutableStateFlow<String?>(null)
    val activeEnhancedPrivacyProfileId: StateFlow<String?> = mutableActiveEnhancedPrivacyProfileId.asStateFlow()
    internal val mutableCj1PrivacyLabInitialized = MutableStateFlow(false)
    internal val mutableSelectedZoneId = MutableStateFlow<String?>(null)
    val selectedZoneId: StateFlow<String?> = mutableSelectedZoneId.asStateFlow()
    internal val mutableAnalyzerSamples = MutableStateFlow<List<AnalyzerSample>>(emptyList())
    val analyzerSamples: StateFlow<List<AnalyzerSample>> = mutableAnalyzerSamples.asStateFlow()
    // Evaluated with no identity at construction; the collector started in init re-evaluates it
    // whenever mutableIdentity changes.
    internal val mutableEnhancedPrivacyAuthorization =
        MutableStateFlow(ownerTestCj1Arc4AuthorizationGate.evaluate(null))
    private val mutableBatteryOptimizationIgnored = MutableStateFlow(false)
    val batteryOptimizationIgnored: StateFlow<Boolean> = mutableBatteryOptimizationIgnored.asStateFlow()
    // replacementAllowed is a lambda, so it is evaluated from the radio and service state at the
    // moment the coordinator asks, not at construction.
    private val codeplugImportCoordinator = CodeplugImportCoordinator(
        decode = AppViewModelDecodeImportedCodeplug(),
        readCurrent = AppViewModelReadCurrentCodeplug(repository),
        persist = AppViewModelPersistImportedCodeplug(repository),
        replacementAllowed = { AppViewModelCodeplugReplacementReady()(radioState.value, serviceStatus.running.value) },
    )
    val codeplugImportState: StateFlow<CodeplugImportState> = codeplugImportCoordinator.state
    // A derived flow over the same two inputs for the screens; false until combine has a value
    // from both.
    val codeplugReplacementReady: StateFlow<Boolean> = combine(radioState, serviceStatus.running, ::codeplugReplacementAllowed)
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    // combine emits only after both the hybrid and mesh status flows have emitted once, so this
    // stays null until then.
    internal val cj1TransportRuntime: StateFlow<Cj1TransportRuntimeStatus?> =
        combine(hybridAutoEngine.hybridStatus, offlineMeshEngine.meshStatus, AppViewModelCombineCj1TransportRuntime())
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val ownerTestSelectedChannelId: StateFlow<String?> =
        ownerTestSelectedChannelId(OwnerTestChannelIdFlow(context.linkdPreferences.data))
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Set when deletion force-unkeys the radio and cleared as the last step of
    // resetRuntimeAfterLocalDataDeletion.
    internal val localPersistenceSuspended = AtomicBoolean(false)
    // Lets only one deleteAllLocalData request run at a time; it is cleared in that request's
    // finally block.
    internal val localDataDeletionRequestActive = AtomicBoolean(false)
    // Starts at 0 and is incremented only by beginPrivacyMutationIntent, so the first intent gets
    // epoch 1; any code holding an older epoch sees a mismatch and must not reopen the interlock
    // or clear privacy state.
    internal val encryptedTransmitRevocationEpoch = AtomicLong(0L)
    // Lock object for cj1TransportHistory, which is a plain ArrayDeque with no synchronization of
    // its own.
    internal val cj1TransportHistoryLock = Any()
    internal val cj1TransportHistory = ArrayDeque<com.selsatia.dmr.account.Cj1ObservedTransport>()
    internal val cj1KnobTrace = Cj1KnobTraceLifecycle(AndroidCj1KnobTraceSink)
    // Request ids come from one counter shared by direct selections and knob steps, so an id names
    // one apply both in the request store and in the knob trace.
    internal val cj1ChannelApplyRequests = Cj1ChannelApplyRequestStore()
    internal val cj1AppliedChannelBaseline = Cj1AppliedChannelBaseline()
    // Serializes every radio apply that carries privacy state: channel applies, privacy key
    // clears, profile deletion and the owner-test lab.
    internal val cj1ChannelApplyMutex = Mutex()
    // incrementAndGet hands out ids starting at 1.
    private val cj1ChannelApplyRequestIds = AtomicLong(0L)
    /** A channel selection in flight; guarded by the main thread. */
    internal var pendingCj1Selection: Cj1PendingSelectionIntent? = null
    private val enhancedPrivacyOperationActive = AtomicBoolean(false)
    // Non-null only when the controller also implements PrivacySessionController; otherwise every
    // interlock and transmit-authorization call below is skipped through the safe call.
    internal val privacySessionController: PrivacySessionController? = controller as? PrivacySessionController
    // Without a privacy session controller this is a standalone default state that nothing in this
    // class updates.
    internal val enhancedPrivacySession: StateFlow<RadioPrivacySessionState> =
        privacySessionController?.privacySession ?: MutableStateFlow(RadioPrivacySessionState())
    internal val cj1KnobSteps = Cj1KnobStepQueue()
    // fieldAccepted checks the connection at each knob input; while not connected, onUnavailable
    // posts a message instead of a step.
    private val cj1TopKnobRouter = Cj1TopKnobRouter(
        isCj1Uv = AppViewModelIsOwnerCj1UvBuild(),
        fieldAccepted = { radioState.value.connection == com.selsatia.dmr.core.model.ConnectionState.CONNECTED },
        onStep = ::onCj1TopKnobStep,
        onUnavailable = { postMessage("The CJ-1 top knob is available once the radio is connected.") },
        onRawInputObserved = AppViewModelTraceCj1TopKnobRawInput(cj1KnobTrace),
    )
    // A build-time flag; requireCj1PrivacyLabReadyForOwnerTest refuses the lab when it is false.
    internal val cj1PrivacyLabAvailable: Boolean = BuildConfig.CJ1_UNVERIFIED_PRIVACY_LAB_WRITE
    internal val privacyMetadataAuthorization = PrivacyMetadataAuthorizationController()
    internal var provisioningJob: Job? = null
    private val mutableProvisioningState = MutableStateFlow<ProvisioningOperationState>(ProvisioningOperationState.Idle)
    val provisioningState: StateFlow<ProvisioningOperationState> = mutableProvisioningState.asStateFlow()
    internal val programmablePhysicalControlAdapter = Cj1PhysicalControlAdapter()
    // Clock jobs started by handleProgrammableRadioKey are added here.
    internal val programmablePhysicalControlClockJobs = mutableSetOf<Job>()

    // Non-null only while deleteAllLocalData runs; the coordinator lambdas call it through a safe
    // call, so they do nothing with it at other times.
    private var localDataDeletionSeal: LocalDataMutationBarrier.DeletionLease? = null
    // The coordinator decides the order of these stages; this class only supplies them.
    private val localDataDeletionCoordinator = LocalDataDeletionCoordinator(
        forceUnkey = LocalDataDeletionForceUnkey(this)::invoke,
        stopAddOns = StopAddOnsForLocalDataDeletionRef(this)::invoke,
        stopRadio = LocalDataDeletionStopRadio(this)::invoke,
        drainMutations = LocalDataDeletionDrainMutations(this)::invoke,
        deleteSecurityData = { localDataDeletionSeal?.destructiveStorageStarted(); eraseLocalSecurityData() },
        clearPreferences = { context.linkdPreferences.edit(::clearLocalDataPreferences) },
        clearDatabase = { clearLocalRadioData() },
        verifyDeletion = { verifyLocalDataDeletionCleared(); localDataDeletionSeal?.verifiedDeleted() },
        resetRuntime = LocalDataDeletionResetRuntime(this)::invoke,
    )

    init {
        // Each collector below is launched in viewModelScope and ends with the view model; a
        // failure inside a collector ends that collector.
        controller.events.onEach(AppViewModelRadioEventCollector(this, viewModelScope)::emit).launchIn(viewModelScope)
        communicationEngine.events.onEach(CommunicationEventLogger(this, viewModelScope)::emit).launchIn(viewModelScope)
        controller.analyzerSamples.onEach(AnalyzerSampleCollector(this)::emit).launchIn(viewModelScope)
        repository.zones.onEach(SelectedZoneUpdater(this)::emit).launchIn(viewModelScope)
        mutableIdentity.onEach(EnhancedPrivacyAuthorizationCollector(this)::emit).launchIn(viewModelScope)
        cj1TopKnobInputBroker.timers.onEach(TopKnobFirmwareCollector(this)::emit).launchIn(viewModelScope)
        // A single loop takes one queued knob step and awaits its whole apply before taking the
        // next, which is what makes knob steps apply one at a time.
        viewModelScope.launch { while (true) stepCj1Channel(cj1KnobSteps.next()) }
        physicalPttInputManager.messages.onEach(StringFlowForwarder(mutableMessages)::emit).launchIn(viewModelScope)
        Cj1TransportMappedFlow(cj1TransportRuntime.filterNotNull())
            .onEach(Cj1TransportHistoryCollector(this)::emit).launchIn(viewModelScope)
        // Runs once at construction; any failure is swallowed by runCatching and not reported.
        viewModelScope.launch { runCatching { downgradeFabricatedInteropClaimsOnIo(this@AppViewModel) } }
        // Pairs the apply-request state with the radio's current channel id, so the collector sees
        // each request together with the channel the radio reports.
        combine(cj1ChannelApplyRequests.state, CurrentChannelIdFlow(radioState), ::pairRequestIdWithState)
            .onEach(ChannelApplyCollector(this)::emit).launchIn(viewModelScope)
    }

    // tryEmit never suspends, so this is callable from any thread; a dropped message is not
    // reported.
    fun postMessage(message: String) {
        mutableMessages.tryEmit(message)
    }

    // Wraps plain text in an exception so it gets the same treatment as errors: cut to 180
    // characters, then any "key", "secret" or "token" followed by ":" or "=" and a value is
    // masked, turning "token: abc123 expired" into "token=[REDACTED] expired"; a null message
    // gives the exception's simple class name.
    internal fun redactedMessage(message: String): String = safeMessage(IllegalStateException(message))

    /** Shortens an error message and masks credential-like values before showing it. */
    internal fun safeMessage(error: Throwable): String =
        error.message?.take(180)
            ?.replace(Regex("(?i)(key|secret|token)\\s*[:=]\\s*\\S+"), "$1=[REDACTED]")
            ?: error::class.java.simpleName

    /** First-run setup: the radio profile and the zone that holds the CJ-1 RF channels. */
    fun createLocalSetup(profileName: String, radioId: String, callSign: String, channelsName: String) {
        // All setup work runs inside runCatching, so any failure, including from the existence
        // check, is posted as a message.
        viewModelScope.launch {
            runCatching {
                // Returns without writing when the existence check returns true, so calling setup
                // twice does not add a second profile and zone.
                if (AppViewModelSetupStillExists(this@AppViewModel)(this)) return@runCatching
                // Names are trimmed and the radio id is parsed after trimming: " 1234 " becomes
                // 1234, while an empty or non-numeric id becomes 0; the new zone starts at
                // position 0.
                repository.initializeLocalSetup(
                    RadioProfile(UUID.randomUUID().toString(), profileName.trim(), radioId.trim().toIntOrNull() ?: 0, callSign.trim()),
                    Zone(UUID.randomUUID().toString(), channelsName.trim(), 0),
                )
            }.onFailure { postMessage("Local setup not saved: ${safeMessage(it)}") }
        }
    }

    // Radio link

    fun connect() {
        // The connect body runs through AppViewModelConnectLock rather than calling the controller
        // directly.
        viewModelScope.launch { AppViewModelConnectLock(this@AppViewModel)() }
    }

    fun reconnect() {
        // Delegates to the top-level reconnectRadio extension, imported under the
        // reconnectRadioBody alias because this class has its own reconnect.
        viewModelScope.launch { reconnectRadioBody() }
    }

    fun disconnect() {
        viewModelScope.launch {
            // PTT is stopped before the controller disconnects, so a transmission is not left
            // keyed across the disconnect.
            disconnectStopPtt()
            controller.disconnect().onFailure { postMessage("Radio stop failed: ${safeMessage(it)}") }
        }
    }

    fun refreshDiagnostics() {
        viewModelScope.launch {
            // Device health is merged into the diagnostics before they are shown or stored.
            controller.readDiagnostics().onSuccess { diagnostics ->
                val healthDiagnostics = diagnostics.withDeviceHealth(deviceHealthMonitor.state.value)
                mutableDiagnostics.value = healthDiagnostics
                // A failed snapshot save is ignored; the diagnostics are still shown.
                runCatching { repository.saveDiagnosticSnapshot(healthDiagnostics, radioState.value) }
            }.onFailure { postMessage("Diagnostics unavailable: ${safeMessage(it)}") }
        }
    }

    fun refreshBatteryOptimizationStatus() {
        // Runs synchronously; a missing PowerManager counts as not ignoring battery optimization.
        val powerManager = context.getSystemService(PowerManager::class.java)
        mutableBatteryOptimizationIgnored.value =
            powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true
    }

    fun applyActiveChannel() {
        // Posts a message and does nothing when the radio reports no current channel.
        val channel = radioState.value.currentChannel ?: return postMessage("No active channel to save to the radio.")
        viewModelScope.launch {
            // On success the applied-channel baseline records this channel, which the knob step
            // loop then resolves from.
            controller.applyChannel(channel)
                .onSuccess { cj1AppliedChannelBaseline.markApplied(channel.id); postMessage("Active channel saved to the radio.") }
                .onFailure { postMessage("Channel write failed: ${safeMessage(it)}") }
        }
    }

    fun validateActiveChannel() {
        viewModelScope.launch {
            // Compares the channel read from the radio with the stored channel of the same id
            // using equals; a channel absent from the stored list compares as different.
            controller.readCurrentChannel()
                .onSuccess { read ->
                    val stored = channels.value.firstOrNull { it.id == read.id }
                    postMessage(if (stored == read) "Active channel matches the app." else "Active channel differs from the app.")
                }
                .onFailure { postMessage("Channel validation failed: ${safeMessage(it)}") }
        }
    }

    fun selectChannel(channel: RadioChannel) {
        // DIRECT marks the selection as not coming from the knob, so it carries no knob trace id.
        viewModelScope.launch { applyCj1ChannelSelection(channel, Cj1ChannelApplySource.DIRECT) }
    }

    private fun nextCj1ChannelApplyRequestId(): Long = cj1ChannelApplyRequestIds.incrementAndGet()

    /** A new channel or privacy choice: older applies see a changed epoch and stop. */
    internal fun beginPrivacyMutationIntent(): Long {
        // The interlock closes before the epoch moves, so transmit is held from the moment any
        // newer intent exists.
        privacySessionController?.setPrivacyTransitionTransmitInterlock(true)
        return encryptedTransmitRevocationEpoch.incrementAndGet()
    }

    /** Begins a privacy mutation and takes over a channel selection still in flight. */
    internal fun beginPrivacyMutationIntentPreservingSelection(): Cj1PrivacyMutationClaim? {
        // A pending channel selection is taken over rather than dropped: it is copied with the new
        // epoch as its owner so the privacy mutation can re-apply it, and the field is cleared so
        // the original apply does not clear it again.
        val displaced = pendingCj1Selection
        pendingCj1Selection = null
        val epoch = beginPrivacyMutationIntent()
        return Cj1PrivacyMutationClaim(epoch, displaced?.copy(ownerEpoch = epoch))
    }

    private suspend fun applyCj1ChannelSelection(
        channel: RadioChannel,
        source: Cj1ChannelApplySource,
        knobTraceRequestId: Long? = null,
    ) {
        // A knob step reuses its trace id as the request id, so the request store and the knob
        // trace report the same apply.
        val requestId = knobTraceRequestId ?: nextCj1ChannelApplyRequestId()
        // This apply owns the new epoch; a later selection or privacy change increments it and
        // makes this apply stop or skip its confirmations.
        val epoch = beginPrivacyMutationIntent()
        val intent = Cj1PendingSelectionIntent(
            ownerEpoch = epoch,
            source = if (source == Cj1ChannelApplySource.KNOB) Cj1PendingSelectionSource.KNOB else Cj1PendingSelectionSource.DIRECT,
            channelId = channel.id,
            originalRequestId = requestId,
        )
        // Recorded so a privacy mutation starting meanwhile can take the selection over.
        pendingCj1Selection = intent
        cj1ChannelApplyRequests.begin(Cj1ChannelApplyRequest(requestId, channel.id, source))
        runCatching {
            // While connected the channel and its privacy state are programmed under the apply
            // mutex; otherwise only the durable selection is made and the interlock reopens if the
            // epoch is still current.
            if (cj1RfCoordinatorCommitted()) {
                cj1ChannelApplyMutex.withLock { applyCj1ChannelLocked(channel, {}, epoch, knobTraceRequestId) }
            } else {
                selectDurableChannel(communicationEngine, channel).getOrThrow()
                confirmPrivacyTransitionTransmitInterlockIfCurrent(epoch)
            }
        }.onSuccess {
            // Only a successful apply persists the channel as last selected and as the saved
            // selection.
            cj1ChannelApplyRequests.markProgrammingSucceeded(requestId)
            knobTraceRequestId?.let(cj1KnobTrace::programmingSucceeded)
            context.linkdPreferences.edit { it.saveCj1LastSelectedChannel(channel) }
            saveSelectedChannel(channel)
        }.onFailure { error ->
            cj1ChannelApplyRequests.finishIfNotSucceeded(requestId)
            knobTraceRequestId?.let { cj1KnobTrace.finish(it, Cj1KnobTraceTerminal.PROGRAMMING_FAILED) }
            // Fails closed only while this apply still owns the epoch; a newer intent has already
            // closed the interlock and owns the outcome.
            if (encryptedTransmitRevocationEpoch.get() == epoch) failClosedAfterSelectChannelPrimary(epoch)
            postMessage("Channel change failed: ${safeMessage(error)}")
        }
        // Equals fails when a privacy mutation took the selection over or a newer selection
        // replaced it, and the field is then left to its new owner.
        if (pendingCj1Selection == intent) pendingCj1Selection = null
    }

    /** Programs [channel] and its privacy state; the caller holds [cj1ChannelApplyMutex]. */
    internal suspend fun applyCj1ChannelLocked(
        channel: RadioChannel,
        onApplied: () -> Unit,
        epoch: Long,
        knobTraceRequestId: Long? = null,
    ) {
        // Ref holders act as out parameters that the apply block fills; only channelApplied is
        // read here.
        val acknowledgedChannel = Ref.ObjectRef<RadioChannel>()
        val channelApplied = Ref.BooleanRef()
        // The service receipt is captured before the apply starts; the fence passes only while
        // that same service generation is still accepted, and never when no service was running.
        val receipt = serviceStatus.currentReceiptOrNull()
        Cj1ChannelApplyBlock(
            channel = channel,
            model = this,
            expectedTransmitIntentEpoch = epoch,
            additionalApplyFence = { receipt != null && serviceStatus.accepts(receipt) },
            knobTraceRequestId = knobTraceRequestId,
            preserveFailureInterlock = false,
            deferTransmitAuthorizationAndInterlockConfirmation = false,
            acknowledgedChannel = acknowledgedChannel,
            channelApplied = channelApplied,
        )()
        // onApplied runs only after the block reports the channel as applied.
        if (channelApplied.element) onApplied()
    }

    /** Re-applies the selection a privacy mutation took over; the caller holds the mutex. */
    internal suspend fun applyTransferredCj1SelectionLocked(selection: Cj1PendingSelectionIntent, epoch: Long) {
        // A selection without a channel id needs nothing re-applied.
        val channelId = selection.channelId ?: return
        // Resolves the channel by id from the repository's current list rather than the copy held
        // when the selection started, so edits made meanwhile are applied; a deleted channel fails
        // the transfer.
        val channel = resolveLatestDurableCj1Channel(channelId, repository.channels.first())
            ?: throw IllegalArgumentException("The selected channel no longer exists.")
        // Only a selection that came from the knob passes its original request id on to the knob
        // trace.
        applyCj1ChannelLocked(channel, {}, epoch, selection.originalRequestId?.takeIf { selection.source == Cj1PendingSelectionSource.KNOB })
    }

    internal suspend fun reconcileTransferredSelectionAfterCancel(claim: Cj1PrivacyMutationClaim) {
        failClosedEnhancedPrivacyFirst(claim)
    }

    internal suspend fun reconcileTransferredSelectionAfterFailure(claim: Cj1PrivacyMutationClaim) {
        failClosedEnhancedPrivacySecond(claim)
    }

    internal suspend fun reconcileFailedPrivacyMutation(claim: Cj1PrivacyMutationClaim) {
        // Acts only while the failed mutation still owns the epoch; a newer intent already owns
        // the interlock.
        if (encryptedTransmitRevocationEpoch.get() == claim.epoch) failClosedEnhancedPrivacyFirst(claim)
    }

    /** Applies or clears the Enhanced Privacy key of a just programmed channel. */
    internal suspend fun applyEnhancedPrivacyForProgrammedChannelLocked(
        channel: RadioChannel,
        transmitIntentEpoch: Long,
        preserveFailureInterlock: Boolean,
        deferTransmitAuthorizationAndInterlockConfirmation: Boolean,
    ) {
        val profileId = channel.privacyProfileId
        // A channel without a profile clears key material still active on the radio and, unless
        // the caller defers it, marks the transition as confirmed off for this epoch.
        if (profileId == null) {
            if (enhancedPrivacySession.value.active) clearEnhancedPrivacyHardwareLocked()
            if (!deferTransmitAuthorizationAndInterlockConfirmation) {
                completePrivacyTransitionAsConfirmedSafeOff(transmitIntentEpoch)
            }
            return
        }
        try {
            // The profile summary is looked up before the authorization check and before any key
            // material is read.
            val summary = coroutineScope { EnhancedPrivacySummaryLookup(profileId, this@AppViewModel)(this) }
            requireEnhancedPrivacyAuthorization()
            // Key material is used only inside the store's withMaterial call, for the write block.
            arc4PrivacyProfileStore.withMaterial(summary.profileId, EnhancedPrivacyWriteBlock(this)::invoke)
            // Checked after the write: if a newer channel or privacy choice started during it,
            // this apply fails and the catch below fails closed instead of recording the profile
            // as active.
            check(encryptedTransmitRevocationEpoch.get() == transmitIntentEpoch) {
                "A newer channel or privacy choice superseded this apply."
            }
            mutableActiveEnhancedPrivacyProfileId.value = summary.profileId
            if (!deferTransmitAuthorizationAndInterlockConfirmation) {
                confirmPrivacyTransitionTransmitInterlockIfCurrent(transmitIntentEpoch)
            }
        } catch (error: Throwable) {
            // Unless the caller keeps the failure handling for itself, the fail-closed step runs
            // before the error is rethrown to the caller.
            if (!preserveFailureInterlock) FailClosedAfterApplyFailureFirst(this, transmitIntentEpoch).execute()
            throw error
        }
    }

    // Holds the latest restart coroutine; starting another restart replaces the reference without
    // cancelling the previous job.
    internal var restartJob: Job? = null

    /** Diagnostics RESTART SERVICE: stops the radio service, starts a new one and restores the channel. */
    fun restartRadioService() {
        restartJob = viewModelScope.launch {
            // The restart owns a fresh epoch for its whole run; a channel or privacy choice made
            // during it ends the restart at the epoch check.
            val restartIntentEpoch = beginPrivacyMutationIntent()
            runCatching {
                // A missing auto-restore preference counts as false, so the restored channel then
                // has no privacy profile.
                val autoRestorePrivacy = context.linkdPreferences.data.first()[CJ1_ENHANCED_PRIVACY_AUTO_RESTORE] ?: false
                // The channel to restore is captured before the service stops; no current channel
                // means nothing is re-applied and only the interlock is confirmed.
                val target = radioState.value.currentChannel?.let { Cj1ServiceRestartTarget(it, autoRestorePrivacy) }
                // Kept so the wait below accepts only a receipt different from the old service's.
                val previousReceipt = serviceStatus.currentReceiptOrNull()
                // Encrypted transmit is revoked and PTT force-stopped before the stop intent is
                // sent.
                revokeEncryptedTransmitLocked()
                pttCoordinator.forceStop("Restarting the local radio service.")
                val serviceWasRunning = serviceStatus.running.value
                context.stopService(Intent(context, LinkdRadioService::class.java))
                stopServiceWithTimeout(serviceWasRunning)
                // The stopped service lets go of the radio once its teardown has closed the module.
                val oldOwnerReleased = oldOwnerReleasedLeaseAvailable(serviceStatus)
                // Polls every 50 ms for at most 5 seconds, that is about 100 checks, before
                // failing with the previous owner still holding the radio.
                check(withTimeoutOrNull(5_000) { while (!oldOwnerReleased()) delay(50) } != null) { "The previous radio service still owns the radio." }
                check(cj1ReadyTransportReady(this@AppViewModel)()) { "CJ-1 RF is not the requested transport." }
                // The successor is started as a foreground service with the LOCK_RF action.
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, LinkdRadioService::class.java).setAction("com.selsatia.dmr.action.LOCK_RF"),
                )
                // Waits up to 5 seconds for a non-null receipt different from the previous one
                // that the successor check accepts; the predicate excludes null, so the non-null
                // assertion after the wait holds.
                val successor = withTimeout(5_000) {
                    serviceStatus.generationReceipt.first { receipt ->
                        receipt != null && receipt != previousReceipt && successorGenerationAccepts(serviceStatus)(receipt)
                    }
                }!!
                check(restartIntentEpoch == encryptedTransmitRevocationEpoch.get()) { "A newer channel or privacy choice started." }
                if (target != null) {
                    // Waits up to 15 seconds for the new service to connect before re-applying the
                    // channel.
                    withTimeout(15_000) { radioState.first { it.connection == com.selsatia.dmr.core.model.ConnectionState.CONNECTED } }
                    val channel = if (target.autoRestorePrivacy) target.channel else target.channel.copy(privacyProfileId = null)
                    cj1ChannelApplyMutex.withLock { applyCj1ChannelLocked(channel, {}, restartIntentEpoch) }
                    // Fails when the service generation changed while the channel was being
                    // restored.
                    check(selectionConfirmedAccepts(serviceStatus)(successor)) { "The radio service changed while restoring the channel." }
                } else {
                    confirmPrivacyTransitionTransmitInterlockIfCurrent(restartIntentEpoch)
                }
            }.onSuccess { postMessage("Local radio service restarted.") }
                .onFailure {
                    // Any failure, including timeouts, keeps transmit held while this restart
                    // still owns the epoch.
                    restartRadioServiceHold(restartIntentEpoch)
                    postMessage("Local radio service restart failed: ${safeMessage(it)}")
                }
        }
    }

    /** Keeps PTT stopped and encrypted transmit revoked while this restart still owns the intent. */
    internal suspend fun holdCj1ServiceRestartFailureClosedIfOwned(restartIntentEpoch: Long) {
        // A newer intent owns the interlock, so nothing is forced here.
        if (encryptedTransmitRevocationEpoch.get() != restartIntentEpoch) return
        // A failed revocation is ignored so that the forced PTT stop still runs.
        runCatching { revokeEncryptedTransmitLocked() }
        forceStopAfterRestartFailure()
    }

    // Connected counts as committed: selection and privacy changes then program the radio under
    // the apply mutex instead of only storing state.
    internal fun cj1RfCoordinatorCommitted(): Boolean = radioState.value.connection == com.selsatia.dmr.core.model.ConnectionState.CONNECTED

    internal fun hasCj1ScanToStop(): Boolean = mutableActiveScanListId.value != null

    internal suspend fun runCj1ChannelOperationWhenReady(force: Boolean = false, block: suspend () -> Unit) {
        // With no current channel the block runs at once without waiting and the function returns;
        // with force the wait for the channel to go idle is skipped.
        if (!force) awaitChannelIdle(radioState.value.currentChannel ?: return block())
        block()
    }

    // Clears the recorded applied channel, so the next knob step resolves from the radio's current
    // channel again.
    internal fun resetCj1AppliedChannelBaseline() = cj1AppliedChannelBaseline.reset()

    /** A service restart keeps the CJ-1 link only while RF is the requested transport. */
    internal fun cj1ServiceRestartTransportReady(): Boolean =
        cj1RuntimePolicy.value.requestedTransport == Cj1RequestedTransport.RF

    internal fun handleCj1TopKnobFirmwareTimer(timer: Int) {
        // Firmware timers are collected from the input broker in init and passed to the router.
        cj1TopKnobRouter.handleFirmwareTimer(timer)
    }

    /** CJ-1 top-knob key events (F10/F12 from the "DMR" device); true when consumed. */
    fun handleCj1TopKnobKey(keyCode: Int, edge: PhysicalKeyEdge, inputDeviceName: String, repeatCount: Int): Boolean =
        cj1TopKnobRouter.handle(keyCode, edge, inputDeviceName, repeatCount)

    private fun onCj1TopKnobStep(direction: Cj1TopKnobDirection) {
        // Each step gets a fresh request id before the queue sees it, so even a rejected step has
        // a traced id.
        val requestId = nextCj1ChannelApplyRequestId()
        cj1KnobTrace.firmwareTimerReceived(Cj1KnobTraceRequest(requestId, direction))
        // A full or refusing queue ends the trace at once; the step is not retried.
        if (!cj1KnobSteps.enqueue(direction, requestId)) cj1KnobTrace.finish(requestId, Cj1KnobTraceTerminal.QUEUE_REJECTED)
    }

    /** Knob steps apply one at a time, each from the channel the one before applied; a step queued before a disconnect is stale. */
    private suspend fun stepCj1Channel(step: Cj1QueuedKnobStep) {
        val requestId = step.requestId
        val direction = step.direction
        cj1KnobTrace.fifoReceived(requestId)
        // A step made stale after it was queued, for example by a disconnect, ends its trace as
        // invalidated without moving the channel.
        if (!cj1KnobSteps.isCurrent(step)) {
            cj1KnobTrace.finish(requestId, Cj1KnobTraceTerminal.INVALIDATED)
            return
        }
        val settings = radioCueSettings.value
        // Starts from the channel the previous step applied when the baseline has one, so quick
        // consecutive steps advance from each other rather than from a radio that has not reported
        // yet.
        val currentId = cj1AppliedChannelBaseline.resolve(radioState.value.currentChannel?.id)
        // The zone is the current channel's zone, and the selected zone only when the current
        // channel is not in the stored list.
        val zoneId = channels.value.firstOrNull { it.id == currentId }?.zoneId ?: selectedZoneId.value
        val next = nextCj1ChannelForKnob(
            channels.value, currentId, zoneId, direction,
            wrapAround = settings.selectorWrapAround,
            favoritesOnly = settings.selectorFavoritesOnly,
        )
        // No next channel, for example at the end of a zone with wrap-around off, ends the trace
        // and announces the channel as unavailable.
        if (next == null) {
            cj1KnobTrace.finish(requestId, Cj1KnobTraceTerminal.TARGET_UNAVAILABLE)
            channelAnnouncementController.announceChannelUnavailable(settings)
            return
        }
        cj1KnobTrace.targetResolved(requestId)
        val ordered = orderedCj1ChannelsForZone(channels.value, next.zoneId)
        // The announced number is the channel's 1-based place in its zone's order, so the third
        // channel is announced as 3, together with its name and whether it carries a privacy
        // profile.
        channelAnnouncementController.announce(settings, ordered.indexOf(next) + 1, next.name, next.privacyProfileId != null)
        // Passes the step's request id so the knob trace follows the apply to its end.
        applyCj1ChannelSelection(next, Cj1ChannelApplySource.KNOB, requestId)
    }

    // PTT

    fun onPttPressed() {
        viewModelScope.launch {
            // The current receipt is read when the press is handled; any failure, including a
            // missing service, is posted as a message.
            runCatching { onPttPressed(serviceStatus, communicationEngine, serviceStatus.currentReceiptOrNull()) }
                .onFailure { postMessage("PTT unavailable: ${safeMessage(it)}") }
        }
    }

    fun onPttReleased() {
        // Releases only the touch source; a physical PTT press is not released by this.
        viewModelScope.launch { communicationEngine.releasePtt(PttInputSource.TOUCH) }
    }

    fun beginPhysicalPttCalibration() = physicalPttInputManager.beginCalibration()

    fun cancelPhysicalPttCalibration() = physicalPttInputManager.cancelCalibration()

    fun clearPhysicalPttMapping() = physicalPttInputManager.clearMapping()

    // Turns a failed release into an exception for the caller.
    internal suspend fun releaseCj1PttFailSafeBlock() {
        releaseBluetoothPtt().getOrThrow()
    }

    // Transport

    fun selectCj1RfTransport() {
        viewModelScope.launch {
            // The requested transport is written to preferences before the engine switches, so the
            // stored policy already names RF while the lock runs.
            context.linkdPreferences.edit { it.setCj1RequestedTransport(Cj1RequestedTransport.RF) }
            hybridAutoEngine.lockToCj1Rf()
        }
    }

    fun enableAutomaticTransportSelection() {
        viewModelScope.launch {
            context.linkdPreferences.edit { it.setCj1RequestedTransport(Cj1RequestedTransport.AUTO) }
            hybridAutoEngine.enableAutomaticMode()
        }
    }

    fun toggleCj1NearbyDirect() {
        viewModelScope.launch {
            // The new value is the negation of the policy state read when the edit runs; the
            // toggles below work the same way.
            context.linkdPreferences.edit { it.applyCj1NearbyDirect(!cj1RuntimePolicy.value.nearbyDirectEnabled) }
        }
    }

    fun toggleCj1BluetoothPttPolicy() {
        viewModelScope.launch {
            context.linkdPreferences.edit { it.applyCj1BluetoothPttPolicy(!cj1RuntimePolicy.value.bluetoothPttRequested) }
        }
    }

    fun toggleCj1DiagnosticsPolicy() {
        viewModelScope.launch {
            context.linkdPreferences.edit { it.applyCj1DiagnosticsPolicy(!cj1RuntimePolicy.value.diagnosticsAllowed) }
        }
    }

    fun cycleCj1BluetoothAudioRoute() {
        val routes = Cj1BluetoothAudioRoute.entries
        // The next route wraps by ordinal modulo the entry count, so the last route is followed by
        // the first.
        val next = routes[(cj1RuntimePolicy.value.bluetoothAudioRoute.ordinal + 1) % routes.size]
        viewModelScope.launch { context.linkdPreferences.edit { AppViewModelCycleCj1BluetoothRoute(next)(it) } }
    }

    fun cycleCj1PhysicalControlProfile() {
        val profiles = Cj1PhysicalProfile.entries
        val next = profiles[(cj1RuntimePolicy.value.physicalProfile.ordinal + 1) % profiles.size]
        // The adapter is reconfigured at once, before the preference write that updates the stored
        // profile.
        programmablePhysicalControlAdapter.reconfigure(next)
        viewModelScope.launch { context.linkdPreferences.edit { AppViewModelCycleCj1PhysicalProfile(next)(it) } }
    }

    // Settings

    fun updateAiSettings(settings: AiFeatureSettings) {
        // Delegates to the top-level updateAiSettings extension, imported as persistAiSettings to
        // avoid calling this method again.
        viewModelScope.launch { persistAiSettings(settings) }
    }

    fun updateCj1DisplayMode(mode: Cj1DisplayMode) {
        viewModelScope.launch { context.linkdPreferences.edit { it.applyCj1DisplayMode(mode) } }
    }

    fun updateMetadataRetentionPolicy(policy: MetadataRetentionPolicy) {
        // Delegates to the top-level retention extension imported as applyMetadataRetentionPolicy;
        // persistMetadataRetentionPolicy is the internal entry point that writes the policy.
        viewModelScope.launch { applyMetadataRetentionPolicy(policy) }
    }

    internal suspend fun persistMetadataRetentionPolicy(policy: MetadataRetentionPolicy) {
        updateRetentionPolicy(policy)
    }

    fun updateProgrammableButtonSettings(settings: ProgrammableButtonSettings) {
        viewModelScope.launch { context.linkdPreferences.edit { it.writeProgrammableButtonSettings(settings) } }
    }

    fun updateRadioCueSettings(settings: RadioCueSettings) {
        viewModelScope.launch { radioCueController.updateSettings(settings) }
    }

    fun updateRadioLockEnabled(enabled: Boolean) {
        viewModelScope.launch { context.linkdPreferences.edit { it.writeRadioLockEnabled(enabled) } }
    }

    internal fun resetProgrammablePhysicalControls() = programmablePhysicalControlAdapter.reset()

    /** The CJ-1 programmable side keys (key codes 132 and 133); true when consumed. */
    fun handleProgrammableRadioKey(keyCode: Int, pressed: Boolean, repeatCount: Int, eventTimeMs: Long): Boolean {
        // Key codes the adapter does not accept return false so other handlers can take them.
        if (!programmablePhysicalControlAdapter.accepts(keyCode)) return false
        val actions = programmablePhysicalControlAdapter.onKeyEvent(
            keyCode, pressed, repeatCount, eventTimeMs, programmableButtonSettings.value,
        )
        // The actions from one key event run in order in one coroutine.
        viewModelScope.launch { actions.forEach { runProgrammableRadioAction(it) } }
        // Only the first event of a key, not its auto-repeats, starts a clock.
        if (repeatCount == 0) {
            // Long holds and double-press windows resolve on the clock when no further key comes.
            val timing = programmablePhysicalControlAdapter.timing()
            // A press is due after the long-hold time and a release after the double-press window;
            // with a press at 1000 ms and a 500 ms long hold, the clock fires at 1500 ms.
            val dueAtMs = eventTimeMs + if (pressed) timing.longHoldMs else timing.doublePressWindowMs
            // Started lazily so the job is in the clock set before it can run.
            val clock = viewModelScope.launch(start = CoroutineStart.LAZY) { runPhysicalControlClock(dueAtMs) }
            programmablePhysicalControlClockJobs += clock
            clock.start()
        }
        return true
    }

    internal suspend fun runProgrammableRadioAction(action: ProgrammableRadioAction) {
        when (action) {
            ProgrammableRadioAction.NONE -> Unit
            ProgrammableRadioAction.MONITOR -> controller.setMonitor(true)
            // Starts the first scan list and does nothing when there is none.
            ProgrammableRadioAction.SCAN -> scanLists.value.firstOrNull()?.let(::startScan)
            ProgrammableRadioAction.NUISANCE_DELETE -> nuisanceDelete()
            ProgrammableRadioAction.LAST_HEARD,
            ProgrammableRadioAction.ENHANCED_PRIVACY,
            ProgrammableRadioAction.ZONE_CHANGE,
            ProgrammableRadioAction.EMERGENCY,
            ProgrammableRadioAction.OPERATIONS -> postMessage("${action.name} is not available from a radio button here.")
        }
    }

    // Scan

    fun startScan(scanList: ScanList) {
        viewModelScope.launch {
            // Any exception from the scan request is posted as a message.
            runCatching { startScanRequest(scanList) }.onFailure { postMessage("Scan failed: ${safeMessage(it)}") }
        }
    }

    fun stopScan() {
        viewModelScope.launch { communicationEngine.stopScan().onFailure { postMessage("Scan stop failed: ${safeMessage(it)}") } }
    }

    fun nuisanceDelete() {
        viewModelScope.launch { controller.nuisanceDeleteCurrent().onFailure { postMessage("Nuisance delete failed: ${safeMessage(it)}") } }
    }

    fun saveScanList(scanList: ScanList) {
        viewModelScope.launch { runCatching { repository.upsert(scanList) }.onFailure { postMessage("Scan list not saved: ${safeMessage(it)}") } }
    }

    fun deleteScanList(scanList: ScanList) {
        viewModelScope.launch { runCatching { repository.deleteScanList(scanList.id) }.onFailure { postMessage("Scan list not deleted: ${safeMessage(it)}") } }
    }

    // Codeplug editors

    suspend fun saveChannel(channel: RadioChannel): EditorSaveResult = editorSave("Channel") { repository.upsert(channel) }

    fun deleteChannel(channel: RadioChannel) {
        viewModelScope.launch {
            runCatching {
                // Only deleting the channel the radio currently uses revokes encrypted transmit
                // first, under a new epoch.
                if (radioState.value.currentChannel?.id == channel.id) {
                    val revokeConfirmed = Ref.BooleanRef()
                    val epoch = beginPrivacyMutationIntent()
                    AppViewModelDeleteChannelRevokeConfirmed(this@AppViewModel, revokeConfirmed)(this)
                    // The channel is not removed unless the revocation was confirmed.
                    check(revokeConfirmed.element) { "Encrypted transmit could not be revoked." }
                    AppViewModelDeleteChannelRevoke(this@AppViewModel, epoch)(this)
                }
                AppViewModelDeleteChannelRemove(this@AppViewModel, channel)()
                // The last-selected preference is cleared only when it names the deleted channel.
                context.linkdPreferences.edit { prefs ->
                    if (prefs[CJ1_LAST_SELECTED_CHANNEL_ID] == channel.id) Cj1LastSelectedChannelRemover()(prefs)
                }
            }.onFailure { postMessage("Channel not deleted: ${safeMessage(it)}") }
        }
    }

    suspend fun saveContact(contact: Contact): EditorSaveResult = editorSave("Contact") { repository.upsert(contact) }

    fun deleteContact(contact: Contact) {
        viewModelScope.launch { runCatching { repository.deleteContact(contact.id) }.onFailure { postMessage("Contact not deleted: ${safeMessage(it)}") } }
    }

    fun toggleContactFavorite(contact: Contact) {
        // The favorite flag flips and the update time is set from the clock in the copy written
        // back.
        viewModelScope.launch { runCatching { repository.upsert(contact.copy(favorite = !contact.favorite, updatedAt = Instant.now())) }.onFailure { postMessage("Contact favorite not saved: ${safeMessage(it)}") } }
    }

    suspend fun saveTalkgroup(talkgroup: Talkgroup): EditorSaveResult =
        editorSave("Talkgroup") { repository.upsertTalkgroupFromLocalEditor(talkgroup) }

    fun deleteLocalTalkgroup(talkgroup: Talkgroup) {
        viewModelScope.launch { runCatching { repository.deleteLocalTalkgroup(talkgroup.id) }.onFailure { postMessage("Talkgroup not deleted: ${safeMessage(it)}") } }
    }

    suspend fun saveRxGroup(rxGroup: RxGroupList): EditorSaveResult = editorSave("RX group") { repository.upsert(rxGroup) }

    fun deleteRxGroup(rxGroup: RxGroupList) {
        viewModelScope.launch { runCatching { repository.deleteRxGroup(rxGroup.id) }.onFailure { postMessage("RX group not deleted: ${safeMessage(it)}") } }
    }

    suspend fun saveRadioProfile(profile: RadioProfile): EditorSaveResult = editorSave("Radio profile") { repository.upsert(profile) }

    // Editor saves return a result to the caller instead of posting a message, with the failure
    // text prefixed by what was saved.
    private suspend fun editorSave(what: String, save: suspend () -> Unit): EditorSaveResult =
        runCatching { save() }.fold(
            onSuccess = { EditorSaveResult.Saved },
            onFailure = { EditorSaveResult.Failed("$what not saved: ${safeMessage(it)}") },
        )

    fun saveZone(zone: Zone) {
        viewModelScope.launch { runCatching { repository.upsert(zone) }.onFailure { postMessage("Zone not saved: ${safeMessage(it)}") } }
    }

    fun duplicateZone(zone: Zone) {
        viewModelScope.launch {
            runCatching {
                // The copy is placed after every zone: with positions 0, 1 and 4 it gets 5, and
                // with no zones it gets 0; the default channel is dropped because the copied
                // channels get new ids.
                val copy = zone.copy(
                    id = UUID.randomUUID().toString(),
                    name = "${zone.name} copy",
                    position = (zones.value.maxOfOrNull { it.position } ?: -1) + 1,
                    defaultChannelId = null,
                )
                // Only channels of the source zone are copied, each with a new id and pointing at
                // the new zone; zone and channels are written in one repository call.
                val copiedChannels = channels.value.filter { it.zoneId == zone.id }
                    .map { it.copy(id = UUID.randomUUID().toString(), zoneId = copy.id) }
                repository.upsertZoneWithChannels(copy, copiedChannels)
            }.onFailure { postMessage("Zone not duplicated: ${safeMessage(it)}") }
        }
    }

    fun moveZone(zone: Zone, target: Int) {
        // Zones are ordered by the sort helper, the moved zone is taken out, and it is reinserted
        // at the target clamped to the list's range.
        val ordered = zones.value.sortedWith(MoveZoneSortedBy<Zone>()).toMutableList()
        val from = ordered.indexOfFirst { it.id == zone.id }
        // A zone missing from the current list is ignored.
        if (from < 0) return
        val to = target.coerceIn(0, ordered.lastIndex)
        ordered.add(to, ordered.removeAt(from))
        viewModelScope.launch {
            // Every zone is rewritten with its new index as position: moving the first of A, B, C,
            // D to target 2 gives B, C, A, D with positions 0 to 3.
            runCatching { repository.upsertZones(ordered.mapIndexed { index, item -> item.copy(position = index) }) }
                .onFailure { postMessage("Zone not moved: ${safeMessage(it)}") }
        }
    }

    fun selectZone(zoneId: String) {
        // Only the in-memory selection changes; nothing is persisted here.
        mutableSelectedZoneId.value = zoneId
    }

    fun deleteZone(zone: Zone) {
        viewModelScope.launch { runCatching { repository.deleteZone(zone.id) }.onFailure { postMessage("Zone not deleted: ${safeMessage(it)}") } }
    }

    suspend fun exportZoneCodeplug(zoneId: String): Result<String> = runCatching {
        // Builds the codeplug from the current values of every list; no radio profile makes the
        // build return null and the export fail with the message given.
        val codeplug = requireNotNull(buildLocalCodeplug(
            combinePrimaryCodeplugContent(profiles.value, zones.value, channels.value, contacts.value),
            supportingCodeplugContent(rxGroups.value, scanLists.value, privacyProfiles.value),
        )) { "Create a local radio profile before exporting." }
        ZoneCodeplugExportCodec.encode(codeplug, zoneId)
    }

    fun importContactsCsv(text: String) {
        viewModelScope.launch { runContactsCsvImport(text) }
    }

    fun exportContactsCsv(): Result<String> = runCatching { ContactCsvCodec.encode(contacts.value) }

    fun beginCodeplugImport(): Boolean = codeplugImportCoordinator.beginSelection()

    fun prepareCodeplugImport(text: String) {
        // The coordinator is told a file was chosen before preparation is launched.
        codeplugImportCoordinator.fileChosen()
        viewModelScope.launch { codeplugImportCoordinator.prepare(text) }
    }

    fun failCodeplugImport(error: Throwable) {
        // Posts only when the coordinator did not take the failure into its own state.
        if (!codeplugImportCoordinator.failSelection(error)) postMessage("Codeplug import failed: ${safeMessage(error)}")
    }

    fun cancelCodeplugImport() {
        codeplugImportCoordinator.cancel()
    }

    fun confirmCodeplugImport() {
        viewModelScope.launch {
            when (codeplugImportCoordinator.confirm()) {
                CodeplugImportConfirmationResult.IMPORTED -> postMessage("Codeplug imported locally. Privacy keys were not imported.")
                CodeplugImportConfirmationResult.PREVIEW_REFRESHED -> postMessage("The local codeplug changed; review the refreshed preview.")
                CodeplugImportConfirmationResult.RADIO_ACTIVE -> postMessage("Stop the radio before replacing the codeplug.")
                // FAILED and BUSY post nothing here.
                CodeplugImportConfirmationResult.FAILED,
                CodeplugImportConfirmationResult.BUSY -> Unit
            }
        }
    }

    fun clearLastHeardHistory() {
        viewModelScope.launch {
            // The repository call clears completed received-call history.
            runCatching { repository.clearCompletedReceivedCallHistory() }
                .onSuccess { postMessage("Local last-heard history cleared.") }
                .onFailure { postMessage("Last-heard history not cleared: ${safeMessage(it)}") }
        }
    }

    /** Stores a receive-only draft channel from an analyzer sample in the selected zone. */
    fun saveAnalyzerDraft(sample: AnalyzerSample) {
        // No selected zone means no draft; the caller gets a message.
        val zoneId = selectedZoneId.value ?: return postMessage("Create a zone before saving a draft channel.")
        viewModelScope.launch {
            runCatching {
                val now = Instant.now()
                // The name shows the frequency in MHz with four decimals and a dot, so 145500000
                // Hz becomes "Draft 145.5000"; the position follows the highest position in the
                // selected zone, or 0 in an empty zone.
                val draft = RadioChannel(
                    id = UUID.randomUUID().toString(),
                    zoneId = zoneId,
                    name = "Draft %.4f".format(java.util.Locale.US, sample.frequencyHz / 1_000_000.0),
                    position = (channels.value.filter { it.zoneId == zoneId }.maxOfOrNull { it.position } ?: -1) + 1,
                    mode = sample.mode,
                    rxFrequencyHz = sample.frequencyHz,
                    txFrequencyHz = sample.frequencyHz,
                    receiveOnly = true,
                    colorCode = sample.colorCode,
                    receiveTimeSlot = sample.activeSlot,
                    transmitTimeSlot = sample.activeSlot,
                    // The contact the sample heard: its talkgroup and call type.
                    contactId = contacts.value.firstOrNull { it.dmrId == sample.talkgroup && it.callType == sample.callType }?.id,
                    callType = sample.callType,
                    createdAt = now,
                    updatedAt = now,
                )
                // The write goes through the mutation barrier so a running deletion can hold or
                // drain it.
                localDataMutationBarrier.mutate { repository.upsert(draft) }
                draft
            }.onSuccess { postMessage("Draft channel ${it.name} saved.") }
                .onFailure { postMessage("Draft channel not saved: ${safeMessage(it)}") }
        }
    }

    // Privacy

    fun useEnhancedPrivacyProfile(profileId: String) {
        val channel = radioState.value.currentChannel ?: return postMessage("Select a channel first.")
        viewModelScope.launch {
            val epoch = beginPrivacyMutationIntent()
            runCatching {
                // The profile summary is read before the channel is saved, so a failing read stops
                // the change before any write.
                readEnhancedPrivacySummary(profileId)
                val updated = channel.copy(privacyProfileId = profileId, updatedAt = Instant.now())
                localDataMutationBarrier.mutate { repository.upsert(updated) }
                // Connected radios get the key programmed under the apply mutex; otherwise the
                // profile is only recorded as active.
                if (cj1RfCoordinatorCommitted()) {
                    cj1ChannelApplyMutex.withLock { applyCj1ChannelLocked(updated, {}, epoch) }
                } else {
                    mutableActiveEnhancedPrivacyProfileId.value = profileId
                }
                // Auto-restore is turned on only after the change succeeded.
                context.linkdPreferences.edit { it.persistEnhancedPrivacyAutoRestoreEnabled(true) }
            }.onFailure {
                // Any failure fails closed for this epoch before the message is posted.
                failClosedEnhancedPrivacyAfterApply(epoch)
                postMessage("Enhanced Privacy not enabled: ${safeMessage(it)}")
            }
        }
    }

    fun setCurrentChannelEnhancedPrivacyOff() {
        val channel = radioState.value.currentChannel ?: return
        viewModelScope.launch {
            val epoch = beginPrivacyMutationIntent()
            runCatching {
                // The first safe-off step runs before the channel is saved without a profile and
                // the second after the hardware clear, all under this epoch.
                SafeOffConfirmationFirst(this@AppViewModel, epoch).execute()
                val updated = channel.copy(privacyProfileId = null, updatedAt = Instant.now())
                localDataMutationBarrier.mutate { repository.upsert(updated) }
                cj1ChannelApplyMutex.withLock {
                    // Key material is cleared from the radio only while the privacy session is
                    // active.
                    if (enhancedPrivacySession.value.active) clearEnhancedPrivacyHardware()
                }
                SafeOffConfirmationSecond(this@AppViewModel, epoch).execute()
                // Auto-restore is turned off only after both safe-off steps succeeded.
                context.linkdPreferences.edit { it.persistEnhancedPrivacyAutoRestoreEnabled(false) }
            }.onFailure {
                failClosedEnhancedPrivacyAfterApplyAgain(epoch)
                postMessage("Enhanced Privacy not turned off: ${safeMessage(it)}")
            }
        }
    }

    fun setEnhancedPrivacyEncryptedTransmitEnabled(enabled: Boolean) {
        viewModelScope.launch {
            runCatching {
                // Turning encrypted transmit off skips every check and only revokes.
                if (!enabled) return@runCatching EncryptedTransmitRevocation(this@AppViewModel).execute()
                requireEnhancedPrivacyAuthorization()
                val channel = checkNotNull(radioState.value.currentChannel) { "Select a channel first." }
                // Encrypted transmit needs an active profile, a key with a Key ID and a running
                // service; each missing piece fails with its own message.
                val profileId = checkNotNull(mutableActiveEnhancedPrivacyProfileId.value) {
                    "Turn Enhanced Privacy on for this channel first."
                }
                val keyId = checkNotNull(readEnhancedPrivacySummary(profileId).keyId) { "The key has no Key ID." }
                val receipt = checkNotNull(serviceStatus.currentReceiptOrNull()) { "The radio service is not running." }
                // The service records the authorization for this receipt, channel, profile and Key
                // ID; a false result stops before the controller is asked.
                check(serviceStatus.markEncryptedPttAuthorized(receipt, channel.id, profileId, keyId)) {
                    "Encrypted PTT needs the running radio service with background audio ready."
                }
                privacySessionController?.setEncryptedTransmitAuthorization(true)?.getOrThrow()
            }.onFailure { postMessage("Encrypted transmit not changed: ${safeMessage(it)}") }
        }
    }

    /** Saves a new or replacement Enhanced Privacy key; [key] is zeroed afterwards. */
    fun saveEnhancedPrivacyKey(profileId: String?, alias: String, keyId: Int, key: ByteArray) {
        // Only one Enhanced Privacy change runs at a time; a rejected call zeroes the key at once
        // because no job will take it.
        if (!beginEnhancedPrivacyOperation()) {
            key.fill(0)
            return postMessage("Another Enhanced Privacy change is still running.")
        }
        viewModelScope.launch {
            // The save job takes ownership of the key array; the Ref holders are its out
            // parameters.
            enhancedPrivacySaveJob(
                saveBodyEntered = AtomicBoolean(false),
                transmitIntentEpoch = Ref.ObjectRef(),
                mutationClaim = Ref.ObjectRef(),
                transferredSelectionApplyAttempted = Ref.BooleanRef(),
                ownedKey = key,
                profileId = profileId,
                alias = alias,
                keyId = keyId,
            )
        }
    }

    /** Clears the key from the radio when in use, then deletes it. */
    fun deleteEnhancedPrivacyProfile(profileId: String) {
        // A rejected call returns before the try block, so endEnhancedPrivacyOperation runs only
        // for a call that started the operation.
        if (!beginEnhancedPrivacyOperation()) return postMessage("Another Enhanced Privacy change is still running.")
        viewModelScope.launch {
            try {
                runCatching {
                    // Deletion needs the privacy controls unlocked before anything is changed.
                    check(privacyMetadataAuthorization.isAuthorized()) {
                        "Unlock privacy controls before deleting an Enhanced Privacy key."
                    }
                    cj1ChannelApplyMutex.withLock {
                        // The epoch is taken inside the mutex, and encrypted transmit is revoked
                        // before any hardware or storage change.
                        val epoch = beginPrivacyMutationIntent()
                        revokeEncryptedTransmitLocked()
                        // The radio's key is cleared only when the deleted profile is the active
                        // one and a session is running; a failed clear fails closed before
                        // rethrowing.
                        if (enhancedPrivacySession.value.active && mutableActiveEnhancedPrivacyProfileId.value == profileId) {
                            try {
                                deleteEnhancedPrivacyProfileClearHardware()
                            } catch (error: Throwable) {
                                deleteEnhancedPrivacyProfileFailClosedFirst(epoch)
                                throw error
                            }
                        }
                        try {
                            // The stored profile is deleted through the mutation barrier; a
                            // failure fails closed for this epoch and rethrows.
                            localDataMutationBarrier.mutate { deleteEnhancedPrivacyProfileStoreClear(profileId) }
                        } catch (error: Throwable) {
                            deleteEnhancedPrivacyProfileFailClosedSecond(epoch)
                            throw error
                        }
                        // Deleting the active profile also clears it as active; otherwise only the
                        // interlock reopens, each time only while the epoch is still current.
                        if (mutableActiveEnhancedPrivacyProfileId.value == profileId) {
                            completePrivacyTransitionAsConfirmedSafeOff(epoch)
                        } else {
                            confirmPrivacyTransitionTransmitInterlockIfCurrent(epoch)
                        }
                    }
                }.onSuccess { postMessage("Enhanced Privacy key deleted.") }
                    .onFailure { postMessage("Enhanced Privacy key not deleted: ${safeMessage(it)}") }
            } finally {
                // Released in finally, so a failure or cancellation does not block later Enhanced
                // Privacy changes.
                endEnhancedPrivacyOperation()
            }
        }
    }

    /** Owner-test lab: writes the lab ARC4 key to the current DMR channel. */
    fun enableCj1PrivacyLab() {
        viewModelScope.launch {
            // Runs under the apply mutex so the lab write does not interleave with a channel
            // apply.
            runCatching { cj1ChannelApplyMutex.withLock { enableCj1PrivacyLabMaterial() } }
                .onSuccess { mutableCj1PrivacyLabInitialized.value = true; postMessage("ARC4 enabled on the current DMR channel.") }
                .onFailure { postMessage("ARC4 not enabled: ${safeMessage(it)}") }
        }
    }

    /** Owner-test lab: clears the lab ARC4 key from the radio. */
    fun disableCj1PrivacyLab() {
        viewModelScope.launch {
            runCatching { cj1ChannelApplyMutex.withLock { disableCj1PrivacyLabSequence() } }
                .onSuccess { postMessage("ARC4 cleared from the radio.") }
                .onFailure { postMessage("ARC4 not cleared: ${safeMessage(it)}") }
        }
    }

    // Checks run in order: the lab is in the build, privacy controls are unlocked, the radio is
    // connected, and, when enabling, Enhanced Privacy is authorized.
    internal fun requireCj1PrivacyLabReadyForOwnerTest(enabling: Boolean = true) {
        check(cj1PrivacyLabAvailable) { "The CJ-1 privacy lab is not part of this build." }
        check(privacyMetadataAuthorization.isAuthorized()) { "Unlock privacy controls first." }
        check(radioState.value.connection == com.selsatia.dmr.core.model.ConnectionState.CONNECTED) {
            "Connect the CJ-1 radio first."
        }
        if (enabling) requireEnhancedPrivacyAuthorization()
    }

    internal fun requireEnhancedPrivacyAuthorization() {
        val decision = mutableEnhancedPrivacyAuthorization.value
        // The decision's safe status is the failure message.
        check(decision.authorized) { decision.safeStatus }
    }

    // Returns true only to the caller that moves the flag from false to true.
    private fun beginEnhancedPrivacyOperation(): Boolean = enhancedPrivacyOperationActive.compareAndSet(false, true)

    internal fun endEnhancedPrivacyOperation() {
        enhancedPrivacyOperationActive.set(false)
    }

    internal suspend fun storeEnhancedPrivacyKeyLocked(
        profileId: String?,
        alias: String,
        keyId: Int,
        ownedKey: ByteArray,
        keyCommitted: () -> Unit,
    ) {
        val keySaved = Ref.BooleanRef()
        // The save reports through keySaved; keyCommitted runs only when the key was saved.
        saveEnhancedPrivacyKey(profileId, alias, keyId, ownedKey, keySaved)
        if (keySaved.element) keyCommitted()
    }

    /** Resets the live radio privacy session; the caller holds the mutex. */
    internal suspend fun enhancedPrivacyResetLocked() {
        // The active profile is cleared only after the hardware clear returns without throwing.
        clearEnhancedPrivacyHardware()
        mutableActiveEnhancedPrivacyProfileId.value = null
    }

    internal suspend fun revokeEncryptedTransmitLocked() {
        // The service's authorization is cleared before the controller's transmit state is
        // revoked.
        serviceStatus.clearEncryptedPttAuthorization()
        privacySessionController?.let { revokeEnhancedPrivacyTx(it) }
    }

    internal fun confirmPrivacyTransitionTransmitInterlockIfCurrent(epoch: Long) {
        // An older epoch leaves the interlock closed for the newer intent.
        if (encryptedTransmitRevocationEpoch.get() == epoch) {
            privacySessionController?.setPrivacyTransitionTransmitInterlock(false)
        }
    }

    internal fun completePrivacyTransitionAsConfirmedSafeOff(epoch: Long) {
        if (encryptedTransmitRevocationEpoch.get() == epoch) {
            // Clears the active profile and reopens the interlock together, and only for the
            // current epoch.
            mutableActiveEnhancedPrivacyProfileId.value = null
            privacySessionController?.setPrivacyTransitionTransmitInterlock(false)
        }
    }

    /** Leaves encrypted transmit revoked and the transition interlock closed. */
    internal suspend fun failClosedEnhancedPrivacyAfterApplyFailure(transmitIntentEpoch: Long) {
        // A failed revocation is ignored so that the active profile can still be cleared and the
        // message sent.
        runCatching { revokeEncryptedTransmitLocked() }
        if (encryptedTransmitRevocationEpoch.get() == transmitIntentEpoch) {
            mutableActiveEnhancedPrivacyProfileId.value = null
        }
        // emit suspends while a subscribed collector's buffer is full, so this message waits
        // instead of being dropped in that case.
        mutableMessages.emit("Encrypted transmit stays off until the channel privacy state is confirmed.")
    }

    internal suspend fun clearEnhancedPrivacyHardwareLocked() {
        // Applying null material clears the privacy key from the radio; a failure is thrown.
        controller.applyPrivacyMaterial(null).getOrThrow()
    }

    internal suspend fun reconcileCj1PrivacyLabFromDiagnostics(
        diagnostics: RadioDiagnostics,
        initializeBaseline: Boolean = false,
    ) {
        // A pending lab enable or disable is settled once the radio reports the written state.
        ownerTestCj1PrivacyLabStore.reconcileAfterSuccessfulRestore(
            diagnostics.privacyAlgorithm,
            diagnostics.lastPrivacyWriteSucceeded,
        )
        // Only when asked to initialize does the lab state take the store's durable intent.
        if (initializeBaseline) mutableCj1PrivacyLabInitialized.value = ownerTestCj1PrivacyLabStore.hasDurableIntent()
    }

    // Provisioning

    fun provisionFromQrPayload(payload: ByteArray) {
        // A new payload cancels the previous provisioning and waits for it to finish before
        // redeeming, so two redemptions never run together.
        val previous = provisioningJob
        provisioningJob = viewModelScope.launch {
            previous?.cancelAndJoin()
            mutableProvisioningState.value = ProvisioningOperationState.Redeeming
            // onSuccess and onFailure only post messages; fold turns the same result into the
            // Provisioned or failure state.
            runCatching { provisionIdentityOnIo(payload) }
                .onSuccess { postMessage("Device identity provisioned.") }
                .onFailure { postMessage("Provisioning failed: ${safeMessage(it)}") }
                .fold({ ProvisioningOperationState.Provisioned(it.claims.radioId, it.claims.alias) }, ::provisioningFailure)
                .let { mutableProvisioningState.value = it }
        }
    }

    fun reportProvisioningInputFailure(error: Throwable) {
        postMessage("Provisioning input rejected: ${safeMessage(error)}")
        // Input failures also set the provisioning state, so the screen leaves a redeeming or
        // earlier state.
        mutableProvisioningState.value = provisioningFailure(error)
    }

    // Signed configuration

    suspend fun applyCj1SignedConfiguration(
        payload: Cj1SignedConfigurationPayload,
        disposition: SignedConfigurationReplayDisposition,
    ): Result<Unit> = runCatching {
        // The policy is read fresh from preferences rather than from the cj1RuntimePolicy state,
        // which may not have caught up with a recent write.
        val policy = AppViewModelPolicyFlow(context.linkdPreferences.data).first()
        // An exact retry of the applied version keeps the backup of the state before it.
        val mode = resolveCj1SignedConfigurationApplyMode(policy, payload, disposition).getOrThrow()
        // A redispatch of the already applied version returns without writing, which keeps the
        // existing backup.
        if (mode == Cj1SignedConfigurationApplyMode.REDISPATCH_ALREADY_APPLIED) return@runCatching
        // The current feature state is handed to the writer together with the payload.
        val current = Cj1RuntimeFeatureState(
            requestedTransport = policy.requestedTransport,
            nearbyDirectEnabled = policy.nearbyDirectEnabled,
            physicalProfile = policy.physicalProfile,
            bluetoothAudioRoute = policy.bluetoothAudioRoute,
            bluetoothPttRequested = policy.bluetoothPttRequested,
            diagnosticsAllowed = policy.diagnosticsAllowed,
            appliedConfigVersion = policy.appliedConfigVersion,
            rollbackAvailable = policy.rollbackAvailable,
            reconnectCount = policy.reconnectCount,
        )
        context.linkdPreferences.edit { Cj1SignedConfigurationPreferencesWriter(current, payload)(it) }
        Unit
    }

    fun rollbackCj1SignedConfiguration() {
        viewModelScope.launch {
            // Missing backups fall back to RF, nearby direct off and Bluetooth PTT off; a stored
            // transport name that is not an enum entry also restores RF.
            val stored = context.linkdPreferences.data.first()
            restoreCj1Preferences(
                restoredTransport = stored[cj1BackupRequestedTransportPreference]
                    ?.let { runCatching { Cj1RequestedTransport.valueOf(it) }.getOrNull() } ?: Cj1RequestedTransport.RF,
                restoredNearby = stored[cj1BackupNearbyDirectEnabledPreference] ?: false,
                stored = stored,
                restoredBluetoothPtt = stored[cj1BackupBluetoothPttRequestedPreference] ?: false,
            )
        }
    }

    // Account cellular

    /**
     * The radio service generation a cellular connect runs under. A stopped service is started
     * (the acquisition then carries a bootstrap id) and stopped again if it never comes up.
     */
    internal suspend fun acquireAccountCellularServiceGeneration(
        accepts: () -> Boolean,
    ): AccountCellularServiceGenerationAcquisition? {
        // The acceptance check runs before anything is started and again after the wait.
        if (!accepts()) return null
        // A bootstrap id is created only when the service was not running, marking that this call
        // started it.
        val bootstrapRequestId = if (serviceStatus.running.value) null else UUID.randomUUID().toString()
        if (bootstrapRequestId != null) {
            ContextCompat.startForegroundService(context, Intent(context, LinkdRadioService::class.java))
        }
        // Waits up to 5 seconds for a service generation the status still accepts; a timeout gives
        // null.
        val generation = withTimeoutOrNull(5_000) {
            radioServiceGeneration.first { it != null && serviceStatus.accepts(it) }
        }
        if (generation != null && accepts()) {
            return AccountCellularServiceGenerationAcquisition(generation, bootstrapRequestId)
        }
        // Only a service this call started is stopped again when no generation is acquired.
        if (bootstrapRequestId != null) context.stopService(Intent(context, LinkdRadioService::class.java))
        return null
    }

    internal suspend fun acquireAccountCellularServiceGenerationUnconditionally(): AccountCellularServiceGenerationAcquisition? =
        acquireAccountCellularServiceGeneration { true }

    /** Stops the service an unused acquisition started, while it still runs that generation. */
    internal fun releaseUnusedAccountCellularServiceGeneration(acquisition: AccountCellularServiceGenerationAcquisition) {
        // Stops the service only if the acquisition started it and its generation is still the
        // accepted one, so a newer service is left running.
        if (acquisition.bootstrapRequestId != null && serviceStatus.accepts(acquisition.serviceGeneration)) {
            context.stopService(Intent(context, LinkdRadioService::class.java))
        }
    }

    /** Dispatches the switch to cellular PTT; false when the service generation is no longer current. */
    internal fun armAndSelectAccountCellularTransport(
        serviceGeneration: Long,
        authorizationContextId: String,
        canonicalTalkgroupId: String,
    ): Boolean {
        // Returns true as soon as the switch is dispatched, before the preference write and engine
        // selection finish; their failure is only posted as a message.
        if (!serviceStatus.accepts(serviceGeneration)) return false
        viewModelScope.launch {
            context.linkdPreferences.edit { it.setCj1RequestedTransport(Cj1RequestedTransport.CELLULAR) }
            hybridAutoEngine.selectManualTransport(CommunicationTransport.CELLULAR)
                .onFailure { postMessage("Cellular PTT not selected: ${safeMessage(it)}") }
        }
        return true
    }

    // Delete all local data

    fun deleteAllLocalData() {
        // A second request while one runs returns without any message.
        if (!localDataDeletionRequestActive.compareAndSet(false, true)) return
        // Off the main thread: Room clears its tables synchronously.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Admission is sealed for the whole deletion; an uncertain seal stops the runtimes and asks for a retry.
                val seal = try { localDataMutationBarrier.beginDeletion() } catch (uncertain: UncertainLocalDataDeletionSealException) {
                    // An uncertain seal shuts the runtimes down fail-closed and ends the request
                    // without running the coordinator.
                    return@launch failClosedRuntimeShutdownAfterUncertainDeletionSeal()
                }
                localDataDeletionSeal = seal
                // The seal is closed by use when the coordinator returns or throws.
                when (val result = seal.use { localDataDeletionCoordinator.deleteAll() }) {
                    LocalDataDeletionResult.Deleted -> mutableMessages.emit("All local Link'd DMR data deleted.")
                    LocalDataDeletionResult.Busy -> mutableMessages.emit("Local data deletion is already running.")
                    is LocalDataDeletionResult.Failed ->
                        mutableMessages.emit("Local data deletion stopped at ${result.stage}: ${safeMessage(result.cause)}")
                }
            } catch (refused: Exception) {
                // A refused or failed deletion is reported; the finally block still clears the
                // seal and the request flag.
                mutableMessages.emit("Local data deletion stopped: ${safeMessage(refused)}")
            } finally {
                localDataDeletionSeal = null
                localDataDeletionRequestActive.set(false)
            }
        }
    }

    internal suspend fun forceUnkeyForLocalDataDeletion() {
        // Persistence is suspended before anything else, then transmit is revoked, PTT stopped and
        // provisioning cancelled and awaited.
        localPersistenceSuspended.set(true)
        revokeEncryptedTransmitLocked()
        forceStopForLocalDataDeletion()
        cancelProvisioningJobAndJoin()
    }

    internal suspend fun stopAddOnsForLocalDataDeletion() {
        // Every shutdown action is attempted in turn; the incomplete check afterwards throws if
        // any did not finish.
        attemptEveryLocalDataShutdownAction(
            listOf(
                LocalDataShutdownAction("HYBRID_AUTO") { quiesceHybridAutoEngine() },
                LocalDataShutdownAction("CELLULAR_PTT") { disconnectCellularPttEngine() },
                LocalDataShutdownAction("OFFLINE_MESH") { disconnectOfflineMeshEngine() },
                LocalDataShutdownAction("OFFLINE_MESH_MODE") { closeOfflineMeshModeCoordinator() },
            ) + localDataDeletionParticipants.sortedWith(LocalDataDeletionParticipantComparator<Unit>())
                .map { participant ->
                    LocalDataShutdownAction(participant.localDataDeletionParticipantId) {
                        stopParticipantWithTimeout(participant)
                    }
                },
        ).throwIfLocalDataShutdownIncomplete()
    }

    internal suspend fun drainLocalDataMutations() {
        // Waits up to 15 seconds for mutations already admitted to finish.
        localDataMutationBarrier.awaitDrained(15_000L)
    }

    internal suspend fun stopRadioForLocalDataDeletion() {
        // Whether the service was running is read before the engine disconnects, and that value is
        // passed to the stop.
        val serviceWasRunning = serviceStatus.running.value
        disconnectCommunicationEngine()
        stopServiceWithTimeout(serviceWasRunning)
    }

    internal suspend fun resetRuntimeAfterLocalDataDeletion() {
        // Every in-memory radio and privacy state goes back to its initial value, the import is
        // cancelled and the knob baseline reset.
        mutableIdentity.value = null
        mutableDiagnostics.value = null
        mutableActiveScanListId.value = null
        mutableActiveEnhancedPrivacyProfileId.value = null
        mutableCj1PrivacyLabInitialized.value = false
        mutableAnalyzerSamples.value = emptyList()
        mutableSelectedZoneId.value = null
        codeplugImportCoordinator.cancel()
        resetCj1AppliedChannelBaseline()
        // Persistence resumes only after the runtime is reset.
        localPersistenceSuspended.set(false)
    }

    // Preference keys; renaming a key string leaves values saved under the old name unread.
    internal companion object {
        val NOISE_REDUCTION = booleanPreferencesKey("ai_noise_reduction")
        val TRANSCRIPTION = booleanPreferencesKey("ai_transcription")
        val TRANSLATION = booleanPreferencesKey("ai_translation")
        val SUMMARIES = booleanPreferencesKey("ai_summaries")
        val CODEPLUG_ASSISTANT = booleanPreferencesKey("ai_codeplug_assistant")
        val DIAGNOSTICS_ASSISTANT = booleanPreferencesKey("ai_diagnostics_assistant")
        val EMERGENCY_HIGHLIGHT = booleanPreferencesKey("ai_emergency_highlight")
        val COVERAGE_MAPPING = booleanPreferencesKey("ai_coverage_mapping")
        val RADIO_LOCK_ENABLED = booleanPreferencesKey("radio_lock_enabled")
        val PROGRAMMABLE_BUTTON_ONE_SHORT = stringPreferencesKey("programmable_button_one_short")
        val PROGRAMMABLE_BUTTON_ONE_LONG = stringPreferencesKey("programmable_button_one_long")
        val PROGRAMMABLE_BUTTON_TWO_SHORT = stringPreferencesKey("programmable_button_two_short")
        val PROGRAMMABLE_BUTTON_TWO_LONG = stringPreferencesKey("programmable_button_two_long")
        val OWNER_TEST_SELECTED_CHANNEL_ID = stringPreferencesKey("owner_test_selected_channel_id")
        val CJ1_LAST_SELECTED_CHANNEL_ID = stringPreferencesKey("cj1_last_selected_channel_id")
        val CJ1_ENHANCED_PRIVACY_AUTO_RESTORE = booleanPreferencesKey("cj1_enhanced_privacy_auto_restore")
    }
}
