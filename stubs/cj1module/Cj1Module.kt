// Stands in for the CJ-1 radio module of the handset, which no machine here has: its protected
// radio service on the daemon socket /dev/socket/linkdradiod, its voice UART /dev/ttyS0 (a
// pseudo-terminal) and its transmit gate /sys/devices/platform/dmr_gpio/dmrptt, all under a device
// root directory. It speaks the app's own protocol code (Cj1DaemonFrameIo framing, Cj1PacketCodec
// packets, validateCj1HardwareRequest's checks, Cj1ChannelCodec's payload offsets) and keeps the
// module's state: what was written, the transmitter key, volume, monitor, microphone gain, timeout
// timer, RSSI, received calls, the transmit voice it took and the receive voice it sends.
// Test side only (stubs/cj1module is a test source folder); see the README's Stubs section.
package cj1module

import com.selsatia.dmr.radio.cj1.Cj1DaemonFrameIo
import com.selsatia.dmr.radio.cj1.protocol.Cj1ChannelCodec
import com.selsatia.dmr.radio.cj1.protocol.Cj1Commands
import com.selsatia.dmr.radio.cj1.protocol.Cj1Packet
import com.selsatia.dmr.radio.cj1.protocol.Cj1PacketCodec
import com.selsatia.dmr.radio.cj1.validateCj1HardwareRequest
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLong
import java.io.Closeable
import java.io.OutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread

class Cj1Module(root: Path, private val firmware: String = "DMR003N.UV4P.V012") : Closeable {
    /** A channel as the module holds it after a digital (0x22) or analog (0x23) write. */
    data class Channel(
        val digital: Boolean,
        val rxHz: Long,
        val txHz: Long,
        val localId: Int? = null,
        val contactId: Int? = null,
        val receiveGroups: List<Int> = emptyList(),
    )

    data class Call(val sourceId: Int, val talkgroup: Int)

