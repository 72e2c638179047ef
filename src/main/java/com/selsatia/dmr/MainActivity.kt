/*
 * Hosts the app's whole Compose UI in one activity and routes hardware keys to the view model
 * before normal dispatch. onCreate sets content once. MainContent collects the app and account
 * view model flows, registers every file picker and permission launcher ahead of the NavHost, and
 * each route reads those collected values and sends user actions back to the two view models.
 * onStart and onStop move a visibility generation that the cellular connect gesture checks, so a
 * connect tapped while the activity is not visible does nothing. The settings and cellular routes
 * are separate composables with their own collections.
 */
package com.selsatia.dmr

import android.Manifest
import android.app.KeyguardManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.selsatia.dmr.account.AccountCellularConnectCoordinator
import com.selsatia.dmr.account.AccountCellularMediaConnection
import com.selsatia.dmr.account.AccountCellularConnectRequest
import com.selsatia.dmr.account.AccountAuthenticationState
import com.selsatia.dmr.account.AccountScreen
import com.selsatia.dmr.account.AccountViewModel
import com.selsatia.dmr.account.LinkdTalkgroupInvite
import com.selsatia.dmr.account.LinkdTalkgroupRole
import com.selsatia.dmr.account.personalTalkgroupsForPresentation
import com.selsatia.dmr.business.BusinessScreen
import com.selsatia.dmr.business.talkgroupContexts
import com.selsatia.dmr.core.model.ConnectionState
import com.selsatia.dmr.core.model.DiagnosticsAssistanceReport
import com.selsatia.dmr.core.model.EditorSaveResult
import com.selsatia.dmr.core.model.MetadataRetentionPolicy
import com.selsatia.dmr.core.ui.LinkdDmrTheme
import com.selsatia.dmr.data.AnalyzerSessionJsonCodec
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.mesh.FrameworkAndroidMeshPlatformProbe
import com.selsatia.dmr.feature.ai.AiCapabilityState
import com.selsatia.dmr.feature.ai.AiFeaturesScreen
import com.selsatia.dmr.feature.analyzer.AnalyzerScreen
import com.selsatia.dmr.feature.cellular.CellularAccountGroupOption
import com.selsatia.dmr.feature.cellular.CellularAccountGroupSections
import com.selsatia.dmr.feature.cellular.cellularDashboardPresentation
import com.selsatia.dmr.feature.cellular.cellularPttGuidance
import com.selsatia.dmr.feature.cellular.CellularScreen
import com.selsatia.dmr.feature.cellular.OperationsPath
import com.selsatia.dmr.feature.cellular.OperationsPathHealth
import com.selsatia.dmr.feature.cellular.OperationsPathSnapshot
import com.selsatia.dmr.feature.cellular.OperationsSwitchMode
import com.selsatia.dmr.feature.cellular.ProfessionalEmergencyCard
import com.selsatia.dmr.feature.cellular.ProfessionalOperationsV2Screen
import com.selsatia.dmr.feature.channels.ChannelEditorScreen
import com.selsatia.dmr.feature.channels.ChannelStatusUiState
import com.selsatia.dmr.feature.channels.ChannelZoneChoice
import com.selsatia.dmr.feature.channels.ChannelsScreen
import com.selsatia.dmr.feature.channels.ZoneManagementScreen
import com.selsatia.dmr.feature.contacts.ContactEditorScreen
import com.selsatia.dmr.feature.contacts.ContactsScreen
import com.selsatia.dmr.feature.contacts.ContactsTab
import com.selsatia.dmr.feature.contacts.RxGroupEditorScreen
import com.selsatia.dmr.feature.contacts.RxGroupScreen
import com.selsatia.dmr.feature.diagnostics.DiagnosticsScreen
import com.selsatia.dmr.feature.lastheard.LastHeardReducer
import com.selsatia.dmr.feature.lastheard.LastHeardScreen
import com.selsatia.dmr.feature.mesh.MeshScreen
import com.selsatia.dmr.feature.privacy.EnhancedPrivacyProfileUi
import com.selsatia.dmr.feature.privacy.EnhancedPrivacyUiState
import com.selsatia.dmr.feature.privacy.PrivacyGateState
import com.selsatia.dmr.feature.privacy.PrivacyScreen
import com.selsatia.dmr.feature.radio.CurrentTalkerResolver
import com.selsatia.dmr.feature.radio.RadioDashboardScreen
import com.selsatia.dmr.feature.radio.RadioDashboardUiState
import com.selsatia.dmr.feature.scan.ScanListEditorScreen
import com.selsatia.dmr.feature.scan.ScanScreen
import com.selsatia.dmr.feature.settings.Cj1FeatureControlActions
import com.selsatia.dmr.feature.settings.Cj1FeatureControlPresentation
import com.selsatia.dmr.feature.settings.RadioProfileEditorScreen
import com.selsatia.dmr.feature.settings.SettingsScreen
import com.selsatia.dmr.feature.settings.SystemIntegrationState
import com.selsatia.dmr.feature.talkgroups.TalkgroupEditorScreen
import com.selsatia.dmr.feature.talkgroups.TalkgroupsScreen
import com.selsatia.dmr.ptt.PhysicalKeyEdge
import com.selsatia.dmr.service.handleMeshPermissionDenial
import com.selsatia.dmr.service.meshPermissionDenialActionForPlatform
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The single activity: the NavHost over the app's screens, file pickers, permissions and radio keys. */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * This is injected by Hilt through the generated Hilt_MainActivity base. It is used only by
     * the provisioning route, to report scan status and to start a QR scan.
     */
    @Inject
    lateinit var provisioningQrScanContract: ProvisioningQrScanContract

    /**
     * viewModels() scopes both view models to this activity's ViewModelStore, so they survive
     * configuration changes while the composables are rebuilt.
     */
    private val viewModel: AppViewModel by viewModels()
    private val accountViewModel: AccountViewModel by viewModels()
    /**
     * onStart and onStop toggle this visibility generation. The cellular connect gesture both
     * checks that it is visible and stamps the connect request with its current value.
     */
    private val activityGeneration = VisibleActivityGeneration()
    /**
     * There is one coordinator per activity instance, and it is passed to every cellular connect
     * launch, so successive connect requests go through the same object.
     */
    private val cellularConnectCoordinator = AccountCellularConnectCoordinator()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContent runs once per activity creation. After a configuration change, a new
        // MainContent starts with fresh remembered state while the view models keep theirs.
        setContent {
            LinkdDmrTheme {
                MainContent()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Marks the activity visible again, which the cellular connect gesture compares against.
        activityGeneration.onVisible()
    }

    override fun onStop() {
        // The generation is marked hidden and privacy metadata authorization is told the host
        // stopped, both before super.onStop, so each sees the stop before the lifecycle moves on.
        activityGeneration.onHidden()
        viewModel.privacyMetadataAuthorization.onHostStopped()
        super.onStop()
    }

    /** Top knob, physical PTT and the programmable side keys reach the view model before the UI. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key down and key up produce an edge; any other action falls through to default
        // dispatch without reaching the radio handlers.
        val edge = when (event.action) {
            KeyEvent.ACTION_DOWN -> PhysicalKeyEdge.DOWN
            KeyEvent.ACTION_UP -> PhysicalKeyEdge.UP
            else -> null
        }
        if (edge != null) {
            val device = event.device
            // The handlers are tried in order, and the first to claim the key consumes it: the top
            // knob first, then physical PTT, then the programmable keys. A key claimed earlier
            // never reaches a later handler. An event with no InputDevice passes an empty name and
            // a null descriptor.
            if (viewModel.handleCj1TopKnobKey(event.keyCode, edge, device?.name.orEmpty(), event.repeatCount)) return true
            if (viewModel.physicalPttInputManager.handle(event.keyCode, device?.descriptor, edge, event.repeatCount)) return true
            // This handler gets the edge as a pressed flag and the event time, not the device,
            // unlike the two handlers above.
            if (viewModel.handleProgrammableRadioKey(event.keyCode, edge == PhysicalKeyEdge.DOWN, event.repeatCount, event.eventTime)) return true
        }
        // Unclaimed keys, and every action that is neither down nor up, continue to the normal
        // view hierarchy.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Checks the current grant on each call. A grant change does not itself trigger recomposition,
     * which is why the cellular route is keyed on the recorded grants.
     */
    private fun granted(permission: String): Boolean =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    @Composable
    private fun MainContent() {
        // The nav controller is remembered at MainContent level, so it outlives the switch from
        // the setup screen to the NavHost.
        val navController = rememberNavController()
        // Jobs launched from the pickers, saves, reports and connects all run in this scope and
        // are cancelled only when MainContent leaves composition, not when a route changes.
        val scope = rememberCoroutineScope()
        val snackbar = remember { SnackbarHostState() }
        // Both message streams feed one snackbar. showSnackbar suspends until the message is
        // dismissed, so each new message waits for the previous one.
        LaunchedEffect(Unit) {
            merge(viewModel.messages, viewModel.physicalPttInputManager.messages).collect { snackbar.showSnackbar(it) }
        }

        // profiles and zones are also produceState keys below, so any change to either re-queries
        // hasLocalSetup. While a query runs, the value stays as it was, starting from null.
        val profiles by viewModel.profiles.collectAsState()
        val zones by viewModel.zones.collectAsState()
        // Setup shows until the repository holds a profile and a zone.
        val setupNeeded by produceState<Boolean?>(null, profiles, zones) { value = !viewModel.repository.hasLocalSetup() }

        // Every value collected here is read by MainContent itself, so a change in any of these
        // flows recomposes the content and the NavHost's current route.
        val radioState by viewModel.radioState.collectAsState()
        // The capabilities go to several routes, and their rssiDbmVerified flag also feeds
        // last-heard reduction and the analyzer export encoding.
        val capabilities by viewModel.controller.capabilities.collectAsState()
        val channels by viewModel.channels.collectAsState()
        val contacts by viewModel.contacts.collectAsState()
        val talkgroups by viewModel.talkgroups.collectAsState()
        val rxGroups by viewModel.rxGroups.collectAsState()
        val scanLists by viewModel.scanLists.collectAsState()
        val recentEvents by viewModel.recentEvents.collectAsState()
        // This flow takes an explicit empty initial list, so routes see no profiles until its
        // first emission.
        val privacyProfiles by viewModel.privacyProfiles.collectAsState(emptyList())
        val selectedZoneId by viewModel.selectedZoneId.collectAsState()
        val activeScanListId by viewModel.activeScanListId.collectAsState()
        val retentionPolicy by viewModel.metadataRetentionPolicy.collectAsState()
        val aiSettings by viewModel.aiSettings.collectAsState()
        val identity by viewModel.identity.collectAsState()
        // This is kept as a State rather than delegated, so exportDiagnostics can read the value
        // at the moment the file is chosen rather than when the picker was launched.
        val diagnosticsState = viewModel.diagnostics.collectAsState()
        val codeplugImportState by viewModel.codeplugImportState.collectAsState()
        val codeplugReplacementReady by viewModel.codeplugReplacementReady.collectAsState()
        val physicalPttPressed by viewModel.physicalPttInputBroker.pressed.collectAsState()
        val txTimeoutWarning by viewModel.mutableTxTimeoutWarning.collectAsState()
        val pttState by viewModel.pttCoordinator.state.collectAsState()
        val pttGateMessage by viewModel.pttCoordinator.gateMessage.collectAsState()
        val privacySession by viewModel.enhancedPrivacySession.collectAsState()
        val accountState by accountViewModel.state.collectAsState()
        // Business workspaces load on sign-in: personal cellular groups and the CJ-1 controls wait for them.
        LaunchedEffect(accountState.authentication) {
            // Only a change into SIGNED_IN triggers a refresh; any other authentication change
            // runs the effect and does nothing.
            if (accountState.authentication == AccountAuthenticationState.SIGNED_IN) accountViewModel.refreshBusiness()
        }
        // The view model does not store this value; it is rebuilt from the diagnostics on every
        // recomposition below. The AI route, the diagnostics route and the diagnostics export read
        // it.
        val diagnosticsReportState = remember { mutableStateOf<DiagnosticsAssistanceReport?>(null) }
        // Only the combine effect below sets this, so it stays null until all of that effect's
        // inputs have emitted.
        val integratedDiagnosticsState = remember { mutableStateOf<com.selsatia.dmr.core.model.IntegratedTransportDiagnostics?>(null) }
        LaunchedEffect(Unit) {
            // The engines are read once when the effect starts, and the effect is keyed on Unit,
            // so it keeps observing these instances for the life of MainContent.
            val cellular = viewModel.cellularPttEngine
            val mesh = viewModel.offlineMeshEngine
            // combine waits until every input has emitted at least once, then rebuilds the
            // integrated diagnostics whenever any cellular, mesh or hybrid input changes. The
            // inner combines build one cellular and one mesh snapshot first.
            combine(
                combine(cellular.gateStatus, cellular.state, cellular.scanStatus, cellular.emergencyStatus, AppViewModelCellularTransportDiagnosticsSnapshot1()),
                combine(mesh.meshStatus, mesh.state, viewModel.offlineMeshModeCoordinator.status, ::meshTransportDiagnosticsSnapshot),
                viewModel.hybridAutoEngine.hybridStatus,
                ::combineIntegratedTransportDiagnostics,
            ).collect { integratedDiagnosticsState.value = it }
        }
        // This runs on every recomposition of MainContent. Null diagnostics give a null report,
        // which the AI and diagnostics routes then receive.
        diagnosticsReportState.value = diagnosticsState.value?.let { diagnosticsAssistanceReport(it, radioState, recentEvents, aiSettings) }

        // File pickers of the import and export jobs.
        val codeplugImport = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) viewModel.cancelCodeplugImport()
            else scope.launch { importCodeplugFromUri(viewModel, this@MainActivity, uri) }
        }
        // A cancelled picker yields a null uri. Contacts import and every export then do nothing,
        // while a cancelled codeplug import is reported through cancelCodeplugImport.
        val contactsImport = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) scope.launch { importContactsFromUri(viewModel, this@MainActivity, uri) }
        }
        // The export suggests contacts.csv as the file name, and the file is written in
        // MainContent's scope once a uri returns.
        val contactsExport = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
            if (uri != null) scope.launch { exportContacts(viewModel, this@MainActivity, uri) }
        }
        // CreateDocument returns only a uri, so the zone to export is held here before the picker
        // launches. The result callback clears it whether or not a file was chosen.
        val pendingZoneExport = remember { mutableStateOf<String?>(null) }
        val zoneExport = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            val zoneId = pendingZoneExport.value
            pendingZoneExport.value = null
            // A null zone id means no export was pending for this result, so nothing is written
            // even if a uri came back.
            if (uri != null && zoneId != null) scope.launch { exportZoneCodeplugToUri(viewModel, zoneId, this@MainActivity, uri) }
        }
        // exportDiagnostics receives the State holders themselves and the view model, so it writes
        // whatever diagnostics, report and integrated snapshot are current when the file is
        // chosen.
        val diagnosticsExport = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            if (uri != null) scope.launch {
                exportDiagnostics(diagnosticsState, diagnosticsReportState, integratedDiagnosticsState, this@MainActivity, uri, viewModel)
            }
        }
        val analyzerExport = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(AnalyzerSessionJsonCodec.MIME_TYPE)) { uri ->
            if (uri != null) scope.launch {
                // Encoding and writing share one runCatching, so a failure in either posts the
                // failure message with the exception text. Only the write moves to the IO
                // dispatcher. The samples are read when the file is chosen, so they may include
                // some captured after the picker opened.
                runCatching {
                    val json = AnalyzerSessionJsonCodec.encode(viewModel.analyzerSamples.value, capabilities.rssiDbmVerified)
                    withContext(Dispatchers.IO) { writeDiagnosticsJson(this@MainActivity, uri, json) }
                }
                    .onSuccess { viewModel.postMessage("Analyzer session exported.") }
                    .onFailure { viewModel.postMessage("Analyzer export failed: ${it.message}") }
            }
        }
        // Provisioning can also start from a payload file; the picker accepts any MIME type.
        val provisioningPayload = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) scope.launch {
                // The file is read on the IO dispatcher. Its content goes to
                // provisionFromQrPayload, and any read error goes to
                // reportProvisioningInputFailure instead.
                runCatching { withContext(Dispatchers.IO) { readProvisioningPayload(this@MainActivity, uri) } }
                    .onSuccess(viewModel::provisionFromQrPayload)
                    .onFailure(viewModel::reportProvisioningInputFailure)
            }
        }
        // Permission prompts: microphone, cellular notifications, mesh (nearby Wi-Fi or location).
        val permissionResults = remember { mutableStateListOf<String>() }
        // Only granted permissions are recorded, and the list only grows. A grant, even one
        // repeating an earlier grant, raises its size, and that size keys the cellular route so
        // the route is rebuilt.
        val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            permissionResults += results.filterValues { it }.keys
        }
        // A refused mesh permission returns this platform to CJ-1 RF, or disconnects the selected add-on elsewhere.
        val meshPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            permissionResults += results.filterValues { it }.keys
            // One refusal among the requested mesh permissions is enough to start the fallback,
            // even when the others were granted. The granted ones are still recorded above.
            if (false in results.values) scope.launch {
                handleMeshPermissionDenial(
                    meshPermissionDenialActionForPlatform(Build.MANUFACTURER, Build.DEVICE, Build.PRODUCT),
                    viewModel.hybridAutoEngine::lockToCj1Rf,
                ) { viewModel.hybridAutoEngine.getSelectedEngine().disconnect() }
            }
        }
        // This flag is remembered across routes. It is set before the notification request
        // launches and is passed to the connect gesture decision as permissionAlreadyRequested.
        val notificationPermissionRequested = remember { mutableStateOf(false) }
        // Device credential unlocks the privacy controls for a short time.
        val privacyToken = remember { mutableStateOf<Long?>(null) }
        // The token from beginAuthentication is held until this result returns. Only RESULT_OK
        // counts as success, so backing out of the credential screen completes the attempt as
        // failed. A result with no held token is ignored, and the token is cleared either way, so
        // each token is completed at most once here.
        val deviceCredential = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            privacyToken.value?.let { viewModel.privacyMetadataAuthorization.completeAuthentication(it, result.resultCode == RESULT_OK) }
            privacyToken.value = null
        }

        // The dialog is composed ahead of the Scaffold and apart from it, so the import state
        // shows whatever the setup state or current route.
        CodeplugImportDialog(
            state = codeplugImportState,
            replacementReady = codeplugReplacementReady,
            onStopRadio = viewModel::disconnect,
            onCancel = viewModel::cancelCodeplugImport,
            onConfirm = viewModel::confirmCodeplugImport,
        )

        // Snackbar messages show over the setup screen and every route, because the host belongs
        // to the Scaffold rather than to any route.
        Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
            if (setupNeeded == true) {
                LocalSetupScreen(onSave = viewModel::createLocalSetup, modifier = Modifier.padding(padding))
                return@Scaffold
            }
            // null means hasLocalSetup has not answered yet, so only the scaffold and its snackbar
            // host show rather than either screen.
            if (setupNeeded == null) return@Scaffold
            // Routes with arguments use the query form with optionalString. Navigating to a bare
            // route such as channel-editor therefore opens the editor with a null id, which finds
            // no existing item.
            NavHost(navController, startDestination = "radio", modifier = Modifier.padding(padding)) {
                composable("radio") {
                    // The zone and contact come from the current channel's ids; with no current
                    // channel both are null, and the dashboard shows the placeholder names.
                    val zone = zones.firstOrNull { it.id == radioState.currentChannel?.zoneId }
                    val contact = contacts.firstOrNull { it.id == radioState.currentChannel?.contactId }
                    val talker = CurrentTalkerResolver.resolve(radioState, contacts, talkgroups)
                    // The channel a CJ-1 apply request is programming, until the radio confirms it.
                    val pendingChannelId by remember { ApplyRequestChannelIdFlow(viewModel.cj1ChannelApplyRequests.state) }.collectAsState(null)
                    // While cellular is connected the radio service polls the call alerts.
                    val cellularConnected = viewModel.cellularPttEngine.state.collectAsState().value.connection == CommunicationConnectionState.CONNECTED
                    // Directory observation restarts whenever the selected talkgroup or the
                    // cellular connection changes, and the previous run is cancelled with the old
                    // effect.
                    LaunchedEffect(accountState.selectedTalkgroupId, cellularConnected) {
                        observeRadioDirectory(accountState.selectedTalkgroupId, this@MainActivity, accountViewModel, cellularConnected)
                    }
                    // The pending channel name is looked up among the stored channels, so a
                    // pending id that matches no channel shows no name.
                    RadioDashboardScreen(
                        state = RadioDashboardUiState(
                            zoneName = zone?.name ?: "No zone",
                            contactName = contact?.name ?: "No contact",
                            contactDmrId = contact?.dmrId,
                            localRadioId = profiles.firstOrNull()?.radioId,
                            radioState = radioState,
                            pendingChannelId = pendingChannelId,
                            pendingChannelName = channels.firstOrNull { it.id == pendingChannelId }?.name,
                            capabilities = capabilities,
                            scanEnabled = activeScanListId != null,
                            privacyLabel = if (privacySession.active) "Privacy on" else "Privacy off",
                            privacyActive = privacySession.active,
                            physicalPttInputPressed = physicalPttPressed,
                            txTimeoutWarning = txTimeoutWarning,
                            // Why PTT would be refused now (a receive-only channel, ...), else the PTT path's own message.
                            pttValidationMessage = pttGateMessage?.let { selectPttValidationMessage(pttState, it) } ?: pttState.message,
                            currentSourceRadioId = talker.sourceRadioId,
                            currentSourceName = talker.sourceName,
                            currentSourceSaved = talker.sourceSaved,
                            currentDestinationId = talker.destinationTalkgroupId,
                            currentDestinationName = talker.destinationTalkgroupName,
                            currentDestinationRadioId = talker.destinationRadioId,
                            currentDestinationRadioName = talker.destinationRadioName,
                            radioExperience = accountState.radioExperience(),
                        ),
                        onPttPressed = viewModel::onPttPressed,
                        onPttReleased = viewModel::onPttReleased,
                        onOpen = { navController.navigate(it.route) },
                        onDisconnect = viewModel::disconnect,
                        onReturnToCj1Rf = selectCj1RfTransportRef(viewModel),
                        onAddContact = { navController.navigate("contact-editor?dmrId=$it") },
                        onSendCallAlert = sendCallAlertRef(accountViewModel),
                        onCancelCallAlert = cancelCallAlertRef(accountViewModel),
                        onAdminAction = accountViewModel::performAdminAction,
                        onReconcileAdminAction = reconcilePendingAdminActionRef(accountViewModel),
                        onRetryAdminAction = retryPendingAdminActionRef(accountViewModel),
                        onAcceptCallAlert = acceptCallAlertRef(accountViewModel),
                        onDeclineCallAlert = declineCallAlertRef(accountViewModel),
                    )
                }
                // A non-null active scan list id is the only sign of scanning here, as on the
                // dashboard. The RSSI shows -- when the radio has reported none.
                composable("channels") {
                    ChannelsScreen(
                        channels = channels,
                        zones = zones,
                        selectedZoneId = selectedZoneId,
                        activeChannelId = radioState.currentChannel?.id,
                        status = ChannelStatusUiState(
                            signalLabel = "RSSI",
                            signalValue = radioState.rssiDbm?.let { "$it dBm" } ?: "--",
                            batteryPercent = radioState.batteryPercent,
                            scanEnabled = activeScanListId != null,
                        ),
                        onSelectChannel = viewModel::selectChannel,
                        onToggleFavorite = { channel -> scope.launch { viewModel.saveChannel(channel.copy(favorite = !channel.favorite)) } },
                        onAddChannel = { navController.navigate("channel-editor") },
                        onEditChannel = { navController.navigate("channel-editor?channelId=$it") },
                        onManageZones = { navController.navigate("zones") },
                    )
                }
                // Each zone choice carries the next free position in that zone: one past the
                // highest channel position, or 0 for an empty zone. For example, positions 0, 1
                // and 4 give 5.
                composable("channel-editor?channelId={channelId}", listOf(optionalString("channelId"))) { entry ->
                    val channelId = entry.arguments?.getString("channelId")
                    ChannelEditorScreen(
                        initial = channels.firstOrNull { it.id == channelId },
                        zones = zones.map { zone ->
                            ChannelZoneChoice(zone.id, zone.name, (channels.filter { it.zoneId == zone.id }.maxOfOrNull { it.position } ?: -1) + 1)
                        },
                        contacts = contacts,
                        rxGroups = rxGroups,
                        privacyProfiles = privacyProfiles,
                        capabilities = capabilities,
                        onCancel = { navController.popBackStack() },
                        onSave = { channelSaveAndNavigate(it, viewModel, navController) },
                        onDelete = { viewModel.deleteChannel(it); navController.popBackStack() },
                        profile = profiles.firstOrNull(),
                    )
                }
                // Export stores the zone id before launching the picker, so the result callback
                // knows which zone to write. The suggested file name is the zone name plus .json.
                composable("zones") {
                    ZoneManagementScreen(
                        zones = zones,
                        channels = channels,
                        selectedZoneId = selectedZoneId,
                        onSelectZone = selectZoneRef(viewModel),
                        onSave = saveZoneRef(viewModel),
                        onDuplicate = duplicateZoneRef(viewModel),
                        onMove = moveZoneRef(viewModel),
                        onExport = { zone ->
                            pendingZoneExport.value = zone.id
                            zoneExport.launch("${zone.name}.json")
                        },
                        onDelete = viewModel::deleteZone,
                        onDone = { navController.popBackStack() },
                    )
                }
                // Choosing the receive groups tab navigates to rx-groups rather than switching
                // tabs in place; other tab choices do nothing here.
                composable("contacts") {
                    ContactsScreen(
                        contacts = contacts,
                        onAdd = { navController.navigate("contact-editor") },
                        onEdit = { navController.navigate("contact-editor?contactId=$it") },
                        onToggleFavorite = viewModel::toggleContactFavorite,
                        onSelectTab = { if (it == ContactsTab.RX_GROUPS) navController.navigate("rx-groups") },
                        onImportCsv = { contactsImport.launch(arrayOf("text/*")) },
                        onExportCsv = { contactsExport.launch("contacts.csv") },
                    )
                }
                // The dmrId argument pre-fills a new contact from the dashboard or the last-heard
                // list. A value that is not a whole number is dropped by toIntOrNull, and
                // contactId and dmrId are read independently.
                composable(
                    "contact-editor?contactId={contactId}&dmrId={dmrId}",
                    listOf(optionalString("contactId"), optionalString("dmrId")),
                ) { entry ->
                    val contactId = entry.arguments?.getString("contactId")
                    ContactEditorScreen(
                        initial = contacts.firstOrNull { it.id == contactId },
                        initialDmrId = entry.arguments?.getString("dmrId")?.toIntOrNull(),
                        onCancel = { navController.popBackStack() },
                        onSave = { contactSaveAndNavigate(it, viewModel, navController) },
                        onDelete = { viewModel.deleteContact(it); navController.popBackStack() },
                    )
                }
                // Add and edit both reach the editor route below, and only edit supplies a
                // groupId.
                composable("rx-groups") {
                    RxGroupScreen(
                        groups = rxGroups,
                        contacts = contacts,
                        onAdd = { navController.navigate("rx-group-editor") },
                        onEdit = { navController.navigate("rx-group-editor?groupId=$it") },
                    )
                }
                // An id that matches no stored group opens an empty editor, the same as add.
                composable("rx-group-editor?groupId={groupId}", listOf(optionalString("groupId"))) { entry ->
                    val groupId = entry.arguments?.getString("groupId")
                    RxGroupEditorScreen(
                        initial = rxGroups.firstOrNull { it.id == groupId },
                        contacts = contacts,
                        onCancel = { navController.popBackStack() },
                        onSave = { saveRxGroupAndNavigate(it, viewModel, navController) },
                        onDelete = { viewModel.deleteRxGroup(it); navController.popBackStack() },
                    )
                }
                composable("talkgroups") {
                    TalkgroupsScreen(
                        talkgroups = talkgroups,
                        onAdd = { navController.navigate("talkgroup-editor") },
                        onEdit = { navController.navigate("talkgroup-editor?talkgroupId=$it") },
                    )
                }
                composable("talkgroup-editor?talkgroupId={talkgroupId}", listOf(optionalString("talkgroupId"))) { entry ->
                    val talkgroupId = entry.arguments?.getString("talkgroupId")
                    // Deleting asks the view model and pops the editor straight away, with no
                    // result checked.
                    TalkgroupEditorScreen(
                        initial = talkgroups.firstOrNull { it.id == talkgroupId },
                        onCancel = { navController.popBackStack() },
                        onSave = { talkgroupSaveAndNavigate(it, viewModel, navController) },
                        onDelete = { viewModel.deleteLocalTalkgroup(it); navController.popBackStack() },
                    )
                }
                // The list is rebuilt from recent events on each recomposition. History shows as
                // enabled for every retention policy except DISABLED.
                composable("last-heard") {
                    LastHeardScreen(
                        entries = LastHeardReducer.reduce(recentEvents, contacts, channels, talkgroups, capabilities.rssiDbmVerified),
                        historyEnabled = retentionPolicy != MetadataRetentionPolicy.DISABLED,
                        onAddContact = { navController.navigate("contact-editor?dmrId=$it") },
                        onClearHistory = viewModel::clearLastHeardHistory,
                        callAlertTargets = accountState.lastHeardCallAlertTargets(),
                        onSendCallAlert = accountViewModel.sendCallAlertReference(),
                    )
                }
                // Start and stop go straight to the view model; the active list id collected above
                // decides which list shows as running.
                composable("scan") {
                    ScanScreen(
                        scanLists = scanLists,
                        channels = channels,
                        activeScanListId = activeScanListId,
                        recentEvents = recentEvents,
                        onStartScan = viewModel::startScan,
                        onStopScan = viewModel::stopScan,
                        onNuisanceDelete = viewModel::nuisanceDelete,
                        onAddList = { navController.navigate("scan-list-editor") },
                        onEditList = { navController.navigate("scan-list-editor?scanListId=$it") },
                    )
                }
                composable("scan-list-editor?scanListId={scanListId}", listOf(optionalString("scanListId"))) { entry ->
                    val scanListId = entry.arguments?.getString("scanListId")
                    // Unlike the channel and contact editors, this one navigates back before the
                    // save's outcome is known and always returns Saved.
                    ScanListEditorScreen(
                        initial = scanLists.firstOrNull { it.id == scanListId },
                        channels = channels,
                        onCancel = { navController.popBackStack() },
                        // The view model posts its own message when the save fails.
                        onSave = { viewModel.saveScanList(it); navController.popBackStack(); EditorSaveResult.Saved },
                        onDelete = { viewModel.deleteScanList(it); navController.popBackStack() },
                    )
                }
                // The import picker opens only when beginCodeplugImport accepts the start; when it
                // declines, nothing is launched.
                composable("settings") { SettingsRoute(navController, scope, codeplugImport = { if (viewModel.beginCodeplugImport()) codeplugImport.launch(arrayOf("*/*")) }) }
                // With no stored profile, the route composes nothing; otherwise the first profile
                // is the one edited.
                composable("radio-profile") {
                    val profile = profiles.firstOrNull()
                    if (profile != null) {
                        RadioProfileEditorScreen(
                            profile = profile,
                            onCancel = { navController.popBackStack() },
                            onSave = { saved -> saveAndNavigateOnSuccess(saved, SaveRadioProfileRef(viewModel)) { navController.popBackStack() } },
                        )
                    }
                }
                // Collections started here run only while the privacy route is shown, and leaving
                // the route stops them.
                composable("privacy") {
                    val enhancedProfiles by viewModel.enhancedPrivacyProfiles.collectAsState(emptyList())
                    val activeProfileId by viewModel.activeEnhancedPrivacyProfileId.collectAsState()
                    val authorization by viewModel.privacyMetadataAuthorization.state.collectAsState()
                    val transmitAuthorization by viewModel.mutableEnhancedPrivacyAuthorization.collectAsState()
                    val channel = radioState.currentChannel
                    // Both profile editing and metadata viewing require AUTHORIZED from the
                    // device-credential flow. Transmit authorization is a separate state, shown as
                    // deviceAuthorized.
                    val authorized = authorization == PrivacyMetadataAuthorizationState.AUTHORIZED
                    // The channel counts as eligible only when it exists and is not receive-only.
                    // Whether it is a DMR Tier II channel is reported separately for the screen to
                    // weigh.
                    PrivacyScreen(
                        state = EnhancedPrivacyUiState(
                            available = capabilities.cj1V012Arc4DirectSimplexGroupTs1Verified,
                            deviceAuthorized = transmitAuthorization.authorized,
                            assignedProfileId = channel?.privacyProfileId,
                            activeProfileId = activeProfileId,
                            currentChannelName = channel?.name,
                            currentChannelIsDmr = channel?.mode == com.selsatia.dmr.core.model.RadioMode.DMR_TIER_II,
                            currentChannelEligible = channel != null && !channel.receiveOnly,
                            connected = radioState.connection == ConnectionState.CONNECTED,
                            hardwareActive = privacySession.active,
                            encryptedTransmitAuthorized = privacySession.encryptedTransmitAuthorized,
                            status = transmitAuthorization.safeStatus,
                        ),
                        profiles = enhancedProfiles.map { EnhancedPrivacyProfileUi(it.id, it.name, it.keyId, it.keyStored, it.usable, it.unavailableReason) },
                        canEditProfiles = authorized,
                        metadataAuthorized = authorized,
                        storedProfiles = privacyProfiles,
                        capabilities = capabilities,
                        gate = PrivacyGateState(
                            productionBuild = BuildConfig.BUILD_TYPE == "release",
                            connectedModuleFirmware = identity?.moduleFirmware,
                            appVersion = BuildConfig.VERSION_NAME,
                        ),
                        labAvailable = viewModel.cj1PrivacyLabAvailable,
                        onAuthenticate = {
                            val keyguard = getSystemService(KeyguardManager::class.java)
                            val token = viewModel.privacyMetadataAuthorization.beginAuthentication()
                            @Suppress("DEPRECATION")
                            val intent = keyguard?.createConfirmDeviceCredentialIntent("Privacy controls", null)
                            if (intent == null) {
                                // Without a secure lock screen,
                                // createConfirmDeviceCredentialIntent returns null. The token is
                                // then completed as failed at once, and no credential screen
                                // opens.
                                viewModel.privacyMetadataAuthorization.completeAuthentication(token, false)
                                viewModel.postMessage("Set a screen lock to unlock privacy controls.")
                            } else {
                                // The token is saved before launching, so the result callback
                                // above can complete this exact attempt.
                                privacyToken.value = token
                                deviceCredential.launch(intent)
                            }
                        },
                        onUseProfile = viewModel::useEnhancedPrivacyProfile,
                        onTurnPrivacyOff = viewModel::setCurrentChannelEnhancedPrivacyOff,
                        onAuthorizeEncryptedTransmit = { viewModel.setEnhancedPrivacyEncryptedTransmitEnabled(true) },
                        onSaveProfile = viewModel::saveEnhancedPrivacyKey,
                        onDeleteProfile = viewModel::deleteEnhancedPrivacyProfile,
                        // The lab store makes its own key and deletes it when the radio is cleared.
                        onEnableLab = { _, _ -> viewModel.enableCj1PrivacyLab() },
                        onClearLab = viewModel::disableCj1PrivacyLab,
                        onClearLabAndDeleteKey = viewModel::disableCj1PrivacyLab,
                    )
                }
                // This route is reached from the settings transport control and reads the hybrid
                // engine's status directly rather than through MainContent.
                composable("transport") {
                    val hybridStatus by viewModel.hybridAutoEngine.hybridStatus.collectAsState()
                    HybridAutomaticStatusScreen(
                        status = hybridStatus,
                        onEnableAutomatic = viewModel::enableAutomaticTransportSelection,
                        onLockToRf = viewModel::selectCj1RfTransport,
                    )
                }
                composable("mesh") {
                    val meshState by viewModel.offlineMeshEngine.state.collectAsState()
                    LaunchedEffect(Unit) {
                        // This runs once per entry into the mesh route. Only permissions not yet
                        // granted are requested, and an empty list launches nothing.
                        val missing = FrameworkAndroidMeshPlatformProbe.requiredRuntimePermissions().filterNot(::granted)
                        if (missing.isNotEmpty()) meshPermissions.launch(missing.toTypedArray())
                    }
                    // PTT is offered as ready only while the mesh engine is CONNECTED. Presses go
                    // to the same view model PTT handlers as the dashboard.
                    MeshScreen(
                        transports = integratedDiagnosticsState.value,
                        pttReady = meshState.connection == CommunicationConnectionState.CONNECTED,
                        transmitting = meshState.operation == CommunicationOperationState.TRANSMITTING,
                        onPttPressed = viewModel::onPttPressed,
                        onPttReleased = viewModel::onPttReleased,
                    )
                }
                composable("provisioning") {
                    val provisionedIdentity by viewModel.provisionedIdentity.collectAsState()
                    val provisioningState by viewModel.provisioningState.collectAsState()
                    // getStatus() is called during composition, so the scan status shown is the
                    // one read at this route's last recomposition.
                    ProvisioningScreen(
                        presentation = ProvisioningPresentation(
                            runtimeStatus = viewModel.deviceProvisioningClient.status,
                            scanStatus = provisioningQrScanContract.getStatus(),
                            currentIdentity = provisionedIdentity,
                            operation = provisioningState,
                        ),
                        onScanQr = { provisioningQrScanContract.launch(this@MainActivity, ProvisioningQrScanResultCallback(viewModel)) },
                        onImportPayload = { provisioningPayload.launch(arrayOf("*/*")) },
                    )
                }
                composable("ai") {
                    // A default AiCapabilityState is built on every composition here rather than
                    // read from the device.
                    AiFeaturesScreen(
                        settings = aiSettings,
                        capabilities = AiCapabilityState(),
                        onSettingsChanged = viewModel::updateAiSettings,
                        diagnosticsReport = diagnosticsReportState.value,
                    )
                }
                composable("analyzer") {
                    val samples by viewModel.analyzerSamples.collectAsState()
                    // The session export suggests a name from the codec's file extension; the
                    // samples are encoded when the file is chosen.
                    AnalyzerScreen(
                        samples = samples,
                        capabilities = capabilities,
                        onSaveDraft = viewModel::saveAnalyzerDraft,
                        onExportSession = { analyzerExport.launch("analyzer-session${AnalyzerSessionJsonCodec.FILE_EXTENSION}") },
                    )
                }
                composable("diagnostics") {
                    // The export suggests linkd-diagnostics.json, and the file content is gathered
                    // when the picker returns.
                    DiagnosticsScreen(
                        radioState = radioState,
                        diagnostics = diagnosticsState.value,
                        integrated = integratedDiagnosticsState.value,
                        assistanceReport = diagnosticsReportState.value,
                        onRefresh = viewModel::refreshDiagnostics,
                        onValidateActiveChannel = viewModel::validateActiveChannel,
                        onReconnect = viewModel::reconnect,
                        onRestartService = viewModel::restartRadioService,
                        onExport = { diagnosticsExport.launch("linkd-diagnostics.json") },
                    )
                }
                composable("account") {
                    // Invites created during this visit accumulate here. The list is remembered
                    // only inside the route, so it is lost when the route leaves composition.
                    val createdInvites = remember { mutableStateListOf<LinkdTalkgroupInvite>() }
                    // Collects for as long as the account route is shown, appending each invite
                    // the view model emits.
                    LaunchedEffect(Unit) { accountViewModel.createdInvites.collect { createdInvites += it } }
                    AccountScreen(
                        state = accountState,
                        businessVisible = accountState.authentication == AccountAuthenticationState.SIGNED_IN,
                        createdInvites = createdInvites,
                        onBack = { navController.popBackStack() },
                        onSignIn = accountViewModel::signIn,
                        onSignUp = accountViewModel::signUp,
                        onSignOut = accountViewModel::signOut,
                        onRefresh = accountViewModel::refresh,
                        onRemoveDevice = accountViewModel::removeDevice,
                        onCreateTalkgroup = accountViewModel::createTalkgroup,
                        onAcceptInvite = accountViewModel::acceptInvite,
                        onOpenTalkgroup = SelectTalkgroupAction(accountViewModel),
                        onLeaveTalkgroup = accountViewModel::leaveTalkgroup,
                        onCreateInvite = { talkgroupId, email -> accountViewModel.createInvite(talkgroupId, email, LinkdTalkgroupRole.MEMBER) },
                        onRevokeInvite = RevokeInviteAction(accountViewModel),
                        onRemoveMember = RemoveMemberAction(accountViewModel),
                        onChangeMemberRole = ChangeMemberRoleAction(accountViewModel),
                        onClearMessage = ClearMessageAction(accountViewModel),
                        onOpenBusiness = { navController.navigate("business") },
                    )
                }
                composable("business") {
                    // Refreshes on each entry to the business route, in addition to the refresh at
                    // sign-in.
                    LaunchedEffect(Unit) { accountViewModel.refreshBusiness() }
                    // The cellular route opens only when selectBusinessTalkgroup reports the
                    // talkgroup ready; otherwise the user stays on this screen.
                    BusinessScreen(
                        state = accountState.business,
                        availableTalkgroupIds = accountState.talkgroups.mapTo(HashSet()) { it.id },
                        selectedTalkgroupId = accountState.selectedTalkgroupId,
                        busy = accountState.busy,
                        onBack = { navController.popBackStack() },
                        onRefresh = RefreshBusinessAction(accountViewModel),
                        onSelectProperty = SelectBusinessPropertyAction(accountViewModel),
                        onOpenTalkgroup = { talkgroupId ->
                            accountViewModel.selectBusinessTalkgroup(talkgroupId) { ready -> if (ready) navController.navigate("cellular") }
                        },
                        onAcceptInvitation = AcceptBusinessInvitationAction(accountViewModel),
                        // The code names no address for Link'd Command; the screen calls it the desktop workspace.
                        onOpenCommand = { viewModel.postMessage("Open Link'd Command from a desktop browser.") },
                        onClearMessage = ClearBusinessMessageAction(accountViewModel),
                    )
                }
                // The notification flag and the permission launcher come from MainContent, so they
                // outlive each keyed rebuild of the route.
                composable("cellular") {
                    // Granted permissions rebuild the route so its permission indicators are read again.
                    key(permissionResults.size) { CellularRoute(navController, scope, permissions::launch, notificationPermissionRequested) }
                }
            }
        }
    }

    /**
     * Gathers the settings screen's state from both view models and binds its actions. State
     * reports and diagnostics need a feature snapshot, a selected property and a device id.
     */
    @Composable
    private fun SettingsRoute(navController: NavHostController, scope: kotlinx.coroutines.CoroutineScope, codeplugImport: () -> Unit) {
        val batteryOptimizationIgnored by viewModel.batteryOptimizationIgnored.collectAsState()
        // A non-null service generation is the only sign used here that the radio service is
        // running.
        val serviceGeneration by viewModel.radioServiceGeneration.collectAsState()
        val control by accountViewModel.cj1FeatureControlState.collectAsState()
        val retentionPolicy by viewModel.metadataRetentionPolicy.collectAsState()
        val programmableButtons by viewModel.programmableButtonSettings.collectAsState()
        val radioCueSettings by viewModel.radioCueSettings.collectAsState()
        val radioLockEnabled by viewModel.radioLockEnabled.collectAsState()
        val displayMode by viewModel.cj1DisplayMode.collectAsState()
        val snapshot = control.snapshot
        // Only the first pending signed configuration is applied or rejected from here; the count
        // shows how many are waiting.
        val pending = snapshot?.pendingSignedConfigurations.orEmpty()
        val accountState by accountViewModel.state.collectAsState()
        // The CJ-1 controls are refreshed when the selected organization changes. A null
        // organization skips the refresh and keeps the control state as it is.
        val organizationId = accountState.business.selectedOrganizationId
        // The CJ-1 controls belong to the selected business organization and its site.
        LaunchedEffect(organizationId) { organizationId?.let(accountViewModel::refreshCj1Features) }
        val propertyId = accountState.business.selectedPropertyId
        val deviceId = snapshot?.deviceId
        // reportScope is null unless a snapshot, a selected property and a device id all exist. A
        // signed-in user with no property chosen, for example, can neither report state nor send
        // diagnostics. The organization comes from the snapshot, not from the selected
        // organization.
        val reportScope = if (snapshot != null && propertyId != null && deviceId != null) Triple(snapshot.organizationId, propertyId, deviceId) else null
        // Preference flags gate rollback and diagnostics submission, separately from the
        // account-side control state.
        val runtimePolicy by viewModel.cj1RuntimePolicy.collectAsState()
        // Transport, nearby and Bluetooth PTT controls are always offered; only apply, rollback,
        // reporting and diagnostics are gated. Reports are built and sent in MainContent's scope,
        // so leaving the settings route does not cancel one already started.
        SettingsScreen(
            system = SystemIntegrationState(radioServiceRunning = serviceGeneration != null, appVersion = BuildConfig.VERSION_NAME),
            batteryOptimizationIgnored = batteryOptimizationIgnored,
            featureControls = Cj1FeatureControlPresentation(
                sessionAvailable = snapshot != null,
                busy = control.busyOperation != null,
                pendingSignedConfigurations = pending.size,
                canChangeTransport = true,
                canToggleNearbyDirect = true,
                canToggleBluetoothPtt = true,
                // Only an applied signed configuration leaves a backup to roll back to.
                canRollbackConfiguration = runtimePolicy.rollbackAvailable,
                hasPendingConfigurationReceipt = control.pendingConfigurationReceipt != null,
                canApplySignedConfiguration = pending.isNotEmpty() && control.receiptRecoveryReady,
                canReportState = reportScope != null,
                canSubmitDiagnostics = reportScope != null && runtimePolicy.diagnosticsAllowed,
                notice = control.notice,
                error = control.error,
            ),
            featureActions = Cj1FeatureControlActions(
                onChangeTransport = { navController.navigate("transport") },
                onToggleNearby = ToggleCj1NearbyDirectRef(viewModel),
                onCyclePhysicalProfile = CycleCj1PhysicalControlProfileRef(viewModel),
                onCycleAudioRoute = CycleCj1BluetoothAudioRouteRef(viewModel),
                onToggleBluetoothPtt = ToggleCj1BluetoothPttPolicyRef(viewModel),
                onToggleDiagnosticPolicy = ToggleCj1DiagnosticsPolicyRef(viewModel),
                onApplyNextSignedConfiguration = {
                    pending.firstOrNull()?.let { accountViewModel.applyPendingCj1SignedConfiguration(it.id, ApplyCj1SignedConfigurationRef(viewModel)) }
                },
                onRejectNextConfiguration = { pending.firstOrNull()?.let { accountViewModel.rejectPendingCj1SignedConfiguration(it.id) } },
                onRollbackSignedConfiguration = RollbackCj1SignedConfigurationRef(viewModel),
                onRetryConfigurationReceipt = RetryCj1ConfigurationReceiptRef(accountViewModel),
                onReportState = {
                    reportScope?.let { (reportOrganizationId, reportPropertyId, reportDeviceId) -> scope.launch { accountViewModel.reportCj1FeatureState(viewModel.cj1FeatureStateReport(reportOrganizationId, reportPropertyId, reportDeviceId)) } }
                },
                onSendSafeDiagnostics = {
                    reportScope?.let { (reportOrganizationId, reportPropertyId, reportDeviceId) -> scope.launch { accountViewModel.submitCj1PrivacySafeDiagnostics(viewModel.cj1PrivacySafeDiagnostics(reportOrganizationId, reportPropertyId, reportDeviceId)) } }
                },
            ),
            metadataRetentionPolicy = retentionPolicy,
            programmableButtons = programmableButtons,
            radioCueSettings = radioCueSettings,
            radioLockEnabled = radioLockEnabled,
            displayMode = displayMode,
            onRefreshSystemIntegration = RefreshBatteryOptimizationStatusLambda(viewModel),
            onApplyActiveChannel = ApplyActiveChannelRef(viewModel),
            onUpdateMetadataRetentionPolicy = UpdateMetadataRetentionPolicyRef(viewModel),
            onUpdateProgrammableButtonSettings = UpdateProgrammableButtonSettingsRef(viewModel),
            onUpdateRadioCueSettings = UpdateRadioCueSettingsRef(viewModel),
            onUpdateRadioLockEnabled = UpdateRadioLockEnabledRef(viewModel),
            onUpdateDisplayMode = UpdateCj1DisplayModeRef(viewModel),
            onBeginPttCalibration = BeginPhysicalPttCalibrationRef(viewModel),
            onCancelPttCalibration = CancelPhysicalPttCalibrationRef(viewModel),
            onClearPttMapping = ClearPhysicalPttMappingRef(viewModel),
            onImportCodeplug = codeplugImport,
            onDeleteAllLocalData = DeleteAllLocalDataRef(viewModel),
            onOpen = { navController.navigate(it.route) },
        )
    }

    /**
     * Builds the cellular screen from the cellular engine, hybrid status and account state, and
     * gates connecting on the notification permission and activity visibility. Permission grants
     * are read directly through granted, which is why the caller rebuilds this route keyed on the
     * grant count.
     */
    @Composable
    private fun CellularRoute(
        navController: NavHostController,
        scope: kotlinx.coroutines.CoroutineScope,
        requestPermissions: (Array<String>) -> Unit,
        notificationPermissionRequested: androidx.compose.runtime.MutableState<Boolean>,
    ) {
        val accountState by accountViewModel.state.collectAsState()
        val cellularState by viewModel.cellularPttEngine.state.collectAsState()
        val gate by viewModel.cellularPttEngine.gateStatus.collectAsState()
        val hybridStatus by viewModel.hybridAutoEngine.hybridStatus.collectAsState()
        // This is read during composition, so after a grant it changes only because the caller's
        // key forces a rebuild.
        val microphoneGranted = granted(Manifest.permission.RECORD_AUDIO)
        val connected = cellularState.connection == CommunicationConnectionState.CONNECTED
        val signedIn = accountState.authentication == AccountAuthenticationState.SIGNED_IN
        val selectedGroupId = accountState.selectedTalkgroupId
        // The dashboard is told whether cellular is the hybrid engine's selected transport. PTT is
        // ready only when the dashboard enables PTT and the microphone is granted.
        val dashboard = cellularDashboardPresentation(gate, cellularState, hybridStatus.selectedTransport == CommunicationTransport.CELLULAR, accountCellularMode = true)
        val guidance = cellularPttGuidance(
            signedIn, selectedGroupId, microphoneGranted, accountState.radioExperienceErrorCode, dashboard, cellularState,
            // No relay health check runs on the account route.
            pttHealthEligible = true,
        )
        val businessContexts = accountState.business.talkgroupContexts()
        val media by accountViewModel.cellularMediaStatus.collectAsState()
        val operations by accountViewModel.operationsState.collectAsState()
        val operationsV2 by accountViewModel.operationsV2State.collectAsState()
        // Only business talkgroups have an organization; a personal or unselected group gives
        // null, which clears the v2 operations below.
        val organizationId = selectedGroupId?.let { businessContexts[it]?.organizationId }
        // Emergencies go over the ready account media path of a business talkgroup.
        LaunchedEffect(media.connection, media.authorizationLeaseId) {
            // Ready needs both a READY media connection and an authorization lease. The path is
            // reported on every change, but operations refresh only when ready and the media
            // talkgroup has a business context.
            val ready = media.connection == AccountCellularMediaConnection.READY && media.authorizationLeaseId != null
            // The path is always reported as manual cellular, with health READY or UNAVAILABLE
            // taken from the media state.
            val path = OperationsPathSnapshot(OperationsPath.CELLULAR, if (ready) OperationsPathHealth.READY else OperationsPathHealth.UNAVAILABLE, OperationsSwitchMode.MANUAL)
            accountViewModel.setProfessionalOperationsPath(path, media.talkgroupId.orEmpty(), ready)
            if (ready) media.talkgroupId?.let { businessContexts[it]?.organizationId }?.let(accountViewModel::refreshProfessionalOperations)
        }
        // This is keyed on the organization, so switching between groups of the same organization
        // does not refetch.
        LaunchedEffect(organizationId) { organizationId?.let(accountViewModel::refreshProfessionalOperationsV2) ?: accountViewModel.clearProfessionalOperationsV2() }
        // Only talkgroups with a business context appear in the business section; the personal
        // section comes from the account's own presentation list.
        CellularScreen(
            groups = CellularAccountGroupSections(
                business = accountState.talkgroups.mapNotNull { group ->
                    businessContexts[group.id]?.let {
                        CellularAccountGroupOption(
                            group.id, group.name, group.role.name, group.memberCount, it.organizationName, it.propertyName, it.departmentName,
                            it.displayLabels.site, it.displayLabels.team, it.displayLabels.channel, it.onlineCount,
                        )
                    }
                },
                personal = accountState.personalTalkgroupsForPresentation().map { CellularAccountGroupOption(it.id, it.name, it.role.name, it.memberCount) },
            ),
            selectedGroupId = selectedGroupId,
            connectionLabel = cellularState.connection.name,
            connected = connected,
            transmitting = cellularState.operation == CommunicationOperationState.TRANSMITTING,
            guidance = guidance,
            pttReady = dashboard.pttEnabled && microphoneGranted,
            notificationsAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS),
            onSelectGroup = SelectTalkgroupAction(accountViewModel),
            onConnect = {
                val decision = cellularNotificationPermissionGestureDecision(
                    apiLevel = Build.VERSION.SDK_INT,
                    permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS),
                    permissionAlreadyRequested = notificationPermissionRequested.value,
                    activityVisible = activityGeneration.accepts(activityGeneration.current()),
                )
                when (decision) {
                    // The flag is set before requesting, so the next tap passes
                    // permissionAlreadyRequested as true whatever the user answered.
                    CellularNotificationPermissionGestureDecision.REQUEST_PERMISSION -> {
                        notificationPermissionRequested.value = true
                        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                    }
                    CellularNotificationPermissionGestureDecision.CONTINUE_CONNECT -> {
                        // The talkgroup selection is snapshotted at the tap, and the request
                        // carries the current activity generation, which ties the connect to the
                        // selection and visibility of that moment.
                        val selection = accountViewModel.cellularConnectSelectionSnapshot()
                        if (selection == null) {
                            viewModel.postMessage("Choose a talkgroup first.")
                        } else {
                            val request = AccountCellularConnectRequest(selection, activityGeneration.current())
                            scope.launch { connectAccountCellular(cellularConnectCoordinator, request, viewModel, activityGeneration, accountViewModel) }
                        }
                    }
                    // A tap while the activity is not visible does nothing and posts no message.
                    CellularNotificationPermissionGestureDecision.REJECT_NOT_VISIBLE -> Unit
                }
            },
            onDisconnect = { scope.launch { runCatching { viewModel.disconnectCellularPttEngine() } } },
            onAllowMicrophone = { requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO)) },
            onOpenAccount = { navController.navigate("account") },
            onPttPressed = viewModel::onPttPressed,
            onPttReleased = viewModel::onPttReleased,
            operations = {
                ProfessionalEmergencyCard(
                    operations, professionalOperationsDispatch(accountViewModel), professionalEmergencyAcknowledge(accountViewModel),
                    professionalEmergencyActivate(accountViewModel), professionalEmergencyResolve(accountViewModel),
                    professionalEmergencyCancel(accountViewModel), professionalEmergencyPreempt(accountViewModel),
                )
                ProfessionalOperationsV2Screen(
                    operationsV2, ProfessionalOperationsV2StatusSetter(accountViewModel), ProfessionalOperationsV2CheckInStarter(accountViewModel),
                    ManualProfessionalOperationsV2CheckInStarter(accountViewModel), ProfessionalOperationsV2CheckInStopper(accountViewModel),
                    ProfessionalOperationsV2TimelineLoader(accountViewModel), ProfessionalOperationsV2IncidentAssigner(accountViewModel),
                    ProfessionalOperationsV2AssignmentReleaser(accountViewModel),
                )
            },
        )
    }
}

/**
 * Declares a nullable string navigation argument that defaults to null, so every editor route can
 * be opened with or without its id.
 */
private fun optionalString(name: String) = navArgument(name) {
    type = NavType.StringType
    nullable = true
    defaultValue = null
}
