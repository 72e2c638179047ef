/*
 * Shared test doubles. A reflection proxy answers any interface by method name. An in-memory
 * communication engine flips its state flow on connect and disconnect, and all of its PTT,
 * channel, scan and emergency calls succeed. Tests read connects and released to see what the code
 * under test asked of the engine.
 */
package com.selsatia.dmr

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEvent
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.EmergencyEvent
import com.selsatia.dmr.engine.api.PttGrant
import com.selsatia.dmr.engine.api.PttInputSource
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/** An interface whose every call answers what [answer] gives for the method's name. */
internal inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
        answer(method.name)
    } as T

/** A transport that connects, grants PTT and counts connects and records releases. */
internal class FakeEngine(
    override val transport: CommunicationTransport,
    connection: CommunicationConnectionState = CommunicationConnectionState.DISCONNECTED,
) : CommunicationEngine {
    /**
     * Starts in the given connection state so a test can begin already connected. Connect and
     * disconnect replace only the connection field.
     */
    override val state = MutableStateFlow(CommunicationState(transport, connection))
    override val capabilities = MutableStateFlow(CommunicationCapabilities(transport, available = true))
    /**
     * No member of this class emits on events; a test can emit on it directly.
     */
    override val events = MutableSharedFlow<CommunicationEvent>()
    /**
     * Holds the sources in release order with duplicates kept, so a test can check each release.
     */
    val released = mutableListOf<PttInputSource>()
    /**
     * Raised once per connect call, including repeated connects while already connected.
     */
    var connects = 0

    override suspend fun connect(): Result<Unit> {
        connects++
        state.value = state.value.copy(connection = CommunicationConnectionState.CONNECTED)
        return Result.success(Unit)
    }
    override suspend fun disconnect(): Result<Unit> {
        state.value = state.value.copy(connection = CommunicationConnectionState.DISCONNECTED)
        return Result.success(Unit)
    }
    override suspend fun selectChannel(channelId: String) = Result.success(Unit)
    /**
     * Every request is granted, whatever its source.
     */
    override suspend fun requestPtt(source: PttInputSource) = Result.success<PttGrant>(PttGrant.Granted)
    override suspend fun releasePtt(source: PttInputSource): Result<Unit> {
        released += source
        return Result.success(Unit)
    }
    override suspend fun startScan(scanListId: String?) = Result.success(Unit)
    override suspend fun stopScan() = Result.success(Unit)
    override suspend fun sendEmergency(event: EmergencyEvent) = Result.success(Unit)
}