    @Volatile var initialized = false; private set
    @Volatile var channel: Channel? = null; private set
    @Volatile var channelWrites = 0; private set
    @Volatile var volume: Int? = null; private set
    @Volatile var monitor = false; private set
    @Volatile var microphoneGain: Int? = null; private set
    @Volatile var transmitting = false; private set
    @Volatile var transmitKeys = 0; private set
    @Volatile var timeoutSeconds: Int? = null; private set
    @Volatile var rssiDbm = -127; private set
    @Volatile var lastCall: Call? = null; private set
    /** 160-byte PCM frames taken on the voice UART while keyed with the transmit gate asserted. */
    @Volatile var transmitVoiceFrames = 0; private set
    /** Commands the module answers with failure, as a faulty module would. */
    val failing: MutableSet<Int> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    private val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).apply {
        val socketPath = Files.createDirectories(root.resolve("dev/socket")).resolve("linkdradiod")
        Files.deleteIfExists(socketPath)
        bind(UnixDomainSocketAddress.of(socketPath))
    }

    /** The transmit gate: the handset writes '0' to assert transmit and '1' to release it. */
    private val pttGate = Files.createDirectories(root.resolve("sys/devices/platform/dmr_gpio")).resolve("dmrptt")
        .also { Files.writeString(it, "1") }
    val pttGateAsserted: Boolean get() = Files.readString(pttGate) == "0"

    /** The voice UART: a pseudo-terminal whose other end the app opens as /dev/ttyS0. */
    private val voice = LibC.INSTANCE.posix_openpt(O_RDWR or O_NOCTTY).also { master ->
        check(master >= 0 && LibC.INSTANCE.grantpt(master) == 0 && LibC.INSTANCE.unlockpt(master) == 0 &&
            LibC.INSTANCE.fcntl(master, F_SETFL, O_NONBLOCK) == 0) { "No pseudo-terminal." }
        Files.createSymbolicLink(root.resolve("dev/ttyS0"), Path.of(LibC.INSTANCE.ptsname(master)))
    }
    @Volatile private var voiceOpen = true
    @Volatile private var client: SocketChannel? = null
    @Volatile private var output: OutputStream? = null

    init {
        thread(isDaemon = true, name = "cj1-module") {
            while (server.isOpen) {
                val accepted = runCatching { server.accept() }.getOrNull() ?: break
                // The service serves one app connection at a time; a new one replaces the last.
                client?.close()
                client = accepted
                output = Channels.newOutputStream(accepted)
                thread(isDaemon = true, name = "cj1-module-session") { serve(accepted) }
            }
        }
    }
    private val voiceReader = thread(isDaemon = true, name = "cj1-module-voice") { takeTransmitVoice() }

    val connected: Boolean get() = client?.isOpen == true

    /**
     * A call heard on the programmed channel: the module reports carrier as module-status events
     * and sends the call's voice on the voice UART until [durationMs] passes. A digital channel
     * passes only its contact and receive groups.
     */
    fun receiveCall(sourceId: Int, talkgroup: Int, durationMs: Long = 1_000, rssiDbm: Int = -85): Boolean {
        val current = channel ?: return false
        if (!connected || transmitting) return false
        if (current.digital && talkgroup != current.contactId && talkgroup !in current.receiveGroups) return false
        lastCall = Call(sourceId, talkgroup)
        this.rssiDbm = rssiDbm
        thread(isDaemon = true, name = "cj1-module-call") {
            val end = System.currentTimeMillis() + durationMs
            var frame = 0
            while (System.currentTimeMillis() < end && connected) {
                if (frame % 20 == 0) send(Cj1Packet(Cj1Commands.MODULE_STATUS, Cj1PacketCodec.OPERATION_MODULE_EVENT, 0, byteArrayOf(1)))
                sendVoice(receiveRecord(frame++))
                Thread.sleep(10)
            }
        }
        return true
    }

    override fun close() {
        server.close()
        client?.close()
        voiceOpen = false
        voiceReader.join()
        LibC.INSTANCE.close(voice)
    }

    /** Transmit voice: raw PCM frames, counted while the transmitter is keyed and gated. */
    private fun takeTransmitVoice() {
        val buffer = ByteArray(4096)
        var pending = 0
        while (voiceOpen) {
            val read = LibC.INSTANCE.read(voice, buffer, NativeLong(buffer.size.toLong())).toInt()
            if (read <= 0) { Thread.sleep(2); continue }
            if (!transmitting || !pttGateAsserted) { pending = 0; continue }
            pending += read
            transmitVoiceFrames += pending / PCM_FRAME_BYTES
            pending %= PCM_FRAME_BYTES
        }
    }

    /** A receive voice record as the handset's module frames it: header, two bytes, 160 PCM bytes, one byte. */
    private fun receiveRecord(index: Int) = ByteArray(167).also { record ->
        byteArrayOf(0xbb.toByte(), 0, 0, 0xa0.toByte()).copyInto(record)
        for (sample in 0 until PCM_FRAME_BYTES / 2) {
            val value = (8_000 * kotlin.math.sin(2 * Math.PI * 1_000 * (index * 80 + sample) / 8_000.0)).toInt()
            record[6 + sample * 2] = value.toByte()
            record[7 + sample * 2] = (value shr 8).toByte()
        }
    }

    private fun sendVoice(bytes: ByteArray) {
        var offset = 0
        while (offset < bytes.size && voiceOpen) {
            val written = LibC.INSTANCE.write(voice, bytes.copyOfRange(offset, bytes.size), NativeLong((bytes.size - offset).toLong())).toInt()
            if (written > 0) offset += written else Thread.sleep(2)
        }
    }

    private fun serve(session: SocketChannel) {
        val input = Channels.newInputStream(session)
        runCatching {
            while (session.isOpen) send(answer(Cj1DaemonFrameIo.readFrame(input, sensitive = false)))
        }
        session.close()
        if (client === session) transmitting = false
    }

    private fun answer(frame: ByteArray): Cj1Packet {
        val request = Cj1PacketCodec.decode(frame)
        val command = runCatching { validateCj1HardwareRequest(frame) }.getOrNull()
            ?: return Cj1Packet(request.command, Cj1PacketCodec.OPERATION_READ, Cj1PacketCodec.STATUS_FAILURE)
        val data = request.data
        var reply = ByteArray(0)
        val accepted = synchronized(this) {
            when {
                command in failing -> false
                command == Cj1Commands.INITIALIZATION -> { initialized = true; true }
                command == Cj1Commands.VERSION -> { reply = firmware.toByteArray(Charsets.US_ASCII); true }
                !initialized -> false
                else -> when (command) {
                    Cj1Commands.DIGITAL_CHANNEL -> write(digitalChannel(data))
                    Cj1Commands.ANALOG_CHANNEL -> write(Channel(false, data.uint32(0), data.uint32(4)))
                    Cj1Commands.VOLUME -> { volume = data[0].toInt(); true }
                    Cj1Commands.MONITOR -> { monitor = data[0] == 1.toByte(); true }
                    Cj1Commands.MICROPHONE_GAIN -> { microphoneGain = data[0].toInt(); true }
                    Cj1Commands.TIMEOUT_TIMER -> { timeoutSeconds = data[0].toInt() and 0xff; true }
                    Cj1Commands.TRANSMIT -> key(data[0] == 1.toByte())
                    Cj1Commands.RSSI -> { reply = byteArrayOf(rssiDbm.toByte()); true }
                    Cj1Commands.RECEIVED_CALL_INFO -> {
                        reply = lastCall?.let { ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(it.sourceId).putInt(it.talkgroup).array() } ?: reply
                        true
                    }
                    else -> false
                }
            }
        }
        val status = if (accepted) Cj1PacketCodec.STATUS_SUCCESS else Cj1PacketCodec.STATUS_FAILURE
        return Cj1Packet(command, Cj1PacketCodec.OPERATION_READ, status, if (accepted) reply else ByteArray(0))
    }

    /** The module keeps transmitting settings while keyed; a channel write waits for unkey. */
    private fun write(written: Channel): Boolean {
        if (transmitting) return false
        channel = written
        channelWrites++
        return true
    }

    private fun key(on: Boolean): Boolean {
        if (!on) { transmitting = false; return true }
        if (channel == null) return false
        transmitting = true
        transmitKeys++
        val keys = transmitKeys
        // The module's own timeout timer unkeys it and reports the unkey unasked.
        timeoutSeconds?.takeIf { it > 0 }?.let { seconds ->
            thread(isDaemon = true) {
                Thread.sleep(seconds * 1_000L)
                if (transmitting && transmitKeys == keys) {
                    transmitting = false
                    send(Cj1Packet(Cj1Commands.TRANSMIT, Cj1PacketCodec.OPERATION_READ, Cj1PacketCodec.STATUS_SUCCESS))
                }
            }
        }
        return true
    }

    private fun digitalChannel(data: ByteArray) = Channel(
        digital = true,
        rxHz = data.uint32(0),
        txHz = data.uint32(4),
        localId = data.int32(8),
        receiveGroups = (0 until 32).map { data.int32(12 + it * 4) }.filter { it != 0 },
        contactId = data.int32(Cj1ChannelCodec.CONTACT_TYPE_OFFSET - 4),
    )

    private fun send(packet: Cj1Packet) {
        val out = output ?: return
        runCatching { synchronized(out) { out.write(Cj1PacketCodec.encode(packet)); out.flush() } }
    }

    @Suppress("FunctionName")
    private interface LibC : Library {
        fun posix_openpt(flags: Int): Int
        fun grantpt(fd: Int): Int
        fun unlockpt(fd: Int): Int
        fun ptsname(fd: Int): String
        fun read(fd: Int, buffer: ByteArray, count: NativeLong): NativeLong
        fun write(fd: Int, buffer: ByteArray, count: NativeLong): NativeLong
        fun close(fd: Int): Int
        fun fcntl(fd: Int, command: Int, flags: Int): Int

        companion object {
            val INSTANCE: LibC = Native.load("c", LibC::class.java)
        }
    }

    private companion object {
        const val PCM_FRAME_BYTES = 160
        // Linux's open flags, the same on x86 and Arm.
        const val O_RDWR = 2
        const val O_NOCTTY = 0x100
        const val O_NONBLOCK = 0x800
        const val F_SETFL = 4
    }

    private fun ByteArray.int32(offset: Int) = ByteBuffer.wrap(this, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int
    private fun ByteArray.uint32(offset: Int) = int32(offset).toLong() and 0xffff_ffffL
}
