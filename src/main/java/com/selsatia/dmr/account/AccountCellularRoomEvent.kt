/*
 * Sealed set of events a room hands to collectEvents: participant changes, incoming audio
 * subscriptions, data messages and connection state.
 */
package com.selsatia.dmr.account

internal sealed interface AccountCellularRoomEvent {
    data object ParticipantsChanged : AccountCellularRoomEvent

    data class IncomingAudioSubscribed(val track: AccountCellularRemoteAudioTrack) : AccountCellularRoomEvent

    data class IncomingAudioUnsubscribed(val track: AccountCellularRemoteAudioTrack) : AccountCellularRoomEvent

    /**
     * The generated equals compares the ByteArray by reference, so equal bytes alone do not make
     * events equal.
     */
    data class DataReceived(val topic: String?, val data: ByteArray) : AccountCellularRoomEvent

    data object Reconnecting : AccountCellularRoomEvent

    data object Reconnected : AccountCellularRoomEvent

    data object Disconnected : AccountCellularRoomEvent
}
