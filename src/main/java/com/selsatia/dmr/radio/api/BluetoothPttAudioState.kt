/*
 * Immutable snapshot of router state; the defaults mean no endpoint, device audio and PTT
 * released.
 */
package com.selsatia.dmr.radio.api

data class BluetoothPttAudioState(
    val endpoint: BluetoothAudioEndpoint? = null,
    val route: BluetoothAudioRoute = BluetoothAudioRoute.DEVICE,
    val pttInputEnabled: Boolean = false,
    val pttPressed: Boolean = false,
    val lastDiagnosticCode: String? = null,
)
