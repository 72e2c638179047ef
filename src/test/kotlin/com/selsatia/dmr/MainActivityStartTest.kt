package com.selsatia.dmr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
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
import org.junit.Before
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.content.pm.ProviderInfo
import android.os.ParcelFileDescriptor
import androidx.lifecycle.ViewModelProvider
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
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertThrows
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowDialog
import com.selsatia.dmr.service.LinkdRadioService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(EmptyAndroidKeyStore())
        installThermalServiceStandIn()
    }

    @Test
    fun setupLeadsToTheHomeScreen() {
        val decor = startAndSetUp()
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
        decor.await("Add channel")
        decor.click("Add channel")
        decor.await("SAVE CHANNEL")
        decor.setText("Channel name", "Simplex 1")
        decor.setText("RX frequency (MHz)", "446.00625")
        decor.click("Analog FM")
        decor.click("SAVE CHANNEL")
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

    private lateinit var activity: MainActivity

    /** A fresh install shows the local setup; saving it leads to the radio home. */
    private fun startAndSetUp(): View {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity.window.decorView.apply { setUp(); await("CHANNELS") }
    }

    private fun View.setUp() {
        await("Set up Link'd DMR")
        setText("DMR ID", "3100123")
        setText("Call sign", "N0CALL")
        click("Save & Continue")
    }

    // The app reads Room off the main thread; wait for what it shows.
    private fun View.await(text: String) = awaitThat("\"$text\" is not shown") { shows(text) }

    private fun View.awaitThat(failure: String, condition: View.() -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            // The clock moves with the wait, so Compose's frames and the app's timers come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertTrue("$failure; shown: ${texts()}", condition())
    }

    private fun View.node(text: String): SemanticsNode = nodes().last { it.showsText(text) }

    /** Clicks the last shown text that something clickable holds (dialogs come last). */
    private fun View.click(text: String) {
        nodes().filter { it.showsText(text) }.mapNotNull { node -> generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
            .last().config[SemanticsActions.OnClick].action!!.invoke()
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

    private fun View.back() {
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

    private fun View.setText(label: String, value: String) {
        generateSequence(node(label)) { it.parent }.first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun radioServiceInjectedByTheAppGraphGoesForegroundOnLockRf() {
        val service = Robolectric.buildService(LinkdRadioService::class.java,
            Intent(LinkdRadioService.ACTION_LOCK_RF)).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LinkdRadioService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
    }

    /** What the activity shows, then its open dialogs. */
    private fun View.nodes(): List<SemanticsNode> = (listOf(this) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
        .mapNotNull(::findRoot).flatMap { it.semanticsOwner.unmergedRootSemanticsNode.flatten() }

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
