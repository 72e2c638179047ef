/*
 * Puts three RadioTransport paths behind one transport: a local service, an internal UART and USB
 * host. It opens the first of them that works, in that fixed order, and sends every transact and
 * transmit command to the one it picked. open, close and each change of selection run under one
 * mutex. select and clearSelection publish the chosen child's path, baud rate and module-event
 * source through state flows that callers can observe. A failed call, or the selected child
 * closing unexpectedly, records a failure summary and clears the selection, so the caller must
 * call open again before more commands can succeed.
 */
package com.selsatia.dmr.radio.cj1

import com.selsatia.dmr.radio.api.RadioTransport
import com.selsatia.dmr.radio.cj1.protocol.Cj1Packet
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Cj1HardwareTransport(
    private val daemonTransport: RadioTransport,
    private val directUartTransport: RadioTransport,
    private val usbTransport: RadioTransport,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) : RadioTransport, Cj1TransportMetadata, Cj1ModuleEventSource,
    Cj1TransmitCommandTransport, Cj1TransportFailureSource,
    Cj1Arc4WriteAuthorizationSource {
    /**
     * Pairs the selected transport with its event-source view, so that one flow emission carries
     * both.
     */
    internal class ModuleEventSelection(
        val transport: RadioTransport,
        val source: Cj1ModuleEventSource
    )

    /**
     * Guards open, close and every change of the selection, so a late cleanup cannot undo a newer
     * selection.
     */
    internal val mutex = Mutex()
    internal val selectedModuleEventSource = MutableStateFlow<ModuleEventSelection?>(null)

    /**
     * flatMapLatest drops the previous selection's stream when the selection changes, and
     * buffer(0) keeps no events queued between the producer and the collector.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    override val moduleEvents: Flow<Cj1Packet> = selectedModuleEventSource
        .flatMapLatest { selection -> flow { emitSelectedModuleEvents(this, selection) } }
        .buffer(0)

    /**
     * This is volatile because the authorization checks read it without taking the mutex.
     */
    @Volatile
    internal var activeTransport: RadioTransport? = null

    private val isOpenState = MutableStateFlow(false)
    override val isOpen: StateFlow<Boolean> = isOpenState.asStateFlow()

    private val transportPathState = MutableStateFlow<String?>(null)
    override val transportPath: StateFlow<String?> = transportPathState.asStateFlow()

    private val configuredBaudRateState = MutableStateFlow<Int?>(null)
    override val configuredBaudRate: StateFlow<Int?> = configuredBaudRateState.asStateFlow()

    private val lastFailureSummaryState = MutableStateFlow<String?>(null)
    override val lastFailureSummary: StateFlow<String?> = lastFailureSummaryState.asStateFlow()

    /**
     * Answers false when nothing is selected or the selected child does not implement
     * authorization.
     */
    override fun isArc4WriteAuthorized(): Boolean =
        (activeTransport as? Cj1Arc4WriteAuthorizationSource)
            ?.isArc4WriteAuthorized() == true

    override fun isArc4DisableAuthorized(): Boolean =
        (activeTransport as? Cj1Arc4WriteAuthorizationSource)
            ?.isArc4DisableAuthorized() == true

    init {
        scope.launch { watchUnexpectedClose(daemonTransport) }
        scope.launch { watchUnexpectedClose(directUartTransport) }
        scope.launch { watchUnexpectedClose(usbTransport) }
    }

    override suspend fun open(): Result<Unit> = runCatching {
        mutex.withLock {
            // Returns success without probing again if the current child is still open.
            if (activeTransport?.isOpen?.value == true) return@withLock
            // Clearing the summary here lets recordFailure capture the first failure of this
            // session.
            lastFailureSummaryState.value = null
            clearSelection()

            // Try the local service first, then the internal UART, then USB host.
            val daemonFailure = attemptOpen(daemonTransport).exceptionOrNull()
            if (daemonFailure == null) {
                select(daemonTransport, "unix:///dev/socket/linkdradiod")
                return@withLock
            }
            // Closes the path that failed before trying the next one, and ignores any close error
            // so the fallback continues.
            runCatching { daemonTransport.close().getOrThrow() }

            val directUartFailure = attemptOpen(directUartTransport).exceptionOrNull()
            if (directUartFailure == null) {
                select(directUartTransport, "uart:///dev/ttyS1")
                return@withLock
            }
            runCatching { directUartTransport.close().getOrThrow() }

            val usbFailure = attemptOpen(usbTransport).exceptionOrNull()
            if (usbFailure == null) {
                select(usbTransport, "android-usb-host")
                return@withLock
            }
            runCatching { usbTransport.close().getOrThrow() }

            // This is reached only when all three attempts failed, so every cause is non-null.
            throw combinedOpenFailure(daemonFailure, directUartFailure, usbFailure)
        }
    }

    override suspend fun close(): Result<Unit> = runCatching {
        mutex.withLock {
            // Closes all three children, not only the selected one, and collects their errors
            // instead of stopping at the first.
            val failures = buildList {
                daemonTransport.close().exceptionOrNull()?.let(::add)
                directUartTransport.close().exceptionOrNull()?.let(::add)
                usbTransport.close().exceptionOrNull()?.let(::add)
            }
            // The selection is cleared even when some close failed.
            clearSelection()
            if (failures.isNotEmpty()) {
                throw IOException(
                    "One or more CJ-1 hardware paths did not close cleanly.",
                    failures.first()
                ).apply {
                    failures.drop(1).forEach(::addSuppressed)
                }
            }
        }
    }

    override suspend fun transact(command: ByteArray, timeoutMs: Long): Result<ByteArray> = runCatching {
        // The lock is held only while the child is picked, and the transaction itself runs
        // unlocked.
        val transport = mutex.withLock {
            activeTransport?.also { selected ->
                if (!selected.isOpen.value) {
                    recordFailure(selected, null)
                    clearSelection()
                    throw IllegalStateException("The selected CJ-1 hardware transport is closed.")
                }
            } ?: throw IllegalStateException("No CJ-1 hardware transport is open.")
        }
        // Because the transaction runs unlocked, open or close may run during this call.
        val result = transport.transact(command, timeoutMs)
        // A child that reports success but has since closed is treated like a failure.
        if (result.isFailure || !transport.isOpen.value) {
            recordFailure(transport, result.exceptionOrNull())
            runCatching { transport.close().getOrThrow() }
            mutex.withLock {
                // The identity check stops this cleanup from clearing a transport that a
                // concurrent open selected in the meantime.
                if (activeTransport === transport) clearSelection()
            }
        }
        result.getOrThrow()
    }

    override suspend fun sendTransmitCommand(command: ByteArray, timeoutMs: Long): Result<Unit> = runCatching {
        val transport = mutex.withLock {
            activeTransport?.also { selected ->
                if (!selected.isOpen.value) {
                    recordFailure(selected, null)
                    clearSelection()
                    throw IllegalStateException("The selected CJ-1 hardware transport is closed.")
                }
            } ?: throw IllegalStateException("No CJ-1 hardware transport is open.")
        }
        // Uses the child's own transmit path when it has one; otherwise it runs transact and
        // discards the reply.
        val result = if (transport is Cj1TransmitCommandTransport) {
            transport.sendTransmitCommand(command, timeoutMs)
        } else {
            transport.transact(command, timeoutMs).map { Unit }
        }
        if (result.isFailure || !transport.isOpen.value) {
            recordFailure(transport, result.exceptionOrNull())
            runCatching { transport.close().getOrThrow() }
            mutex.withLock {
                if (activeTransport === transport) clearSelection()
            }
        }
        result.getOrThrow()
    }

    /**
     * Counts a success that leaves isOpen false as a failure, so select never picks a closed
     * child.
     */
    private suspend fun attemptOpen(candidate: RadioTransport): Result<Unit> = runCatching {
        candidate.open().getOrThrow()
        if (!candidate.isOpen.value) {
            throw IllegalStateException("The transport returned success without opening a hardware path.")
        }
    }

    private fun select(candidate: RadioTransport, fallbackPath: String) {
        activeTransport = candidate
        isOpenState.value = true
        val metadata = candidate as? Cj1TransportMetadata
        // Uses the fallback path when the child has no metadata or its path value is null.
        transportPathState.value = metadata?.transportPath?.value ?: fallbackPath
        configuredBaudRateState.value = metadata?.configuredBaudRate?.value
        selectedModuleEventSource.value =
            (candidate as? Cj1ModuleEventSource)?.let {
                ModuleEventSelection(candidate, it)
            }
    }

    internal fun clearSelection() {
        selectedModuleEventSource.value = null
        activeTransport = null
        isOpenState.value = false
        transportPathState.value = null
        configuredBaudRateState.value = null
    }

    /**
     * Watches one child's isOpen, and clears the selection when that child drops from open to
     * closed while it is active.
     */
    private fun RadioTransport.watchUnexpectedClose() {
        scope.launch {
            // The flag stops the initial false value from counting as a close, so only a false
            // that follows a true acts.
            var subscribed = false
            isOpen.collect { open ->
                if (open) {
                    subscribed = true
                } else if (subscribed) {
                    mutex.withLock {
                        // After close() releases the lock, activeTransport is already null, so a
                        // deliberate close records nothing here.
                        if (activeTransport === this@watchUnexpectedClose) {
                            recordFailure(this@watchUnexpectedClose, null)
                            clearSelection()
                        }
                    }
                }
            }
        }
    }

    internal fun recordFailure(candidate: RadioTransport, fallback: Throwable?) {
        // Only the first failure since open is kept; later ones are ignored.
        if (lastFailureSummaryState.value != null) return
        // Prefers the child's own summary, then the thrown error; if both are null, the summary
        // stays null.
        lastFailureSummaryState.value = (candidate as? Cj1TransportFailureSource)
            ?.lastFailureSummary
            ?.value
            ?: fallback?.let(Throwable::safeCj1FailureSummary)
    }

    private fun combinedOpenFailure(
        daemonFailure: Throwable?,
        directUartFailure: Throwable?,
        usbFailure: Throwable?
    ): IOException = IOException(
        "No CJ-1 hardware path could be opened. Protected local service: " +
            "${safeFailureSummary(daemonFailure)}; " +
            "CJ-1 internal UART: ${safeFailureSummary(directUartFailure)}; " +
            "Android USB host: ${safeFailureSummary(usbFailure)}.",
        daemonFailure ?: directUartFailure ?: usbFailure
    ).apply {
        listOfNotNull(daemonFailure, directUartFailure, usbFailure)
            .drop(1)
            .forEach(::addSuppressed)
    }

    /**
     * Stands in "unknown failure" for a null throwable, so the combined message keeps all three
     * labels.
     */
    private fun safeFailureSummary(failure: Throwable?): String =
        failure?.let(Throwable::safeCj1FailureSummary) ?: "unknown failure"
}
