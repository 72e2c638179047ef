/*
 * Actions the router returns for its caller to carry out: audio rerouting or PTT edges.
 */
package com.selsatia.dmr.radio.api

sealed interface BluetoothPttAudioCommand {
    data class RouteAudio(
        val route: BluetoothAudioRoute,
        val endpointId: String? = null,
    ) : BluetoothPttAudioCommand

    data class PttEdge(val pressed: Boolean) : BluetoothPttAudioCommand
}
