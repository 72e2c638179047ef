/*
 * Routing target for one channel id: call type, optional talkgroup or radio destination, and a
 * receive-only flag defaulting to false.
 */
package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationCallType

data class CellularChannelRoute(
    val channelId: String,
    val callType: CommunicationCallType,
    val destinationTalkgroupId: Int? = null,
    val destinationRadioId: Int? = null,
    val receiveOnly: Boolean = false
)
