/*
 * Plain data for an incoming mesh call: its source, its call type with an optional talkgroup or
 * radio destination, the controller node and election term, when the floor lease ends, and whether
 * live voice is encrypted. It does no checks when built.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType
import java.time.Instant

data class MeshInboundCall(
    val callId: String,
    val channelId: String,
    val sourceNodeId: String,
    val sourceRadioId: Int,
    val callType: CommunicationCallType,
    val destinationTalkgroupId: Int? = null,
    val destinationRadioId: Int? = null,
    val controllerNodeId: String,
    val electionTerm: Long,
    val floorLeaseExpiresAt: Instant,
    val encryptedLiveVoice: Boolean,
    val authenticationEnvelopeId: String,
)
