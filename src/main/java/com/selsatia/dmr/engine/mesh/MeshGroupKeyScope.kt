/*
 * Holds what a mesh group key covers (network, channel, call type, destination and key expiry) and
 * checks all of it when the object is built, so an invalid scope throws IllegalArgumentException
 * and is never created.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType

data class MeshGroupKeyScope(
    val networkId: String,
    val channelId: String,
    val callType: CommunicationCallType,
    val destinationTalkgroupId: Int? = null,
    val destinationRadioId: Int? = null,
    val keyId: String,
    val expiresAtMs: Long,
) {
    init {
        require(validNetworkId(networkId))
        require(channelId.length in 1..256)
        require(validOpaqueId(keyId))
        // An expiry of zero is accepted; only negative times fail.
        require(expiresAtMs >= 0L)
        // The destination must match the call type: GROUP needs only a talkgroup, PRIVATE only a
        // radio id, and ALL_CALL neither. For example, GROUP with talkgroup 100 and a radio id
        // also set fails.
        when (callType) {
            CommunicationCallType.GROUP -> require(
                destinationTalkgroupId != null &&
                    validRadioAddress(destinationTalkgroupId) &&
                    destinationRadioId == null,
            ) { "MESH_GROUP_KEY_DESTINATION_INVALID" }
            CommunicationCallType.PRIVATE -> require(
                destinationRadioId != null &&
                    validRadioAddress(destinationRadioId) &&
                    destinationTalkgroupId == null,
            ) { "MESH_PRIVATE_KEY_DESTINATION_INVALID" }
            CommunicationCallType.ALL_CALL -> require(
                destinationTalkgroupId == null && destinationRadioId == null,
            ) { "MESH_ALL_CALL_KEY_DESTINATION_INVALID" }
        }
    }
}
