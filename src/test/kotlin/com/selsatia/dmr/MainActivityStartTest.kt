package com.selsatia.dmr

import android.provider.Settings
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import java.security.Security
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import org.junit.After
import org.junit.Before
import org.robolectric.android.controller.ActivityController
import androidx.lifecycle.ViewModelProvider
import com.selsatia.dmr.data.ZoneCodeplugExportCodec
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import android.content.Intent
import com.selsatia.dmr.service.LinkdRadioService
import com.selsatia.dmr.input.ACTION_CJ1_KNOB_TIMER
import com.selsatia.dmr.input.EXTRA_CJ1_KNOB_TIMER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.app.Activity
import android.content.pm.ProviderInfo
import android.os.ParcelFileDescriptor
import com.selsatia.dmr.core.model.AnalyzerSample
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.Codeplug
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioMode
import com.selsatia.dmr.core.model.RadioProfile
import com.selsatia.dmr.core.model.Zone
import com.selsatia.dmr.cps.CpsBridgeCallerPolicy
import com.selsatia.dmr.cps.CpsBridgeContract
import com.selsatia.dmr.cps.CpsBridgeProvider
import com.selsatia.dmr.data.CodeplugJsonCodec
import java.time.Duration
import org.junit.Assert.assertThrows
import org.robolectric.shadows.ShadowBinder
import android.view.MotionEvent
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import cj1module.Cj1Module
import java.nio.file.Files
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBuild
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity through LinkdDmrApplication, as the manifest declares them; saves what shows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityStartTest {
    /** Robolectric has no AndroidKeyStore; the app's stores open one when they are built. */
    @Before
    fun installKeyStore() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(InMemoryAndroidKeyStore())
        installThermalServiceStandIn()
    }

    /**
     * The app is made for the CJ-1 handset: its transport gate lets only that identity use CJ-1 RF,
     * and on it the app's graph attaches the handset's voice bridge. Set before the app builds them.
     */
    @Before
    fun runAsTheHandset() {
        ShadowBuild.setManufacturer("ComJoTRadios")
        ShadowBuild.setDevice("CJ_1UV")
        ShadowBuild.setProduct("CJ_1UV")
        module = Files.createTempDirectory("cj1").let { root ->
            System.setProperty(ShadowLocalSocket.ROOT_PROPERTY, root.toString())
            Cj1Module(root)
        }
    }

    /** The CJ-1 module stand-in: daemon socket, voice UART and transmit gate under the device root the shadows read. */
    internal lateinit var module: Cj1Module
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private var radioService: ServiceController<LinkdRadioService>? = null

    @After
    fun stopModule() {
        runCatching { radioService?.destroy() }
        ShadowBinder.reset() // the CPS caller's uid must not stay for the next test's app
        if (::module.isInitialized) module.close()
    }

    @Test
    fun setupLeadsToTheHomeScreenConnectedWithAChannelApplied() {
        val decor = startAndSetUp()
        decor.addChannel("Simplex 1", "446.00625")
        decor.connect()
        // The zone's channel is programmed on connect and shown on the home screen.
        decor.await("Simplex 1")
        awaitThat { module.channel?.rxHz == 446_006_250L && module.volume != null }
        // Saved once the home shows the channel applied, no longer APPLYING.
        decor.awaitThat("the channel is not shown applied") { shows("IDLE") && shows("No activity") }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/start/main-activity.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(png.length() > 0)
    }

    @Test
    fun aChannelSavedInTheEditorIsShownInTheChannelList() {
        val decor = startAndSetUp()
        decor.click("CHANNELS")
        decor.addChannel("Simplex 1", "446.00625")
        decor.click("CHANNELS")
        decor.await("Simplex 1")
        assertTrue(decor.shows("Add channel"))
    }

    @Test
    fun deletingAllLocalDataReturnsToTheLocalSetup() {
        val decor = startAndSetUp()
        decor.click("SETTINGS")
        decor.scrollTo("DELETE LOCAL DATA")
        decor.click("DELETE LOCAL DATA")
        decor.click("DELETE LOCAL DATA") // the confirmation dialog's button
        // The sealed deletion leaves the app freshly installed: the setup is shown and taken again.
        decor.setUp()
        decor.await("Import codeplug file")
    }

    @Test
    fun aZoneRenamedAndMovedKeepsItsChannels() {
        val decor = startAndSetUp()
        decor.click("CHANNELS")
        decor.await("Add channel")
        decor.click("Add channel")
        decor.await("SAVE CHANNEL")
        decor.setText("Channel name", "Simplex 1")
        decor.setText("RX frequency (MHz)", "446.00625")
        decor.click("Analog FM")
        decor.click("SAVE CHANNEL")
        decor.await("Simplex 1")
        decor.click("ZONES")
        decor.click("New zone")
        decor.setText("Zone name", "Second")
        decor.click("Save")
        decor.await("Second")
        // Renamed as its editor saves it (the row's menu is a popup that Robolectric never idles).
        val viewModel = ViewModelProvider(activity)[AppViewModel::class.java]
        viewModel.saveZone(viewModel.zones.value.first { it.name == "My Channels" }.copy(name = "Renamed"))
        decor.await("Renamed")
        decor.zoneButton("Second", 0) // up, to the first place
        decor.awaitThat("Second is not moved first") { texts().indexOf("Second") < texts().indexOf("Renamed") }
        assertEquals(listOf("0 channels", "1 channels"), decor.texts().filter { it.endsWith(" channels") })
    }

    @Test
    fun aNewChannelStartsFromTheRadioProfileDefaults() {
        val decor = startAndSetUp()
        decor.click("SETTINGS")
        decor.click("Radio profile")
        decor.await("SAVE PROFILE")
        decor.click("LOW")
        decor.setText("Default DMR color code", "7")
        decor.click("Slot 2")
        decor.click("SAVE PROFILE")
        decor.await("Import codeplug file")
        decor.back()
        decor.click("CHANNELS")
        decor.await("Add channel")
        decor.click("Add channel")
        decor.await("SAVE CHANNEL")
        assertEquals("7", decor.field("Color code"))
        assertTrue(decor.selected("LOW") && decor.selected("Slot 2"))
    }

    @Test
    fun anImportedCodeplugKeepsItsContactsAndItsChannelsStayValid() {
        val decor = startAndSetUp()
        val zone = Zone("zone-i", "Imported", 0)
        val contact = Contact("contact-i", "Dispatch", 9, CallType.GROUP)
        val channel = RadioChannel(
            "channel-i", zone.id, "Dispatch DMR", 0, RadioMode.DMR_TIER_II, 446_100_000, 446_100_000,
            colorCode = 1, receiveTimeSlot = 1, transmitTimeSlot = 1, contactId = contact.id, callType = CallType.GROUP,
        )
        val codeplug = Codeplug(profile = RadioProfile("profile-i", "Imported", 3100123, "N0CALL"), zones = listOf(zone),
            channels = listOf(channel), contacts = listOf(contact), rxGroupLists = emptyList(), scanLists = emptyList())
        val file = File(activity.cacheDir, "codeplug.json").apply { writeText(CodeplugJsonCodec.encode(codeplug)) }
        decor.click("SETTINGS")
        decor.click("Import codeplug file")
        pickFile(file)
        decor.await("CONFIRM IMPORT")
        decor.click("CONFIRM IMPORT")
        decor.back()
        decor.click("CONTACTS")
        decor.await("Dispatch")
        decor.back()
        decor.click("CHANNELS")
        decor.await("Dispatch DMR")
        // The app's channel rules accept the imported channel: saved again, the editor closes.
        decor.click("EDIT")
        decor.click("SAVE CHANNEL")
        decor.await("Add channel")
    }

    @Test
    fun aDraftChannelIsSavedFromAnAnalyzerSample() {
        val decor = startAndSetUp()
        val viewModel = ViewModelProvider(activity)[AppViewModel::class.java]
        runBlocking {
            viewModel.repository.upsert(Contact("talkgroup-9", "Talkgroup 9", 9, CallType.GROUP))
            // What the radio reports on receive (no CJ-1 here): a decoded DMR sample on talkgroup 9.
            AnalyzerSampleCollector(viewModel).emit(
                AnalyzerSample(Instant.now(), 446_100_000, RadioMode.DMR_TIER_II, rssiDbm = -80, berPercent = null, colorCode = 1,
                    activeSlot = 1, talkgroup = 9, sourceId = 3100456, callType = CallType.GROUP, privacyDetected = false,
                    talkerAlias = null, audioQualityPercent = null),
            )
        }
        decor.click("SETTINGS")
        decor.click("Analyzer")
        decor.await("SAVE AS DRAFT CHANNEL")
        decor.click("SAVE AS DRAFT CHANNEL")
        decor.await("Draft channel Draft 446.1000 saved.")
    }

    @Test
    fun theDiagnosticsExportHoldsTheTransportSection() {
        val decor = startAndSetUp()
        decor.click("SETTINGS")
        decor.click("Diagnostics")
        decor.await("EXPORT")
        decor.click("EXPORT")
        val file = File(activity.cacheDir, "diagnostics.json")
        pickFile(file)
        decor.awaitThat("Nothing exported") { file.length() > 0 }
        val transports = JSONObject(file.readText()).getJSONObject("integratedTransports")
        assertEquals("CJ1_RF", transports.getString("selectedEngine"))
    }

    /** An external CPS: the provider registered as the manifest declares, called through the ContentResolver. */
    @Test
    fun theCpsProviderServesAnExternalCallerWithDumpOnly() {
        startAndSetUp()
        val authority = BuildConfig.APPLICATION_ID + CpsBridgeContract.AUTHORITY_SUFFIX
        // Robolectric's package manager lists no provider of the manifest: it is declared as there.
        Robolectric.buildContentProvider(CpsBridgeProvider::class.java).create(ProviderInfo().apply {
            this.authority = authority
            name = CpsBridgeProvider::class.java.name
            packageName = activity.packageName
            exported = true
            readPermission = CpsBridgeContract.PROVIDER_PERMISSION
            writePermission = CpsBridgeContract.PROVIDER_PERMISSION
        })
        val base = Uri.parse("content://$authority")
        val codeplug = base.buildUpon().appendPath("v1").appendPath("codeplug").build()
        val resolver = activity.contentResolver
        ShadowBinder.setCallingUid(CpsBridgeCallerPolicy.SHELL_UID)
        assertThrows(SecurityException::class.java) { resolver.call(base, CpsBridgeContract.METHOD_CAPABILITIES, null, null) }
        assertThrows(SecurityException::class.java) { resolver.openFileDescriptor(codeplug, "r") }
        shadowOf(activity.application).grantPermissions(CpsBridgeContract.PROVIDER_PERMISSION)
        assertTrue(resolver.call(base, CpsBridgeContract.METHOD_CAPABILITIES, null, null)!!.getBoolean("ok"))
        val exported = ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(codeplug, "r")).bufferedReader().readText()
        assertEquals("N0CALL", CodeplugJsonCodec.decode(exported).profile.callsign)
    }

    @Test
    fun radioConnectsFromDiagnosticsStopsFromHomeAndFollowsTheNotification() {
        val decor = startAndSetUp()
        decor.connect()
        assertTrue(module.connected && module.initialized)
        decor.click("DISCONNECT")
        decor.click("STOP RADIO")
        decor.await("DISCONNECTED")
        awaitThat { !module.connected }
        notificationAction("Connect").send()
        decor.await("CONNECTED")
        awaitThat { module.connected }
        notificationAction("Stop radio").send()
        decor.await("DISCONNECTED")
        awaitThat { !module.connected && radioService == null }
    }

    @Test
    fun aChannelChosenInTheListIsProgrammed() {
        val decor = startAndSetUp()
        decor.addChannel("Simplex 1", "446.00625")
        decor.addChannel("Simplex 2", "446.01875")
        decor.connect()
        decor.click("CHANNELS")
        decor.click("Simplex 2")
        awaitThat { module.channel?.rxHz == 446_018_750L }
    }

    @Test
    fun saveActiveChannelWritesItToTheRadioAgain() {
        val decor = startAndSetUp()
        decor.addChannel("Simplex 1", "446.00625")
        decor.connect()
        // The app takes the channel as active once the module has taken all of it.
        awaitThat { module.channelWrites == 1 && radioState().currentChannel?.name == "Simplex 1" }
        decor.click("SETTINGS")
        decor.click("SAVE ACTIVE CHANNEL TO RADIO")
        awaitThat { module.channelWrites == 2 }
    }

    @Test
    fun diagnosticsValidateTheActiveChannelAndShowTheModuleIdentity() {
        val decor = startAndSetUp()
        decor.addChannel("Simplex 1", "446.00625")
        decor.connect()
        awaitThat { module.channel != null }
        decor.openDiagnostics()
        decor.click("VALIDATE ACTIVE APP CHANNEL")
        decor.await("Active channel matches the app.")
        decor.await("DMR003N.UV4P.V012")
    }

    @Test
    fun theSecondSideButtonTurnsTheModuleMonitorOn() {
        val decor = startAndSetUp()
        decor.addChannel("Simplex 1", "446.00625")
        decor.connect()
        awaitThat { module.channel != null }
        // Button two's short press is MONITOR unless the settings change it.
        val now = android.os.SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_DOWN, 133, 0))
        activity.dispatchKeyEvent(android.view.KeyEvent(now, now + 50, android.view.KeyEvent.ACTION_UP, 133, 0))
        awaitThat { module.monitor }
    }

    @Test
    fun connectIsRefusedWhileTheRadioIsConnecting() {
        startAndSetUp()
        val viewModel = ViewModelProvider(activity)[AppViewModel::class.java]
        viewModel.connect()
        awaitThat { radioService != null && viewModel.radioState.value.connection != com.selsatia.dmr.core.model.ConnectionState.DISCONNECTED }
        viewModel.connect()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(app).peekNextStartedService())
        awaitThat { module.connected && viewModel.radioState.value.connection == com.selsatia.dmr.core.model.ConnectionState.CONNECTED }
    }

    @Test
    fun pushToTalkOnTheScreenKeysTheModuleAndSendsMicrophoneVoice() {
        val decor = startAndSetUp()
        decor.addChannel("Simplex 1", "446.00625")
        decor.connect()
        awaitThat { radioState().currentChannel != null }
        decor.touch("Push to talk", MotionEvent.ACTION_DOWN)
        awaitThat { module.transmitting && module.pttGateAsserted && module.transmitVoiceFrames > 10 }
        decor.touch("Push to talk", MotionEvent.ACTION_UP)
        awaitThat { !module.transmitting && !module.pttGateAsserted }
    }

    @Test
    fun thePhysicalPttKeyTransmitsAndWarnsBeforeTheTimeout() {
        val decor = startAndSetUp()
        decor.addChannel("Simplex 1", "446.00625", timeoutSeconds = "15")
        decor.connect()
        awaitThat { radioState().currentChannel != null }
        // The handset's PTT key reaches the radio service as the firmware's broadcasts.
        app.sendBroadcast(Intent("dmr.play.SEND_START"))
        awaitThat { module.transmitting && module.transmitVoiceFrames > 0 }
        decor.await("Transmit timeout in 5 seconds.", seconds = 20)
        app.sendBroadcast(Intent("dmr.play.SEND_END"))
        awaitThat { !module.transmitting }
    }

    @Test
    fun aReceivedCallIsShownLiveAndKeptInLastHeardWithHistoryOn() {
        val decor = startAndSetUp()
        decor.keepCallHistory()
        decor.addChannel("Simplex 1", "446.00625")
        decor.connect()
        awaitThat { radioState().currentChannel != null }
        assertTrue(module.receiveCall(sourceId = 3_100_456, talkgroup = 9, durationMs = 1_500))
        decor.await("ID 3100456 → CALL --")
        decor.await("IDLE")
        decor.click("HEARD")
        decor.await("3100456")
    }

    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    fun aScanPausesOnAPriorityChannelsCallAndSkipsItOnNuisanceDelete() {
        val decor = startAndSetUp()
        decor.addChannel("Simplex 1", "446.00625")
        decor.addChannel("Watch", "446.01875")
        decor.connect()
        decor.click("SCAN")
        decor.await("CREATE LIST")
        decor.click("CREATE LIST")
        decor.await("SAVE LIST")
        decor.setText("List name", "Local")
        decor.toggle("Simplex 1")
        decor.toggle("Watch")
        decor.await("Priority 2")
        decor.click("Watch") // the last chip: Priority 2
        decor.click("SAVE LIST")
        decor.await("SCAN STATUS")
        // The scan screen opened again from the home lists the saved list.
        decor.back()
        decor.await("CHANNELS")
        decor.click("SCAN")
        decor.await("Local")
        decor.click("SCAN")
        // The priority channel comes first in the rotation; a call heard there pauses the scan.
        awaitThat { module.channel?.rxHz == 446_018_750L }
        assertTrue(module.receiveCall(sourceId = 3_100_456, talkgroup = 9, durationMs = 10_000))
        awaitThat { radioState().operation == com.selsatia.dmr.core.model.OperationState.RECEIVING }
        val writes = module.channelWrites
        Thread.sleep(2_500)
        assertEquals(writes, module.channelWrites)
        // SKIP deletes the busy channel for this scan: the rotation goes on without it.
        decor.click("SKIP")
        awaitThat { module.channel?.rxHz == 446_006_250L }
        Thread.sleep(2_500)
        assertEquals(446_006_250L, module.channel?.rxHz)
    }

    @Test
    fun restartServiceReconnectsTheRadioWithItsChannel() {
        val decor = startAndSetUp()
        decor.addChannel("Simplex 1", "446.00625")
        decor.connect()
        awaitThat { module.channelWrites == 1 }
        decor.openDiagnostics()
        decor.click("RESTART SERVICE")
        decor.await("Local radio service restarted.", seconds = 30)
        assertTrue(module.connected && module.channelWrites == 2 && radioState().currentChannel?.name == "Simplex 1")
    }

    @Test
    fun theTopKnobStepsThroughTheZonesChannels() {
        val decor = startAndSetUp()
        decor.addChannel("Simplex 1", "446.00625")
        decor.addChannel("Simplex 2", "446.01875")
        decor.addChannel("Simplex 3", "446.03125")
        decor.connect()
        awaitThat { radioState().currentChannel?.name == "Simplex 1" }
        // The wheel reaches the radio service as the firmware's timer broadcasts, two clicks in a row.
        repeat(2) { app.sendBroadcast(Intent(ACTION_CJ1_KNOB_TIMER).putExtra(EXTRA_CJ1_KNOB_TIMER, 1)) }
        awaitThat { module.channel?.rxHz == 446_031_250L && radioState().currentChannel?.name == "Simplex 3" }
    }

    @Test
    fun transmitIsRefusedOnAReceiveOnlyChannel() {
        val decor = startAndSetUp()
        decor.addChannel("Listen", "446.00625", receiveOnly = true)
        decor.connect()
        awaitThat { radioState().currentChannel != null }
        decor.await("The selected channel is receive-only.")
        decor.touch("Push to talk", MotionEvent.ACTION_DOWN)
        decor.touch("Push to talk", MotionEvent.ACTION_UP)
        decor.await("The selected channel is receive-only.")
        assertEquals(0, module.transmitKeys)
    }

    @Test
    fun aModuleThatRefusesAChannelWriteShowsTheAppsMessage() {
        val decor = startAndSetUp()
        decor.addChannel("Simplex 1", "446.00625")
        decor.addChannel("Simplex 2", "446.01875")
        decor.connect()
        awaitThat { module.channel?.rxHz == 446_006_250L }
        module.failing += com.selsatia.dmr.radio.cj1.protocol.Cj1Commands.ANALOG_CHANNEL
        decor.click("CHANNELS")
        decor.click("Simplex 2")
        decor.awaitThat("no failure shown") { texts().any { "refused command 0x23" in it } }
        assertEquals(446_006_250L, module.channel?.rxHz)
    }

    /** Settings: call and radio event history kept for 30 days (it starts off). */
    internal fun View.keepCallHistory() {
        click("SETTINGS")
        scrollTo("Call and radio event history: Off")
        // The app's preferences may already keep it from an earlier start in this run.
        if (shows("Call and radio event history: Off")) {
            click("Call and radio event history: Off")
            click("30 days")
            click("SAVE")
            await("Call and radio event history: 30 days")
        }
        back()
    }

    /** Channel list's editor: a channel in the setup's zone, analog so no contact is needed. */
    internal fun View.addChannel(name: String, rxMhz: String, timeoutSeconds: String? = null, receiveOnly: Boolean = false) {
        if (!shows("Add channel")) { click("CHANNELS"); await("Add channel") }
        click("Add channel")
        await("SAVE CHANNEL")
        setText("Channel name", name)
        setText("RX frequency (MHz)", rxMhz)
        click("Analog FM")
        // A new channel starts receive-only.
        if (!receiveOnly) {
            toggle("Receive only")
            setText("TX frequency (MHz)", rxMhz)
        }
        timeoutSeconds?.let { setText("Transmit timeout (s)", it) }
        click("SAVE CHANNEL")
        await(name)
        back()
        await("CHANNELS")
    }

    /** Diagnostics RECONNECT: the app starts the radio service with LOCK_RF, which connects the module. */
    internal fun View.connect() {
        openDiagnostics()
        click("RECONNECT")
        awaitThat { module.connected }
        back()
        back()
        await("CONNECTED")
    }

    private fun View.openDiagnostics() {
        click("SETTINGS")
        await("Diagnostics")
        click("Diagnostics")
        await("RECONNECT")
    }

    private fun radioState() = ViewModelProvider(activity)[AppViewModel::class.java].radioState.value


    private fun notificationAction(title: String): android.app.PendingIntent {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        awaitThat { manager.getNotification(LinkdRadioService.NOTIFICATION_ID)?.actions?.any { it.title == title } == true }
        return manager.getNotification(LinkdRadioService.NOTIFICATION_ID).actions.first { it.title == title }.actionIntent
    }


    private fun runServices() {
        val stoppedBySelf = radioService?.get()?.let { shadowOf(it).isStoppedBySelf } == true
        if (shadowOf(app).nextStoppedService != null || stoppedBySelf) {
            radioService?.destroy()
            radioService = null
        }
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val controller = radioService ?: Robolectric.buildService(LinkdRadioService::class.java, intent).create()
            radioService = controller
            controller.withIntent(intent).startCommand(0, 1)
        }
    }

    internal lateinit var activity: MainActivity

    internal fun startAndSetUp(): View = setUp(startActivity())

    /**
     * Starts MainActivity with animations off, as a device's developer setting does: an indeterminate
     * progress bar's endless animation would otherwise keep the paused main looper from ever idling.
     */
    internal fun startActivity(): MainActivity {
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { started = it }.get().also { activity = it }
    }

    private var started: ActivityController<MainActivity>? = null

    /**
     * Closes the activity as Android would and lets the main looper finish: Compose's main
     * dispatcher is shared by the whole run, and a frame it awaits that a test's end drops leaves
     * every later composition waiting.
     */
    @After
    fun closeActivity() {
        started?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A fresh install shows the local setup; saving it leads to the radio home. */
    internal fun setUp(activity: MainActivity): View = activity.window.decorView.apply { setUp(); await("CHANNELS") }

    private fun View.setUp() {
        await("Set up Link'd DMR")
        setText("DMR ID", "3100123")
        setText("Call sign", "N0CALL")
        click("Save & Continue")
    }

    // The app reads Room off the main thread; wait for what it shows.
    internal fun View.await(text: String, seconds: Long = 15) = awaitThat("\"$text\" is not shown", seconds) { shows(text) }

    /**
     * Waits in real time while the main looper's clock runs twice as fast, and plays Android's
     * part: the services the app starts or stops are started and stopped as the manifest declares.
     */
    private fun View.awaitThat(failure: String, seconds: Long = 15, condition: View.() -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            runServices()
        }
        assertTrue("$failure; radio: ${runCatching { radioState() }.getOrNull()}; shown: ${texts()}", condition())
    }

    private fun awaitThat(done: () -> Boolean) = activity.window.decorView.awaitThat("condition not reached") { done() }

    private fun View.node(text: String): SemanticsNode = nodes().last { it.showsText(text) }

    /** Clicks the last shown text that something clickable holds (dialogs come last). */
    internal fun View.click(text: String) {
        fun target() = nodes().filter { it.showsText(text) }
            .mapNotNull { node -> generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }.last()
        // A button the app disables while it is busy takes no click until it is enabled again.
        if (SemanticsProperties.Disabled in target().config) awaitThat("\"$text\" is not enabled") { SemanticsProperties.Disabled !in target().config }
        target().config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A zone row's icon buttons: up, down. */
    private fun View.zoneButton(zone: String, index: Int) {
        val row = generateSequence(node(zone)) { it.parent }.first { SemanticsActions.OnClick in it.config }
        row.flatten().drop(1).filter { SemanticsActions.OnClick in it.config }[index].config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun View.scrollTo(text: String) = repeat(20) {
        if (shows(text)) return
        nodes().first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 600f)
        shadowOf(Looper.getMainLooper()).idle()
    }

    internal fun View.back() {
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun View.texts(): List<String> = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }

    private fun View.field(label: String): String =
        generateSequence(node(label)) { it.parent }.first { SemanticsActions.SetText in it.config }.config[SemanticsProperties.EditableText].text

    private fun View.selected(text: String): Boolean =
        generateSequence(node(text)) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.Selected) } == true

    /** Answers the app's document picker with a file, as the system picker would. */
    private fun pickFile(file: File) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    internal fun View.setText(label: String, value: String) {
        generateSequence(node(label)) { it.parent }.first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The switch that follows [label] (a row without semantics of its own shares its parent with the other rows). */
    private fun View.toggle(label: String) {
        val text = node(label)
        generateSequence(text) { it.parent }.last().flatten().dropWhile { it.id != text.id }
            .first { SemanticsProperties.ToggleableState in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A finger on the middle of the node shown as [text], down since [downTime]; returns that time. */
    internal fun View.touch(text: String, action: Int, downTime: Long = android.os.SystemClock.uptimeMillis()): Long {
        // Compose lays out what appeared since the last layout when the view draws, which the test's
        // looper does not do: lay it out first, as Compose's test tools do, or it has no bounds yet.
        findRoot(this)!!.measureAndLayoutForTest()
        val bounds = node(text).boundsInWindow
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, android.os.SystemClock.uptimeMillis(), action, bounds.center.x, bounds.center.y, 0))
        shadowOf(Looper.getMainLooper()).idle()
        return downTime
    }

    @Test
    fun aZoneExportReplacesTheChosenFile() {
        val decor = startAndSetUp()
        val activity = (findRoot(decor) as View).context as MainActivity
        val viewModel = ViewModelProvider(activity)[AppViewModel::class.java]
        val file = File(activity.filesDir, "zone.json").apply { writeText("x".repeat(100_000)) }
        runBlocking { exportZoneCodeplugToUri(viewModel, viewModel.zones.value.single().id, activity, Uri.fromFile(file)) }
        val text = file.readText()
        assertEquals(ZoneCodeplugExportCodec.FORMAT, JSONObject(text).getString("format"))
        assertTrue(text.trimEnd().endsWith("}"))
    }

    // Dialogs live in windows of their own.
    internal fun View.nodes(): List<SemanticsNode> =
        (listOf(this) + WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map(wm::getRootView) }).distinct()
            .mapNotNull(::findRoot).flatMap { it.semanticsOwner.unmergedRootSemanticsNode.flatten() }

    internal fun View.shows(text: String): Boolean = nodes().any { it.showsText(text) }

    private fun SemanticsNode.showsText(text: String): Boolean =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
            config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true

    private fun findRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRoot(view.getChildAt(it)) }
        else -> null
    }

    private fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }

    private class InMemoryAndroidKeyStore : Provider("AndroidKeyStore", "1", "in-memory key store for the start") {
        init {
            put("KeyStore.AndroidKeyStore", Spi::class.java.name)
            put("KeyGenerator.AES", AesKeys::class.java.name)
        }
    }

    /** AES keys made under the alias of the KeyGenParameterSpec given (read by name: the spec may come from another sandbox). */
    class AesKeys : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keySize: Int, random: SecureRandom?) { bits = keySize }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            bits = params.javaClass.getMethod("getKeySize").invoke(params) as Int
        }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bits / 8).also(SecureRandom()::nextBytes), "AES").also { keys[alias] = it }
    }

    class Spi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private companion object {
        /** Every opened key store shares the keys, as the platform's does. */
        val keys = HashMap<String, Key>()
    }
}
