/*
 * Defines the voice bridge contract: open, confirmTransmit, startTransmit, stopTransmit and close,
 * plus the isOpen and lastFailureSummary state flows, must be implemented. Every other member has
 * a default that reports the feature as absent: a failed Result with
 * UnsupportedOperationException, false, null or an empty flow. An implementation only overrides
 * the writer, gate, gateway and metadata members it actually supports.
 */
package com.selsatia.dmr.radio.cj1

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

private const val DIAGNOSTIC_TAG = "LinkdCj1VoiceHealth"

interface Cj1VoiceBridge {
    val isOpen: StateFlow<Boolean>
    val lastFailureSummary: StateFlow<String?>
    val voicePathFailures: Flow<String> get() = emptyFlow()

    suspend fun open(): Result<Unit>

    suspend fun confirmTransmit(): Result<Unit>

    suspend fun startTransmit(): Result<Unit>

    suspend fun startTransmitWriter(): Result<Unit> = Result.failure(
        UnsupportedOperationException("CJ-1 voice UART transmit is unavailable."),
    )

    val exactComJotDirectMicrophoneTxContractEnabled: Boolean get() = false

    suspend fun releaseTransmitGate(): Result<Unit> = Result.failure(
        UnsupportedOperationException("CJ-1 PTT gate is unavailable."),
    )

    fun updateReceiveMetadata(sourceId: Int?, targetId: Int?) = Unit

    suspend fun stopTransmit(): Result<Unit>

    suspend fun startGatewayTransmit(sessionToken: String): Result<Unit> = Result.failure(
        UnsupportedOperationException("CJ-1 gateway audio is unavailable."),
    )

    /** Offers one gateway transmit frame; returns false when it is not accepted. */
    fun offerGatewayTransmitFrame(sessionToken: String, frame: ByteArray): Boolean = false

    /**
     * Null by default, kept apart from a real depth of 0 when no gateway queue exists.
     */
    fun gatewayTransmitQueueDepth(): Int? = null

    suspend fun confirmGatewayTransmit(): Result<Unit> = Result.failure(
        UnsupportedOperationException("CJ-1 gateway audio is unavailable."),
    )

    suspend fun close(): Result<Unit>

    /**
     * Emits nothing by default, so collectors complete at once.
     */
    val gatewayUplinkPcmFrames: Flow<ByteArray> get() = emptyFlow()
}
