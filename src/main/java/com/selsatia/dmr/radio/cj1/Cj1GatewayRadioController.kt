package com.selsatia.dmr.radio.cj1

import kotlinx.coroutines.flow.Flow

/**
 * Gateway extension for a radio whose voice path can be fed with PCM frames.
 */
interface Cj1GatewayRadioController {
    /** PCM frames coming from the radio towards the gateway. */
    val gatewayUplinkPcmFrames: Flow<ByteArray>

    /** Reports the current transmit queue depth, or null when it is not known. */
    fun gatewayTransmitQueueDepth(): Int?

    suspend fun startGatewayTransmit(sessionToken: String): Result<Unit>

    /**
     * Takes no session token, so a caller cannot limit the stop to its own session.
     */
    suspend fun stopGatewayTransmit(): Result<Unit>

    /**
     * Offers one PCM frame for [sessionToken]. Returns false when the frame
     * was not accepted.
     */
    fun offerGatewayTransmitFrame(
        sessionToken: String,
        frame: ByteArray,
    ): Boolean
}
