/*
 * Records a granted mesh floor: the call, channel, source node and radio, and call type. It also
 * holds the optional talkgroup or radio destination, the controller node with its credential
 * fingerprint, the election term, lease expiry and authentication envelope id.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType
import java.time.Instant

data class MeshFloorGrantEnvelope(
    val callId: String,
    val channelId: String,
    val sourceNodeId: String,
    val sourceRadioId: Int,
    val callType: CommunicationCallType,
    val destinationTalkgroupId: Int? = null,
    val destinationRadioId: Int? = null,
    val controllerNodeId: String,
    val controllerCredentialFingerprint: String,
    val electionTerm: Long,
    val leaseExpiresAt: Instant,
    val authenticationEnvelopeId: String,
)
