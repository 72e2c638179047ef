/*
 * Immutable record of an emergency event received over the mesh, carrying its call, source,
 * destination, hop count, expiry instant and authentication envelope reference.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType
import com.selsatia.dmr.engine.api.EmergencyEvent
import java.time.Instant

/**
 * Both destination ids default to null, and the class itself does not check which one is set for a
 * given callType.
 */
data class MeshInboundEmergency(
    val event: EmergencyEvent,
    val callId: String,
    val channelId: String,
    val sourceNodeId: String,
    val sourceRadioId: Int,
    val callType: CommunicationCallType,
    val destinationTalkgroupId: Int? = null,
    val destinationRadioId: Int? = null,
    val hopCount: Int,
    val expiresAt: Instant,
    val authenticationEnvelopeId: String,
)
