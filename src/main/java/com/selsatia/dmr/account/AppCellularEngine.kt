/*
 * Presents one CommunicationEngine that forwards every engine call and property to a single
 * selected engine, while also exposing that engine's gate, scan and emergency status flows. The
 * selected engine is set once at construction and is the account engine. Because the property
 * getters and calls go straight through, callers see the same state, events and results the
 * selected engine produces.
 */
package com.selsatia.dmr.account

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEvent
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.EmergencyEvent
import com.selsatia.dmr.engine.api.PttGrant
import com.selsatia.dmr.engine.api.PttInputSource
import com.selsatia.dmr.engine.cellular.CellularEmergencyStatus
import com.selsatia.dmr.engine.cellular.CellularFeatureGateStatus
import com.selsatia.dmr.engine.cellular.CellularPttEngine
import com.selsatia.dmr.engine.cellular.CellularScanStatus

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * A singleton, so every injection point shares this one facade and the same resolved status flows.
 */
@Singleton
class AppCellularEngine @Inject constructor(
    legacy: CellularPttEngine,
    account: AccountCellularPttEngineV1
) : CommunicationEngine {

    /**
     * Each override below forwards to this field, so changing it redirects the whole engine at
     * once.
     */
    private val selected: CommunicationEngine = account

    /**
     * Each status flow is resolved once, when the object is built. The cast succeeds while
     * selected is the account engine, so the legacy flows are read only if selected is some other
     * type.
     */
    val gateStatus: StateFlow<CellularFeatureGateStatus> =
        (selected as? AccountCellularPttEngineV1)?.gateStatus ?: legacy.gateStatus

    val scanStatus: StateFlow<CellularScanStatus> =
        (selected as? AccountCellularPttEngineV1)?.scanStatus ?: legacy.scanStatus

    val emergencyStatus: StateFlow<CellularEmergencyStatus> =
        (selected as? AccountCellularPttEngineV1)?.emergencyStatus ?: legacy.emergencyStatus

    /**
     * These getters read selected on each access rather than caching its values.
     */
    override val transport: CommunicationTransport
        get() = selected.transport

    override val state: StateFlow<CommunicationState>
        get() = selected.state

    override val events: Flow<CommunicationEvent>
        get() = selected.events

    override val capabilities: StateFlow<CommunicationCapabilities>
        get() = selected.capabilities

    /**
     * Results pass through unchanged; failures are neither wrapped nor retried here.
     */
    override suspend fun connect(): Result<Unit> = selected.connect()

    override suspend fun disconnect(): Result<Unit> = selected.disconnect()

    override suspend fun selectChannel(channelId: String): Result<Unit> =
        selected.selectChannel(channelId)

    override suspend fun requestPtt(source: PttInputSource): Result<PttGrant> =
        selected.requestPtt(source)

    override suspend fun releasePtt(source: PttInputSource): Result<Unit> =
        selected.releasePtt(source)

    /**
     * A null scanListId is passed on as is, and the selected engine decides what it means.
     */
    override suspend fun startScan(scanListId: String?): Result<Unit> =
        selected.startScan(scanListId)

    override suspend fun stopScan(): Result<Unit> = selected.stopScan()

    override suspend fun sendEmergency(event: EmergencyEvent): Result<Unit> =
        selected.sendEmergency(event)
}
