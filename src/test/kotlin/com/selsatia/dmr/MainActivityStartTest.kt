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
import org.junit.Before
import android.content.Intent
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
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(InMemoryAndroidKeyStore())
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

    internal fun startAndSetUp(): View = setUp(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    /** A fresh install shows the local setup; saving it leads to the radio home. */
    internal fun setUp(activity: MainActivity): View {
        val decor = activity.window.decorView
        decor.await("Set up Link'd DMR")
        decor.setText("DMR ID", "3100123")
        decor.setText("Call sign", "N0CALL")
        decor.click("Save & Continue")
        decor.await("CHANNELS")
        return decor
    }

    // The app reads Room off the main thread; wait for what it shows.
    internal fun View.await(text: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!shows(text) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("\"$text\" is not shown", shows(text))
    }

    private fun View.node(text: String): SemanticsNode = nodes().last { it.showsText(text) }

    internal fun View.click(text: String) {
        generateSequence(node(text)) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    internal fun View.setText(label: String, value: String) {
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

    internal fun View.nodes(): List<SemanticsNode> =
        findRoot(this)?.semanticsOwner?.unmergedRootSemanticsNode?.flatten().orEmpty()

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
