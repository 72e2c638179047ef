/*
 * Immutable record of one observed audio device: stable id, display name, Bluetooth flag.
 */
package com.selsatia.dmr

internal data class Cj1AudioDeviceObservation(
    val stableId: Int,
    val displayName: String,
    val isBluetooth: Boolean,
)
