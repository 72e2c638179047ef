/*
 * Runs CpsBridgeProvider under Robolectric with a hand-built component, so its entry point
 * resolves to a real LocalRadioRepository over an in-memory Room database. The first test checks
 * the call gate, which refuses a caller unless both its UID and the DUMP permission pass. The
 * second walks one import through its whole path: reserve a token, receive the encoded codeplug
 * under that token, commit it, then roll it back. The repository's snapshot is read after each
 * step.
 */
package com.selsatia.dmr.cps

import android.app.Application
import android.content.pm.ProviderInfo
import android.os.Process
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.selsatia.dmr.core.database.LinkdDatabase
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioMode
import com.selsatia.dmr.core.model.RadioProfile
import com.selsatia.dmr.core.model.RadioState
import com.selsatia.dmr.core.model.Zone
import com.selsatia.dmr.data.CodeplugJsonCodec
import com.selsatia.dmr.data.LocalDataMutationBarrier
import com.selsatia.dmr.data.LocalRadioRepository
import com.selsatia.dmr.radio.api.RadioController
import com.selsatia.dmr.service.RadioServiceStatus
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
@Config(application = CpsBridgeProviderTest.App::class)
class CpsBridgeProviderTest {
    /** Stands in for the Hilt application: hands the provider its entry point. */
    class App : Application(), GeneratedComponentManager<Any> {
        /**
         * This is assigned in the test's init block. Because it is lateinit, reading it before
         * that assignment throws UninitializedPropertyAccessException.
         */
        lateinit var component: Any
        override fun generatedComponent(): Any = component
    }

    private val app = ApplicationProvider.getApplicationContext<App>()
    private val database = Room.inMemoryDatabaseBuilder(app, LinkdDatabase::class.java)
        .allowMainThreadQueries().build()
    /**
     * The same barrier instance goes to the repository and to the entry point, so the provider and
     * the repository coordinate through it.
     */
    private val barrier = LocalDataMutationBarrier()
    private val repository = LocalRadioRepository(database, barrier)
    /**
     * A dynamic proxy answers getState with a flow holding a default RadioState, and returns null
     * for every other RadioController method.
     */
    private val controller = Proxy.newProxyInstance(
        RadioController::class.java.classLoader, arrayOf(RadioController::class.java),
    ) { _, method, _ ->
        if (method.name == "getState") MutableStateFlow(RadioState()) else null
    } as RadioController
    private val provider: CpsBridgeProvider

    init {
        // The object implements both the entry point and GeneratedComponent, so it can be returned
        // from generatedComponent and also serve the provider's repository, barrier, controller
        // and status.
        app.component = object : CpsBridgeEntryPoint, GeneratedComponent {
            override fun localRadioRepository() = repository
            override fun localDataMutationBarrier() = barrier
            override fun radioController() = controller
            override fun radioServiceStatus() = RadioServiceStatus()
        }
        provider = CpsBridgeProvider().apply {
            // Robolectric cannot open a directory to fsync it, so onCreate stops at the staging
            // store; both stores are set here without the directory sync.
            runCatching { attachInfo(app, ProviderInfo()) }
            // The two stores use separate directories under noBackupFilesDir, which keeps staged
            // uploads and rollback files apart.
            staging = CpsImportStagingStore(File(app.noBackupFilesDir, "cps-bridge-v1"), syncDirectory = {})
            rollback = CpsRollbackStore(File(app.noBackupFilesDir, "cps-rollback-v1"), syncDirectory = {})
        }
    }

    @After
    fun close() = database.close()

    @Test
    fun onlyAnAuthorizedCallerWithDumpIsServed() {
        // The caller's UID is one above the app's own, which the caller policy refuses, and DUMP
        // has not been granted yet.
        ShadowBinder.setCallingUid(Process.myUid() + 1)
        assertThrows(SecurityException::class.java) { provider.call("capabilities", null, null) }
        // Robolectric checks the calling permission against the app's own grants.
        shadowOf(app).grantPermissions("android.permission.DUMP")
        // Holding DUMP is not enough: the UID check still refuses the call, with
        // CPS_CALLER_NOT_AUTHORIZED as the message.
        val refused = assertThrows(SecurityException::class.java) { provider.call("capabilities", null, null) }
        assertEquals("CPS_CALLER_NOT_AUTHORIZED", refused.message)

        // The shell UID with DUMP granted is served, and the capabilities bundle reports ok.
        ShadowBinder.setCallingUid(CpsBridgeCallerPolicy.SHELL_UID)
        assertTrue(provider.call("capabilities", null, null)!!.getBoolean("ok"))
    }

    @Test
    fun aCommittedImportIsRolledBackToTheBaseline() = runBlocking {
        val profile = RadioProfile("p", "Profile", 1234, "N0CALL")
        // The baseline holds profile p, zone z and channel 1.
        repository.initializeLocalSetup(profile, Zone("z", "Zone", 0), channels = listOf(channel("1", 0)))
        val baseline = repository.codeplugSnapshot()!!
        // The incoming codeplug is the baseline plus channel 2 at position 1.
        val incoming = baseline.copy(channels = baseline.channels + channel("2", 1))
        // A 32-character hex token that is passed to reserve, receive, commitImport and
        // rollbackImport alike.
        val token = "0123456789abcdef0123456789abcdef"
        provider.staging.reserve(token)
        // The staged bytes are the JSON that CodeplugJsonCodec.encode produces for the incoming
        // codeplug.
        provider.staging.receive(token, ByteArrayInputStream(CodeplugJsonCodec.encode(incoming).toByteArray()))

        // commitImport takes the token as its arg and returns a bundle whose state is COMMITTED.
        // After that the repository already holds channels 1 and 2.
        val committed = provider.call("commitImport", token, null)!!
        assertEquals(CpsStageState.COMMITTED.name, committed.getString("state"))
        assertEquals(listOf("1", "2"), repository.codeplugSnapshot()!!.channels.map { it.id })
        // While the commit awaits finalize or rollback, another import is refused.
        assertEquals("RECOVERY_PENDING", provider.call("commitImport", "f".repeat(32), null)!!.getString("code"))

        // Rolling back under the same token reports ROLLED_BACK and restores the baseline, leaving
        // only channel 1.
        val rolledBack = provider.call("rollbackImport", token, null)!!
        assertEquals(CpsStageState.ROLLED_BACK.name, rolledBack.getString("state"))
        assertEquals(listOf("1"), repository.codeplugSnapshot()!!.channels.map { it.id })
    }

    /**
     * Every channel here belongs to zone z, the only zone the setup creates.
     */
    private fun channel(id: String, position: Int) =
        RadioChannel(id, "z", "Channel $id", position, RadioMode.ANALOG_FM, 446_006_250L, 446_006_250L)
}
