package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType

/**
 * A mesh channel. Group calls need only a positive talkgroup id, private calls only a
 * positive radio id, and all-calls neither.
 */
data class MeshChannel(
    val id: String,
    val callType: CommunicationCallType,
    val destinationTalkgroupId: Int? = null,
    val destinationRadioId: Int? = null,
    val receiveOnly: Boolean = false
) {
    /**
     * Any failed rule throws IllegalArgumentException carrying the quoted code, so an invalid
     * channel never exists.
     */
    init {
        require(id.isNotBlank()) { "MESH_CHANNEL_ID_INVALID" }
        when (callType) {
            // A null talkgroup fails too, since null compared with true is false.
            CommunicationCallType.GROUP -> require(destinationTalkgroupId?.let { it > 0 } == true && destinationRadioId == null) { "MESH_GROUP_DESTINATION_INVALID" }
            CommunicationCallType.PRIVATE -> require(destinationRadioId?.let { it > 0 } == true && destinationTalkgroupId == null) { "MESH_PRIVATE_DESTINATION_INVALID" }
            CommunicationCallType.ALL_CALL -> require(destinationTalkgroupId == null && destinationRadioId == null) { "MESH_ALL_CALL_DESTINATION_INVALID" }
        }
    }
}
