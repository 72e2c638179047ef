/*
 * Holds one mesh floor request: the channel, the source radio, the call type, an optional
 * talkgroup or radio destination, and a route ID.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType

data class MeshFloorRequest(
    val channelId: String,
    val sourceRadioId: Int,
    val callType: CommunicationCallType,
    val destinationTalkgroupId: Int? = null,
    val destinationRadioId: Int? = null,
    val routeId: String,
)
