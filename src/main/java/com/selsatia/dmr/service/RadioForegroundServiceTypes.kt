/*
 * Flags for the foreground service types the radio service may declare.
 */
package com.selsatia.dmr.service

internal data class RadioForegroundServiceTypes(
    val connectedDevice: Boolean = false,
    val microphone: Boolean = false,
    val mediaPlayback: Boolean = false
)
