package com.selsatia.dmr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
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
import java.security.Security
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import org.junit.After
import org.junit.Before
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import cj1module.Cj1Module
import com.selsatia.dmr.service.LinkdRadioService
import java.nio.file.Files
import java.time.Duration
import org.robolectric.android.controller.ServiceController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild

/** The start: MainActivity through LinkdDmrApplication, as the manifest declares them; saves what shows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityStartTest {
    /** Robolectric has no AndroidKeyStore; the app's stores open one when they are built. */
    @Before
    fun installKeyStore() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(EmptyAndroidKeyStore())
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
    }

    /** The CJ-1 module stand-in: daemon socket, voice UART and transmit gate under the device root the shadows read. */
    private val module = Files.createTempDirectory("cj1").let { root ->
        System.setProperty(ShadowLocalSocket.ROOT_PROPERTY, root.toString())
        Cj1Module(root)
    }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var activity: MainActivity
    private var radioService: ServiceController<LinkdRadioService>? = null

    @After
    fun stopModule() {
        runCatching { radioService?.destroy() }
        module.close()
    }

    @Test
    fun setupLeadsToTheHomeScreenConnectedWithAChannelApplied() {
        val decor = startAndSetUp()
        decor.addChannel("Simplex 1", "446.00625")
        decor.connect()
        // The zone's channel is programmed on connect and shown on the home screen.
        decor.await("Simplex 1")
        awaitThat { module.channel?.rxHz == 446_006_250L && module.volume != null }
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
        awaitThat { module.channelWrites == 1 }
        decor.click("SETTINGS")
        decor.click("SAVE ACTIVE CHANNEL TO RADIO")
        decor.await("Active channel saved to the radio.")
        assertEquals(2, module.channelWrites)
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

    /** Channel list's editor: a channel in the setup's zone, analog so no contact is needed. */
    private fun View.addChannel(name: String, rxMhz: String, timeoutSeconds: String? = null) {
        if (!shows("Add channel")) { click("CHANNELS"); await("Add channel") }
        click("Add channel")
        await("SAVE CHANNEL")
        setText("Channel name", name)
        setText("RX frequency (MHz)", rxMhz)
        click("Analog FM")
        // A new channel starts receive-only.
        toggle("Receive only")
        setText("TX frequency (MHz)", rxMhz)
        timeoutSeconds?.let { setText("Transmit timeout (s)", it) }
        click("SAVE CHANNEL")
        await(name)
        back()
        await("CHANNELS")
    }

    /** Diagnostics RECONNECT: the app starts the radio service with LOCK_RF, which connects the module. */
    private fun View.connect() {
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

    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun notificationAction(title: String): android.app.PendingIntent {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        awaitThat { manager.getNotification(LinkdRadioService.NOTIFICATION_ID)?.actions?.any { it.title == title } == true }
        return manager.getNotification(LinkdRadioService.NOTIFICATION_ID).actions.first { it.title == title }.actionIntent
    }

    /**
     * Waits in real time while the main looper's clock runs twice as fast, and plays Android's
     * part: the services the app starts or stops are started and stopped as the manifest declares.
     */
    private fun awaitThat(seconds: Long = 15, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            runServices()
        }
        assertTrue("condition not reached; radio: ${runCatching { radioState() }.getOrNull()}; shown: " +
            activity.window.decorView.nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }, done())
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

    /** A fresh install shows the local setup; saving it leads to the radio home. */
    private fun startAndSetUp(): View {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = activity.window.decorView
        decor.await("Set up Link'd DMR")
        decor.setText("DMR ID", "3100123")
        decor.setText("Call sign", "N0CALL")
        decor.click("Save & Continue")
        decor.await("CHANNELS")
        return decor
    }

    // The app reads Room off the main thread; wait for what it shows.
    private fun View.await(text: String, seconds: Long = 15) {
        runCatching { awaitThat(seconds) { shows(text) } }
        assertTrue("\"$text\" is not shown", shows(text))
    }

    private fun View.node(text: String): SemanticsNode = nodes().last { it.showsText(text) }

    private fun View.click(text: String) {
        generateSequence(node(text)) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The switch in the row of [label]. */
    private fun View.toggle(label: String) {
        generateSequence(node(label)) { it.parent }
            .firstNotNullOf { row -> row.children.firstOrNull { SemanticsProperties.ToggleableState in it.config } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun View.setText(label: String, value: String) {
        generateSequence(node(label)) { it.parent }.first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A finger on the middle of the node shown as [text]. */
    private fun View.touch(text: String, action: Int) {
        val bounds = node(text).boundsInWindow
        val now = android.os.SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bounds.center.x, bounds.center.y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The nodes of every window: the activity's and a dialog's. */
    private fun View.nodes(): List<SemanticsNode> {
        val global = android.view.WindowManagerGlobal.getInstance()
        val roots = android.view.WindowManagerGlobal::class.java.getDeclaredField("mRoots").apply { isAccessible = true }.get(global) as List<*>
        return (roots.map { (it as android.view.ViewRootImpl).view } + this).distinct()
            .flatMap { findRoot(it)?.semanticsOwner?.unmergedRootSemanticsNode?.flatten().orEmpty() }
    }

    private fun View.shows(text: String): Boolean = nodes().any { it.showsText(text) }

    private fun SemanticsNode.showsText(text: String): Boolean =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
            config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true

    private fun findRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRoot(view.getChildAt(it)) }
        else -> null
    }

    private fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }

    private class EmptyAndroidKeyStore : Provider("AndroidKeyStore", "1", "empty in-memory key store for the start") {
        init { put("KeyStore.AndroidKeyStore", Spi::class.java.name) }
    }

    class Spi : KeyStoreSpi() {
        private val keys = HashMap<String, Key>()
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
}
