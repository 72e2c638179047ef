package com.selsatia.dmr.service

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.selsatia.dmr.PhysicalPttInputManager
import com.selsatia.dmr.account.AccountClientState
import com.selsatia.dmr.account.AccountRepository
import com.selsatia.dmr.audio.RadioCueController
import com.selsatia.dmr.core.model.RadioCapabilities
import com.selsatia.dmr.core.model.RadioState
import com.selsatia.dmr.cps.CpsDurableRecoveryFence
import com.selsatia.dmr.data.LocalDataMutationBarrier
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.PttInputSource
import com.selsatia.dmr.engine.api.TransportAuthorizationDecision
import com.selsatia.dmr.engine.api.TransportAuthorizationGate
import com.selsatia.dmr.engine.api.TransportAuthorizationRequest
import com.selsatia.dmr.engine.hybrid.HybridAuthorizationFailurePolicy
import com.selsatia.dmr.engine.hybrid.HybridAutoEngine
import com.selsatia.dmr.FakeEngine
import com.selsatia.dmr.input.Cj1TopKnobInputBroker
import com.selsatia.dmr.proxy
import com.selsatia.dmr.ptt.PhysicalPttInputBroker
import com.selsatia.dmr.ptt.PttCoordinator
import com.selsatia.dmr.radio.api.RadioController
import java.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkdRadioServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val rf = FakeEngine(CommunicationTransport.CJ1_RF)
    private val status = RadioServiceStatus()
    private val broker = PhysicalPttInputBroker()

    @Test
    fun lockRfGoesForegroundAndStopRadioReleasesPttAndStops() {
        val controller = RecordingService()
        controller.startCommand(LinkdRadioService.ACTION_LOCK_RF)
        val service = controller.get()

        val shadow = shadowOf(service)
        assertEquals(10101, shadow.lastForegroundNotificationId)
        assertTrue(shadow.lastForegroundNotification.actions.any { it.title == "Stop radio" })
        awaitMain { rf.state.value.connection == CommunicationConnectionState.CONNECTED }
        assertTrue(status.currentReceiptOrNull() != null)

        broker.setPressed(true)
        controller.startCommand(LinkdRadioService.actionFor(RadioNotificationAction.STOP_RADIO))
        awaitMain { shadow.isStoppedBySelf }
        assertFalse(broker.pressed.value)
        assertTrue(PttInputSource.PHYSICAL in rf.released)
        assertEquals(CommunicationConnectionState.DISCONNECTED, rf.state.value.connection)

        controller.destroy()
        awaitMain { status.cpsProgrammingLeaseAvailable() }
    }

    private inner class RecordingService {
        private val controller = Robolectric.buildService(LinkdRadioService::class.java)

        init {
            val service = controller.get()
            // No Hilt component under test: mark injected and set the fields directly.
            Class.forName("com.selsatia.dmr.service.Hilt_LinkdRadioService").getDeclaredField("injected")
                .apply { isAccessible = true }.setBoolean(service, true)
            val radio = proxy<RadioController> { name ->
                when (name) {
                    "getState" -> MutableStateFlow(RadioState())
                    "getCapabilities" -> MutableStateFlow(RadioCapabilities())
                    else -> emptyFlow<Nothing>()
                }
            }
            val allowAll = object : TransportAuthorizationGate {
                override val changes = emptyFlow<Unit>()
                override suspend fun evaluate(request: TransportAuthorizationRequest) =
                    TransportAuthorizationDecision.allow()
            }
            service.controller = radio
            service.communicationEngine = rf
            service.hybridAutoEngine = HybridAutoEngine(
                rf, FakeEngine(CommunicationTransport.CELLULAR), FakeEngine(CommunicationTransport.OFFLINE_MESH),
                allowAll, HybridAuthorizationFailurePolicy.RETURN_TO_CJ1_RF, null, null,
                Dispatchers.Unconfined, Clock.systemUTC(),
            )
            service.transportAuthorizationGate = allowAll
            service.pttCoordinator = PttCoordinator(radio)
            service.accountRepository = proxy<AccountRepository> { name ->
                if (name == "getState") MutableStateFlow(AccountClientState()) else MutableStateFlow(null)
            }
            service.physicalPttInputBroker = broker
            service.cj1TopKnobInputBroker = Cj1TopKnobInputBroker()
            val barrier = LocalDataMutationBarrier()
            service.physicalPttInputManager = PhysicalPttInputManager(context, broker, barrier)
            service.serviceStatus = status
            service.localDataMutationBarrier = barrier
            service.cpsDurableRecoveryFence = CpsDurableRecoveryFence(context)
            service.radioCueController = RadioCueController(context)
            controller.create()
        }

        fun get(): LinkdRadioService = controller.get()
        fun startCommand(action: String) {
            controller.withIntent(Intent(context, LinkdRadioService::class.java).setAction(action)).startCommand(0, 1)
        }
        fun destroy() {
            controller.destroy()
        }
    }

    private fun awaitMain(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        assertTrue("condition not reached", done())
    }
}
