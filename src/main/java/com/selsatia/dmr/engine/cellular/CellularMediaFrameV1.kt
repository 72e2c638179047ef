/*
 * Models the frames of a cellular media protocol as a sealed set of data classes, each with a
 * fixed integer type tag from 1 to 9. Every frame can be closed: the default close does nothing,
 * and only the peer snapshot, key envelope and voice frames pass close on to the objects they
 * hold, so callers can close any frame the same way.
 */
package com.selsatia.dmr.engine.cellular

sealed interface CellularMediaFrameV1 : AutoCloseable {
    val type: Int

    data class ServerHello(
        val connectionId: String,
        val routeEpoch: Long,
        val connectionExpiresAtMs: Long,
        val heartbeatIntervalMs: Int,
        val relayId: String
    ) : CellularMediaFrameV1 {
        /**
         * The tag is declared in the class body, not the constructor, so it stays out of equals,
         * hashCode and copy.
         */
        override val type: Int = 1
    }

    data class Subscribe(
        val routeEpoch: Long,
        val talkgroupIds: List<Int>,
        val privateCalls: Boolean
    ) : CellularMediaFrameV1 {
        override val type: Int = 2
    }

    data class Heartbeat(
        val routeEpoch: Long,
        val sentAtMs: Long,
        val nonce: String
    ) : CellularMediaFrameV1 {
        override val type: Int = 3
    }

    data class PeerRequest(
        val context: CellularMediaCallContextV1
    ) : CellularMediaFrameV1 {
        override val type: Int = 4
    }

    data class PeerSnapshot(
        val context: CellularMediaCallContextV1,
        val peers: List<CellularMediaPeerV1>
    ) : CellularMediaFrameV1 {
        override val type: Int = 5

        /**
         * Closes each peer in list order; an empty list closes nothing.
         */
        override fun close() {
            peers.forEach(CellularMediaPeerV1::close)
        }
    }

    data class KeyEnvelope(
        val envelope: CellularMediaKeyEnvelopeV1
    ) : CellularMediaFrameV1 {
        override val type: Int = 6

        override fun close() {
            envelope.close()
        }
    }

    data class Voice(
        val voice: CellularMediaVoiceV1
    ) : CellularMediaFrameV1 {
        override val type: Int = 7

        override fun close() {
            voice.close()
        }
    }

    data class Ack(
        val acknowledgedType: Int,
        val code: String
    ) : CellularMediaFrameV1 {
        override val type: Int = 8
    }

    data class Error(
        val code: String,
        val terminal: Boolean
    ) : CellularMediaFrameV1 {
        override val type: Int = 9
    }

    /**
     * This no-op lets frames that hold only plain values skip overriding close.
     */
    override fun close() = Unit
}
