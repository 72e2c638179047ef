/*
 * Drives Cj1RadioController against an in-memory fake of the CJ-1 module and checks connect,
 * channel programming, push-to-talk, transmit timeout and priority scanning. FakeModule is the
 * first path of Cj1HardwareTransport and records each decoded request and each transmit action,
 * while two AbsentPath transports fail every open and transact. The runtime configuration sets
 * settle and initialization delays to zero and resolves channel ids from a three-channel map.
 * Events are collected on Dispatchers.Default into a thread-safe list and polled. Tests that
 * launch a collector cancel it at the end so runBlocking can return.
 */
package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.ConnectionState
import com.selsatia.dmr.core.model.OperationState
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioEvent
import com.selsatia.dmr.core.model.RadioEventType
import com.selsatia.dmr.core.model.RadioMode
import com.selsatia.dmr.core.model.ResumeMode
import com.selsatia.dmr.core.model.ScanList
import com.selsatia.dmr.radio.api.RadioTransport
import com.selsatia.dmr.radio.cj1.protocol.Cj1Commands
import com.selsatia.dmr.radio.cj1.protocol.Cj1Packet
import com.selsatia.dmr.radio.cj1.protocol.Cj1PacketCodec
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class Cj1RadioControllerTest {

    /** The CJ-1 module as the daemon path: answers every request with success. */
    private class FakeModule : RadioTransport, Cj1ModuleEventSource, Cj1TransmitCommandTransport {
        /**
         * These are thread-safe lists, so the test thread can read or clear them while other
         * threads append.
         */
        val requests = CopyOnWriteArrayList<Cj1Packet>()
        val transmitActions = CopyOnWriteArrayList<Int>()
        /**
         * With no replay, packets emitted while nothing subscribes are dropped, which is why the
         * scan test waits on subscriptionCount before emitting; the extra buffer of 8 lets emit
         * return without suspending for slow subscribers.
         */
        val events = MutableSharedFlow<Cj1Packet>(extraBufferCapacity = 8)
        override val moduleEvents: Flow<Cj1Packet> = events
        private val open = MutableStateFlow(false)
        override val isOpen: StateFlow<Boolean> = open

        override suspend fun open(): Result<Unit> = runCatching { open.value = true }

        override suspend fun close(): Result<Unit> = runCatching { open.value = false }

        /**
         * Answers every request with a success frame for the same command. Only VERSION carries
         * data: a NUL-terminated firmware string, which the connect test expects back without the
         * NUL.
         */
        override suspend fun transact(command: ByteArray, timeoutMs: Long): Result<ByteArray> = runCatching {
            val packet = Cj1PacketCodec.decode(command)
            requests += packet
            val data = if (packet.command == Cj1Commands.VERSION) "DMR003N.UV4P.V012\u0000".toByteArray() else ByteArray(0)
            Cj1PacketCodec.encode(Cj1Packet(packet.command, Cj1PacketCodec.OPERATION_READ, Cj1PacketCodec.STATUS_SUCCESS, data))
        }

        /**
         * Records the single data byte of each transmit command; the tests expect 1 on key and 2
         * on release.
         */
        override suspend fun sendTransmitCommand(command: ByteArray, timeoutMs: Long): Result<Unit> = runCatching {
            transmitActions += Cj1PacketCodec.decode(command).data.single().toInt()
        }

        /**
         * Reads the first four data bytes of each ANALOG_CHANNEL request as a little-endian Int,
         * which the scan test compares with the channels' frequencies in Hz; 146_200_000 still
         * fits in an Int.
         */
        fun analogFrequencies(): List<Long> = requests.filter { it.command == Cj1Commands.ANALOG_CHANNEL }
            .map { ByteBuffer.wrap(it.data).order(ByteOrder.LITTLE_ENDIAN).int.toLong() }
    }

    /**
     * A path that can never open or answer; the tests expect every request to reach FakeModule
     * instead.
     */
    private class AbsentPath : RadioTransport {
        override val isOpen: StateFlow<Boolean> = MutableStateFlow(false)
        override suspend fun open(): Result<Unit> = Result.failure(IOException("absent"))
        override suspend fun transact(command: ByteArray, timeoutMs: Long): Result<ByteArray> =
            Result.failure(IOException("absent"))
        override suspend fun close(): Result<Unit> = Result.success(Unit)
    }

    private val module = FakeModule()
    /**
     * Three analog channels keyed by id: the scan test uses P as its priority channel and A and B
     * as members.
     */
    private val channels = listOf(
        analog("P", 146_000_000L),
        analog("A", 146_100_000L),
        analog("B", 146_200_000L),
    ).associateBy { it.id }
    /**
     * JUnit makes a new test-class instance for each test method, so every test gets a fresh
     * controller and module. Carrier events in the scan test come every 50 ms, more often than the
     * 400 ms receive hang time set here.
     */
    private val controller = Cj1RadioController(
        transport = Cj1HardwareTransport(module, AbsentPath(), AbsentPath()),
        voiceBridge = null,
        runtimeConfiguration = Cj1RuntimeConfiguration(
            localDmrId = { 1_234_567 },
            receiveGroupIds = { listOf(91) },
            transmitContactId = { 91 },
            channelResolver = { id -> channels.getValue(id) },
            channelProgrammingSettleMs = 0L,
            initializationDelayMs = 0L,
            receiveHangTimeMs = 400L,
        ),
    )

    private fun analog(id: String, hz: Long) = RadioChannel(
        id = id,
        zoneId = "z",
        name = id,
        position = 0,
        mode = RadioMode.ANALOG_FM,
        rxFrequencyHz = hz,
        txFrequencyHz = hz,
        receiveOnly = false,
    )

    /**
     * UNDISPATCHED runs the collector up to its first suspension before launch returns, so
     * collection has begun when the test goes on; Dispatchers.Default keeps collection from
     * waiting on the runBlocking thread.
     */
    private fun CoroutineScope.recordEvents(): MutableList<RadioEvent> {
        val events = CopyOnWriteArrayList<RadioEvent>()
        launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) { controller.events.collect { events += it } }
        return events
    }

    /**
     * Polls every 10 ms because another thread fills the list; withTimeout throws and fails the
     * test if the event never arrives.
     */
    private suspend fun awaitEvent(events: List<RadioEvent>, type: RadioEventType, timeoutMs: Long = 5_000L) {
        withTimeout(timeoutMs) { while (events.none { it.type == type }) delay(10L) }
    }

    /**
     * Suspends until the controller's state reports the given operation, or fails once the timeout
     * passes.
     */
    private suspend fun awaitOperation(operation: OperationState, timeoutMs: Long = 5_000L) {
        withTimeout(timeoutMs) { controller.state.first { it.operation == operation } }
    }

    @Test
    fun connectInitializesModuleAndDigitalChannelIsProgrammed() = runBlocking {
        controller.connect().getOrThrow()

        assertEquals(ConnectionState.CONNECTED, controller.state.value.connection)
        // Connect is expected to send exactly INITIALIZATION and then VERSION.
        assertEquals(listOf(Cj1Commands.INITIALIZATION, Cj1Commands.VERSION), module.requests.map { it.command })
        // The firmware string from the fake's VERSION reply, without its trailing NUL.
        assertEquals("DMR003N.UV4P.V012", controller.readIdentity().getOrThrow().moduleFirmware)

        val digital = analog("D", 446_000_000L).copy(
            mode = RadioMode.DMR_TIER_II,
            colorCode = 1,
            receiveTimeSlot = 1,
            transmitTimeSlot = 1,
            callType = CallType.GROUP,
        )
        // Cleared so the next assertion sees only what applyChannel sends.
        module.requests.clear()
        controller.applyChannel(digital).getOrThrow()

        // A digital channel is programmed with the channel record followed by one VOLUME request,
        // whose single byte must be 4.
        assertEquals(listOf(Cj1Commands.DIGITAL_CHANNEL, Cj1Commands.VOLUME), module.requests.map { it.command })
        val payload = ByteBuffer.wrap(module.requests[0].data).order(ByteOrder.LITTLE_ENDIAN)
        // Bytes 8 and 12 of the little-endian payload carry the local DMR ID (1_234_567) and the
        // transmit contact (91) from the runtime configuration.
        assertEquals(1_234_567, payload.getInt(8))
        assertEquals(91, payload.getInt(12))
        assertEquals(4, module.requests[1].data.single().toInt())
        // The controller reports back the very channel it was given.
        assertEquals(digital, controller.readCurrentChannel().getOrThrow())
        controller.disconnect().getOrThrow()
    }

    @Test
    fun pttKeysAndReleasesModuleAndReceiveOnlyChannelIsRefused() = runBlocking {
        val events = recordEvents()
        controller.connect().getOrThrow()
        // A receive-only channel must fail startTransmit without sending any transmit command.
        controller.applyChannel(channels.getValue("A").copy(receiveOnly = true)).getOrThrow()
        assertTrue(controller.startTransmit().isFailure)
        assertTrue(module.transmitActions.isEmpty())

        controller.applyChannel(channels.getValue("A")).getOrThrow()
        controller.startTransmit().getOrThrow()
        assertEquals(OperationState.TRANSMITTING, controller.state.value.operation)
        controller.stopTransmit().getOrThrow()

        // Key (1) and then release (2), each sent once.
        assertEquals(listOf(1, 2), module.transmitActions)
        assertEquals(OperationState.IDLE, controller.state.value.operation)
        // TX_ENDED may be emitted after stopTransmit returns, so the test waits for it instead of
        // checking at once.
        awaitEvent(events, RadioEventType.TX_ENDED)
        assertTrue(events.any { it.type == RadioEventType.TX_STARTED })
        controller.disconnect().getOrThrow()
        // Cancels the event collector, which would otherwise keep runBlocking from returning.
        coroutineContext.cancelChildren()
    }

    @Test
    fun transmitTimeoutWarnsThenUnkeys() = runBlocking {
        val events = recordEvents()
        controller.connect().getOrThrow()
        // A 15 s transmit timeout with a 1 s pre-alert; the test then allows 20 s for the timeout
        // to run out in real time.
        controller.applyChannel(channels.getValue("A").copy(timeoutSeconds = 15, timeoutPreAlertSeconds = 1)).getOrThrow()
        controller.startTransmit().getOrThrow()

        awaitEvent(events, RadioEventType.TX_TIMEOUT, timeoutMs = 20_000L)

        assertEquals(OperationState.IDLE, controller.state.value.operation)
        // The controller unkeys on its own: the actions are key (1) then release (2), with no
        // stopTransmit from the test.
        assertEquals(listOf(1, 2), module.transmitActions)
        val types = events.map { it.type }
        assertTrue(RadioEventType.TX_TIMEOUT_WARNING in types)
        // The warning must come before the timeout in the recorded order.
        assertTrue(types.indexOf(RadioEventType.TX_TIMEOUT_WARNING) < types.indexOf(RadioEventType.TX_TIMEOUT))
        assertEquals("TX_TIMEOUT", controller.state.value.lastError?.code)
        controller.disconnect().getOrThrow()
        coroutineContext.cancelChildren()
    }

    @Test
    fun scanVisitsPriorityChannelPausesOnCarrierAndResumesRotation() = runBlocking {
        controller.connect().getOrThrow()
        val scanList = ScanList(
            id = "s",
            name = "Scan",
            channelIds = listOf("A", "B"),
            priorityOneChannelId = "P",
            holdTimeMs = 1_000L,
            resumeMode = ResumeMode.CARRIER,
        )
        // The rotation starts on priority P, moves to A and returns to P, so the first three
        // programmed frequencies are 146.0, 146.1 and 146.0 MHz.
        controller.startScan(scanList).getOrThrow()
        withTimeout(5_000L) { while (module.analogFrequencies().size < 3) delay(5L) }
        assertEquals(listOf(146_000_000L, 146_100_000L, 146_000_000L), module.analogFrequencies())

        // Carrier on the priority channel holds the scan there past the hold time while module
        // events keep coming.
        module.events.subscriptionCount.first { it > 0 }
        // A MODULE_STATUS module event with data byte 1 is expected to move the controller to
        // RECEIVING.
        module.events.emit(Cj1Packet(Cj1Commands.MODULE_STATUS, Cj1PacketCodec.OPERATION_MODULE_EVENT, 0, byteArrayOf(1)))
        awaitOperation(OperationState.RECEIVING)
        // Thirty events 50 ms apart hold carrier for about 1.5 s, beyond the 1 s hold time, and no
        // new channel may be programmed meanwhile.
        repeat(30) {
            delay(50L)
            module.events.emit(Cj1Packet(Cj1Commands.MODULE_STATUS, Cj1PacketCodec.OPERATION_MODULE_EVENT, 0, byteArrayOf(1)))
        }
        assertEquals(3, module.analogFrequencies().size)

        // Once the events stop, the controller returns to SCANNING and programs B (146.2 MHz) as
        // the fourth frequency.
        awaitOperation(OperationState.SCANNING)
        withTimeout(5_000L) { while (module.analogFrequencies().size < 4) delay(5L) }
        assertEquals(146_200_000L, module.analogFrequencies()[3])

        controller.stopScan().getOrThrow()
        // stopScan leaves the controller IDLE.
        assertEquals(OperationState.IDLE, controller.state.value.operation)
        controller.disconnect().getOrThrow()
    }
}
