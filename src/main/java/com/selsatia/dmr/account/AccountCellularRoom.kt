/*
 * Describes a room connection: connect with a URL and token, toggle the microphone, collect
 * events, then release.
 */
package com.selsatia.dmr.account

internal interface AccountCellularRoom {
    val participantCount: Int

    suspend fun connect(serverUrl: String, token: String)

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean

    suspend fun collectEvents(collector: suspend (AccountCellularRoomEvent) -> Unit)

    fun release()
}
