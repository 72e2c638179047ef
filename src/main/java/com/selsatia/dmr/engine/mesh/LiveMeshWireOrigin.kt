/*
 * Holds the header an originating node signs. The factory checks sourceNodeId,
 * credentialFingerprint and payloadSha256 against the signer and the payload, and initialHopLimit
 * seeds the first hop's remaining limit.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType

class LiveMeshWireOrigin(
    val protocolVersion: Int,
    val networkId: String,
    val messageId: String,
    val callId: String,
    val sourceNodeId: String,
    val sourceRadioId: Int,
    val callType: CommunicationCallType,
    val destinationTalkgroupId: Int?,
    val destinationRadioId: Int?,
    val channelId: String,
    val type: LiveMeshWireType,
    val sequence: Long,
    val timestampMs: Long,
    val expiresAtMs: Long,
    val initialHopLimit: Int,
    val routeEpoch: Long,
    val payloadSha256: String,
    val credentialFingerprint: String,
)
