package com.selsatia.dmr

import android.content.Context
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
import com.selsatia.dmr.ptt.PttCoordinator
import com.selsatia.dmr.radio.api.RadioController
import com.selsatia.dmr.service.RadioServiceStatus
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlinx.coroutines.Job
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
    internal val context: Context,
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
    internal val mutableMessages = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val messages: SharedFlow<String> = mutableMessages.asSharedFlow()

    val radioState: StateFlow<RadioState> = controller.state

    val profiles = repository.profiles.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val zones = repository.zones.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val channels = repository.channels.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val contacts = repository.contacts.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val talkgroups = repository.talkgroups.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val rxGroups = repository.rxGroups.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val scanLists = repository.scanLists.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val recentEvents = repository.recentRadioEvents.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val channelLastActivity = ChannelLastActivityFlow(repository.recentRadioEvents)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    private val privacyProjection = AppViewModelProjectionFlow(repository.privacyProfiles)
    val privacyProfiles = AppViewModelSanitizedFlow(privacyProjection)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val enhancedPrivacyProfiles = AppViewModelEnhancedFlow(privacyProjection)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    internal val metadataPersistenceGate = MetadataPersistenceGate()
    val metadataRetentionPolicy: StateFlow<MetadataRetentionPolicy> =
        metadataRetentionPolicy(MetadataRetentionFlow(context.linkdPreferences.data))
            .onEach(metadataPersistenceGate::updateFromLoadedPolicy)
            .stateIn(viewModelScope, SharingStarted.Eagerly, MetadataRetentionPolicy.DISABLED)
    val aiSettings = AppViewModelSpecialInlinedMap15(context.linkdPreferences.data)
        .stateIn(viewModelScope, SharingStarted.Eagerly, AiFeatureSettings())
    val cj1DisplayMode = AppViewModelSpecialInlinedMap11(context.linkdPreferences.data)
        .catch { emit(Cj1DisplayMode.NIGHT) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, Cj1DisplayMode.NIGHT)
    val radioLockEnabled = AppViewModelSpecialInlinedMap12(context.linkdPreferences.data)
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val programmableButtonSettings = AppViewModelSpecialInlinedMap13(context.linkdPreferences.data)
        .stateIn(viewModelScope, SharingStarted.Eagerly, ProgrammableButtonSettings())
    val physicalPttKeyCode = AppViewModelSpecialInlinedMap14(physicalPttInputManager.mapping)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    internal val cj1RuntimePolicy = AppViewModelPolicyFlow(context.linkdPreferences.data)
        .catch { emit(Cj1RuntimePolicy()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, Cj1RuntimePolicy())
    val radioCueSettings: StateFlow<RadioCueSettings> = radioCueController.settings
    val provisionedIdentity = AppViewModelSummaryFlow(repository.latestDeviceIdentity, this)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val radioServiceGeneration: StateFlow<Long?> = serviceStatus.running
        .map { serviceStatus.currentReceiptOrNull() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, serviceStatus.currentReceiptOrNull())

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
    internal val mutableEnhancedPrivacyAuthorization =
        MutableStateFlow(ownerTestCj1Arc4AuthorizationGate.evaluate(null))
    private val mutableBatteryOptimizationIgnored = MutableStateFlow(false)
    val batteryOptimizationIgnored: StateFlow<Boolean> = mutableBatteryOptimizationIgnored.asStateFlow()
    private val mutableCodeplugImport = MutableStateFlow<String?>(null)
    val pendingCodeplugImport: StateFlow<String?> = mutableCodeplugImport.asStateFlow()

    internal val localPersistenceSuspended = AtomicBoolean(false)
    internal val localDataDeletionRequestActive = AtomicBoolean(false)
    internal val encryptedTransmitRevocationEpoch = AtomicLong(0L)
    internal val cj1TransportHistoryLock = Any()
    internal val cj1TransportHistory = ArrayDeque<com.selsatia.dmr.account.Cj1ObservedTransport>()
    internal val cj1KnobTrace = Cj1KnobTraceLifecycle(AndroidCj1KnobTraceSink)
    internal val cj1ChannelApplyRequests = Cj1ChannelApplyRequestStore()
    internal val cj1AppliedChannelBaseline = Cj1AppliedChannelBaseline()
    internal val cj1ChannelApplyMutex = Mutex()
    internal val cj1PrivacyLabAvailable: Boolean = BuildConfig.CJ1_UNVERIFIED_PRIVACY_LAB_WRITE
    internal val privacyMetadataAuthorization = PrivacyMetadataAuthorizationController()
    internal var provisioningJob: Job? = null
    internal val programmablePhysicalControlAdapter = Cj1PhysicalControlAdapter()
    internal val programmablePhysicalControlClockJobs = mutableSetOf<Job>()

    private val localDataDeletionCoordinator = LocalDataDeletionCoordinator(
        forceUnkey = LocalDataDeletionForceUnkey(this)::invoke,
        stopAddOns = StopAddOnsForLocalDataDeletionRef(this)::invoke,
        stopRadio = LocalDataDeletionStopRadio(this)::invoke,
        drainMutations = LocalDataDeletionDrainMutations(this)::invoke,
        deleteSecurityData = { eraseLocalSecurityData() },
        clearPreferences = { context.linkdPreferences.edit(::clearLocalDataPreferences) },
        clearDatabase = { clearLocalRadioData() },
        verifyDeletion = { verifyLocalDataDeletionCleared() },
        resetRuntime = LocalDataDeletionResetRuntime(this)::invoke,
    )

    init {
        controller.events.onEach(AppViewModelRadioEventCollector(this, viewModelScope)::emit).launchIn(viewModelScope)
        communicationEngine.events.onEach(CommunicationEventLogger(this, viewModelScope)::emit).launchIn(viewModelScope)
        controller.analyzerSamples.onEach(AnalyzerSampleCollector(this)::emit).launchIn(viewModelScope)
        repository.zones.onEach(SelectedZoneUpdater(this)::emit).launchIn(viewModelScope)
        mutableIdentity.onEach(EnhancedPrivacyAuthorizationCollector(this)::emit).launchIn(viewModelScope)
        cj1TopKnobInputBroker.timers.onEach(TopKnobFirmwareCollector(this)::emit).launchIn(viewModelScope)
        physicalPttInputManager.messages.onEach(StringFlowForwarder(mutableMessages)::emit).launchIn(viewModelScope)
    }

    fun postMessage(message: String) {
        mutableMessages.tryEmit(message)
    }

    internal fun redactedMessage(message: String): String = safeMessage(IllegalStateException(message))

    // Radio link

    fun connect() {
        viewModelScope.launch { AppViewModelConnectLock(this@AppViewModel)() }
    }

    fun reconnect() {
        viewModelScope.launch { reconnectRadioBody() }
    }

    fun disconnect() {
        viewModelScope.launch {
            disconnectStopPtt()
            controller.disconnect().onFailure { postMessage("Radio stop failed: ${safeMessage(it)}") }
        }
    }

    fun refreshDiagnostics() {
        viewModelScope.launch {
            controller.readDiagnostics().onSuccess { diagnostics ->
                val healthDiagnostics = diagnostics.withDeviceHealth(deviceHealthMonitor.state.value)
                mutableDiagnostics.value = healthDiagnostics
                runCatching { repository.saveDiagnosticSnapshot(healthDiagnostics, radioState.value) }
            }.onFailure { postMessage("Diagnostics unavailable: ${safeMessage(it)}") }
        }
    }

    fun refreshBatteryOptimizationStatus() {
        val powerManager = context.getSystemService(PowerManager::class.java)
        mutableBatteryOptimizationIgnored.value =
            powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true
    }

    fun applyActiveChannel() {
        val channel = radioState.value.currentChannel ?: return postMessage("No active channel to save to the radio.")
        viewModelScope.launch {
            controller.applyChannel(channel)
                .onSuccess { cj1AppliedChannelBaseline.markApplied(channel.id); postMessage("Active channel saved to the radio.") }
                .onFailure { postMessage("Channel write failed: ${safeMessage(it)}") }
        }
    }

    fun validateActiveChannel() {
        viewModelScope.launch {
            controller.readCurrentChannel()
                .onSuccess { read ->
                    val stored = channels.value.firstOrNull { it.id == read.id }
                    postMessage(if (stored == read) "Active channel matches the app." else "Active channel differs from the app.")
                }
                .onFailure { postMessage("Channel validation failed: ${safeMessage(it)}") }
        }
    }

    fun selectChannel(channel: RadioChannel) {
        viewModelScope.launch {
            communicationEngine.selectChannel(channel.id)
                .onSuccess { context.linkdPreferences.edit { it.saveCj1LastSelectedChannel(channel) } }
                .onFailure { postMessage("Channel change failed: ${safeMessage(it)}") }
        }
    }

    internal fun cj1RfCoordinatorCommitted(): Boolean = radioState.value.connection == com.selsatia.dmr.core.model.ConnectionState.CONNECTED

    internal fun hasCj1ScanToStop(): Boolean = mutableActiveScanListId.value != null

    internal suspend fun runCj1ChannelOperationWhenReady(force: Boolean = false, block: suspend () -> Unit) {
        if (!force) awaitChannelIdle(radioState.value.currentChannel ?: return block())
        block()
    }

    internal fun resetCj1AppliedChannelBaseline() = cj1AppliedChannelBaseline.reset()

    /** A service restart keeps the CJ-1 link only while RF is the requested transport. */
    internal fun cj1ServiceRestartTransportReady(): Boolean =
        cj1RuntimePolicy.value.requestedTransport == Cj1RequestedTransport.RF

    internal suspend fun handleCj1TopKnobFirmwareTimer(timer: Int) {
        val ordered = channels.value.sortedBy { it.position }
        if (ordered.isEmpty()) return
        val current = ordered.indexOfFirst { it.id == radioState.value.currentChannel?.id }
        val next = ordered[if (timer > 0) (current + 1).mod(ordered.size) else (current - 1).mod(ordered.size)]
        selectChannel(next)
        channelAnnouncementController.announce(radioCueSettings.value, ordered.indexOf(next) + 1, next.name, next.privacyProfileId != null)
    }

    // PTT

    fun onPttPressed() {
        viewModelScope.launch {
            runCatching { onPttPressed(serviceStatus, communicationEngine, serviceStatus.currentReceiptOrNull()) }
                .onFailure { postMessage("PTT unavailable: ${safeMessage(it)}") }
        }
    }

    fun onPttReleased() {
        viewModelScope.launch { communicationEngine.releasePtt(PttInputSource.TOUCH) }
    }

    fun beginPhysicalPttCalibration() = physicalPttInputManager.beginCalibration()

    fun cancelPhysicalPttCalibration() = physicalPttInputManager.cancelCalibration()

    fun clearPhysicalPttMapping() = physicalPttInputManager.clearMapping()

    internal suspend fun releaseCj1PttFailSafeBlock() {
        releaseBluetoothPtt().getOrThrow()
    }

    // Transport

    fun selectCj1RfTransport() {
        viewModelScope.launch {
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
        val next = routes[(cj1RuntimePolicy.value.bluetoothAudioRoute.ordinal + 1) % routes.size]
        viewModelScope.launch { context.linkdPreferences.edit { AppViewModelCycleCj1BluetoothRoute(next)(it) } }
    }

    fun cycleCj1PhysicalControlProfile() {
        val profiles = Cj1PhysicalProfile.entries
        val next = profiles[(cj1RuntimePolicy.value.physicalProfile.ordinal + 1) % profiles.size]
        programmablePhysicalControlAdapter.reconfigure(next)
        viewModelScope.launch { context.linkdPreferences.edit { AppViewModelCycleCj1PhysicalProfile(next)(it) } }
    }

    // Settings

    fun updateAiSettings(settings: AiFeatureSettings) {
        viewModelScope.launch { persistAiSettings(settings) }
    }

    fun updateCj1DisplayMode(mode: Cj1DisplayMode) {
        viewModelScope.launch { context.linkdPreferences.edit { it.applyCj1DisplayMode(mode) } }
    }

    fun updateMetadataRetentionPolicy(policy: MetadataRetentionPolicy) {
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

    internal suspend fun runProgrammableRadioAction(action: ProgrammableRadioAction) {
        when (action) {
            ProgrammableRadioAction.NONE -> Unit
            ProgrammableRadioAction.MONITOR -> controller.setMonitor(true)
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
                if (radioState.value.currentChannel?.id == channel.id) {
                    AppViewModelDeleteChannelRevoke(this@AppViewModel, encryptedTransmitRevocationEpoch.get())(this)
                }
                AppViewModelDeleteChannelRemove(this@AppViewModel, channel)()
            }.onFailure { postMessage("Channel not deleted: ${safeMessage(it)}") }
        }
    }

    suspend fun saveContact(contact: Contact): EditorSaveResult = editorSave("Contact") { repository.upsert(contact) }

    fun deleteContact(contact: Contact) {
        viewModelScope.launch { runCatching { repository.deleteContact(contact.id) }.onFailure { postMessage("Contact not deleted: ${safeMessage(it)}") } }
    }

    fun toggleContactFavorite(contact: Contact) {
        viewModelScope.launch { runCatching { repository.upsert(contact.copy(favorite = !contact.favorite, updatedAt = Instant.now())) } }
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
                val copy = zone.copy(
                    id = UUID.randomUUID().toString(),
                    name = "${zone.name} copy",
                    position = (zones.value.maxOfOrNull { it.position } ?: -1) + 1,
                    defaultChannelId = null,
                )
                val copiedChannels = channels.value.filter { it.zoneId == zone.id }
                    .map { it.copy(id = UUID.randomUUID().toString(), zoneId = copy.id) }
                repository.upsertZoneWithChannels(copy, copiedChannels)
            }.onFailure { postMessage("Zone not duplicated: ${safeMessage(it)}") }
        }
    }

    fun moveZone(zone: Zone, delta: Int) {
        val ordered = zones.value.sortedWith(MoveZoneSortedBy<Zone>()).toMutableList()
        val from = ordered.indexOfFirst { it.id == zone.id }
        if (from < 0) return
        val to = (from + delta).coerceIn(0, ordered.lastIndex)
        ordered.add(to, ordered.removeAt(from))
        viewModelScope.launch {
            runCatching { repository.upsertZones(ordered.mapIndexed { index, item -> item.copy(position = index) }) }
                .onFailure { postMessage("Zone not moved: ${safeMessage(it)}") }
        }
    }

    fun selectZone(zoneId: String) {
        mutableSelectedZoneId.value = zoneId
    }

    fun deleteZone(zone: Zone) {
        viewModelScope.launch { runCatching { repository.deleteZone(zone.id) }.onFailure { postMessage("Zone not deleted: ${safeMessage(it)}") } }
    }

    fun exportZoneCodeplug(zoneId: String): Result<String> = runCatching {
        val codeplug = requireNotNull(buildLocalCodeplug(
            combinePrimaryCodeplugContent(profiles.value, zones.value, channels.value, contacts.value),
            SupportingCodeplugContent(rxGroups.value, scanLists.value, privacyProfiles.value),
        )) { "Create a local radio profile before exporting." }
        ZoneCodeplugExportCodec.encode(codeplug, zoneId)
    }

    fun importContactsCsv(text: String) {
        viewModelScope.launch { runContactsCsvImport(text) }
    }

    fun exportContactsCsv(): Result<String> = runCatching { ContactCsvCodec.encode(contacts.value) }

    fun prepareCodeplugImport(text: String) {
        mutableCodeplugImport.value = text
    }

    fun failCodeplugImport(error: Throwable) {
        mutableCodeplugImport.value = null
        postMessage("Codeplug import failed: ${safeMessage(error)}")
    }

    fun clearLastHeardHistory() {
        viewModelScope.launch {
            runCatching { repository.clearCompletedReceivedCallHistory() }
                .onSuccess { postMessage("Local last-heard history cleared.") }
                .onFailure { postMessage("Last-heard history not cleared: ${safeMessage(it)}") }
        }
    }

    fun saveAnalyzerDraft(sample: AnalyzerSample) {
        postMessage("Analyzer sample kept for review; add it as a channel from the channel editor.")
    }

    // Privacy

    fun useEnhancedPrivacyProfile(profileId: String) {
        val channel = radioState.value.currentChannel ?: return postMessage("Select a channel first.")
        viewModelScope.launch {
            runCatching {
                readEnhancedPrivacySummary(profileId)
                repository.upsert(channel.copy(privacyProfileId = profileId, updatedAt = Instant.now()))
                mutableActiveEnhancedPrivacyProfileId.value = profileId
            }.onFailure { postMessage("Enhanced Privacy not enabled: ${safeMessage(it)}") }
        }
    }

    fun setCurrentChannelEnhancedPrivacyOff() {
        val channel = radioState.value.currentChannel ?: return
        viewModelScope.launch {
            runCatching {
                val epoch = encryptedTransmitRevocationEpoch.get()
                revokeEncryptedTransmitLocked()
                repository.upsert(channel.copy(privacyProfileId = null, updatedAt = Instant.now()))
                completePrivacyTransitionAsConfirmedSafeOff(epoch + 1)
            }.onFailure { postMessage("Enhanced Privacy not turned off: ${safeMessage(it)}") }
        }
    }

    fun setEnhancedPrivacyEncryptedTransmitEnabled(enabled: Boolean) {
        viewModelScope.launch {
            if (!enabled) revokeEncryptedTransmitLocked()
            else if (!mutableEnhancedPrivacyAuthorization.value.authorized) {
                postMessage(mutableEnhancedPrivacyAuthorization.value.safeStatus)
            }
        }
    }

    internal fun revokeEncryptedTransmitLocked() {
        encryptedTransmitRevocationEpoch.incrementAndGet()
        serviceStatus.clearEncryptedPttAuthorization()
    }

    internal fun completePrivacyTransitionAsConfirmedSafeOff(epoch: Long) {
        if (encryptedTransmitRevocationEpoch.get() == epoch) mutableActiveEnhancedPrivacyProfileId.value = null
    }

    internal suspend fun failClosedEnhancedPrivacyAfterApplyFailure(transmitIntentEpoch: Long) {
        revokeEncryptedTransmitLocked()
        mutableActiveEnhancedPrivacyProfileId.value = null
        mutableMessages.emit("Enhanced Privacy was turned off after a failed radio write.")
    }

    internal suspend fun clearEnhancedPrivacyHardwareLocked() {
        controller.applyPrivacyMaterial(null).getOrThrow()
    }

    internal suspend fun reconcileCj1PrivacyLabFromDiagnostics(
        diagnostics: RadioDiagnostics,
        initializeBaseline: Boolean = false,
    ) {
        if (initializeBaseline) mutableCj1PrivacyLabInitialized.value = ownerTestCj1PrivacyLabStore.hasDurableIntent()
    }

    // Provisioning

    fun provisionFromQrPayload(payload: ByteArray) {
        provisioningJob?.cancel()
        provisioningJob = viewModelScope.launch {
            runCatching { provisionIdentityOnIo(payload) }
                .onSuccess { postMessage("Device identity provisioned.") }
                .onFailure { postMessage("Provisioning failed: ${safeMessage(it)}") }
        }
    }

    fun reportProvisioningInputFailure(error: Throwable) {
        postMessage("Provisioning input rejected: ${safeMessage(error)}")
    }

    // Signed configuration

    suspend fun applyCj1SignedConfiguration(
        payload: Cj1SignedConfigurationPayload,
        disposition: SignedConfigurationReplayDisposition,
    ): Result<Unit> = runCatching {
        val policy = cj1RuntimePolicy.value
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

    internal fun acquireAccountCellularServiceGeneration(
        accepts: () -> Boolean,
    ): AccountCellularServiceGenerationAcquisition? {
        if (!accepts()) return null
        return AccountCellularServiceGenerationAcquisition(serviceStatus.currentReceiptOrNull() ?: return null)
    }

    internal fun acquireAccountCellularServiceGeneration5m(): AccountCellularServiceGenerationAcquisition? =
        acquireAccountCellularServiceGeneration { true }

    internal fun releaseUnusedAccountCellularServiceGeneration(acquisition: AccountCellularServiceGenerationAcquisition) = Unit

    internal suspend fun armAndSelectAccountCellularTransport(
        serviceGeneration: Long,
        authorizationContextId: String,
        canonicalTalkgroupId: String,
    ): Boolean {
        if (!serviceStatus.accepts(serviceGeneration)) return false
        context.linkdPreferences.edit { it.setCj1RequestedTransport(Cj1RequestedTransport.CELLULAR) }
        return true
    }

    // Delete all local data

    fun deleteAllLocalData() {
        if (!localDataDeletionRequestActive.compareAndSet(false, true)) return
        viewModelScope.launch {
            try {
                when (val result = localDataDeletionCoordinator.deleteAll()) {
                    LocalDataDeletionResult.Deleted -> mutableMessages.emit("All local Link'd DMR data deleted.")
                    LocalDataDeletionResult.Busy -> mutableMessages.emit("Local data deletion is already running.")
                    is LocalDataDeletionResult.Failed ->
                        mutableMessages.emit("Local data deletion stopped at ${result.stage}: ${safeMessage(result.cause)}")
                }
            } finally {
                localDataDeletionRequestActive.set(false)
            }
        }
    }

    internal suspend fun forceUnkeyForLocalDataDeletion() {
        localPersistenceSuspended.set(true)
        revokeEncryptedTransmitLocked()
        forceStopForLocalDataDeletion()
    }

    internal suspend fun stopAddOnsForLocalDataDeletion() {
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
        localDataMutationBarrier.awaitDrained(15_000L)
    }

    internal suspend fun stopRadioForLocalDataDeletion() {
        val serviceWasRunning = serviceStatus.running.value
        disconnectCommunicationEngine()
        stopServiceWithTimeout(serviceWasRunning)
    }

    internal suspend fun resetRuntimeAfterLocalDataDeletion() {
        mutableIdentity.value = null
        mutableDiagnostics.value = null
        mutableActiveScanListId.value = null
        mutableActiveEnhancedPrivacyProfileId.value = null
        mutableCj1PrivacyLabInitialized.value = false
        mutableAnalyzerSamples.value = emptyList()
        mutableSelectedZoneId.value = null
        mutableCodeplugImport.value = null
        resetCj1AppliedChannelBaseline()
        localPersistenceSuspended.set(false)
    }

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
