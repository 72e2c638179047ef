/*
 * Defines the contract for a transport-specific radio engine. Its state and capabilities are
 * StateFlows, so a collector always gets a current value first, while events arrive as a plain
 * Flow with no replay guarantee. Commands are suspend functions returning Result, so callers
 * inspect each outcome as a value.
 */
package com.selsatia.dmr.engine.api

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface CommunicationEngine {
    val transport: CommunicationTransport
    val state: StateFlow<CommunicationState>
    val capabilities: StateFlow<CommunicationCapabilities>
    val events: Flow<CommunicationEvent>

    suspend fun connect(): Result<Unit>
    suspend fun disconnect(): Result<Unit>
    suspend fun selectChannel(channelId: String): Result<Unit>
    /**
     * Callers that omit the source get touch input, and releasePtt uses the same default.
     */
    suspend fun requestPtt(source: PttInputSource = PttInputSource.TOUCH): Result<PttGrant>
    suspend fun releasePtt(source: PttInputSource = PttInputSource.TOUCH): Result<Unit>
    suspend fun startScan(scanListId: String? = null): Result<Unit>
    suspend fun stopScan(): Result<Unit>
    suspend fun sendEmergency(event: EmergencyEvent): Result<Unit>
}
