package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularBackendConfiguration
import com.selsatia.dmr.engine.cellular.CellularEncodedJitterBuffer
import com.selsatia.dmr.engine.cellular.CellularFloorSession
import com.selsatia.dmr.engine.cellular.CellularLiveAudioTransportAdapter
import com.selsatia.dmr.engine.cellular.CellularLiveTransmitAuthorization
import com.selsatia.dmr.engine.cellular.CellularMediaAcceptedKeyContextV1
import com.selsatia.dmr.engine.cellular.CellularMediaCallContextV1
import com.selsatia.dmr.engine.cellular.CellularNarrowbandOpusAdapter
import com.selsatia.dmr.engine.cellular.InboundCellularVoiceCipher
import com.selsatia.dmr.engine.cellular.OutboundCellularVoiceCipher
import com.selsatia.dmr.engine.cellular.VerifiedCellularIdentity
import kotlinx.coroutines.Job

class ProductionCellularLiveAudioAdapterV1 : CellularLiveAudioTransportAdapter {
    /**
     * Null while not connected. Volatile so readers on other threads see the latest Connected
     * without a lock. Connected holds only vals, so a change replaces the whole snapshot.
     */
    @Volatile private var connected: Connected? = null

    private data class Connected(
        val backend: CellularBackendConfiguration,
        val identity: VerifiedCellularIdentity,
        val floorSession: CellularFloorSession,
        val session: CellularControlSessionV1,
        val binding: CellularAuthorizedRelayBindingV1,
        val connection: CellularMediaRouteConnectionV1,
    )

    private class Receive(
        val exactContext: CellularFloorLeaseContextV1,
        val senderAuthenticationContextId: String,
        val acceptedKey: CellularMediaAcceptedKeyContextV1,
        val codec: CellularNarrowbandOpusAdapter,
        val cipher: InboundCellularVoiceCipher,
        val jitter: CellularEncodedJitterBuffer,
    ) : AutoCloseable {
        /**
         * Assigned after construction; close() cancels it.
         */
        var expiryJob: Job? = null
        override fun close() {
            // Cancel the expiry job first so a pending expiry cannot run against a buffer, cipher
            // or codec that is already closed. A null job is skipped.
            expiryJob?.cancel(); jitter.close(); cipher.close(); codec.close()
        }
    }

    private class Transmit(
        val authorization: CellularLiveTransmitAuthorization,
        val exactContext: CellularFloorLeaseContextV1,
        val mediaContext: CellularMediaCallContextV1,
        val connection: CellularMediaRouteConnectionV1,
        val codec: CellularNarrowbandOpusAdapter,
        val cipher: OutboundCellularVoiceCipher,
    ) : AutoCloseable {
        /**
         * Closes only the cipher and codec; the connection is left open.
         */
        override fun close() { cipher.close(); codec.close() }
    }

}
