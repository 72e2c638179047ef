/*
 * Turns off the room's microphone and returns the setter's Boolean result.
 */
package com.selsatia.dmr.account

private suspend fun muteMicrophone(room: AccountCellularRoom): Boolean =
    room.setMicrophoneEnabled(
        false,
    )
