/*
 * Builds a TLS WebSocket media client from a ticket proof and closes the proof on every path. The
 * ticket bytes are taken first, then the signature. If a take or the socket construction throws,
 * the bytes already taken are zeroed and the proof is closed before rethrowing. The returned
 * client forwards events, connect, send and close directly to the socket.
 */
package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularMediaFrameV1
import com.selsatia.dmr.engine.cellular.CellularTlsTrustPolicyV1
import com.selsatia.dmr.engine.cellular.CellularTlsWebSocketV1
import com.selsatia.dmr.engine.cellular.CellularWebSocketEventV1
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

object ProductionCellularMediaSocketFactoryV1 : CellularMediaSocketFactoryV1 {
    override fun create(
        endpoint: URI,
        trustPolicy: CellularTlsTrustPolicyV1,
        proof: OwnedCellularMediaTicketProofV1,
        scope: CoroutineScope,
    ): CellularMediaSocketClientV1 {
        val ticket = try {
            proof.takeTicketBytes()
        } catch (failure: Throwable) {
            proof.close()
            throw failure
        }
        // Nullable so the catch wipes the signature only if it was taken before the failure.
        var signature: ByteArray? = null
        val socket = try {
            signature = proof.takeSignatureDer()
            // The TLS 1.3 socket factory is built for the endpoint host, and a null host throws
            // before any socket exists.
            CellularTlsWebSocketV1(
                endpoint = endpoint,
                trustPolicy = trustPolicy,
                ticketBytes = ticket,
                ticketSignatureDer = signature,
                socketFactory = cellularTls13SocketFactoryV1(
                    endpoint.host ?: error("CELLULAR_MEDIA_ENDPOINT_INVALID"),
                    trustPolicy,
                ),
                parentScope = scope,
            )
        } catch (failure: Throwable) {
            // Wipe the taken credentials when the socket could not be built.
            ticket.fill(0)
            signature?.fill(0)
            proof.close()
            throw failure
        }
        val delegate = try {
            object : CellularMediaSocketClientV1 {
                override val events: Flow<CellularWebSocketEventV1> = socket.events

                override suspend fun connect(): Result<Unit> = socket.connect()

                override suspend fun send(frame: CellularMediaFrameV1): Result<Unit> =
                    socket.send(frame)

                override fun close() = socket.close()
            }
        } catch (failure: Throwable) {
            proof.close()
            throw failure
        }
        // On success the proof is closed, while the ticket and signature arrays stay with the
        // socket and are not wiped here.
        proof.close()
        return delegate
    }
}
