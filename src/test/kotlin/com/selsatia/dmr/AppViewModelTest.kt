/*
 * Robolectric tests for the app's main view model, built over an in-memory Room repository and
 * proxies that stand in for the radio and account layers. Each test drives the view model through
 * its public calls, then checks user-visible messages, state flows and the stored rows. A
 * collector copies every posted message into a list, and awaitMain polls a condition while
 * draining the main looper, because results arrive on the main thread. Field initializers run top
 * to bottom, so the database, barrier, repository, radio state and service status all exist before
 * newViewModel reads them. The teardown then cancels the collector, clears preferences and closes
 * the database.
 */
package com.selsatia.dmr

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.viewModelScope
import com.selsatia.dmr.account.AccountCellularConnectCoordinator
import com.selsatia.dmr.account.AccountCellularConnectRequest
import com.selsatia.dmr.account.AccountCellularMediaRuntime
import com.selsatia.dmr.account.AccountCellularMediaStatus
import com.selsatia.dmr.account.AccountCellularPttEngineV1
import com.selsatia.dmr.account.AccountClientState
import com.selsatia.dmr.account.AccountRepository
import com.selsatia.dmr.account.AccountViewModel
import com.selsatia.dmr.account.Cj1BluetoothAudioRoute
import com.selsatia.dmr.account.Cj1DiagnosticModuleState
import com.selsatia.dmr.account.Cj1ObservedTransport
import com.selsatia.dmr.account.Cj1PhysicalProfile
import com.selsatia.dmr.account.Cj1RequestedTransport
import com.selsatia.dmr.account.Cj1SignedConfigurationPayload
import com.selsatia.dmr.account.REQUIRED_DIAGNOSTIC_EXCLUSIONS
import com.selsatia.dmr.core.identity.SignedConfigurationReplayDisposition.EXACT_RETRY
import com.selsatia.dmr.core.identity.SignedConfigurationReplayDisposition.FIRST_VERIFICATION
import com.selsatia.dmr.account.UnavailableAccountCellularMediaRuntime
import com.selsatia.dmr.account.AppCellularEngine
import com.selsatia.dmr.audio.ChannelAnnouncementController
import com.selsatia.dmr.audio.RadioCueController
import com.selsatia.dmr.core.database.LinkdDatabase
import com.selsatia.dmr.core.identity.InMemorySignedConfigurationReceiptStore
import com.selsatia.dmr.core.identity.InMemorySignedConfigurationReplayStore
import com.selsatia.dmr.core.identity.SignedConfigurationVerifier
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.Codeplug
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.EditorSaveResult
import com.selsatia.dmr.core.model.MetadataRetentionPolicy
import com.selsatia.dmr.core.model.RadioCapabilities
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioMode
import com.selsatia.dmr.core.model.RadioProfile
import com.selsatia.dmr.core.model.RadioState
import com.selsatia.dmr.core.model.Zone
import com.selsatia.dmr.data.CodeplugImportState
import com.selsatia.dmr.data.CodeplugJsonCodec
import com.selsatia.dmr.data.LocalDataMutationBarrier
import com.selsatia.dmr.data.LocalRadioRepository
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.TransportAuthorizationDecision
import com.selsatia.dmr.engine.api.TransportAuthorizationGate
import com.selsatia.dmr.engine.api.TransportAuthorizationRequest
import com.selsatia.dmr.engine.cellular.CellularPttEngineFactory
import com.selsatia.dmr.engine.hybrid.HybridAuthorizationFailurePolicy
import com.selsatia.dmr.engine.hybrid.HybridAutoEngine
import com.selsatia.dmr.engine.mesh.MeshTransportEvidenceAuthenticator
import com.selsatia.dmr.engine.mesh.OfflineMeshEngine
import com.selsatia.dmr.engine.mesh.OfflineMeshModeCoordinator
import com.selsatia.dmr.input.Cj1TopKnobInputBroker
import com.selsatia.dmr.platform.AndroidDeviceHealthMonitor
import com.selsatia.dmr.ptt.PhysicalPttInputBroker
import com.selsatia.dmr.ptt.PttCoordinator
import com.selsatia.dmr.radio.api.RadioController
import com.selsatia.dmr.service.RadioServiceStatus
import java.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view model as the app wires it, over an in-memory Room repository and a disconnected radio. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Room refuses main-thread queries unless this is set. Both the view model's work drained by
     * idle() and the test's runBlocking reads can hit the database from the main thread.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, LinkdDatabase::class.java)
        .allowMainThreadQueries().build()
    /**
     * A single barrier instance is handed to the repository, the physical PTT input manager and
     * the view model, so all three coordinate through the same object.
     */
    private val barrier = LocalDataMutationBarrier()
    private val repository = LocalRadioRepository(database, barrier)
    /**
     * The radio proxy answers getState with this flow, so a test moves the radio by assigning a
     * new value, as the privacy test does with a current channel.
     */
    private val radioState = MutableStateFlow(RadioState())
    /**
     * Shared with the view model. The cellular test marks it started so that a stopped-service
     * check means something.
     */
    private val serviceStatus = RadioServiceStatus()
    private val viewModel = run { installThermalServiceStandIn(); newViewModel() }
    private val messages = mutableListOf<String>()
    /**
     * Unconfined starts collecting at once on the calling thread, so the subscription exists
     * before any test step posts a message.
     */
    private val collector = CoroutineScope(Dispatchers.Unconfined).apply {
        launch { viewModel.messages.collect { messages += it } }
    }
    private val profile = RadioProfile("p", "Profile", 1234, "N0CALL")
    /**
     * Channel "1" sits at position 0 in zone "z", with equal receive and transmit frequencies of
     * 446_006_250 Hz.
     */
    private val channel = RadioChannel("1", "z", "Channel 1", 0, RadioMode.ANALOG_FM, 446_006_250L, 446_006_250L)

    /**
     * The collector is cancelled first so nothing appends during teardown. Preferences are cleared
     * because the signed-configuration tests write them and they are not part of the in-memory
     * database.
     */
    @After
    fun close() {
        collector.cancel()
        runBlocking { context.linkdPreferences.edit { it.clear() } }
        database.close()
    }

    /**
     * Seeds profile "p", zone "z" whose default channel is "1", and that one channel. Tests that
     * need existing rows call this first.
     */
    private fun setup() = runBlocking {
        repository.initializeLocalSetup(profile, Zone("z", "Zone", 0, defaultChannelId = "1"), channels = listOf(channel))
    }

    /**
     * The empty DMR id must be refused with a message. The single() check on zones then shows the
     * refused attempt stored no zone, and that the fourth argument became the zone's name.
     */
    @Test
    fun firstRunSetupStoresProfileAndZoneAndRefusesAnEmptyDmrId() {
        viewModel.createLocalSetup("Mine", "", "N0CALL", "CJ-1 RF")
        awaitMain { messages.any { it.startsWith("Local setup not saved") } }
        viewModel.createLocalSetup("Mine", "1234", "N0CALL", "CJ-1 RF")
        awaitMain { runBlocking { repository.hasLocalSetup() } }
        assertEquals("CJ-1 RF", runBlocking { repository.zones.first().single().name })
    }

    /**
     * Saving channel "2" at position 1 yields ids ["1", "2"]. A channel pointing at zone "missing"
     * returns Failed and leaves the count at 2, so the failure writes nothing.
     */
    @Test
    fun aSavedChannelIsStoredAndOneInAMissingZoneFails() = runBlocking {
        setup()
        val saved = saveChannelRef(viewModel)(channel.copy(id = "2", name = "Channel 2", position = 1))
        assertEquals(EditorSaveResult.Saved, saved)
        assertEquals(listOf("1", "2"), repository.channels.first().map { it.id })
        val failed = saveChannelRef(viewModel)(channel.copy(id = "3", zoneId = "missing"))
        assertTrue(failed is EditorSaveResult.Failed)
        assertEquals(2, repository.channels.first().size)
    }

    /**
     * Passes once the stored contact reads favorite = true after a single toggle.
     */
    @Test
    fun contactFavoriteToggleStoresTheFlippedFlag() {
        val contact = Contact("c", "Dispatch", 9, CallType.GROUP)
        runBlocking { repository.upsert(contact) }
        contactFavoriteToggle(viewModel)(contact)
        awaitMain { runBlocking { repository.contacts.first().single().favorite } }
    }

    /**
     * Waits on two separate effects: the user-facing message and the view model's policy flow.
     */
    @Test
    fun retentionPolicyChangeIsStoredAndReported() {
        UpdateMetadataRetentionPolicyRef(viewModel)(MetadataRetentionPolicy.SEVEN_DAYS)
        awaitMain { "Call and radio event retention set to 7 days." in messages }
        awaitMain { viewModel.metadataRetentionPolicy.value == MetadataRetentionPolicy.SEVEN_DAYS }
    }

    /**
     * "arc4-missing" names a profile whose key is not found. Failing closed means two messages are
     * posted, no active profile id is set, and the stored channel keeps a null privacy profile.
     */
    @Test
    fun privacyWithAMissingKeyFailsClosedAndLeavesTheChannelClear() {
        setup()
        radioState.value = RadioState(currentChannel = channel)
        viewModel.useEnhancedPrivacyProfile("arc4-missing")
        awaitMain { messages.any { it.startsWith("Enhanced Privacy not enabled") } }
        assertTrue("Encrypted transmit stays off until the channel privacy state is confirmed." in messages)
        assertNull(viewModel.activeEnhancedPrivacyProfileId.value)
        assertNull(runBlocking { repository.channels.first().single().privacyProfileId })
    }

    /**
     * beginCodeplugImport must return true before the payload is prepared. The preview state has
     * to be reached before confirming, and afterwards only channel "9" remains, so the import
     * replaces the seeded channel rather than merging with it.
     */
    @Test
    fun aCodeplugFileIsPreviewedThenImportedWhileTheRadioIsStopped() {
        setup()
        val incoming = Codeplug(
            profile = profile, zones = listOf(Zone("b", "B", 0)), channels = listOf(channel.copy(id = "9", zoneId = "b")),
            contacts = emptyList(), rxGroupLists = emptyList(), scanLists = emptyList(),
        )
        assertTrue(viewModel.beginCodeplugImport())
        viewModel.prepareCodeplugImport(CodeplugJsonCodec.encode(incoming))
        awaitMain { viewModel.codeplugImportState.value is CodeplugImportState.Preview }
        viewModel.confirmCodeplugImport()
        awaitMain { "Codeplug imported locally. Privacy keys were not imported." in messages }
        assertEquals(listOf("9"), runBlocking { repository.channels.first().map { it.id } })
    }

    /**
     * The accounts proxy answers getState with a chosen talkgroup and throws from revalidation.
     * The exception text must reach the message list, and no stop request may be recorded for the
     * service.
     */
    @Test
    fun cellularConnectRefusedByTheAccountPostsWhyAndKeepsTheRunningService() {
        serviceStatus.serviceStarted()
        val groupId = "0b1c2d3e-0000-4000-8000-000000000004"
        val accounts = proxy<AccountRepository> { name ->
            when {
                name == "getState" -> MutableStateFlow(AccountClientState(selectedTalkgroupId = groupId))
                // The JVM name of a function returning Result carries a suffix.
                name.startsWith("revalidateSelectedTalkgroup") -> throw IllegalStateException("Cellular access is not authorized.")
                else -> MutableStateFlow(null)
            }
        }
        val account = AccountViewModel(
            accounts, AccountCellularPttEngineV1(accounts, UnavailableAccountCellularMediaRuntime()),
            SignedConfigurationVerifier(InMemorySignedConfigurationReplayStore()), InMemorySignedConfigurationReceiptStore(),
        )
        val visible = VisibleActivityGeneration()
        // The !! fails the test outright if the account exposes no selection snapshot for the
        // chosen talkgroup.
        val request = AccountCellularConnectRequest(account.cellularConnectSelectionSnapshot()!!, visible.onVisible())
        // Launched in viewModelScope so its main-thread work runs when awaitMain idles the looper.
        viewModel.viewModelScope.launch {
            connectAccountCellular(AccountCellularConnectCoordinator(), request, viewModel, visible, account)
        }
        awaitMain { "Cellular access is not authorized." in messages }
        assertNull(shadowOf(context).nextStoppedService)
    }

    /**
     * An exact retry of the same payload succeeds and leaves the backup nearby-direct preference
     * stored as false. The same retry tag with nearbyEnabled changed is rejected with the
     * policy-conflict message.
     */
    @Test
    fun aSignedConfigurationRetryKeepsItsBackupAndAChangedRetryIsRefused() = runBlocking {
        val payload = Cj1SignedConfigurationPayload(
            "v1", Cj1RequestedTransport.RF, false, false, true, Cj1PhysicalProfile.STANDARD,
            false, Cj1BluetoothAudioRoute.DEVICE, true, REQUIRED_DIAGNOSTIC_EXCLUSIONS,
        )
        assertTrue(viewModel.applyCj1SignedConfiguration(payload, FIRST_VERIFICATION).isSuccess)
        assertTrue(viewModel.applyCj1SignedConfiguration(payload, EXACT_RETRY).isSuccess)
        assertEquals(false, context.linkdPreferences.data.first()[cj1BackupNearbyDirectEnabledPreference])
        val changed = viewModel.applyCj1SignedConfiguration(payload.copy(nearbyEnabled = false), EXACT_RETRY)
        assertEquals("CJ1_SIGNED_CONFIG_RECOVERY_POLICY_CONFLICT", changed.exceptionOrNull()?.message)
    }

    /**
     * The report echoes the applied version and requested transport. The transport history is
     * replaced, and diagnostics must return it in the same order with the RF module reported
     * UNAVAILABLE under this wiring.
     */
    @Test
    fun reportedStateCarriesTheAppliedPolicyAndSafeDiagnosticsTheTransportHistory() = runBlocking {
        val payload = Cj1SignedConfigurationPayload(
            "v7", Cj1RequestedTransport.CELLULAR, false, false, false, Cj1PhysicalProfile.STANDARD,
            false, Cj1BluetoothAudioRoute.DEVICE, true, REQUIRED_DIAGNOSTIC_EXCLUSIONS,
        )
        assertTrue(viewModel.applyCj1SignedConfiguration(payload, FIRST_VERIFICATION).isSuccess)
        val report = viewModel.cj1FeatureStateReport("org-1", "site-1", "device-1")
        assertEquals("v7", report.configVersion)
        assertEquals(Cj1RequestedTransport.CELLULAR, report.requestedTransport)
        // The history list is edited under the lock object the view model exposes alongside it.
        synchronized(viewModel.cj1TransportHistoryLock) {
            viewModel.cj1TransportHistory.clear()
            viewModel.cj1TransportHistory += listOf(Cj1ObservedTransport.RF, Cj1ObservedTransport.CELLULAR)
        }
        val diagnostics = viewModel.cj1PrivacySafeDiagnostics("org-1", "site-1", "device-1")
        assertEquals(listOf(Cj1ObservedTransport.RF, Cj1ObservedTransport.CELLULAR), diagnostics.transportHistory)
        assertEquals(Cj1DiagnosticModuleState.UNAVAILABLE, diagnostics.rfModuleState)
    }

    /**
     * The radio proxy answers getState with radioState and getCapabilities with default
     * capabilities, and every other member with an empty flow. The same rf, cellular and mesh
     * engines go both to the view model and to the hybrid engine.
     */
    private fun newViewModel(): AppViewModel {
        val radio = proxy<RadioController> { name ->
            when (name) {
                "getState" -> radioState
                "getCapabilities" -> MutableStateFlow(RadioCapabilities())
                else -> emptyFlow<Nothing>()
            }
        }
        // Allows every transport request and never emits a change, so authorization never gates
        // these tests.
        val allowAll = object : TransportAuthorizationGate {
            override val changes = emptyFlow<Unit>()
            override suspend fun evaluate(request: TransportAuthorizationRequest) = TransportAuthorizationDecision.allow()
        }
        val rf = FakeEngine(CommunicationTransport.CJ1_RF)
        // Built on an unconfigured cellular factory. The account proxy returns an empty client
        // state for getState and getCellularClientState and a null flow for anything else, and the
        // media proxy always reports a default status.
        val cellular = AppCellularEngine(
            CellularPttEngineFactory.unconfigured(),
            AccountCellularPttEngineV1(
                proxy<AccountRepository> { name ->
                    if (name == "getState" || name == "getCellularClientState") MutableStateFlow(AccountClientState())
                    else MutableStateFlow(null)
                },
                proxy<AccountCellularMediaRuntime> { MutableStateFlow(AccountCellularMediaStatus()) },
            ),
        )
        val mesh = OfflineMeshEngine(null)
        val broker = PhysicalPttInputBroker()
        // Every call on this key store proxy returns null. Both privacy stores receive this same
        // instance.
        val keyStore = proxy<com.selsatia.dmr.core.security.PrivacyKeyStore> { null }
        return AppViewModel(
            context, repository, radio, rf, cellular, mesh,
            OfflineMeshModeCoordinator(MeshTransportEvidenceAuthenticator("test", proxy { null })),
            proxy { null },
            HybridAutoEngine(
                rf, cellular, mesh, allowAll, HybridAuthorizationFailurePolicy.RETURN_TO_CJ1_RF, null, null,
                Dispatchers.Unconfined, Clock.systemUTC(),
            ),
            PttCoordinator(radio), broker, PhysicalPttInputManager(context, broker, barrier),
            AndroidDeviceHealthMonitor(context), proxy { null },
            OwnerTestCj1PrivacyLabStore(context, keyStore),
            Arc4PrivacyProfileStore(RoomArc4PrivacyProfilePersistence(database), keyStore),
            OwnerTestCj1Arc4AuthorizationGate { null }, barrier, emptySet(), serviceStatus, proxy { null },
            proxy { null }, RadioCueController(context), Cj1TopKnobInputBroker(), ChannelAnnouncementController(context),
        )
    }

    /**
     * Runs up to 300 rounds, about 3 s of sleep, and each round drains the main looper and then
     * checks. The 10 ms sleep gives work off the main looper time to post back. A final failed
     * check reports the collected messages.
     */
    private fun awaitMain(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        assertTrue("condition not reached; messages: $messages", done())
    }
}
